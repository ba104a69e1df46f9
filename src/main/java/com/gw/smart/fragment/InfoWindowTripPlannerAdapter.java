/*
 * Fills a shared info-window view for trip-plan markers. A marker whose title parses as an integer
 * is read as an index into the route step list and shows that step's title, snippet and
 * travel-mode icon, and for transit also the agency. Any other marker shows its own title and
 * snippet with a plain marker icon. The step list is given once in the constructor and read on
 * each call.
 */
package com.gw.smart.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.gw.smart.R;
import com.gw.smart.model.GoogleRouteStepModel;

import java.util.ArrayList;

public class InfoWindowTripPlannerAdapter implements GoogleMap.InfoWindowAdapter {
	
	private ArrayList<GoogleRouteStepModel> models;
    private final View windowView;
    private Context context;
    
    InfoWindowTripPlannerAdapter(Context context, ArrayList<GoogleRouteStepModel> models) {
        windowView = LayoutInflater.from(context).inflate(R.layout.info_window_variable,null);
        this.context = context;
        this.models = models;
    }
    
    public View getInfoWindow(Marker marker) {
        return null; //returning null causes getInfoContents to be called
    }

    public View getInfoContents(Marker marker) {
        TextView mainText = (TextView)windowView.findViewById(R.id.main_text);
        TextView subText = (TextView)windowView.findViewById(R.id.sub_text);
        ImageView icon = (ImageView)windowView.findViewById(R.id.icon_view);
        TextView dividerText = (TextView)windowView.findViewById(R.id.divider_text);
        
        int i = 0;
        boolean isMarker = false;
        
        try {
        	// E.g. title "3" shows the fourth step, while a title such as "Start" throws, is
        	// caught, and leaves isMarker false. Only the parse is guarded, so an index must lie
        	// within models.
        	i = Integer.valueOf(marker.getTitle());
        	isMarker = true;
        } catch(Exception e) {
        	// Title is not a step index, so this is a plain marker
        }
        if(isMarker) {
        	GoogleRouteStepModel model = models.get(i);
        	mainText.setText(model.getInfoWindowTitle());
        	// The text color is set in both branches because the one view is reused, so a blue
        	// title would otherwise carry over to a plain marker.
        	mainText.setTextColor(context.getResources().getColor(R.color.button_blue));
        	subText.setText(model.getInfoWindowSnippet());
        	if(model.getTravelMode()==GoogleRouteStepModel.TravelMode.WALKING) {
        		icon.setBackgroundResource(R.drawable.walk);
        		dividerText.setText("");
        	} else if(model.getTravelMode()==GoogleRouteStepModel.TravelMode.TRANSIT) {
        		icon.setBackgroundResource(R.drawable.bus_blue);
        		dividerText.setText(context.getResources().getString(R.string.label_service_run_by)+" "+model.getAgency());
        	}
        	
        } else {
        	mainText.setText(marker.getTitle());
        	mainText.setTextColor(context.getResources().getColor(R.color.black));
        	subText.setText(marker.getSnippet());
        	icon.setBackgroundResource(R.drawable.marker);
        	dividerText.setText("");
        }
        
        return windowView;
    }
	
}
