// Stand-in for Google Play services' GoogleMap: keeps what the app puts on the map (markers,
// polylines, camera, info-window adapter, marker-click listener, my-location layer, UI settings)
// so a run can read it back; clear() removes the markers and polylines; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate cameraUpdate;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The markers on the map, in the order they were added; a removed marker leaves this list.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /**
     * The last camera move, animated or not; null before the first.
     */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
