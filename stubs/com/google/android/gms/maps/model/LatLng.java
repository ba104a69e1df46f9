// Stand-in for Google Play services' LatLng: a point in degrees. android-maps-utils links against
// its public final fields and its (double, double) constructor.
package com.google.android.gms.maps.model;

import java.util.Objects;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLng)) {
            return false;
        }
        LatLng point = (LatLng) other;
        return Double.compare(latitude, point.latitude) == 0 && Double.compare(longitude, point.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "LatLng(" + latitude + ", " + longitude + ")";
    }
}
