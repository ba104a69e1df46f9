/*
 * Shows one selected route on a Google map. It draws the route's lines, its stop markers (hidden
 * or shown by a switch) and live bus markers refreshed every minute, with a favorite star in the
 * header. Each data source is asked for its data, and the answer comes back as a local
 * "TASK_RESULT" broadcast. The receiver sends each answer to a drawing step according to its
 * SOURCE extra. onResume resets the markers and models, registers the receiver and starts the
 * requests; onPause removes the markers, unregisters the receiver and stops the refresh timer. Bus
 * data runs in a chain: vehicle positions, then prediction data for those vehicle ids, then the
 * bus markers.
 */
package com.gw.smart.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.model.FavoriteRoutesModelArray;
import com.gw.smart.model.RealTimeVehiclesModel;
import com.gw.smart.model.RouteForMapModelArray;
import com.gw.smart.model.RouteSelectModel;
import com.gw.smart.model.RouteStopModel;
import com.gw.smart.model.RouteStopModelArray;
import com.gw.smart.model.StopOnLine;
import com.gw.smart.model.StopPredictionModelMap;
import com.gw.smart.model.VehicleModel;
import com.gw.smart.task.SetFavoriteTask;
import com.gw.smart.utility.LocationUtil;
import com.gw.smart.utility.PopupUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RoutesMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private TextView headerText;
    private TextView headerSubText;
    private ImageView favoriteImage;
    private ProgressBar favoriteProgress;
    private MapView mapView;
    private GoogleMap map;
    private Switch allStopsSwitch;
    /**
     * Stop markers made by addStopsToMap are kept here so that showAllStops can toggle them and
     * onPause can remove them from the map; each onResume starts a new empty list.
     */
    private List<Marker> stopMarkers;
    /**
     * Live bus markers, replaced as a whole by setupBusMarkers on each prediction reply and
     * removed in onPause.
     */
    private List<Marker> busMarkers;
    private RouteForMapModelArray routesToDraw;
    private StopPredictionModelMap busesToDraw;
    /**
     * Chooses which fragment the schedule button opens; it is set from outside through
     * setFromStops and is false by default.
     */
    private boolean fromStops = false;
    private RouteSelectModel currentlySelected;
    private FavoriteRoutesModelArray favoriteRoutesModelArray;
    private InfoWindowRouteAdapter windowAdapter;
    /**
     * Cleared at the start of each onResume and set only in the map callback registered there, so
     * setUpMap cannot draw on a map from before the pause.
     */
    private boolean mapReady = false;
    private boolean isLocationPermissionOn = false;

    /**
     * Bound to the looper of the thread that builds the fragment; the timer task posts to it so
     * that vehicle requests run on that thread and not on the Timer's own thread.
     */
    private final Handler handler = new Handler();
    private TimerTask scanTask;
    private Timer timer;

    /**
     * Filled when a stop marker is clicked and read by drawStopMarker once the ROUTE_STOPS reply
     * arrives; the location is kept apart because the reply is read later than the click.
     */
    private RouteStopModelArray detailedStopInfo;
    private LatLng detailedStopLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes_map, container, false);

        Button scheduleViewButton = (Button)view.findViewById(R.id.schedule_view_button);
        scheduleViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // True opens RoutesStopsFragment, false opens RoutesStopTimesFragment; either one
                // replaces this fragment in content_frame.
                if (fromStops) {
                    RoutesStopsFragment routeFragment = new RoutesStopsFragment();
                    fm.beginTransaction().replace(R.id.content_frame, routeFragment).commit();
                }
                else {
                    RoutesStopTimesFragment routeFragment = new RoutesStopTimesFragment();
                    fm.beginTransaction().replace(R.id.content_frame, routeFragment).commit();
                }
            }
        });

        headerText = (TextView)view.findViewById(R.id.header_main_text);
        headerSubText = (TextView)view.findViewById(R.id.header_sub_text);
        favoriteImage = (ImageView) view.findViewById(R.id.header_favorite_image);
        favoriteProgress = (ProgressBar)view.findViewById(R.id.favorite_progress);

        allStopsSwitch = (Switch) view.findViewById(R.id.show_stops_switch);
        // A click listener is used rather than a change listener, so isChecked already holds the
        // new state when the listener reads it.
        allStopsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllStops(allStopsSwitch.isChecked());
            }
        });

        mapView = (MapView) view.findViewById(R.id.mapview);
        // MapView needs the host's lifecycle calls forwarded to it; this class forwards onCreate,
        // onResume, onPause, onDestroy and onLowMemory.
        mapView.onCreate(savedInstanceState);

        // Read once per view; a null route is handled in onResume, which sends the drawer back to
        // its first item.
        currentlySelected = ((RoutesActivity)getActivity()).getCurrentlySelectedRoute();
        // Returns true only if the permission is already granted; otherwise it may prompt, and a
        // later grant is handled in onRequestPermissionsResult.
        isLocationPermissionOn = checkLocationPermission();

        // This registers the fragment's own onMapReady, which stores the map and sets up its UI.
        mapView.getMapAsync(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        mapReady = false;

        // These lists are created before the null-route check, so onPause always has lists to loop
        // over.
        stopMarkers = new ArrayList<>();
        busMarkers = new ArrayList<>();
        // With no route selected, the drawer selects its first item and nothing is registered or
        // requested.
        if (currentlySelected == null) {
            ((DrawerActivity) getActivity()).selectItem(0, false);
            return;
        }

        // A favorite reply that came while paused was dropped, so the star is shown again.
        favoriteImage.setVisibility(View.VISIBLE);
        favoriteProgress.setVisibility(View.GONE);
        // While the favorites are still loading, the star stays disabled; the FAVORITE_ROUTES
        // broadcast enables it again and runs checkFavorite.
        favoriteRoutesModelArray = ((RoutesActivity)getActivity()).getFavoriteRoutes();
        if(!favoriteRoutesModelArray.isFetchingData()) {
            checkFavorite();
        }
        else {
            favoriteImage.setEnabled(false);
        }

        routesToDraw = new RouteForMapModelArray(getActivity());
        busesToDraw = new StopPredictionModelMap(getActivity());

        // A new set for each resume; the receiver uses it to drop repeated broadcasts that carry
        // the same NOTIFICATION_ID.
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, intentFilter);
        receivedIntents = new HashSet<>();
        // The reply arrives as a ROUTE_FOR_MAP broadcast, which calls setUpMap.
        routesToDraw.requestDataForRouteId(currentlySelected.getRouteValue());
        String routeText = currentlySelected.getRouteText();
        // The route text must contain " - ", or substring throws. For example, "4 - Main" gives
        // the header "4" and, after the three-character separator is skipped, the sub-header
        // "Main".
        int dash = routeText.indexOf(" - ");
        headerText.setText(routeText.substring(0, dash));
        headerSubText.setText(routeText.substring(dash+3));

        // setUpMap draws only when both the map is ready and the route data has arrived. This
        // callback and the ROUTE_FOR_MAP broadcast each call it, so whichever comes second does
        // the drawing. The buses are asked for once the map is ready, so that their markers have
        // a map to go on.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapReady = true;
                windowAdapter = new InfoWindowRouteAdapter(getActivity());
                map.setInfoWindowAdapter(windowAdapter);
                setUpMap();
                // The vehicle model is a shared singleton, so it is given the current context
                // before each request; its reply is the REAL_TIME_VEHICLES_MODEL broadcast.
                RealTimeVehiclesModel.getInstance().setContext(getActivity());
                RealTimeVehiclesModel.getInstance().requestDataWithRouteId(currentlySelected.getRouteValue());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view is destroyed after the fragment's own teardown.
        mapView.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        // Removing each marker takes it off the map; the lists themselves are replaced on the next
        // resume.
        for (int i=0; i<stopMarkers.size(); i++) {
            stopMarkers.get(i).remove();
        }
        for (int i=0; i<busMarkers.size(); i++) {
            busMarkers.get(i).remove();
        }
        // With receivedIntents set to null, any broadcast already on its way returns early in
        // onReceive.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        receivedIntents = null;

        // scanTask stays null if setUpMap never drew, because only updatePage creates it and the
        // timer together.
        if (scanTask != null) {
            scanTask.cancel();
            timer.cancel();
        }
        scanTask = null;
        timer = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * The change is made locally before the server answers: both the id list and the id set are
     * updated, written back to the activity, and the star is bound again. A failure broadcast
     * undoes it.
     */
    public void addToFavoriteRoutes(String routeId){
        favoriteRoutesModelArray.getFavoriteRouteIds().add(routeId);
        favoriteRoutesModelArray.getFavoriteRouteSet().add(routeId);
        ((RoutesActivity)getActivity()).setFavoriteRoutes(favoriteRoutesModelArray);
        checkFavorite();
    }

    /**
     * The local undo of addToFavoriteRoutes, used both for an unfavorite click and for reverting a
     * failed add.
     */
    public void removeFromFavoriteRoutes(String routeId){
        favoriteRoutesModelArray.getFavoriteRouteIds().remove(routeId);
        favoriteRoutesModelArray.getFavoriteRouteSet().remove(routeId);
        ((RoutesActivity)getActivity()).setFavoriteRoutes(favoriteRoutesModelArray);
        checkFavorite();
    }

    public void checkFavorite(){
        // There are three outcomes. Logged out shows a black star that only shows a sign-in alert.
        // Logged in with loaded favorites shows a filled star that removes the route or a black
        // star that adds it. Logged in with no favorites object changes nothing.
        if (!PreferencesUtil.getLoginStatus(getActivity())) {
            // Not logged in
            favoriteImage.setBackgroundResource(R.drawable.star_black);
            favoriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupUtil.buildAlert(getActivity(),
                            R.string.alert_favorite_sign_in_required_title, R.string.alert_favorite_route_sign_in_required_message);
                }
            });
        }
        else if (favoriteRoutesModelArray != null) {
            if (favoriteRoutesModelArray.isRouteFavorite(currentlySelected.getRouteValue())) {
                favoriteImage.setBackgroundResource(R.drawable.star);
                favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The star is hidden and disabled and a spinner is shown until a
                        // SET_FAVORITE_TASK broadcast restores it, so the same route cannot be
                        // clicked twice while the request is pending.
                        favoriteImage.setVisibility(View.INVISIBLE);
                        favoriteImage.setEnabled(false);
                        favoriteProgress.setVisibility(View.VISIBLE);

                        String routeId = currentlySelected.getRouteValue();
                        // The server request is asynchronous; the local list is changed right
                        // after it without waiting for the reply.
                        new SetFavoriteTask().removeFavoriteRoute(getActivity(), PreferencesUtil.getAccessCode(getActivity()), routeId);

                        removeFromFavoriteRoutes(routeId);
                    }
                });
            } else {
                favoriteImage.setBackgroundResource(R.drawable.star_black);
                favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        favoriteImage.setVisibility(View.INVISIBLE);
                        favoriteImage.setEnabled(false);
                        favoriteProgress.setVisibility(View.VISIBLE);

                        String routeId = currentlySelected.getRouteValue();
                        new SetFavoriteTask().setFavoriteRoute(getActivity(), PreferencesUtil.getAccessCode(getActivity()), routeId);

                        addToFavoriteRoutes(routeId);
                    }
                });
            }
        }
    }

    /**
     * Must be called before the schedule button is clicked to send that click to the stops
     * fragment.
     */
    public void setFromStops(boolean status){
        fromStops = status;
    }

    public void showAllStops(boolean show) {
        // Only markers in stopMarkers are affected; a stop marker drawn by drawStopMarker is not
        // in that list.
        for (int i=0; i<stopMarkers.size(); i++) {
            stopMarkers.get(i).setVisible(show);
        }
    }

    public void setUpMap() {
        // Called both from the map callback in onResume and from the ROUTE_FOR_MAP broadcast. Only
        // the call that finds both the map ready and the route data loaded draws, so the drawing
        // happens once, at whichever event comes second.
        if (mapReady && !routesToDraw.isFetchingData()) {
            buildPolylines();
            addStopsToMap();
            showAllStops(allStopsSwitch.isChecked());
            updatePage();
        }
    }

    public void buildPolylines() {
        // The bounds take in every point of every line, so the camera shows the whole route;
        // LatLngBounds.Builder.build throws IllegalStateException if no point was included.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i=0; i<routesToDraw.getLineCount(); i++) {
            PolylineOptions rectOptions = new PolylineOptions().geodesic(true);
            // All lines get the same color from the route; Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse.
            rectOptions.color(Color.parseColor(routesToDraw.getColor()));
            List<LatLng> points = routesToDraw.getPointsForLine(i);
            for(int j=0; j<points.size(); j++) {
                rectOptions.add(points.get(j));
                builder.include(points.get(j));
            }
            map.addPolyline(rectOptions);
        }
        LatLngBounds bounds = builder.build();
        // Animates from the fixed start view set in onMapReady to the route bounds, with 100
        // pixels of padding.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }

    public void addStopsToMap() {
        final List<StopOnLine> stops = routesToDraw.getAllStops();
        windowAdapter.setStops(stops);

        for (int i=0; i<stops.size(); i++) {
            StopOnLine stop = stops.get(i);
            // The title "STOP" marks the marker as a route stop, and the snippet holds the stop's
            // index in the stops list as text. For example, the third stop gets the snippet "2",
            // which the click listener parses back to read stops.get(2).
            MarkerOptions markerOptions = new MarkerOptions()
                    .title("STOP")
                    .snippet(i+"")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_red))
                    .anchor(0.5f, 0.5f)
                    .position(stop.getLocation());
            Marker marker = map.addMarker(markerOptions);
            stopMarkers.add(marker);
            // New markers follow the switch as it stands at drawing time.
            marker.setVisible(allStopsSwitch.isChecked());
        }

        // One listener serves the whole map. Markers titled "BUS", and detailed markers titled
        // with a stop id, fall through without a request.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Log.e("SMART", "clicked");
                if (marker.getTitle().equals("STOP")) {
                    int stopIndex = Integer.valueOf(marker.getSnippet());
                    StopOnLine currentStop = stops.get(stopIndex);
                    // A new model is made for each click, so only the latest click's reply is
                    // read; the reply comes as ROUTE_STOPS and calls drawStopMarker.
                    detailedStopInfo = new RouteStopModelArray(getActivity());
                    detailedStopInfo.requestDataWithStopId(currentStop.getId());
                    detailedStopLocation = currentStop.getLocation();
                }

                // Returning false lets the map apply its default click behavior: it shows the
                // marker's info window and moves the camera to it.
                return false;
            }
        });
    }

    private void drawStopMarker() {
        // Only the first stop in the reply is used, and nothing is drawn until both the reply and
        // the clicked location are present.
        RouteStopModel stop = null;
        if (detailedStopInfo != null && detailedStopInfo.getCount() > 0) {
            stop = detailedStopInfo.getStopAtIndex(0);
        }
        if (stop != null && detailedStopLocation != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .title(stop.getStopId())
                    .snippet(stop.getInfoRouteString())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_red))
                    .anchor(0.5f, 0.5f)
                    .position(detailedStopLocation);
            // This marker is added over the clicked one at the same position; it is not stored in
            // stopMarkers, so the switch and onPause do not touch it.
            Marker marker = map.addMarker(markerOptions);
            marker.showInfoWindow();
            marker.setVisible(allStopsSwitch.isChecked());
        }
    }

    public void setupBusMarkers() {
        // Old bus markers are taken off the map first, so each prediction reply replaces the buses
        // instead of adding to them.
        for (int i=0; i<busMarkers.size(); i++) {
            Marker marker = busMarkers.get(i);
            marker.remove();
        }
        // Removing the list from itself empties it.
        busMarkers.removeAll(busMarkers);
        // The adapter gets the prediction data that the bus info windows use.
        windowAdapter.setBuses(busesToDraw);

        // One marker per vehicle in the shared model, titled "BUS" and carrying the vehicle id as
        // its snippet.
        for (int i=0; i<RealTimeVehiclesModel.getInstance().getNumberOfBuses(); i++) {
            VehicleModel bus = RealTimeVehiclesModel.getInstance().getBusAtIndex(i);

            MarkerOptions markerOptions = new MarkerOptions()
                    .title("BUS")
                    .snippet(bus.getVehicleID())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_gray))
                    .anchor(0.5f, 0.5f)
                    .position(bus.getLatLng());
            Marker marker = map.addMarker(markerOptions);
            busMarkers.add(marker);
        }
    }

    public void getBusInformation() {
        // Collects the ids of the vehicles just received, to ask for their predictions.
        List<String> busIds = new ArrayList<>();
        for (int i=0; i<RealTimeVehiclesModel.getInstance().getNumberOfBuses(); i++) {
            VehicleModel bus = RealTimeVehiclesModel.getInstance().getBusAtIndex(i);
            busIds.add(bus.getVehicleID());
        }
        // With zero vehicles no prediction request is sent, so setupBusMarkers is not reached and
        // the previous bus markers stay on the map.
        if (busIds.size() > 0) {
            busesToDraw.requestDataForBusIds(busIds);
        }
    }

    public void updatePage() {
        // Each call makes a new task and timer; onPause cancels them. setUpMap calls this once for
        // each resume in which it draws.
        scanTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        RealTimeVehiclesModel.getInstance().requestDataWithRouteId(currentlySelected.getRouteValue());
                    }
                });

            }
        };

        timer = new Timer();
        // First refresh comes after 60 s, then every 60 s. The initial vehicle request is made
        // when the map is ready.
        timer.schedule(scanTask, 60 * 1000, 60 * 1000); //execute every 60 seconds
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs from the getMapAsync call in onCreateView; the map field it sets is what every
        // drawing method and the onResume callback use.
        this.map = googleMap;

        boolean showLocationStatus = PreferencesUtil.getShowLocationPreference(getActivity());

        // The my-location button is shown when the user preference and device location are both
        // on.
        this.map.getUiSettings().setMyLocationButtonEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()));
        this.map.getUiSettings().setMapToolbarEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setZoomGesturesEnabled(true);
        // The my-location layer needs all three: the user preference, device location turned on,
        // and the permission. A later grant turns it on in onRequestPermissionsResult.
        this.map.setMyLocationEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()) && isLocationPermissionOn);

        // Initializes the Maps classes so that BitmapDescriptorFactory, used for the marker icons,
        // can be called.
        MapsInitializer.initialize(getActivity());

        // A fixed starting view at zoom 5, kept until buildPolylines moves the camera to the
        // route.
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.352711, -83.099205), 5));
    }

    public boolean checkLocationPermission() {
        // The fragment's own requestPermissions is used, so the answer is delivered to this
        // fragment's onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain why the permission is needed before requesting it
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // False means only that the permission is not yet granted; the request, or the dialog
            // that leads to it, is still pending.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results with any other request code are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The flag is updated after the grant. If the map already exists, the
                        // location layer is turned on, subject to the preference and the device
                        // location setting.
                        isLocationPermissionOn = true;
                        if (map != null) {
                            map.setMyLocationEnabled(PreferencesUtil.getShowLocationPreference(getActivity()) && LocationUtil.isLocationEnabled(getActivity()));
                        }
                    }
                } else {
                    // Permission denied
                    isLocationPermissionOn = false;
                }
            }
        }
    }

    /**
     * Non-null only between onResume and onPause. It holds the NOTIFICATION_ID of every handled
     * broadcast, including a single null id, so each id is acted on once per resume.
     */
    private HashSet<String> receivedIntents;
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast is dropped when it has no SOURCE, when the fragment is paused, or when
            // its id was already handled.
            String intentId = intent.getStringExtra("NOTIFICATION_ID");
            String source = intent.getStringExtra("SOURCE");
            if (source == null || receivedIntents == null || receivedIntents.contains(intentId)) {
                return;
            }
            receivedIntents.add(intentId);

            // Every broadcast that passes the check is expected to carry MESSAGE; a null value
            // would throw here.
            String message = intent.getStringExtra("MESSAGE");
            if (message.equals("RESULTS")) {
                if (source.equals("ROUTE_FOR_MAP")) {
                    setUpMap();
                }
                else if (source.equals("REAL_TIME_VEHICLES_MODEL")) {
                    // Vehicle positions have arrived, so predictions are requested for those
                    // vehicles; that reply comes back as PREDICTION_MODEL_MAP.
                    getBusInformation();
                }
                else if (source.equals("PREDICTION_MODEL_MAP")) {
                    setupBusMarkers();
                }
                else if (source.equals("SET_FAVORITE_TASK")) {
                    // On success only the star is restored, because the local favorite list was
                    // already changed at the click.
                    favoriteImage.setVisibility(View.VISIBLE);
                    favoriteImage.setEnabled(true);
                    favoriteProgress.setVisibility(View.GONE);
                }
                else if (source.equals("FAVORITE_ROUTES")) {
                    // The favorites have finished loading, so the star is enabled and bound to the
                    // current state.
                    favoriteRoutesModelArray = ((RoutesActivity)getActivity()).getFavoriteRoutes();
                    favoriteImage.setEnabled(true);
                    checkFavorite();
                }
                else if (source.equals("ROUTE_STOPS")) {
                    // Answers the stop click made in addStopsToMap.
                    drawStopMarker();
                }

            } else if (source.equals("SET_FAVORITE_TASK")) {
                // Any non-RESULTS message from the favorite task undoes the local change, which puts
                // the icon and click action back to their state before the click: not-favorite
                // after an add, favorite after a removal.
                boolean adding = intent.getBooleanExtra("ADDING_FAVORITE", true);
                favoriteImage.setVisibility(View.VISIBLE);
                favoriteImage.setEnabled(true);
                favoriteProgress.setVisibility(View.GONE);
                if (adding) {
                    removeFromFavoriteRoutes(currentlySelected.getRouteValue());
                }
                else {
                    addToFavoriteRoutes(currentlySelected.getRouteValue());
                }
            }
        }
    };
}
