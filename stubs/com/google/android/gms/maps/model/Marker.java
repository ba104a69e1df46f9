// Stand-in for Google Play services' Marker: a marker the GoogleMap stand-in keeps; its info
// window is made by the map's info-window adapter, and nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        map.getMarkers().remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Asks the map's adapter for the window, else for its contents; without an adapter there is
     * nothing to ask.
     */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
    }
}
