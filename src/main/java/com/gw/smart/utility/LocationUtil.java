package com.gw.smart.utility;

import android.content.Context;
import android.location.LocationManager;

/**
 * Tells whether the device's location is switched on.
 */
public class LocationUtil {

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
