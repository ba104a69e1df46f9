package com.gw.smart.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.gw.smart.R;
import com.gw.smart.activity.NearestStopsActivity;
import com.gw.smart.adapter.LocationAutoCompleteAdapter;
import com.gw.smart.task.GetAddressFromLocationTask;
import com.gw.smart.utility.DelayedAutoCompleteTextView;
import com.gw.smart.utility.LocationUtil;
import com.gw.smart.utility.PopupUtil;

/**
 * Form for finding stops by address or by stop number. Once the fragment is resumed, editing one
 * field clears the other, so at most one field holds text when the find button is pressed.
 */
public class NearestStopsFragment extends Fragment {

    private DelayedAutoCompleteTextView addressText;
    private EditText stopNumText;
    private ImageButton currentLocationButton;

    /**
     * True only between onResume and onPause. While it is false, the text watchers clear nothing,
     * so text restored into the fields before the fragment resumes does not wipe the other field.
     */
    private boolean hasResumed = false;

    /*
     * onCreate()
     *          Called to do initial creation of the fragment.
     * @param    Bundle savedInstanceState
     *          If the fragment is being re-created from a previous saved
     *          state, this is the state.
     * @return   None
     * @access   Public
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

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
     *          Return the View for the fragment's UI, or null.
     * @access   Public
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_nearest_stops, container, false);

        // Set the AutoCompleteAdapter for the DelayedAutoCompleteTextView
        addressText = (DelayedAutoCompleteTextView)returnView.findViewById(R.id.fragment_nearest_stops_address_input);
        addressText.addTextChangedListener(addressTextWatcher);
        addressText.setAdapter(new LocationAutoCompleteAdapter(getActivity(), R.layout.list_cell_location_search));

        stopNumText = (EditText)returnView.findViewById(R.id.fragment_nearest_stops_stop_number_input);
        stopNumText.addTextChangedListener(stopNumTextWatcher);

        currentLocationButton = (ImageButton)returnView.findViewById(R.id.fragment_nearest_stops_current_location_button);
        currentLocationButton.setOnClickListener(currentLocationClick);

        Button findStopButton = (Button)returnView.findViewById(R.id.fragment_nearest_stops_find_stop_button);
        findStopButton.setOnClickListener(findStopClick);

        return returnView;
    }

    /*
     * onStart()
     *          Called when the fragment is becoming visible to the
     *          user.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * onResume()
     *          Called when the fragment is visible to the user and
     *          actively running.  Show or hide the current location
     *          button depending on the location services state.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onResume() {
        super.onResume();

        // Enables the watchers only after the views are fully set up and shown.
        hasResumed = true;

        // Only offer the current location button when location services are enabled
        if (!LocationUtil.isLocationEnabled(getActivity())) {
            // This is re-evaluated on every resume, so a change to location services made while
            // away shows up on return.
            currentLocationButton.setEnabled(false);
            currentLocationButton.setVisibility(View.GONE);
        } else {
            currentLocationButton.setEnabled(true);
            currentLocationButton.setVisibility(View.VISIBLE);
        }

    }

    /*
     * onPause()
     *          Called when the fragment is no longer the primary
     *          resumed activity.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onPause() {
        super.onPause();
        // Set before the view can be torn down or restored again, so framework text changes made
        // from here on leave both fields alone.
        hasResumed = false;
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
     * currentLocationClick
     *          Called for when the current location button is clicked.
     *          If the address text box is empty, start the task that
     *          fills it with the address of the current location,
     *          otherwise clear the text box.
     * @param    View view
     *          The current view from where the event occurred.
     * @return   None
     * @access   Public
     */
    private View.OnClickListener currentLocationClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts as a toggle. An empty field is filled from the current location, and any text
            // is cleared. Filling it fires the address watcher, which empties the stop number.
            if (addressText.getText().toString().isEmpty()) {
                // The host must be a NearestStopsActivity, or this cast fails.
                final Location locationValue = ((NearestStopsActivity)getActivity()).getCurrentLocation();
                GetAddressFromLocationTask getAddressFromLocationTask = new GetAddressFromLocationTask(getActivity(), addressText);
                // The task is given addressText to fill in. Nothing is read back here.
                getAddressFromLocationTask.execute(locationValue);
            } else {
                addressText.setText("");
            }
        }
    };

    /*
     * findStopClick
     *          Called for when the find stop button is clicked.
     *          Store the entered address or stop number in the activity
     *          and open the Nearest Stops Map.
     * @param    View view
     *          The current view from where the event occurred.
     * @return   None
     * @access   Public
     */
    private View.OnClickListener findStopClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String addressString = addressText.getText().toString();
            String stopNumString = stopNumText.getText().toString();
            // The address wins if both fields are filled. The other value is set to null in the
            // activity because the map fragment picks its mode by checking the address first, then
            // the stop number, and closes itself when both are null.
            FragmentManager fragmentManager = getFragmentManager();

            // If there is an address in the location text box, show it on a map fragment
            // Otherwise, if there is a stop number, show that stop on a map fragment
            // If both fields are empty, show an alert
            if (addressString.length() > 0) {
                ((NearestStopsActivity)getActivity()).setAddressString(addressString);
                ((NearestStopsActivity)getActivity()).setStopNumString(null);
                final NearestStopsMapFragment nearestStopsMapFragment = new NearestStopsMapFragment();
                // Added to the back stack so that Back returns to this form.
                fragmentManager.beginTransaction().replace(R.id.content_frame, nearestStopsMapFragment).addToBackStack(null).commit();
            } else if (stopNumString.length() > 0) {
                ((NearestStopsActivity)getActivity()).setStopNumString(stopNumString);
                ((NearestStopsActivity)getActivity()).setAddressString(null);
                final NearestStopsMapFragment nearestStopsMapFragment = new NearestStopsMapFragment();
                fragmentManager.beginTransaction().replace(R.id.content_frame, nearestStopsMapFragment).addToBackStack(null).commit();
            } else {
                PopupUtil.buildAlert(getActivity(), R.string.alert_nearest_stops_title, R.string.alert_nearest_stops_message);
            }
        }
    };

    /*
     * addressTextWatcher
     *          If the address field is modified, empty the stop number
     * @param    None
     * @return   None
     * @access   Private
     */
    private TextWatcher addressTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Clearing the stop number fires its own watcher. That watcher only clears back when
            // the address held text before this edit.
            if (hasResumed && (stopNumText.getText().length() > 0)) {
                stopNumText.setText("");
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing
        }
    };

    /*
     * stopNumTextWatcher
     *          If the stop number field is modified, empty the address string
     * @param    None
     * @return   None
     * @access   Private
     */
    private TextWatcher stopNumTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Counterpart of the address watcher. Clearing the address fires that watcher, which
            // only clears back when the stop number held text before this edit.
            if (hasResumed && (addressText.getText().length() > 0)) {
                addressText.setText("");
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing
        }
    };

}
