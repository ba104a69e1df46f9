package com.gw.smart.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gw.smart.R;
import com.gw.smart.activity.NearestStopsActivity;
import com.gw.smart.model.Coordinate;
import com.gw.smart.model.RouteStopModel;
import com.gw.smart.model.RouteStopModelArray;
import com.gw.smart.task.GetCoordinateFromAddress;
import com.gw.smart.utility.LocationUtil;
import com.gw.smart.utility.PopupUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.util.HashSet;

/**
 * Shows either the stops near an address or one stop by number, as chosen in NearestStopsActivity.
 * Results arrive as local broadcasts from background tasks and are only handled while the fragment
 * is resumed.
 */
public class NearestStopsMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Passed to the geocoding task and compared with the COORDINATE_TAG extra, so only coordinates
     * carrying this tag move the map.
     */
    public static final String LOCATION_COORDINATE_TAG = "LOCATION_COORDINATE";
    /**
     * Request code that onRequestPermissionsResult matches on.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    private MapView mapView;
    private TextView headerText;

    private String addressString;
    private String stopNumString;

    /**
     * Null until onMapReady runs. Both receivers and addStopsToMap use it.
     */
    private GoogleMap map;
    private RouteStopModelArray routeStops;

    /**
     * NOTIFICATION_ID values already handled since the last resume. It is null while paused, which
     * makes both receivers drop every broadcast.
     */
    private HashSet<String> receivedIntents;
    /**
     * Set before the map is requested. It is read when onMapReady decides whether to show the
     * location dot.
     */
    private boolean isLocationPermissionOn = false;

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
        View returnView = inflater.inflate(R.layout.fragment_nearest_stops_map, container, false);

        // Set up the map view and the header
        mapView = (MapView)returnView.findViewById(R.id.mapview);
        // MapView needs each lifecycle call forwarded to it, and its onCreate must run before
        // getMapAsync.
        mapView.onCreate(savedInstanceState);

        headerText = (TextView)returnView.findViewById(R.id.trip_planner_text);
        // Checked before getMapAsync so the flag already holds this result when onMapReady runs. A
        // grant that arrives later only updates the flag.
        isLocationPermissionOn = checkLocationPermission();
        mapView.getMapAsync(this);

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
     *          actively running.  Register all the receivers and launch
     *          the coordinate request task.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();

        // Read the address and stop number selected in the activity
        this.addressString = ((NearestStopsActivity)getActivity()).getAddressString();
        this.stopNumString = ((NearestStopsActivity)getActivity()).getStopNumString();

        // Register the receivers with the Intent Filter
        IntentFilter mapIntentFilter = new IntentFilter(GetCoordinateFromAddress.RESULT_INTENT_FILTER);
        // The receivers and the id set are in place before any request starts below, so a result
        // cannot arrive unhandled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(coordinateReceiver, mapIntentFilter);
        IntentFilter resultIntentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, resultIntentFilter);

        // Create the receiver set
        receivedIntents = new HashSet<>();

        // Create the route stop array
        routeStops = new RouteStopModelArray(getActivity());

        // Set the map to the new address
        if (this.addressString != null) {
            // Each resume builds a new RouteStopModelArray and repeats the request, so returning
            // to this screen fetches the data again.
            headerText.setText(this.addressString);
            // The coordinate comes back through coordinateReceiver, which then requests the stops
            // around it.
            new GetCoordinateFromAddress(getActivity(), LOCATION_COORDINATE_TAG).execute(this.addressString);
        } else if (stopNumString != null) {
            headerText.setText(getActivity().getResources().getString(R.string.label_stop_number_prefix) + stopNumString);
            // Stop-number mode skips geocoding. The stops come back through resultReceiver.
            routeStops.requestDataWithStopId(stopNumString);
        } else {
            // Neither value is set, so there is nothing to show and the fragment returns to the
            // previous screen.
            getFragmentManager().popBackStack();
        }

    }

    /*
     * onPause()
     *          Called when the fragment is no longer the primary
     *          resumed activity.  Unregister all the receivers
     *          and destroy any outstanding data.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        // Unregister the coordinate receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(coordinateReceiver);

        // Unregister the result code receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);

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
        mapView.onDestroy();
    }

    /*
     * onLowMemory()
     *          This method is called when the overall system is
     *          running low on memory, and would like actively running
     *          processes to tighten their belts.
     * @param    None
     * @return   None
     * @access   Public
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /*
     *****************************************************************************************************
     * core api methods
     *****************************************************************************************************
     */

    /*
     * coordinateReceiver
     *          Receives the coordinate returned by the
     *          GetCoordinateFromAddress task, moves the map to it and
     *          requests the nearby stops.
     * @param   Context context
     *          The Context in which this receiver is running.
     * @param   Intent intent
     *          The Intent being received.
     * @return  None
     * @access  Public
     */
    private BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentId = intent.getStringExtra("NOTIFICATION_ID");
            // A broadcast whose id was already seen is ignored, so each result is handled once.
            // The id may be null, and only the first broadcast without one is handled per resume.
            if ((receivedIntents != null) && !receivedIntents.contains(intentId)) {
                receivedIntents.add(intentId);

                String message = intent.getStringExtra("RESULT"); // get result of transaction
                String coordinateTag = intent.getStringExtra(GetCoordinateFromAddress.COORDINATE_TAG);
                // NO_RESULTS is checked before the tag, so it closes the map whatever tag the
                // broadcast carries.
                if (message.equals("NO_RESULTS")) {
                    PopupUtil.buildAlert(getActivity(), R.string.alert_no_coordinate_found_title, R.string.alert_no_coordinate_found_message);
                    getFragmentManager().popBackStack();
                } else if(coordinateTag.equals(LOCATION_COORDINATE_TAG)) {
                    Coordinate coordinate = new Coordinate();
                    // A missing extra reads as 0.
                    coordinate.latitude = intent.getDoubleExtra(GetCoordinateFromAddress.LATITUDE_TAG, 0);
                    coordinate.longitude = intent.getDoubleExtra(GetCoordinateFromAddress.LONGITUDE_TAG, 0);
                    // Zoom 15 centres on the found address while the stops load.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate.getLatLng(), 15));
                    // The stop list comes back through resultReceiver.
                    routeStops.requestDataWithLatLong(coordinate.latitude, coordinate.longitude);
                }
            }
        }
    };

    /*
     * resultReceiver
     *          Receive the results of the route stop request.  Add the
     *          stops to the map if there are results, otherwise signal
     *          an alert and close the map.
     * @param   Context context
     *          The Context in which this receiver is running.
     * @param   Intent intent
     *          The Intent being received.
     * @return  None
     * @access  Public
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentId = intent.getStringExtra("NOTIFICATION_ID");
            String intentTag = intent.getStringExtra("SOURCE");
            // Broadcasts without a SOURCE are ignored, and their id is not recorded.
            if ((intentTag != null) && (receivedIntents != null) && !receivedIntents.contains(intentId)) {
                receivedIntents.add(intentId);

                // Process the return message
                String resultMessage = intent.getStringExtra("MESSAGE");
                // A RESULTS message from a source other than ROUTE_STOPS has its id recorded but
                // changes nothing. Any other message, from any source, shows an alert and closes
                // the map.
                if (resultMessage.equals("RESULTS")) {
                    if(intentTag.equals("ROUTE_STOPS")) {
                        addStopsToMap();
                    }
                } else {
                    PopupUtil.buildAlert(getActivity(), R.string.alert_no_stops_found_title, R.string.alert_no_stops_found_message);
                    getFragmentManager().popBackStack();
                }
            }
        }
    };

    /*
     * addStopsToMap
     *          Add the received stops to the map view.
     * @param    None
     * @return   None
     * @access   Public
     */
    public void addStopsToMap() {

        // builder.build() throws when no point was included, so this needs at least one stop in
        // routeStops. The markers of an earlier call, as on an earlier resume, are removed first.
        map.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < routeStops.getCount(); i++) {
            RouteStopModel stop = routeStops.getStopAtIndex(i);
            // anchor(0.5f, 0.5f) centres the icon on the stop instead of placing its bottom edge
            // there.
            map.addMarker(new MarkerOptions()
                            .title(getActivity().getResources().getString(R.string.label_stop_number_prefix) + stop.getStopId())
                            .snippet(stop.getInfoRouteString())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.stops_blue))
                            .anchor(0.5f, 0.5f)
                            .position(routeStops.getLatLngAtIndex(i))
            );
            builder.include(routeStops.getLatLngAtIndex(i));
        }

        // Move map view to frame range and add padding of 100 pixels
        LatLngBounds bounds = builder.build();
        // The padding of 100 pixels applies on every side and keeps edge markers inside the view.
        // newLatLngBounds without a size needs the map to have been laid out.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

    }

    /*
     * setAddressString
     *          Set the address string.
     * @param    String text
     *          The address string.
     * @return   None
     * @access   Public
     */
    public void setAddressString(String text) { this.addressString = text; }

    /*
     * setStopNumString
     *          Set the stop number string.
     * @param    String text
     *          The stop number string.
     * @return   None
     * @access   Public
     */
    public void setStopNumString(String text) { this.stopNumString = text; }

    /*
     * onMapReady()
     *          Called when the map is ready to display.
     * @param    GoogleMap googleMap
     *          The map that is ready.
     * @return   None
     * @access   Public
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Retrieve from the preferences what are your options
        boolean showLocationStatus = PreferencesUtil.getShowLocationPreference(getActivity());

        // Assign the local variable
        this.map = googleMap;

        // Configure the My Location Button, Map Toolbar and zoom controls
        googleMap.getUiSettings().setMyLocationButtonEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        // The location dot also needs the permission flag. Enabling it without the permission
        // throws SecurityException.
        googleMap.setMyLocationEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()) && isLocationPermissionOn);

        // Set the info window for each object added to the map
        googleMap.setInfoWindowAdapter(new InfoWindowStopAdapter(getActivity()));

        // Move the camera to the default overview position
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.352711, -83.099205), 5));
        MapsInitializer.initialize(getActivity());
    }

    /*
     * checkLocationPermission
     *          Create a permission callback for location permission
     * @param    None
     * @return   boolean
     *          True if permission is allowed, false otherwise
     * @access   Public
     */
    public boolean checkLocationPermission() {
        // Returns true only when the permission is already granted. Otherwise it starts a request
        // and returns false, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();

                // In the rationale case, the request is sent only if the user taps OK in the
                // dialog.
                return false;
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
                return false;
            }
        } else {
            return true;
        }
    }

    /*
     * onRequestPermissionsResult
     *          Callback for the result of the location permission request
     * @param    int & requestCode
     *          The request code passed in requestPermissions(String[], int)
     * @param    String [] & permissions
     *          The requested permissions. Never null.
     * @param    int[] grantResults
     *          The grant results for the corresponding permissions which is either
     *          PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     * @return   None
     * @access   Public
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults means the request was cancelled, and that is treated as a
            // denial.
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        // The platform is checked again before the flag is set.
                        isLocationPermissionOn = true;
                        if (map != null) {
                            map.setMyLocationEnabled(PreferencesUtil.getShowLocationPreference(getActivity()) && LocationUtil.isLocationEnabled(getActivity()));
                        }
                    }

                } else {

                    // permission denied
                    isLocationPermissionOn = false;
                }
                return;
            }
        }
    }
}
