/*
 * Shows one tracked bus for a chosen route and stop on a map. It draws the route line, a stop
 * marker and gray markers for the tracked vehicle, and a header with route, destination, minutes
 * and bus number. onResume reads the selected prediction from the TrackerModel singleton,
 * registers a local receiver for "TASK_RESULT" broadcasts and starts the network requests. Each
 * result comes back through that receiver, whose SOURCE value picks the next step. Once the map is
 * ready and the route is fetched, setUpMap starts two 30-second timers that request fresh vehicles
 * and predictions, which feed the same receiver again; onPause unregisters the receiver and
 * cancels the timers.
 */
package com.gw.smart.fragment;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.gw.smart.activity.TrackerActivity;
import com.gw.smart.model.FavoriteRoutesModelArray;
import com.gw.smart.model.RealTimeVehiclesModel;
import com.gw.smart.model.RouteDirectionsModel;
import com.gw.smart.model.RouteForMapModelArray;
import com.gw.smart.model.RouteSelectModel;
import com.gw.smart.model.RouteStopModel;
import com.gw.smart.model.RouteStopModelArray;
import com.gw.smart.model.StopPredictionModel;
import com.gw.smart.model.StopPredictionModelMap;
import com.gw.smart.model.TrackerModel;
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

/**
 * Implements OnMapReadyCallback so the getMapAsync(this) call in onCreateView delivers the map to
 * onMapReady, which stores it and sets UI options; onResume registers a second callback for the
 * drawing done on each resume.
 */
public class TrackerMapFragment extends Fragment implements OnMapReadyCallback {

	private MapView mapView;
	/**
	 * Set only in onMapReady and null before that, which is why onResume and the permission result
	 * check it before use.
	 */
	private GoogleMap map;

	/**
	 * These three models are built anew on every resume, so results from a previous visit are not
	 * reused.
	 */
	private RouteForMapModelArray routeToDraw;
	private StopPredictionModelMap busesToDraw;
	private RouteDirectionsModel directions;

	private RouteSelectModel currentlySelected;
	private FavoriteRoutesModelArray favoriteRoutesModelArray;

	/**
	 * The stop picked from the route's stop list; its LatLng places the stop marker.
	 */
	private RouteStopModel stop;
	/**
	 * Null means no stop has been picked since the last resume; the ROUTE_STOPS branch uses this
	 * to tell which result has arrived.
	 */
	private RouteStopModelArray detailedStopInfo;

	private TextView headerRouteText;
	private TextView headerDestinationText;
	private TextView headerMinuteText;
	private TextView headerBusText;
	private TextView headerNoPredictions;

	private ImageView favoriteImage;
	private ProgressBar favoriteProgress;

	/**
	 * Read by onMapReady to decide whether the my-location layer can be shown.
	 */
	private boolean isLocationPermissionOn = false;

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the location prompt.
	 */
	public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
	/**
	 * destination, vehicleId and direction identify the tracked prediction; updateHeader resets
	 * them to "" when that prediction disappears.
	 */
	private String destination;
	private String vehicleId;
	private String routeId;
	private String direction;

	private InfoWindowRouteAdapter windowAdapter;
	/**
	 * Holds only bus markers, so clearBusMarkers removes buses while the route line and stop
	 * marker stay on the map.
	 */
	private ArrayList<Marker> busMarkerArray;

	/**
	 * Reset to false on every resume and set true in the onResume map callback; setUpMap draws
	 * nothing until it is true.
	 */
	private boolean mapReady = false;

	/**
	 * A Handler built with no looper binds to the thread that creates the fragment; TimerTask runs
	 * on a background thread, so posting here moves each request back onto that thread.
	 */
	private final Handler handler = new Handler();
	private Timer timer;
	private TimerTask scanTask;

	private final Handler trackerHandler = new Handler();
	private Timer trackerTimer;
	private TimerTask trackerScanTask;

	private BroadcastReceiver broadcastReceiver;

	/**
	 * Ids of broadcasts already handled this resume; null while paused, so the receiver then
	 * ignores everything.
	 */
	private HashSet<String> receivedIntents;

	/**
	 * True after the tracked prediction vanished once; the next updateHeader then adopts the first
	 * prediction that setCurrentPrediction accepts.
	 */
	private boolean findNext = false;
	/**
	 * Set by setHeaderTimeText for a negative minute count; while true, setupBusMarkers draws no
	 * buses.
	 */
	private boolean arrived = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once here; onResume registers it and onPause unregisters it, so it only acts while
		// the fragment is resumed.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String notificationId = intent.getStringExtra("NOTIFICATION_ID");

				// Drops a repeated NOTIFICATION_ID, so each task result is handled once per
				// resume.
				if (receivedIntents != null && !receivedIntents.contains(notificationId)) {
					receivedIntents.add(notificationId);

					String source = intent.getStringExtra("SOURCE");
					String message = intent.getStringExtra("MESSAGE");
					// The id is already recorded at this point, so a broadcast without SOURCE is
					// consumed and ignored.
					if (source == null) { return; }

					if (source.equals("ROUTE_FOR_MAP")) {

						// Route data arrived; setUpMap only draws if the map callback has already
						// run, otherwise that callback draws later.
						setUpMap();

					} else if (source.equals("REAL_TIME_VEHICLES_MODEL")) {

						// Vehicle positions arrived: they are filtered to the tracked bus, and a
						// prediction request follows, whose PREDICTION_MODEL_MAP result places the
						// bus markers.
						getBusInformation();

					} else if (source.equals("PREDICTION_MODEL_MAP")) {

						setupBusMarkers();

					} else if (source.equals("ROUTE_STOPS")) {

						// When detailedStopInfo is null, the route's stop list has just arrived,
						// so the stop is picked and its details requested; otherwise the details
						// have arrived and the stop marker is drawn.
						if (detailedStopInfo != null) {
							addStopMarker();
						} else {
							setCurrentStop();
						}

					} else if (source.equals("SET_FAVORITE_TASK")) {
						// Any message other than RESULTS undoes the local change, which restores the
						// icon and the tap action shown before the click: star_black after an add,
						// star after a remove. A missing flag counts as an add.
						if ((message.equals("RESULTS"))) {
							favoriteImage.setVisibility(View.VISIBLE);
							favoriteImage.setEnabled(true);
							favoriteProgress.setVisibility(View.GONE);
						} else {
							boolean addingFavorite = intent.getBooleanExtra("ADDING_FAVORITE", true);

							favoriteImage.setVisibility(View.VISIBLE);
							favoriteImage.setEnabled(true);
							favoriteProgress.setVisibility(View.GONE);

							if (addingFavorite) {
								removeFromFavoriteRoutes(currentlySelected.getRouteValue());
							} else {
								addToFavoriteRoutes(currentlySelected.getRouteValue());
							}
						}

					} else if (source.equals("TRACKER_MODEL")) {

						// Fresh predictions arrived, so the header is matched against them again.
						updateHeader();

					} else if (source.equals("FAVORITE_ROUTES")) {
						// Favorites finished loading; the star that onResume disabled while
						// fetching becomes usable.
						favoriteRoutesModelArray = ((TrackerActivity)getActivity()).getFavoriteRoutes();
						favoriteImage.setEnabled(true);
						checkFavorite();
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_tracker_map, container, false);

		// Assign headers
		headerRouteText = view.findViewById(R.id.header_route_text);
		headerDestinationText = view.findViewById(R.id.header_destination_text);
		headerMinuteText = view.findViewById(R.id.header_minute_text);
		headerBusText = view.findViewById(R.id.header_bus_text);
		headerNoPredictions = view.findViewById(R.id.header_no_predictions);

		// Assign favorite icons
		favoriteImage = view.findViewById(R.id.header_favorite_image);
		favoriteProgress = view.findViewById(R.id.favorite_progress);

		// Assign Map Items
		mapView = view.findViewById(R.id.tracker_map);
		// MapView must receive onCreate with the saved state before getMapAsync or any other
		// lifecycle call.
		mapView.onCreate(savedInstanceState);

        // Initially set up the map
		isLocationPermissionOn = checkLocationPermission();
		mapView.getMapAsync(this);

		busMarkerArray = new ArrayList<>();

		return view;
	}

	@Override
	public void onResume() {
		// MapView needs every lifecycle event forwarded from the fragment to keep rendering.
		mapView.onResume();
		super.onResume();

		// When non-null, updateHeader and setCurrentPrediction keep only predictions on this
		// route.
		routeId = TrackerModel.getInstance().getRouteId();

		// Resetting both forces a new stop lookup and makes setUpMap wait for this resume's map
		// callback.
		detailedStopInfo = null;
		mapReady = false;
		// Each resume draws the route, the stop and the buses again, so the last one's go first.
		if (map != null) {
			map.clear();
		}
		currentlySelected = TrackerModel.getInstance().getMapRoute();

		favoriteRoutesModelArray = ((TrackerActivity)getActivity()).getFavoriteRoutes();
		if (!favoriteRoutesModelArray.isFetchingData()) {
			checkFavorite();
		} else {
			favoriteImage.setEnabled(false);
		}

		StopPredictionModel model = TrackerModel.getInstance().getStopPredictionModel();
		// With no selected prediction the fragment switches the drawer to item 1 and stops, so no
		// receiver is registered and no request starts.
		if (model == null) {
			((DrawerActivity)getActivity()).selectItem(1, false);
			return;
		}

		destination = model.getDestination();
		vehicleId = model.getVehicleId();

		// Update the available headers for initial display
		headerRouteText.setText(currentlySelected.getRouteValue());
		headerDestinationText.setText("TO: " + destination);
		// May set arrived and clear bus markers if the saved prediction is already past.
		setHeaderTimeText(model.calculateRemainingTime());
		headerBusText.setText("BUS#: " + model.getVehicleId());

		// Find correct stop item if not already done
		if (!TrackerModel.getInstance().getRouteStops().isFetchingData()) {
			setCurrentStop();
		}

		routeToDraw = new RouteForMapModelArray(getActivity());
		busesToDraw = new StopPredictionModelMap(getActivity());
		directions = new RouteDirectionsModel(getActivity());

		direction = model.getRouteDirection();

		// Configure Real time vehicles model
		RealTimeVehiclesModel.getInstance().setContext(getActivity());
		RealTimeVehiclesModel.getInstance().setRouteId(currentlySelected.getRouteValue());
		RealTimeVehiclesModel.getInstance().setDirection(direction);

		// Register the broadcast listener to process feedback from the network tasks
		IntentFilter mIntentFilter = new IntentFilter("TASK_RESULT");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, mIntentFilter);
		receivedIntents = new HashSet<>();

		// Start tasks
		routeToDraw.requestDataForRouteId(currentlySelected.getRouteValue());
		directions.requestDataWithRouteId(currentlySelected.getRouteValue());
		RealTimeVehiclesModel.getInstance().requestNewData();

		// This callback sets mapReady, installs the info window adapter on the map stored by
		// onMapReady, and calls setUpMap in case the route arrived first.
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				mapReady = true;

				windowAdapter = new InfoWindowRouteAdapter(getActivity());
				TrackerMapFragment.this.map.setInfoWindowAdapter(windowAdapter);

				setUpMap();
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();

		// After unregistering, nulling the set makes any broadcast still queued for the receiver
		// be ignored.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
		receivedIntents = null;

		// A cancelled Timer cannot schedule again, so the timers are nulled and updatePage builds
		// new ones after the next resume.
		if (scanTask != null) {
			scanTask.cancel();
			timer.cancel();
		}

		if (trackerScanTask != null) {
			trackerScanTask.cancel();
			trackerTimer.cancel();
		}

		scanTask = null;
		timer = null;

		trackerScanTask = null;
		trackerTimer = null;
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();

		// After a normal pause these fields are already null, so this only cancels timers still
		// running.
		if (scanTask != null) {
			scanTask.cancel();
			timer.cancel();
		}

		if (trackerScanTask != null) {
			trackerScanTask.cancel();
			trackerTimer.cancel();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void setCurrentStop() {
		// Looks up TrackerModel's stop id in the route's stop list and stores the result back as
		// the map stop; the detail request reports back as ROUTE_STOPS.
		stop = TrackerModel.getInstance().getRouteStops().getStop(TrackerModel.getInstance().getStopId());
		TrackerModel.getInstance().setMapStop(stop);

		detailedStopInfo = new RouteStopModelArray(getActivity());
		detailedStopInfo.requestDataWithStopId(stop.getStopId());
	}

	public void addToFavoriteRoutes(String routeId) {
		// The list and the set are kept in step, pushed to the activity, and the star is redrawn;
		// used both for a tap and to undo a failed remove.
		favoriteRoutesModelArray.getFavoriteRouteIds().add(routeId);
		favoriteRoutesModelArray.getFavoriteRouteSet().add(routeId);
		((TrackerActivity)getActivity()).setFavoriteRoutes(favoriteRoutesModelArray);
		checkFavorite();
	}

	public void removeFromFavoriteRoutes(String routeId) {
		// Mirror of addToFavoriteRoutes; also undoes a failed add.
		favoriteRoutesModelArray.getFavoriteRouteIds().remove(routeId);
		favoriteRoutesModelArray.getFavoriteRouteSet().remove(routeId);
		((TrackerActivity)getActivity()).setFavoriteRoutes(favoriteRoutesModelArray);
		checkFavorite();
	}

	public void checkFavorite() {
		// Signed out: the star shows star_black and a tap only shows the sign-in alert. Signed in
		// with no favorites object: nothing changes.
		if (!PreferencesUtil.getLoginStatus(getActivity())) {
			favoriteImage.setBackgroundResource(R.drawable.star_black);
			favoriteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PopupUtil.buildAlert(getActivity(), R.string.alert_favorite_sign_in_required_title, R.string.alert_favorite_route_sign_in_required_message);
				}
			});
		} else if (favoriteRoutesModelArray != null) {
			// A favorite route shows star and a tap removes it; otherwise star_black and a tap
			// adds it.
			if (favoriteRoutesModelArray.isRouteFavorite(currentlySelected.getRouteValue())) {
				favoriteImage.setBackgroundResource(R.drawable.star);
				favoriteImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The star is hidden and disabled and the spinner shown until the
						// SET_FAVORITE_TASK broadcast restores them, so it cannot be tapped twice
						// meanwhile.
						favoriteImage.setVisibility(View.INVISIBLE);
						favoriteImage.setEnabled(false);
						favoriteProgress.setVisibility(View.VISIBLE);
						String routeValue = currentlySelected.getRouteValue();
						// The server call and the local change both start at once; the local list
						// is updated without waiting for the reply.
						new SetFavoriteTask().removeFavoriteRoute(getActivity(), PreferencesUtil.getAccessCode(getActivity()), routeValue);
						removeFromFavoriteRoutes(routeValue);
					}
				});
			} else {
				favoriteImage.setBackgroundResource(R.drawable.star_black);
				favoriteImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						favoriteImage.setVisibility(View.INVISIBLE);
						favoriteImage.setEnabled(false);
						favoriteProgress.setVisibility(View.VISIBLE);
						String routeValue = currentlySelected.getRouteValue();
						new SetFavoriteTask().setFavoriteRoute(getActivity(), PreferencesUtil.getAccessCode(getActivity()), routeValue);
						addToFavoriteRoutes(routeValue);
					}
				});
			}
		}
	}

	public void updateHeader() {
		// Predictions come from TrackerModel, refreshed by the 30-second tracker timer.
		ArrayList<StopPredictionModel> predictions = TrackerModel.getInstance().getListOfStopPredictions();

		// When a route is fixed, the list is cut to that route and written back to TrackerModel,
		// so later reads see only it.
		if (routeId != null) {
			ArrayList<StopPredictionModel> filteredPredictions = new ArrayList<>();
			for (int i = 0; i < predictions.size(); i++) {
				StopPredictionModel predictionModel = predictions.get(i);
				if (predictionModel.getRoute().equals(routeId)) {
					filteredPredictions.add(predictionModel);
				}
			}
			TrackerModel.getInstance().setListOfStopPredictions(filteredPredictions);
			predictions = filteredPredictions;
		}

		boolean foundPrediction = false;
		// Normally it looks for the same destination, route and vehicle as before; with findNext
		// set, the first prediction setCurrentPrediction accepts becomes the tracked one.
		for (int i = 0; i < predictions.size(); i++) {
			if (findNext) {
				foundPrediction = setCurrentPrediction(predictions.get(i));
			} else if (predictions.get(i).getDestination().equals(destination)
					&& predictions.get(i).getRoute().equals(currentlySelected.getRouteValue())
					&& predictions.get(i).getVehicleId().equals(vehicleId)) {

				// Save the updated values
				setHeaderTimeText(predictions.get(i).calculateRemainingTime());

				// Update found status
				foundPrediction = true;
			}

			if (foundPrediction) {
				break;
			}
		}

		// Example: the tracked bus drops out of the list. The first miss shows ARRIVED, clears the
		// buses and sets findNext; the next update adopts the first prediction, or, if none is
		// accepted, blanks the header and shows the no-predictions text.
		if (!foundPrediction && !findNext) {
			destination = "";
			vehicleId = "";
			direction = "";
			setHeaderTimeText(-1);
			clearBusMarkers();
			findNext = true;
		} else if (!foundPrediction && findNext) {
			destination = "";
			vehicleId = "";
			direction = "";
			headerMinuteText.setText("");
			headerBusText.setText("");
			headerDestinationText.setText("");
			clearBusMarkers();
			headerNoPredictions.setVisibility(View.VISIBLE);
		} else {
			headerNoPredictions.setVisibility(View.GONE);
		}
	}

	public void clearBusMarkers() {
		// Each marker is removed from the map before the list is emptied, so no marker is left on
		// the map without a reference.
		for (int i = 0; i < busMarkerArray.size(); i++) {
			busMarkerArray.get(i).remove();
		}
		busMarkerArray.removeAll(busMarkerArray);
	}

	public boolean setCurrentPrediction(StopPredictionModel model) {
		// Make sure current route is correct
		if (routeId != null && !model.getRoute().equals(routeId)) {
			return false;
		}

		// Once a prediction is adopted, later updates go back to exact matching on it.
		findNext = false;

		// Grab the updated values
		destination = model.getDestination();
		vehicleId = model.getVehicleId();
		direction = model.getRouteDirection();
		headerRouteText.setText(model.getRoute());
		headerDestinationText.setText("TO: " + destination);
		setHeaderTimeText(model.calculateRemainingTime());
		headerBusText.setText("BUS#: " + model.getVehicleId());

		return true;
	}

	public void setHeaderTimeText(long minute) {
		// Example: 5 shows "5 MIN", 1 or 0 shows APPROACHING, and -1 shows ARRIVED, clears the bus
		// markers and sets arrived.
		if (minute < 2) {
			if (minute < 0) {
				headerMinuteText.setText("ARRIVED");
				clearBusMarkers();
				arrived = true;
			} else {
				headerMinuteText.setText("APPROACHING");
				arrived = false;
			}
		} else {
			headerMinuteText.setText(minute+ " MIN");
			arrived = false;
		}
	}

	public void getBusInformation() {
		List<String> vehicleIds = new ArrayList<>();

		ArrayList<VehicleModel> trackedBuses = new ArrayList<>();
		// Keeps only vehicles whose id equals the tracked vehicleId and replaces the shared list
		// with them, so setupBusMarkers draws only those.
		for (int i = 0; i < RealTimeVehiclesModel.getInstance().getNumberOfBuses(); i++) {
			VehicleModel currentBus = RealTimeVehiclesModel.getInstance().getBusAtIndex(i);
			String vehicleUID = currentBus.getVehicleID();
			if (vehicleUID.equals(vehicleId)) {
				trackedBuses.add(currentBus);
				vehicleIds.add(vehicleUID);
			}
		}
		RealTimeVehiclesModel.getInstance().setBusList(trackedBuses);

		// Request predictions for the buses matching the tracked vehicle
		if (vehicleIds.size() > 0) {
			busesToDraw.requestDataForBusIds(vehicleIds);
		}
	}

	public void addStopMarker() {
		if (detailedStopInfo != null && detailedStopInfo.getCount() > 0) {
			// Title and snippet come from the detail result, but the position comes from the stop
			// field chosen in setCurrentStop.
			RouteStopModel stop = detailedStopInfo.getStopAtIndex(0);

			MarkerOptions options = new MarkerOptions()
					.title(stop.getStopId())
					.snippet(stop.getInfoRouteString())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.stops_blue))
					.anchor(0.5f, 0.5f)
					.position(this.stop.getLatLng());

			map.addMarker(options);
		}
	}
	
    public void setUpMap() {
        // Check if necessary tasks are complete yet. Both must be complete before map is set up
		if (mapReady) {
			// Both the map callback and the route result call this; whichever comes second does
			// the drawing.
			if (!routeToDraw.isFetchingData()) {
				setupPolyline();
				updatePage();
			}
        }
    }
	
	public void setupPolyline() {

		// The bounds grow over every point of every line so the camera frames the whole route.
		LatLngBounds.Builder newBounds = new LatLngBounds.Builder();

		// Look at every route item and add needed sections
		for (int i = 0; i < routeToDraw.getLineCount(); i++) {
			PolylineOptions newLine = new PolylineOptions()
					.geodesic(true);

			// Every segment uses the same route color string, which Color.parseColor must be able
			// to read.
			newLine.color(Color.parseColor(routeToDraw.getColor()));
			List<LatLng> pointsForLine = routeToDraw.getPointsForLine(i);

			for (int index = 0; index < pointsForLine.size(); index++) {
				newLine.add(pointsForLine.get(index));
				newBounds.include(pointsForLine.get(index));
			}

			map.addPolyline(newLine);
		}

		// LatLngBounds.Builder.build needs at least one included point.
		LatLngBounds bounds = newBounds.build();
		// Animates to fit the route with 100 pixels of padding, replacing the default camera set
		// in onMapReady.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
	}

	public void updatePage(){

		// Each tick re-requests vehicle positions; the result returns through the receiver and
		// redraws the tracked bus.
		final Runnable updateBusses = new Runnable() {
			public void run() {
				RealTimeVehiclesModel.getInstance().requestNewData();
			}
		};

		scanTask = new TimerTask() {
			public void run() {
				handler.post(updateBusses);
			}
		};

		timer = new Timer();
		// The first run comes 30 seconds after drawing, then every 30 seconds until onPause
		// cancels it.
		timer.schedule(scanTask, 30000, 30000);

		final Runnable updateHeader = new Runnable() {
			@Override
			public void run() {
				// Refreshes the predictions that updateHeader reads when TRACKER_MODEL arrives.
				TrackerModel.getInstance().requestNewData();
			}
		};

		trackerScanTask = new TimerTask() {
			@Override
			public void run() {
				trackerHandler.post(updateHeader);
			}
		};

		trackerTimer = new Timer();
		trackerTimer.schedule(trackerScanTask, 30000, 30000);
	}
	
	public void setupBusMarkers() {

		// Clearing first makes each refresh replace the old bus markers instead of stacking new
		// ones.
		clearBusMarkers();

		if (!arrived) {

			// The info window adapter gets the predictions and direction it needs to fill the bus
			// pop-ups.
			windowAdapter.setBuses(busesToDraw);
			windowAdapter.setDirection(direction);

			// Iterates the list already cut to the tracked vehicle by getBusInformation.
			for (int index = 0; index < RealTimeVehiclesModel.getInstance().getNumberOfBuses(); index++) {
				VehicleModel bus = RealTimeVehiclesModel.getInstance().getBusAtIndex(index);

				MarkerOptions options = new MarkerOptions()
						.title("BUS")
						.snippet(bus.getVehicleID())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_gray))
						.anchor(0.5f, 0.5f)
						.position(bus.getLatLng());

				Marker marker = map.addMarker(options);
				busMarkerArray.add(marker);
			}

		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		boolean showLocationStatus = PreferencesUtil.getShowLocationPreference(getActivity());
		map = googleMap;
		// The location button needs both the user's preference and device location being on.
		map.getUiSettings().setMyLocationButtonEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()));
		map.getUiSettings().setMapToolbarEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
		// The my-location layer needs the preference, device location, and the permission state
		// read in onCreateView. A later grant turns it on in onRequestPermissionsResult.
		map.setMyLocationEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()) && isLocationPermissionOn);
		// Initialises the Maps classes so BitmapDescriptorFactory can build marker icons.
		MapsInitializer.initialize(getActivity());
		// A fixed start point at zoom 5, shown until setupPolyline moves the camera to the route.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.352711, -83.099205), 5));
	}

	public boolean checkLocationPermission() {
		// If not granted, shows a rationale dialog that then prompts, or prompts at once; both
		// paths return false, and the answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)) {

				// Show an explanation to the user *asynchronously*
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.title_location_permission)
						.setMessage(R.string.text_location_permission)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								//Prompt the user once explanation has been shown
								requestPermissions(
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
							}
						})
						.create()
						.show();
			} else {
				// No explanation needed, we can request the permission.
				requestPermissions(
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);


			}
			return false;
		} else
			return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case MY_PERMISSIONS_REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					if (ContextCompat.checkSelfPermission(getActivity(),
							Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
						isLocationPermissionOn = true;
						// If the map is not ready yet, onMapReady reads the flag set just above
						// instead.
						if (map != null) {
							map.setMyLocationEnabled(PreferencesUtil.getShowLocationPreference(getActivity()) && LocationUtil.isLocationEnabled(getActivity()));
						}
					}
				} else {
					// permission denied, disable the
					// functionality that depends on this permission.
					isLocationPermissionOn = false;
				}
				return;
			}

		}
	}

}
