/*
 * Collects the inputs for a trip plan: start and end addresses with autocomplete, a date and time,
 * and whether that time is a departure or an arrival. Date and time arrive from picker dialogs as
 * local broadcasts, which update a Calendar that is reset to now on every resume. Pressing plan
 * checks both addresses, records the depart flag, shows a progress bar, disables the button, and
 * starts one address-to-coordinate task for each end, tagged start or end. TripPlannerActivity
 * owns the step after that and reads the time and flag through the public getters; enableButton
 * undoes the busy state. The two current-location buttons fill an empty address from the device
 * location or clear a filled one, and are shown only while location is enabled.
 */
package com.gw.smart.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.activity.TripPlannerActivity;
import com.gw.smart.adapter.LocationAutoCompleteAdapter;
import com.gw.smart.task.GetAddressFromLocationTask;
import com.gw.smart.task.GetCoordinateFromAddress;
import com.gw.smart.utility.DelayedAutoCompleteTextView;
import com.gw.smart.utility.LocationUtil;
import com.gw.smart.utility.PopupUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class TripPlannerFragment extends Fragment{

    private TextView dateText;
    private TextView timeText;
    private RadioButton departRadioButton;
    /**
     * Holds the chosen date and time; reset to the current moment in each onResume, then changed
     * field by field by the picker receivers.
     */
    private Calendar arriveDepartCalendar;
    /**
     * True for depart, false for arrive; captured only when plan is pressed, not as the radio
     * button changes.
     */
    private boolean departureFlag;
    /**
     * Picker notification ids handled since the last resume; null while paused.
     */
    private HashSet<String> receivedIntents;

    /**
     * Both address fields share the same adapter type and cell layout for suggestions.
     */
    private DelayedAutoCompleteTextView startText;
    private DelayedAutoCompleteTextView endText;

    private ImageButton currentLocationStartButton;
    private ImageButton currentLocationEndButton;

    private Button planMyTrip;
    private ProgressBar planMyTripProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires each view to its listener; the date and time text and their image buttons share one
     * listener per picker.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_trip_planner, container, false);

        startText = (DelayedAutoCompleteTextView) rootView.findViewById(R.id.fragment_trip_planner_start_input);
        startText.setAdapter(new LocationAutoCompleteAdapter(getActivity(), R.layout.list_cell_location_search));

        currentLocationStartButton = (ImageButton) rootView.findViewById(R.id.fragment_trip_planner_start_current_location_button);
        // The click listener is always attached, as onResume re-checks location and shows the
        // button once it is enabled.
        currentLocationStartButton.setOnClickListener(currentLocationStartClick);
        if(!LocationUtil.isLocationEnabled(getActivity())) {
            currentLocationStartButton.setVisibility(View.GONE);
        }

        endText = (DelayedAutoCompleteTextView) rootView.findViewById(R.id.fragment_trip_planner_end_input);
        endText.setAdapter(new LocationAutoCompleteAdapter(getActivity(), R.layout.list_cell_location_search));

        currentLocationEndButton = (ImageButton) rootView.findViewById(R.id.fragment_trip_planner_end_current_location_button);
        currentLocationEndButton.setOnClickListener(currentLocationEndClick);
        if(!LocationUtil.isLocationEnabled(getActivity())) {
            currentLocationEndButton.setVisibility(View.GONE);
        }

        departRadioButton = (RadioButton) rootView.findViewById(R.id.depart_radio_btn);

        dateText = (TextView) rootView.findViewById(R.id.date_text);
        dateText.setOnClickListener(calendarClick);

        ImageButton calenderImageButton =  (ImageButton) rootView.findViewById(R.id.fragment_trip_planner_calender_button);
        calenderImageButton.setOnClickListener(calendarClick);

        timeText = (TextView) rootView.findViewById(R.id.time_text);
        timeText.setOnClickListener(timeClick);

        ImageButton timeImageButton =  (ImageButton) rootView.findViewById(R.id.fragment_trip_planner_time_button);
        timeImageButton.setOnClickListener(timeClick);

        planMyTrip = (Button) rootView.findViewById(R.id.plan_my_trip);
        planMyTrip.setOnClickListener(planMyTripClick);

        planMyTripProgressBar= (ProgressBar) rootView.findViewById(R.id.plan_my_trip_progress_bar);
        // Invisible rather than gone, so the hidden bar keeps its space in the layout.
        planMyTripProgressBar.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Resets the calendar and the date and time labels together, so the placeholders match a
     * calendar that has lost any earlier pick.
     */
    @Override
    public void onResume() {
        super.onResume();

        arriveDepartCalendar=  Calendar.getInstance();
        dateText.setText(getActivity().getResources().getString(R.string.label_date));
        timeText.setText(getActivity().getResources().getString(R.string.label_time));

        // Checked on every resume so the buttons follow location being switched on or off while
        // the fragment was away.
        if(!LocationUtil.isLocationEnabled(getActivity())){

            currentLocationStartButton.setEnabled(false);
            currentLocationStartButton.setVisibility(View.GONE);

            currentLocationEndButton.setEnabled(false);
            currentLocationEndButton.setVisibility(View.GONE);

        }else{

            currentLocationStartButton.setEnabled(true);
            currentLocationStartButton.setVisibility(View.VISIBLE);

            currentLocationEndButton.setEnabled(true);
            currentLocationEndButton.setVisibility(View.VISIBLE);
        }

        // Registered here and unregistered in onPause, so picks only reach the fragment while it
        // is resumed.
        IntentFilter dateIntentFilter = new IntentFilter(DialogDatePickerFragment.DATE_PICKED_FILTER);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastDateReceiver, dateIntentFilter);

        IntentFilter timeIntentFilter = new IntentFilter(DialogTimePickerFragment.TIME_PICKED_FILTER);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastTimeReceiver, timeIntentFilter);

        receivedIntents = new HashSet<>();
    }

    /**
     * The receivers read receivedIntents without a null check; they stay safe only because they
     * are unregistered just before it is nulled here.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastDateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastTimeReceiver);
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

    /**
     * Twelve-hour clock with AM/PM in US format; a calendar at 14:05 shows "02:05 PM".
     */
    public void setTimeText(Date date){

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        String time = sdf.format(date);
        timeText.setText(time);
    }

    /**
     * Three-letter month, two-digit day and four-digit year joined by dashes, in US format.
     */
    public void setDateText(Date date){

        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
        String date_string = sdf.format(date);
        dateText.setText(date_string);
    }

    public Calendar getArriveDepartCalendar(){
        return arriveDepartCalendar;
    }

    /**
     * Milliseconds since the epoch of the chosen moment, or of the last resume if nothing was
     * picked.
     */
    public long getArriveDepartTime(){
        return getArriveDepartCalendar().getTimeInMillis();
    }

    public boolean getDepartureFlag(){
        return departureFlag;
    }

    /**
     * Restores the plan button after the coordinate lookups finish, reversing what planMyTripClick
     * did.
     */
    public void enableButton(){
        planMyTripProgressBar.setVisibility(View.INVISIBLE);
        planMyTrip.setEnabled(true);
    }

    /**
     * Dialogs go through the activity's platform FragmentManager, not this fragment's support
     * manager.
     */
    private View.OnClickListener calendarClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogDatePickerFragment dialogDate = new DialogDatePickerFragment();
            dialogDate.show(getActivity().getFragmentManager(), "datePicker");
        }
    };

    private View.OnClickListener timeClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DialogTimePickerFragment dialogTime = new DialogTimePickerFragment();
            dialogTime.show(getActivity().getFragmentManager(), "timePicker");

        }
    };

    private View.OnClickListener planMyTripClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String startText_string= startText.getText().toString();
            String endText_string= endText.getText().toString();

            // Both addresses are required; either empty shows an alert and nothing is started.
            if(startText_string.length()==0 || endText_string.length()==0){

                PopupUtil.buildAlert(getActivity(), R.string.alert_trip_planner_message_title,
                        R.string.alert_trip_planner_no_address_message);
                return;
            }

            // Identical texts are rejected, compared exactly, so differing case or spacing passes.
            if(startText_string.equals(endText_string)){
                PopupUtil.buildAlert(getActivity(), R.string.alert_trip_planner_message_title,
                        R.string.alert_trip_planner_cannot_match);
                return;
            }


            // Read at press time, so it matches the radio state when the lookups start.
            departureFlag = departRadioButton.isChecked();

            // The button stays disabled until enableButton is called, which blocks a second set of
            // lookups.
            planMyTripProgressBar.setVisibility(View.VISIBLE);
            planMyTrip.setEnabled(false);

            ((TripPlannerActivity) getActivity()).clearCoordinateFlags();
            // Coordinate flags are cleared on the activity first, then both tasks run at once; the
            // tag tells the activity which end each result belongs to.
            new GetCoordinateFromAddress(getActivity(), TripPlannerActivity.START_COORDINATE_TAG).execute(startText_string);
            new GetCoordinateFromAddress(getActivity(),  TripPlannerActivity.END_COORDINATE_TAG).execute(endText_string);

        }
    };

    /**
     * Toggles the start field: empty fills it with the address of the activity's current location,
     * filled clears it.
     */
    private View.OnClickListener currentLocationStartClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(startText.getText().toString().isEmpty()){
                TripPlannerActivity currentActivity = (TripPlannerActivity)getActivity();
                Location location =  currentActivity.getCurrentLocation();
                new GetAddressFromLocationTask(getActivity(), startText).execute(location);
            } else{
                startText.setText("");
            }
        }
    };

    /**
     * Same toggle as the start button, applied to the end field.
     */
    private View.OnClickListener currentLocationEndClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(endText.getText().toString().isEmpty()){
                TripPlannerActivity currentActivity = (TripPlannerActivity)getActivity();
                Location location =  currentActivity.getCurrentLocation();
                new GetAddressFromLocationTask(getActivity(), endText).execute(location);
            } else{
                endText.setText("");
            }
        }
    };

    /**
     * Sets year, month and day on the calendar while keeping its time of day.
     */
    private BroadcastReceiver broadcastDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int year, month, day;
            String notificationId = intent.getStringExtra(DialogDatePickerFragment.NOTIFICATION_ID);

            // The same notification id is handled once per resume.
            if(receivedIntents.contains(notificationId)){
                return;
            }

            receivedIntents.add(notificationId);

            // A missing extra reads as 0; the month value goes straight into Calendar.MONTH, where
            // 0 is January.
            year = intent.getIntExtra(DialogDatePickerFragment.YEAR_TAG, 0);
            month = intent.getIntExtra(DialogDatePickerFragment.MONTH_TAG, 0);
            day = intent.getIntExtra(DialogDatePickerFragment.DAY_TAG, 0);

            arriveDepartCalendar.set(Calendar.YEAR, year);
            arriveDepartCalendar.set(Calendar.MONTH, month);
            arriveDepartCalendar.set(Calendar.DAY_OF_MONTH, day);

            setDateText(arriveDepartCalendar.getTime());
        }
    };

    /**
     * Sets hour and minute on the calendar while keeping its date; seconds stay at whatever the
     * resume set.
     */
    private BroadcastReceiver broadcastTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int hour, minute;
            String notificationId = intent.getStringExtra(DialogTimePickerFragment.NOTIFICATION_ID);

            if(receivedIntents.contains(notificationId)){
                return;
            }

            receivedIntents.add(notificationId);

            // A missing extra reads as 0, so an incomplete broadcast sets midnight for that field.
            hour = intent.getIntExtra(DialogTimePickerFragment.HOUR_TAG, 0);
            minute = intent.getIntExtra(DialogTimePickerFragment.MINUTE_TAG, 0);

            // HOUR_OF_DAY takes 0 to 23, so an hour value of 14 means 2 PM.
            arriveDepartCalendar.set(Calendar.HOUR_OF_DAY, hour);
            arriveDepartCalendar.set(Calendar.MINUTE, minute);

            setTimeText(arriveDepartCalendar.getTime());
        }
    };

}
