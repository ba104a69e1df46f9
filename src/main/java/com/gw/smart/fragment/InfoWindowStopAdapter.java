/*
 * Shows a map marker's title and snippet as the info window's contents, not its frame. It uses one
 * view, inflated once from the stop layout and reused for every marker.
 */
package com.gw.smart.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.gw.smart.R;

public class InfoWindowStopAdapter implements GoogleMap.InfoWindowAdapter {
    private final View windowView;
    
    InfoWindowStopAdapter(Context context) {
        windowView = LayoutInflater.from(context).inflate(R.layout.info_stop,null);
    }
    
    public View getInfoWindow(Marker marker) {
        return null; //returning null causes getInfoContents to be called
    }

    public View getInfoContents(Marker marker) {
        
        // The views are looked up on every call, because the same inflated view is filled anew for
        // each marker.
        TextView titleText = ((TextView)windowView.findViewById(R.id.title_text));
        titleText.setText(marker.getTitle());
        
        TextView routesText = ((TextView)windowView.findViewById(R.id.routes_text));
        routesText.setText(marker.getSnippet());
        
        return windowView;
    }
    
}
