// Stand-in for Google Play services' MapView: an empty view made from layout XML that holds one
// GoogleMap; it draws nothing, so the lifecycle calls forwarded to it have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls back on the main thread with this view's map.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
