package com.gw.smart.activity;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gw.smart.R;
import com.gw.smart.fragment.NearestStopsFragment;

/**
 * NEAREST STOPS SCREEN: User sees nearest stops screen via NEAREST STOPS tab in the navigation drawer menu.
 */
public class NearestStopsActivity extends DrawerActivity
{
	private NearestStopsFragment nearestStopsFragment;
	private String addressString;
	private String stopNumString;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView();

		// Restored with the activity, the fragment manager already holds its screens.
		if (savedInstanceState == null)
		{
			nearestStopsFragment = new NearestStopsFragment();

			// Add the fragment to the 'content_frame' FrameLayout
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, nearestStopsFragment).commit();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);

		fba.setCurrentScreen(this, "Nearest Stops", null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		// Index 3 highlights this screen in the drawer. It must match case 3 in selectItem and
		// entry 3 of the header array used for the title below.
		super.onResume(3);

		headerFragment.setTitle(getResources().getStringArray(R.array.navigation_drawer_header_array)[3]);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	public String getAddressString()
	{
		// Plain holders: null until set.
		return addressString;
	}

	public void setAddressString( String addressString )
	{
		this.addressString = addressString;
	}

	public String getStopNumString()
	{
		return stopNumString;
	}

	public void setStopNumString( String stopNumString )
	{
		this.stopNumString = stopNumString;
	}
}
