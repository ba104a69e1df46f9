// Stand-in for Google Play services' MapsInitializer: the map stand-in draws nothing, so there is
// nothing to load before CameraUpdateFactory or BitmapDescriptorFactory are used.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
