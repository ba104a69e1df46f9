// Stand-in for Google Play services' UiSettings: keeps which map controls the app switches on;
// the map stand-in draws no controls.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean myLocationButtonEnabled;
    private boolean mapToolbarEnabled;
    private boolean zoomControlsEnabled;
    private boolean zoomGesturesEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
