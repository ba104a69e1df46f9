/*
 * Shows the trip planner activity's current route on a Google map. onCreateView inflates the
 * layout, wires the button that swaps in the route list fragment and requests the map, and
 * onMapReady stores it in the map field and sets the UI options and a starting camera. Each
 * onResume reads the route from the activity's container. With no route it hands control to the
 * drawer activity; otherwise it fills the header and asks for the map again, so that setUpMap
 * draws once a map exists. The MapView receives the fragment's lifecycle calls.
 */
package com.gw.smart.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.TripPlannerActivity;
import com.gw.smart.model.GoogleRouteModel;
import com.gw.smart.model.GoogleRouteModelContainer;
import com.gw.smart.model.GoogleRouteStepModel;
import com.gw.smart.utility.LocationUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.util.List;

public class TripPlannerMapViewFragment extends Fragment implements OnMapReadyCallback
{
    /**
     * The MapView gets resume, pause, destroy and low-memory calls forwarded from the fragment's
     * own lifecycle methods.
     */
    private MapView mapView;
    /**
     * Stays null until onMapReady assigns it, and setUpMap and its helpers all draw through it.
     */
    private GoogleMap map;
    private TextView headerText;
    private TextView subHeaderText;
    /**
     * Read again on every resume, so the map always draws the route the activity holds at that
     * point.
     */
    private GoogleRouteModel routeModel;

    public TripPlannerMapViewFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here; the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_trip_planner_map_view, container, false);

        Button button = (Button)root.findViewById(R.id.route_view_button);
        button.setOnClickListener(routeViewClick);

        mapView = (MapView)root.findViewById(R.id.mapview);
        // The MapView needs its onCreate, with the saved state, before it can deliver a map.
        mapView.onCreate(savedInstanceState);
        headerText = (TextView)root.findViewById(R.id.trip_planner_text);
        subHeaderText = (TextView)root.findViewById(R.id.trip_planner_sub_text);
        // The first map callback is this fragment's onMapReady, which stores the map and
        // configures it.
        mapView.getMapAsync(this);

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        mapView.onResume();
        super.onResume();

        // The container can hold no route; the check below handles that case.
        GoogleRouteModelContainer container = getRouteModelContainer();
        routeModel = container.getRouteModel();

        // With no route there is nothing to draw, so the drawer activity selects its item 2 and no
        // drawing happens.
        if (routeModel == null) {
            DrawerActivity activity = (DrawerActivity)getActivity();
            activity.selectItem(2, false);
            return;
        }

        // The subheader joins the two times with a dash; for example, a departure of "8:05" and an
        // arrival of "8:40" give "8:05 - 8:40".
        headerText.setText(routeModel.getDuration());
        subHeaderText.setText(routeModel.getDepartureTime() + " - " + routeModel.getArrivalTime());
        // The drawing waits for a map; the callback ignores its argument and draws through the map
        // field that onMapReady set.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                setUpMap();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    protected void setUpMap()
    {
        // Drawn on every resume, so what the last one drew is removed first.
        map.clear();
        // The camera fits the route's southwest and northeast corners, with 100 pixels of padding,
        // moving from the starting zoom-5 view.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        bounds.include(routeModel.getRouteBounds().getSouthwest().getLatLng());
        bounds.include(routeModel.getRouteBounds().getNortheast().getLatLng());
        LatLngBounds bnd = bounds.build();
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bnd, 100));

        buildPolyline();
        // The info window adapter receives the same step list that addStepMarkers walks.
        map.setInfoWindowAdapter(new InfoWindowTripPlannerAdapter(getActivity(), routeModel.getSteps()));

        // Start marker A and end marker B use the anchor (0.5, 1.0), which puts the bottom centre
        // of the icon on the coordinate.
        map.addMarker(new MarkerOptions()
                .title(routeModel.getStartAddress())
                .snippet(routeModel.getDepartureTime())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_a))
                .anchor(0.5f, 1.0f)
                .position(routeModel.getStartCoordinate().getLatLng()));

        map.addMarker(new MarkerOptions()
                .title(routeModel.getEndAddress())
                .snippet(routeModel.getArrivalTime())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b))
                .anchor(0.5f, 1.0f)
                .position(routeModel.getEndCoordinate().getLatLng()));

        addStepMarkers();
    }

    protected void buildPolyline()
    {
        // With geodesic on, each segment follows the curvature of the earth rather than a straight
        // screen line.
        PolylineOptions polylineOptions = new PolylineOptions().geodesic(true);
        List<LatLng> decodedPolyline = routeModel.getDecodedPolyline();
        // The decoded points go in route order, so the line runs from the start to the end.
        for (int i = 0; i < decodedPolyline.size(); i++)
            polylineOptions.add(decodedPolyline.get(i));

        map.addPolyline(polylineOptions);
    }

    protected void addStepMarkers()
    {
        // Each step gets a marker at its start coordinate; the anchor's x value picks which bottom
        // corner of the icon sits on that point.
        for (int i = 0; i < routeModel.getSteps().size(); i++) {
            float anchor = 0.0f;
            GoogleRouteStepModel stepModel = routeModel.getSteps().get(i);
            BitmapDescriptor icon = null;

            if (stepModel.getTravelMode() == GoogleRouteStepModel.TravelMode.WALKING) {
                // Walking steps use the walking pin with its bottom-left corner on the step start.
                anchor = 0.0f;
                icon = BitmapDescriptorFactory.fromResource(R.drawable.walkpin);
            } else if (stepModel.getTravelMode() == GoogleRouteStepModel.TravelMode.TRANSIT) {
                // Transit steps are anchored at the bottom-right corner, and their icon is drawn
                // at run time from the bus drawable with the bus short name written on it.
                anchor = 1.0f;
                IconGenerator iconGenerator = new IconGenerator(getActivity());
                iconGenerator.setBackground(getResources().getDrawable(R.drawable.bus_with_space));
                iconGenerator.setTextAppearance(R.style.bus_icon_style);
                // leading spaces keep the bus name clear of the icon artwork
                Bitmap bitmap = iconGenerator.makeIcon("          " + stepModel.getBusShortName());
                icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            }

            // The title holds the step's index as text; for example, the third step gets "2".
            map.addMarker(new MarkerOptions()
                    .title(i + "")
                    .snippet("")
                    .icon(icon)
                    .anchor(anchor, 1.0f)
                    .position(stepModel.getStartCoordinate().getLatLng()));
        }
    }

    /**
     * Replaces the content frame with a new route list fragment; the transaction is not added to
     * the back stack.
     */
    private View.OnClickListener routeViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            FragmentManager fragmentManager = getFragmentManager();
            TripPlannerRouteViewFragment fragment = new TripPlannerRouteViewFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    };

    /**
     * The host activity must be a TripPlannerActivity, or the cast throws.
     */
    public GoogleRouteModelContainer getRouteModelContainer()
    {
        TripPlannerActivity activity = (TripPlannerActivity)getActivity();
        return activity.getRouteModelContainer();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The my-location button and layer are enabled only when the user's preference is on and
        // location services are enabled.
        boolean showLocationStatus = PreferencesUtil.getShowLocationPreference(getActivity());
        map = googleMap;

        map.getUiSettings().setMyLocationButtonEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()));
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.setMyLocationEnabled(showLocationStatus && LocationUtil.isLocationEnabled(getActivity()));

        // Initialises the Maps classes before CameraUpdateFactory is used on the next line.
        MapsInitializer.initialize(getActivity());

        // This fixed point at zoom 5 stays in view until setUpMap animates the camera to the
        // route.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.352711, -83.099205), 5));

    }
}
