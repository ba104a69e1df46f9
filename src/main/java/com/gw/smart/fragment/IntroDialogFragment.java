/*
 * Shows a full-screen translucent intro over the drawer activity with a close control, a login
 * button and a "don't show" toggle. The toggle flips the stored show-intro preference and its
 * check image. Closing dismisses the dialog and broadcasts INTRO_CLOSED_TAG with the preference as
 * it stands then. When the user is already logged in, the login button and its description are
 * hidden and the button is disabled. Otherwise the button dismisses the dialog and calls the
 * activity's toLogin.
 */
package com.gw.smart.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.utility.PreferencesUtil;

import java.util.UUID;

public class IntroDialogFragment extends DialogFragment {
	
	public static final String INTRO_CLOSED_TAG = "INTRO_CLOSED_TAG";
	private DrawerActivity drawerActivity;
	
	/**
	 * Sets the host. A fragment the system re-creates through the no-arg constructor takes it from
	 * getActivity in onCreate.
	 */
	static IntroDialogFragment newInstance(DrawerActivity drawerActivity) {
		IntroDialogFragment f = new IntroDialogFragment();
		f.setDrawerActivity(drawerActivity);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means the host must be a DrawerActivity, and it replaces whatever newInstance
		// set.
		drawerActivity = (DrawerActivity) getActivity();
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.intro_screen, container, false);
		
		view.findViewById(R.id.close_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntroDialogFragment.this.dismiss();
				
				// The preference is read at close time, so the broadcast carries the toggle's last
				// state.
				sendNotification(PreferencesUtil.getShowIntroPreference(drawerActivity));
			}
		});
		
		if(PreferencesUtil.getLoginStatus(this.getActivity())) {
			TextView textView = (TextView)view.findViewById(R.id.login_button_description);
			// INVISIBLE rather than GONE keeps the space these views take, so the layout does not
			// shift.
			textView.setVisibility(View.INVISIBLE);
			
			Button button = (Button)view.findViewById(R.id.to_login_button);
			
			button.setEnabled(false);
			button.setVisibility(View.INVISIBLE);
		} else {
			((Button)view.findViewById(R.id.to_login_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntroDialogFragment.this.dismiss();
					drawerActivity.toLogin();
				}
			});
		}
		
		View dontShowLayout = view.findViewById(R.id.dont_show_layout);
		final ImageView checkBox = (ImageView)view.findViewById(R.id.check_box_image);
		
		dontShowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with showIntro true, the box becomes checked and the stored value
				// becomes false, so the intro is off; a second tap reverses both.
				boolean showIntro = PreferencesUtil.getShowIntroPreference(drawerActivity);
				
				//If--user wants to show intro, so toggle the images
				if(showIntro) {
					checkBox.setImageResource(R.drawable.checked);
				} else {
					checkBox.setImageResource(R.drawable.unchecked);
				}
				
				//If--user wants to show intro, then the checkbox has to be unchecked, meaning we're canceling the request to not show the dialog
				PreferencesUtil.setShowIntroPreference(drawerActivity, !showIntro);
			}
		});
		
		return view;
	}

	public void sendNotification(boolean show) {
		Intent intent = new Intent(INTRO_CLOSED_TAG);
		intent.putExtra("INTRO_PREFERENCE",show);
		// A new random id per broadcast sets each close apart from the last, even when the
		// preference has not changed.
		intent.putExtra("NOTIFICATION_ID",UUID.randomUUID().toString());
		LocalBroadcastManager.getInstance(drawerActivity).sendBroadcast(intent);
		
	}
	
	public void setDrawerActivity(DrawerActivity drawerActivity) {
		this.drawerActivity = drawerActivity;
	}
	
}
