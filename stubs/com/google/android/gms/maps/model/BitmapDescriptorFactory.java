// Stand-in for Google Play services' BitmapDescriptorFactory: makes the BitmapDescriptor stand-ins.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(0, bitmap);
    }
}
