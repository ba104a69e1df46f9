/*
 * Plans a trip from two address lookups. coordinateReceiver collects the start and end coordinates
 * broadcast by GetCoordinateFromAddress, and once both have arrived, getDirections passes them to
 * the route model container with the departure flag and time read from TripPlannerFragment.
 * resultReceiver then listens for "TASK_RESULT" broadcasts from that container and either pushes
 * the route view over the form or shows the no-routes alert. Both receivers are registered only
 * between onResume and onPause and share one set of seen notification IDs.
 */
package com.gw.smart.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gw.smart.R;
import com.gw.smart.fragment.TripPlannerFragment;
import com.gw.smart.fragment.TripPlannerRouteViewFragment;
import com.gw.smart.model.Coordinate;
import com.gw.smart.model.GoogleRouteModelContainer;
import com.gw.smart.task.GetCoordinateFromAddress;
import com.gw.smart.utility.PopupUtil;

import java.util.HashSet;

public class TripPlannerActivity extends DrawerActivity {

    /**
     * Broadcasts carry one of these two tags to say which endpoint a coordinate belongs to, and
     * any other tag is handled as a failed lookup.
     */
    public static String START_COORDINATE_TAG = "START_COORDINATE";
    public static String END_COORDINATE_TAG = "END_COORDINATE";

    private Coordinate startCoordinate, endCoordinate;
    /**
     * Both flags must be true before directions are requested. They are cleared on resume, on each
     * press of Plan My Trip and after every request, so each request needs a fresh pair.
     */
    private boolean startSet, endSet;
    /**
     * Created in onCreate on every creation, including restores, so it exists before any receiver
     * can call requestData on it.
     */
    private GoogleRouteModelContainer routeModelContainer;
    /**
     * Supplies the trip parameters and the button state; its lookup on restore depends on the
     * "TripPlanner" tag given when it is added.
     */
    private TripPlannerFragment tripPlannerFragment;
    /**
     * Shared by both receivers, so an ID is dropped after its first use by either one within a
     * resumed span.
     */
    private HashSet<String> receivedIntents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        routeModelContainer = new GoogleRouteModelContainer(this);

        if (savedInstanceState == null) {
            tripPlannerFragment = new TripPlannerFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, tripPlannerFragment, "TripPlanner");
            fragmentTransaction.commit();
        } else {
            // Restored with the activity, also when the route view is shown over the form.
            tripPlannerFragment = (TripPlannerFragment) getSupportFragmentManager().findFragmentByTag("TripPlanner");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setCurrentScreen(this, "Trip Planner", null /* class override */);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // The index 2 matches the drawer header title read on the next line.
        super.onResume(2);
        String drawerTitle = getResources().getStringArray(R.array.navigation_drawer_header_array)[2];
        headerFragment.setTitle(drawerTitle);

        // The flags are reset before the receivers are registered, so an endpoint from before a
        // pause never pairs with one from after.
        startSet = false;
        endSet = false;
        // The set is created before either receiver is registered and is nulled only after both
        // are unregistered.
        receivedIntents = new HashSet<String>();
        IntentFilter filter = new IntentFilter(GetCoordinateFromAddress.RESULT_INTENT_FILTER);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(coordinateReceiver, filter);
        IntentFilter taskFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, taskFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(coordinateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        receivedIntents = null;
    }

    private BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String notificationID = intent.getStringExtra(GetCoordinateFromAddress.NOTIFICATION_ID);

            // If the receivedIntent has already been received return early.
            if (receivedIntents.contains(notificationID)) {
                return;
            }
            receivedIntents.add(notificationID);

            String coordinateTag = intent.getStringExtra(GetCoordinateFromAddress.COORDINATE_TAG);
            String result = intent.getStringExtra("RESULT");
            // A missing latitude or longitude extra reads as 0.0.
            double latitude = intent.getDoubleExtra(GetCoordinateFromAddress.LATITUDE_TAG, 00.00);
            double longitude = intent.getDoubleExtra(GetCoordinateFromAddress.LONGITUDE_TAG, 00.00);

            // Only a "RESULTS" outcome stores an endpoint. For example, a successful start lookup
            // sets startSet while a failed end lookup falls through to the popup, which leaves
            // startSet true until the next press, resume or request clears it.
            if (coordinateTag.equals(START_COORDINATE_TAG) &&
                    result.equals("RESULTS")) {
                startCoordinate = new Coordinate();
                startCoordinate.latitude = latitude;
                startCoordinate.longitude = longitude;
                startSet = true;
            }
            else if (coordinateTag.equals(END_COORDINATE_TAG) &&
                    result.equals("RESULTS")) {
                endCoordinate = new Coordinate();
                endCoordinate.latitude = latitude;
                endCoordinate.longitude = longitude;
                endSet = true;
            }

            else {
                createNoRoutesPopup();
            }

            // Checked after every broadcast, so the request fires on whichever of the two
            // successful lookups arrives second.
            if (startSet && endSet) {
                getDirections();
            }
        }
    };

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Uses the same extra key as the coordinate broadcasts, so IDs from both sources share
            // the one set.
            String notificationID = intent.getStringExtra(GetCoordinateFromAddress.NOTIFICATION_ID);

            // If the receivedIntent has already been received it is ignored.
            if (receivedIntents != null && notificationID != null && !receivedIntents.contains(notificationID)) {
                receivedIntents.add(notificationID);
                String source = intent.getStringExtra("SOURCE");
                String resultType = intent.getStringExtra("MESSAGE");

                // Broadcasts from any other source, or with a message other than these two, are
                // recorded as seen and otherwise ignored.
                if (source != null && source.equals("GOOGLE_ROUTE_MODEL")) {
                    if (resultType.equals("RESULTS")) {
                        FragmentManager fm = getSupportFragmentManager();
                        TripPlannerRouteViewFragment fragment = new TripPlannerRouteViewFragment();

                        // Adding to the back stack lets Back return from the route view to the
                        // trip form.
                        fm.beginTransaction()
                                .replace(R.id.content_frame, fragment)
                                .addToBackStack(null)
                                .commit();
                    } else if (resultType.equals("NO_RESULTS")) {
                        createNoRoutesPopup();
                    }
                }
            }
        }
    };

    private void getDirections(){
        startSet = false;
        endSet = false;

        // Gets the trip planner parameters. Boolean is true if user decided to depart and false if user
        // decided to arrive.
        boolean isDepart = tripPlannerFragment.getDepartureFlag();
        // Holds the time the user decided to depart or arrive.
        long arriveDepartTime = tripPlannerFragment.getArriveDepartTime();
        // From data saved while getting coordinates, a directions request can now be performed.
        routeModelContainer.requestData(isDepart, arriveDepartTime, startCoordinate, endCoordinate);
    }

    /**
     * Called on each press of Plan My Trip, so that an endpoint left from a press whose other
     * lookup failed is not paired with this press's.
     */
    public void clearCoordinateFlags() {
        startSet = false;
        endSet = false;
    }

    /**
     * Re-enables the form's button before the alert. This runs both for a failed or unrecognized
     * lookup and for a directions result with no routes.
     */
    public void createNoRoutesPopup() {
        tripPlannerFragment.enableButton();
        PopupUtil.buildAlert(this, R.string.alert_trip_planner_message_title,
                R.string.alert_trip_planner_no_route_found_message);
    }

    /**
     * Returns the container created in onCreate, so it is never null once the activity exists.
     */
    public GoogleRouteModelContainer getRouteModelContainer() {
        return routeModelContainer;
    }
}
