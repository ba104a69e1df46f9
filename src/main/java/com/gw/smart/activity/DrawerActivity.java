/*
 * Base for every drawer screen; a subclass must call setContentView() in onCreate, because
 * onResume(int) uses the header fragment and drawer list it sets up. onCreate installs the HTTP
 * response cache, checks Play Services, may unregister the device from the backend, and builds the
 * location client that onStart connects and onStop disconnects. Each resume wires the header
 * buttons, rebuilds the drawer with one item highlighted, registers the local broadcast receiver
 * and requests alerts again; onPause undoes the receiver. A "RESULTS" broadcast reaches
 * setAlertCountInHeader, which subclasses may override to refresh their own views. Device
 * registration results come back through RegistrationGetTask, which records them in preferences.
 */
package com.gw.smart.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gw.smart.R;
import com.gw.smart.fragment.DialogErrorMessageFragment;
import com.gw.smart.fragment.HeaderFragment;
import com.gw.smart.model.AlertModelArray;
import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.utility.LocationUtil;
import com.gw.smart.utility.PreferencesUtil;
import com.gw.smart.utility.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * DRAWER ACTIVITY:
 *
 * Parent class of all the activities under the drawer menu
 */

public abstract class DrawerActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener
{
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	protected static final int FRAGMENT_FRAME_ID = R.id.content_frame;
	/**
	 * Request code shared by the Play Services error dialogs and the connection-failure resolution
	 * started in onConnectionFailed.
	 */
	protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Replaced with a new instance on every resume, so setAlertCountInHeader reads only the data
	 * this latest instance holds.
	 */
	protected AlertModelArray allAlerts;

	protected DrawerLayout drawerLayout;
	protected HeaderFragment headerFragment;
	protected ListView listView;

	protected GoogleApiClient apiClient;
	protected LocationRequest locationRequest;
	/**
	 * Notification IDs already handled since the last resume; null while paused, which makes the
	 * receiver ignore broadcasts.
	 */
	protected HashSet<String> received;

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Handles each notification ID at most once per resume and only while resumed. Only a
	 * "RESULTS" message updates the header, so other messages just mark their ID as seen.
	 */
	private BroadcastReceiver broadcastAlertReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String id = intent.getStringExtra("NOTIFICATION_ID");

			if (received != null && !received.contains(id))
			{
				received.add(id);

				String message = intent.getStringExtra("MESSAGE");

				// Refresh list view
				if (message.equals("RESULTS"))
				{
					DrawerActivity.this.setAlertCountInHeader();
				}
			}
		}
	};

	protected GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
	{
		@Override
		public void onConnected( Bundle connectionHint )
		{
		}

		@Override
		public void onConnectionSuspended( int code )
		{

		}
	};

	private View.OnClickListener alertIconClick = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			transitionToAlerts();
		}
	};

	private View.OnClickListener drawerToggleClick = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			toggleDrawer();
		}
	};

	/**
	 * Any layout ID passed in is ignored, so every subclass gets the shared drawer layout.
	 */
	@Override
	public void setContentView( int layoutResID )
	{
		setContentView();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// try to install HTTP response cache
		File httpCacheDir = new File(getApplicationContext().getCacheDir(), "http");

		try
		{
			// 20 * 1024 * 1024 = 20,971,520 bytes.
			long httpCacheSize = 20 * 1024 * 1024; // 20MB

			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		}
		catch (Exception e)
		{
			//No need to do anything, cache is an optimization
		}

		if (checkPlayServices()) //check for Google Services
		{
			// Unregisters only when no GCM ID is stored locally, yet preferences still say the
			// device is registered and the user is logged in.
			if (PreferencesUtil.getGcmRegistrationId(this).isEmpty() && PreferencesUtil.isRegisteredInBackend(this) &&
					PreferencesUtil.getLoginStatus(this))
			{
				unregisterToBackend(); //this avoids issues with forcing devices to re-register after app clean installs
			}
		}
		else
		{
			Log.d("SMART", "No valid Google Play Services APK found.");
		}

		// Asks for high-accuracy updates every 5 seconds, taking them as often as every 1 second
		// when available.
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setFastestInterval(1000);

		apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(this).build();

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Connected here and disconnected in onStop, so getCurrentLocation returns a location only
		// between those two calls.
		apiClient.connect();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reached only when a subclass calls super.onResume(); screens with a drawer entry call
		// onResume(int) directly and skip this log.
		Log.e("SMART", "No current tab set");

		// -1 matches none of positions 0 to 6 in getDrawerItems, so no drawer item is highlighted.
		onResume(-1);
	}

	/**
	 * Needs headerFragment and listView, which setContentView() sets; position picks the
	 * highlighted drawer item.
	 */
	public void onResume( int position )
	{
		super.onResume();

		headerFragment.getButton().setOnClickListener(drawerToggleClick);
		headerFragment.getAlertIconLayout().setOnClickListener(alertIconClick);

		// Set the list's click listener
		listView.setOnItemClickListener(new DrawerItemClickListener());
		// A new adapter is built on each resume, so the highlighted item always matches the
		// position passed in.
		listView.setAdapter(new ListAdaperDrawer(DrawerActivity.this, R.layout.activity_drawer_cell, getDrawerItems(position))); // Set the adapter for the list view

		IntentFilter filter = new IntentFilter("TASK_RESULT");
		// Paired with the unregister in onPause; the filter accepts only the "TASK_RESULT" action.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastAlertReceiver, filter);

		// A fresh set each resume, so an ID seen before a pause is handled again afterwards.
		received = new HashSet<String>();

		// Get ALERT count
		allAlerts = new AlertModelArray(this);
		allAlerts.requestData();

		// Runs again on each resume, so a dialog may be shown or the activity finished whenever
		// Play Services is unavailable.
		checkPlayServices();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastAlertReceiver);
		received = null;
	}

	@Override
	public void onStop()
	{
		// Disconnecting before super.onStop releases the location client while the activity is
		// still in a valid state.
		apiClient.disconnect();

		super.onStop();

		HttpResponseCache cache = HttpResponseCache.getInstalled();

		if (cache != null)
		{
			// Writes any buffered cache data to the filesystem, so entries made by this screen
			// outlast the process.
			cache.flush();
		}
	}

	@Override
	public void onConnectionFailed( ConnectionResult result )
	{
		// With a resolution, Play Services starts its own screen; otherwise only an error dialog
		// can be shown.
		if (result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(this, PLAY_SERVICES_RESOLUTION_REQUEST);
			}
			catch (IntentSender.SendIntentException e)
			{
				Log.e("SMART", "DrawerActivity.onConnectionFailed", e);
			}
		}
		else
		{
			showErrorDialog(result.getErrorCode(), this.getParent());
		}
	}

	/**
	 * The result arrives in RegistrationGetTask.resultsReturned, which marks the device as
	 * registered if the backend answers "true".
	 */
	public void sendRegistrationToBackend( String regId )
	{
		RegistrationGetTask task = new RegistrationGetTask();
		task.setRegistration(true);
		task.getNoCache(ServiceUtil.getRegisterDeviceUrl(PreferencesUtil.getAccessCode(this), regId));
	}

	/**
	 * Does nothing unless preferences mark the device as registered; on success the task clears
	 * the stored GCM ID.
	 */
	public void unregisterToBackend()
	{
		if (PreferencesUtil.isRegisteredInBackend(this))
		{
			RegistrationGetTask task = new RegistrationGetTask();
			task.setRegistration(false);
			task.getNoCache(ServiceUtil.getUnregisterDeviceUrl(PreferencesUtil.getAccessCode(this),
					PreferencesUtil.getRegistrationId(this)));
		}
	}

	/**
	 * Returns true only for SUCCESS. A user-recoverable error shows a dialog and any other error
	 * finishes the activity; both cases return false.
	 */
	public boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				finish();
			}

			return false;
		}

		return true;
	}

	protected void showErrorDialog( int code, Activity parent )
	{
		// Play Services may give no dialog for a code; then nothing is shown.
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, this, PLAY_SERVICES_RESOLUTION_REQUEST);

		if (errorDialog != null)
		{
			//Create a new DialogFragment for the error dialog
			DialogErrorMessageFragment errorFragment = new DialogErrorMessageFragment();

			// Set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);

			// Show the error dialog in the DialogFragment
			errorFragment.show(getSupportFragmentManager(), "SMART");
		}
	}

	/**
	 * Returns null when location is switched off, the client is not connected, or the fused
	 * provider has no last fix.
	 */
	public Location getCurrentLocation()
	{
		Location currentLocation = null;

		if (LocationUtil.isLocationEnabled(this) && apiClient.isConnected())
		{
			currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		}

		return currentLocation;
	}

	// Shared implementation for content view for all drawer related activities
	public void setContentView()
	{
		// Each drawer screen must call this in onCreate before adding its content fragment. A
		// HeaderFragment restored with the activity is kept; otherwise a new one is added.
		super.setContentView(R.layout.activity_drawer_layout);

		// Element definition
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Add the HeaderFragment to the 'header_frame' FrameLayout
		headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header_frame);
		// After a restore the fragment manager already holds the header, so a new one is added
		// only when none is found.
		if (headerFragment == null)
		{
			headerFragment = new HeaderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.header_frame, headerFragment).commit();
		}

		listView = (ListView) findViewById(R.id.left_drawer);
	}

	// Transition to routes from the login screen (with intro completed)
	public void toRoutesFromLogin()
	{
		Intent intent = new Intent(DrawerActivity.this, RoutesActivity.class);
		intent.putExtra("INTRO_SHOWN", true);
		intent.putExtra("LOGIN_COMPLETE", true);
		// NEW_TASK with CLEAR_TOP removes activities above an existing RoutesActivity, so Back
		// does not return to login.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// Navigate to the appropriate ACTIVITY associated with the MENU ITEM (when selected in the navigation drawer)
	public void selectItem( int position, boolean toggleDrawer )
	{
		Intent intent = new Intent();

		// Cases 0 to 6 follow the drawer order built in getDrawerItems; cases 4 and 5 open web
		// pages in a browser view rather than a screen of this app.
		switch (position)
		{
			case 0:
				intent = new Intent(DrawerActivity.this, RoutesActivity.class);
				intent.putExtra("INTRO_SHOWN", true);
				break;
			case 1:
				intent = new Intent(DrawerActivity.this, TrackerActivity.class);
				break;
			case 2:
				intent = new Intent(DrawerActivity.this, TripPlannerActivity.class);
				break;
			case 3:
				intent = new Intent(DrawerActivity.this, NearestStopsActivity.class);
				break;
			case 4:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit.example/Schedules/Service-Bulletins"));
				break;
			case 5:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit.example/Fares"));
				break;
			case 6:
				intent = new Intent(DrawerActivity.this, PreferencesActivity.class);
				break;
			default:

				break;
		}

		// Close the drawer when requested
		if (toggleDrawer)
		{
			// toggleDrawer flips the drawer's state, which closes it when the tap came from the
			// open drawer.
			toggleDrawer();
		}

		// Get rid of the back stack: Adjust flags
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void selectItem( int position )
	{
		// Used by drawer taps, so the drawer is always toggled before navigating.
		selectItem(position, true);
	}

	// Open the login screen in the preferences
	public void toLogin()
	{
		Intent intent = new Intent(DrawerActivity.this, PreferencesActivity.class);

		// Get rid of the back stack: Adjust flags
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// PreferencesActivity reads this extra and pushes its login fragment on top of the
		// preferences screen.
		intent.putExtra("TO_LOGIN", true);
		startActivity(intent);

	}

	private void transitionToAlerts()
	{
		Intent intent = new Intent(this, AlertsActivity.class);
		startActivity(intent);
	}

	// Retrieve the list of menu items with proper image sets for the navigation drawer
	protected ArrayList<DrawerItem> getDrawerItems( int position )
	{
		ArrayList<DrawerItem> drawerData = new ArrayList<DrawerItem>();
		// The string array needs at least 7 entries, since indexes 0 to 6 are read.
		String[] items = getResources().getStringArray(R.array.navigation_drawer_header_array);

		// Each of the seven entries uses its selected icon only when position equals its index;
		// for example, 3 gives stops_selected for entry 3 and plain icons for the rest.
		if (position == 0)
		{
			drawerData.add(new DrawerItem(items[0], R.drawable.mapicon_selected));
		}
		else
		{
			drawerData.add(new DrawerItem(items[0], R.drawable.mapicon));
		}

		if (position == 1)
		{
			drawerData.add(new DrawerItem(items[1], R.drawable.track_selected));
		}
		else
		{
			drawerData.add(new DrawerItem(items[1], R.drawable.track));
		}

		if (position == 2)
		{
			drawerData.add(new DrawerItem(items[2], R.drawable.calendar_selected));
		}
		else
		{
			drawerData.add(new DrawerItem(items[2], R.drawable.calendar));
		}

		if (position == 3)
		{
			drawerData.add(new DrawerItem(items[3], R.drawable.stops_selected));
		}
		else
		{
			drawerData.add(new DrawerItem(items[3], R.drawable.stops));
		}

		if (position == 4)
		{
			drawerData.add(new DrawerItem(items[4], R.drawable.bulletin_selected));
		}
		else
		{
			drawerData.add(new DrawerItem(items[4], R.drawable.bulletin));
		}

		if (position == 5)
		{
			drawerData.add(new DrawerItem(items[5], R.drawable.fares_selected));
		}
		else
		{
			drawerData.add(new DrawerItem(items[5], R.drawable.fares));
		}

		if (position == 6)
		{
			drawerData.add(new DrawerItem(items[6], R.drawable.gear_selected));
		}
		else
		{
			drawerData.add(new DrawerItem(items[6], R.drawable.gear));
		}



		return drawerData;
	}

	protected void toggleDrawer()
	{
		// START means the drawer on the leading edge, the side the drawer list uses.
		if (drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		}
		else
		{
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	protected void setAlertCountInHeader()
	{
		// Shows 0 before any alert data exists; AlertsActivity overrides this and also refills its
		// alert list.
		headerFragment.setAlertCount(allAlerts != null ? allAlerts.getAlertList().size() : 0);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{

	}

	/*
	 * Used to identify the drawer cell image and text
	 */
	private class DrawerItem
	{
		private String itemText;
		private int itemImage;

		public DrawerItem( String itemText, int itemImage )
		{
			this.itemText = itemText;
			this.itemImage = itemImage;
		}

		public String getItemText()
		{
			return itemText;
		}

		public int getItemImage()
		{
			return itemImage;
		}
	}

	/**
	 * Backs the drawer ListView; size and items come straight from the list passed in, and each
	 * row reuses a DrawerCell holder.
	 */
	private class ListAdaperDrawer extends ArrayAdapter<DrawerItem>
	{
		private Context activityContext;
		private int layoutResourceId;
		private ArrayList<DrawerItem> drawerData;

		public ListAdaperDrawer( Context activityContext, int layoutResourceId, ArrayList<DrawerItem> drawerData )
		{
			super(activityContext, layoutResourceId, drawerData);

			this.drawerData = drawerData;
			this.activityContext = activityContext;
			this.layoutResourceId = layoutResourceId;
		}

		@Override
		public boolean isEmpty()
		{
			return drawerData.size() == 0;
		}

		@Override
		public int getCount()
		{
			return drawerData.size();
		}

		@Override
		public DrawerItem getItem( int position )
		{
			return drawerData.get(position);
		}

		@Override
		public long getItemId( int position )
		{
			// Every row reports ID 0, so click handling relies on the position only.
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// Set the item from the list used for this row
			DrawerItem item = getItem(position);
			DrawerCell holder;

			// Used to reuse already created rows in the ListView
			if (convertView == null)
			{
				// A row is inflated only when the ListView has no recycled view; its two child
				// views are then looked up once and kept in the tag.
				convertView = ((Activity) activityContext).getLayoutInflater().inflate(layoutResourceId, parent, false);
				// Create the holder and bind to the row
				holder = new DrawerCell();
				holder.image = (ImageView) convertView.findViewById(R.id.drawer_cell_image);
				holder.text = (TextView) convertView.findViewById(R.id.drawer_cell_text);
				//tag which enables recycle
				convertView.setTag(holder);
			}
			else //set as convertView for recycling irrespective of user scrolling up/down
			{
				// A recycled row already carries its holder, so findViewById is skipped.
				holder = (DrawerCell) convertView.getTag();
			}

			// Update row
			holder.text.setText(item.getItemText());
			holder.image.setImageResource(item.getItemImage());

			return convertView;
		}

		/*
		 * Holds the text and image views of a row in the drawer ListView
		 */
		private class DrawerCell
		{
			TextView text;
			ImageView image;
		}
	}

	protected class RegistrationGetTask extends AbstractGetTask
	{
		/**
		 * true for a register request and false for an unregister; it decides what resultsReturned
		 * stores.
		 */
		private boolean registration;

		@Override
		public void resultsReturned( String result )
		{
			// Only the exact string "true" counts as success; any other body is logged as a
			// failure and changes no preference.
			if (result.equals("true"))
			{
				Log.e("SMART", "registration task completed with registration:" + registration);
				PreferencesUtil.setRegisteredOnBackend(DrawerActivity.this.getApplicationContext(), registration);

				if (!registration)
				{
					// After a successful unregister the stored GCM ID is cleared, so the next
					// onCreate check finds it empty.
					PreferencesUtil.storeGcmRegistrationId(DrawerActivity.this.getApplicationContext(), null);
				}
			}
			else
			{
				Log.e("SMART", "registration returned failure");
			}
		}

		@Override
		public void noResults()
		{
			Log.e("SMART", "registration request failed");
		}

		public void setRegistration( boolean registration )
		{
			this.registration = registration;
		}
	}

	/*
	 * DrawerItemClickListener: Used to handle click events related to the navigation drawer (trigger the appropriate ACTIVITY)
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			// The row position is passed on as-is, so rows must stay in the order selectItem's
			// switch expects.
			selectItem(position);
		}
	}
}
