// Stand-in for Google Play services' LatLngBounds: the box between a southwest and a northeast
// corner; its Builder computes the corners from the points it is given.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static class Builder {
        private int count;
        private double south;
        private double west;
        private double north;
        private double east;

        public Builder include(LatLng point) {
            if (count == 0) {
                south = north = point.latitude;
                west = east = point.longitude;
            } else {
                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                west = Math.min(west, point.longitude);
                east = Math.max(east, point.longitude);
            }
            count++;
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included.
         */
        public LatLngBounds build() {
            if (count == 0) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
