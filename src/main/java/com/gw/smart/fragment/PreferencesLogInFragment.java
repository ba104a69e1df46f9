/*
 * A login screen that checks that both fields are filled, then asks a LoginModel to log in. The
 * outcome comes back as a local "TASK_RESULT" broadcast. On success it saves the credentials,
 * hides the keyboard and switches the DrawerActivity to its routes screen; any other login result
 * shows a failure alert. The receiver, the model and the set of handled broadcast IDs are all set
 * up in onResume and released in onPause, so login only works while the fragment is resumed.
 */
package com.gw.smart.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.model.LoginModel;
import com.gw.smart.utility.PopupUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.util.HashSet;

public class PreferencesLogInFragment extends Fragment {
    private EditText usernameText;
    private EditText passwordText;
    private LoginModel loginModel;
    /**
     * IDs of broadcasts already handled; it is rebuilt in onResume and set to null in onPause, so
     * duplicate filtering covers only one resumed period.
     */
    private HashSet<String> receivedIntents;

    /**
     * Handles every "TASK_RESULT" broadcast but acts only on those whose SOURCE is "LOGIN_RESULT";
     * broadcasts from other sources still have their ID recorded.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notificationIdentifier = intent.getStringExtra("NOTIFICATION_ID");
            // A repeated NOTIFICATION_ID is ignored; a missing ID is stored as null, so only the
            // first broadcast without an ID gets through.
            if (receivedIntents.contains(notificationIdentifier)) {
                return;
            }
            receivedIntents.add(notificationIdentifier);

            String intentSource = intent.getStringExtra("SOURCE");
            String intentMessage = intent.getStringExtra("MESSAGE");

            if (intentSource != null && intentSource.equals("LOGIN_RESULT")) {
                // Success needs both the "RESULTS" message and the model reporting a logged-in
                // state; any other message under "LOGIN_RESULT" falls through to the failure
                // alert.
                if (intentMessage.equals("RESULTS") && loginModel.isLoggedIn()) {

                    // The saved values come from the model, not from the typed text fields.
                    PreferencesUtil.logUserValues(getActivity(), loginModel.getUsername(), loginModel.getAccessCode());

                    //hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through both fields' window tokens because either
                    // field may hold focus.
                    imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

                    //switch to Routes tab
                    DrawerActivity activity = (DrawerActivity) getActivity();
                    // The cast assumes the host activity is a DrawerActivity; any other host
                    // throws ClassCastException here.
                    activity.toRoutesFromLogin();
                } else {
                    PopupUtil.buildAlert(getActivity(), R.string.alert_login_title, R.string.alert_login_failure_message);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preferences_login, container, false);
        usernameText = (EditText)rootView.findViewById(R.id.edit_text_username);
        passwordText = (EditText)rootView.findViewById(R.id.edit_test_password);

        Button loginButton = (Button)rootView.findViewById(R.id.login_button);
        // loginClick is a field initialised before onCreateView runs, so it is already set when it
        // is attached here.
        loginButton.setOnClickListener(loginClick);

        Button createAccountButton = (Button)rootView.findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit.example/Registration?returnurl=https%3a%2f%2fwww.transit.example%2fMyAccount"));
                // NEW_TASK lets the page open in a separate task from the app's own activities.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        });

        Button resetPasswordButton = (Button)rootView.findViewById(R.id.reset_password_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit.example/MyAccount/ctl/SendPassword?returnurl=https%3a%2f%2fwww.transit.example%2fMyAccount"));
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        // Paired with the unregister in onPause, so login results that arrive while the fragment
        // is paused are never handled here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, intentFilter);
        // A new LoginModel is made on each resume; loginClick uses it, so a click depends on
        // onResume having run first.
        loginModel = new LoginModel(getActivity());
        receivedIntents = new HashSet<>();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        receivedIntents = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    View.OnClickListener loginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userString = usernameText.getText().toString();
            String passString = passwordText.getText().toString();

            // Only empty strings are rejected; a username or password made only of spaces is still
            // sent.
            if (userString.length() == 0 || passString.length() == 0) {
                PopupUtil.buildAlert(getActivity(), R.string.alert_sign_in_title, R.string.alert_sign_in_message);
            } else {
                // Nothing is read back from this call; success or failure is acted on only when
                // loginReceiver gets the "LOGIN_RESULT" broadcast.
                loginModel.requestLoginResponse(userString, passString);
            }
        }
    };
}
