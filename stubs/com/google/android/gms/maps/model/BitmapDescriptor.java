// Stand-in for Google Play services' BitmapDescriptor: a marker image, kept as the drawable
// resource id or the bitmap it was made from (the other one stays 0 / null).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
