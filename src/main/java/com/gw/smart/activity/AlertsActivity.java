package com.gw.smart.activity;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gw.smart.R;
import com.gw.smart.fragment.AlertsFragment;

/**
 * ALERTS SCREEN:
 * User sees ALERTS screen via the alert icon in the header. User can view a list of alerts.
 */
public class AlertsActivity extends DrawerActivity
{
	private AlertsFragment alertsFragment;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Must run before the fragment is added: it inflates the drawer layout that holds
		// content_frame and creates headerFragment.
		setContentView();

		if (savedInstanceState == null)
		{
			alertsFragment = new AlertsFragment();

			// Add the fragment to the 'content_frame' FrameLayout
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, alertsFragment).commit();
		}
		else
		{
			// Restored with the activity: the fragment manager already holds the alerts fragment.
			alertsFragment = (AlertsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);

		fba.setCurrentScreen(this, "Alerts", null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Calls the no-argument DrawerActivity.onResume(), which passes -1, so no drawer item is
	 * highlighted on this screen.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		headerFragment.setTitle(getResources().getString(R.string.navigation_alerts_header));
	}

	/**
	 * Runs when a "RESULTS" broadcast arrives while resumed. Besides the header count, it refills
	 * the list from the same alerts.
	 */
	@Override
	protected void setAlertCountInHeader()
	{
		super.setAlertCountInHeader();

		alertsFragment.populateListView(allAlerts);
	}
}
