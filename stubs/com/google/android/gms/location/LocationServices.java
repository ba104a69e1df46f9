// Stand-in for Google Play services' LocationServices: the fused location hands on to the
// platform, so the last location is the device's own last known one from LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    /**
     * Names the location API to GoogleApiClient.Builder.addApi.
     */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static class FusedLocationProviderApi {

        private FusedLocationProviderApi() {
        }

        /**
         * The GPS fix, else the network one, else the platform's fused one; null when there is none.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.FUSED_PROVIDER};
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
            return null;
        }
    }
}
