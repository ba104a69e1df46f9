// Stand-in for Google Play services' CameraUpdate: where the camera is asked to go, either a
// point at a zoom level or bounds with padding; the fields of the other kind stay null / 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
