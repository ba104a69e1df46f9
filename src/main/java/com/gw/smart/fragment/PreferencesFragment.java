package com.gw.smart.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.PreferencesActivity;
import com.gw.smart.utility.PreferencesUtil;

import java.util.HashSet;

/**
 * Shows the stored preferences as switches. The stored values are written back from the switches
 * in onPause.
 */
public class PreferencesFragment extends Fragment {

    private Switch locationSwitch;
    private Switch notificationSwitch;
    private Switch introScreenSwitch;
    private Button logInOutButton;

    /**
     * NOTIFICATION_ID values handled since the last resume. It is null while paused, so the
     * receiver drops every broadcast.
     */
    private HashSet<String> receivedIntents;

    /*
     * onCreateView()
     *          Called to have the fragment instantiate its user interface
     *          view.
     * @param    LayoutInflater inflater
     *          The LayoutInflater object that can be used to inflate
     *          any views in the fragment,
     * @param    ViewGroup container
     *          If non-null, this is the parent view that the fragment's
     *          UI should be attached to.
     * @param    Bundle savedInstanceState
     *          If non-null, this fragment is being re-created from a
     *          previous saved state as given here.
     * @return   View & returnView
     *          Return the View for the fragment's UI.
     * @access   Public
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_preferences, container, false);

        // Retrieve all the views
        locationSwitch = (Switch) returnView.findViewById(R.id.show_location_switch);
        notificationSwitch = (Switch) returnView.findViewById(R.id.push_notification_switch);
        introScreenSwitch = (Switch) returnView.findViewById(R.id.intro_screen_switch);

        // Add the launch web click event to the button
        Button purchasePassButton = (Button) returnView.findViewById(R.id.purchase_pass_button);
        purchasePassButton.setOnClickListener(purchasePassClick);

        // Set the Log In/Out button
        logInOutButton = (Button) returnView.findViewById(R.id.sign_in_out_button);
        logInOutButton.setOnClickListener(signInOutClick);

        return returnView;
    }

    /*
     * onResume()
     *          Called when the fragment is visible to the user and
     *          actively running.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onResume() {
        super.onResume();

        // Determine if the user has signed in
        boolean signInPreference = PreferencesUtil.getLoginStatus(getActivity());

        // Register the intro screen switch Intent
        IntentFilter introIntentFilter = new IntentFilter("INTRO_CLOSED_TAG");
        // Lets the intro screen report its closing, so introScreenSwitch reflects the preference
        // it sends.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, introIntentFilter);

        // Create the set of received intents
        receivedIntents = new HashSet<>();

        // Set the location switch check state value from the preferences
        locationSwitch.setChecked(PreferencesUtil.getShowLocationPreference(getActivity()));

        // Set the notification switch check state value from the preferences
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
        // Signed-out users get a disabled, unchecked switch, so onPause stores false for them. The
        // click listener does nothing, and the switch's state is stored only in onPause.
        notificationSwitch.setEnabled(signInPreference);
        if (signInPreference) {
            notificationSwitch.setChecked(PreferencesUtil.getPushNotificationPreference(getActivity()));
        } else {
            notificationSwitch.setChecked(false);
        }

        // Set the introduction screen switch check state value from the preferences
        introScreenSwitch.setChecked(PreferencesUtil.getShowIntroPreference(getActivity()));

        // The new value is written at once as well as in onPause. Turning the switch on shows the
        // intro straight away.
        introScreenSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = introScreenSwitch.isChecked();

                PreferencesUtil.setShowIntroPreference(getActivity(), isChecked);

                if (isChecked) {
                    showIntro();
                }
            }
        });

        // Set the button to the user value
        logInOutButton.setText(signInPreference ? getActivity().getResources().getString(R.string.button_log_out) : getActivity().getResources().getString(R.string.button_log_in));
    }

    /*
     * onPause()
     *          Called when the fragment is no longer the primary
     *          resumed activity.  Set the preference data value from
     *          profile constructed from the switches.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onPause() {
        super.onPause();

        // Set the preference values to the view check state
        PreferencesUtil.setShowLocationPreference(getActivity(), locationSwitch.isChecked());
        // Every pause writes all three switches. The location switch has no listener, so its value
        // is stored only here.
        PreferencesUtil.setPushNotificationPreference(getActivity(), notificationSwitch.isChecked());
        PreferencesUtil.setShowIntroPreference(getActivity(), introScreenSwitch.isChecked());

        // Unregister the broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        // Destroy the set of received intents
        receivedIntents = null;
    }

    /*
     * onStop()
     *          Called when the fragment is no longer being displayed
     *          to the user.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * onDestroy()
     *          Called before the fragment is destroyed.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     *****************************************************************************************************
     * core api methods
     *****************************************************************************************************
     */

    /*
     * broadcastReceiver
     *          Receives the intro closed broadcast and sets the
     *          introduction screen switch to the received preference.
     * @param   Context context
     *          The Context in which this receiver is running.
     * @param   Intent intent
     *          The Intent being received.
     * @return  None
     * @access  Public
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String intentId = intent.getStringExtra("NOTIFICATION_ID");
            if ((receivedIntents != null) && !receivedIntents.contains(intentId)) {
                receivedIntents.add(intentId);

                // Set the switch value to the preference
                boolean introPreference = intent.getBooleanExtra("INTRO_PREFERENCE", true);
                // A missing INTRO_PREFERENCE extra reads as true.
                introScreenSwitch.setChecked(introPreference);
            }
        }
    };

    /*
     * purchasePassClick
     *          OnClick function to launch the pass purchase web site
     * @param   View view
     *          The current view from where the event occurred.
     * @return  None
     * @access  Public
     */
    View.OnClickListener purchasePassClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // create an intent to open the web page in a browser
            final Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit.example/Fares/Buy-Passeslink"));
            // Starts the browser activity in a separate task from this app.
            web_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(web_intent);
        }
    };

    /*
     * signInOutClick
     *          The click event signs the user out, or opens the
     *          log in screen if the user is not signed in.
     * @param   View view
     *          The current view from where the event occurred.
     * @return  None
     * @access  Public
     */
    View.OnClickListener signInOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean signInPreference = PreferencesUtil.getLoginStatus(getActivity());
            if (signInPreference) {
                // Called while the logged user values are still stored, because they are removed
                // on the next line. The notification switch is turned off and disabled, as onResume
                // shows it to a signed-out user.
                PreferencesUtil.isRegisteredInBackend(getActivity());
                PreferencesUtil.removeLoggedUserValues(getActivity());
                logInOutButton.setText(getActivity().getResources().getString(R.string.button_log_in));
                notificationSwitch.setChecked(false);
                notificationSwitch.setEnabled(false);
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                final PreferencesLogInFragment preferencesLogInFragment = new PreferencesLogInFragment();
                // Back returns here, and onResume then reads the login status again.
                fragmentManager.beginTransaction().replace(R.id.content_frame, preferencesLogInFragment).addToBackStack(null).commit();
            }
        }
    };

    /*
     * showIntro
     *          Show the introduction dialog.
     * @return  None
     * @access  Public
     */
    public void showIntro() {

        // Create the fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Create and show the dialog
        IntroDialogFragment newFragment = IntroDialogFragment.newInstance((DrawerActivity)getActivity());
        // The host must be a DrawerActivity, or the cast above fails. show() commits the
        // transaction under the tag Intro.
        newFragment.show(transaction, "Intro");
    }

    /*
     * getPreferencesActivity
     *          Get the current activity.
     * @return  PreferencesActivity
     * @access  Protected
     */
    protected PreferencesActivity getPreferencesActivity() {
        // The host must be a PreferencesActivity for this cast to succeed.
        return ((PreferencesActivity)getActivity());
    }


}
