package com.gw.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gw.smart.R;
import com.gw.smart.fragment.PreferencesFragment;
import com.gw.smart.fragment.PreferencesLogInFragment;

/**
 * PREFERENCES SCREEN:
 * User sees the preferences screen via the preferences tab in drawer menu, optionally opened directly on the
 * login screen.
 */
public class PreferencesActivity extends DrawerActivity
{
	private PreferencesFragment preferencesFragment;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Must run first: it creates the header and the content_frame container the transactions
		// below use.
		setContentView();

		// Restored with the activity, the fragment manager already holds its screens.
		if (savedInstanceState != null)
		{
			return;
		}

		// Used to indicate a login trigger
		Intent intent = getIntent();
		// False when the extra is absent, for example when opened from the drawer rather than
		// through toLogin().
		boolean toLogin = intent.getBooleanExtra("TO_LOGIN", false);

		preferencesFragment = new PreferencesFragment();

		// Add the fragment to the 'content_frame' FrameLayout
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.content_frame, preferencesFragment);

		// Login trigger specified: Push on the LOGIN screen
		if (toLogin)
		{
			// The preferences fragment is committed on its own first, so the back-stack entry
			// below restores it.
			fragmentTransaction.commit();

			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			PreferencesLogInFragment loginFragment = new PreferencesLogInFragment();

			// Add the fragment to back stack and transition to replace (action: LOGIN)
			fragmentTransaction.addToBackStack(null);
			// Replacing inside a back-stack transaction means Back returns from login to the
			// preferences screen instead of leaving the activity.
			fragmentTransaction.replace(R.id.content_frame, loginFragment);

			// Transition to LOGIN screen
			fragmentTransaction.commit();
		}
		else
		{
			// Transition to preferences screen
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);

		fba.setCurrentScreen(this, "Preferences", null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		// Index 6 highlights Preferences in the drawer and selects entry 6 of the header array for
		// the title.
		super.onResume(6);

		headerFragment.setTitle(getResources().getStringArray(R.array.navigation_drawer_header_array)[6]);
	}
}
