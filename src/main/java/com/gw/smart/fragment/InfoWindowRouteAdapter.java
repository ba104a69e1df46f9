/*
 * Fills one shared info-window view for map markers and chooses its content by the marker title.
 * STOP markers read a stop from the stops list by the index in the snippet. BUS markers read text
 * from the bus prediction map by the bus id in the snippet. Any other marker shows its own title
 * and snippet as a stop. setStops and setBuses must be called before those kinds of marker are
 * tapped, since neither is set here.
 */
package com.gw.smart.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.gw.smart.R;
import com.gw.smart.model.StopOnLine;
import com.gw.smart.model.StopPredictionModelMap;

import java.util.List;

public class InfoWindowRouteAdapter implements GoogleMap.InfoWindowAdapter {
	
	public static final String STOP = "STOP";
	public static final String BUS = "BUS";
	
    private final View windowView;
    private StopPredictionModelMap buses;
    private List<StopOnLine> stops;
    private String direction;
    private Context context;
    
    InfoWindowRouteAdapter(Context context) {
        // One view is inflated once and refilled on each call, so it always holds the content of
        // the last marker asked for.
        windowView = LayoutInflater.from(context).inflate(R.layout.info_window_variable,null);
        this.context = context;
    }
    
    public View getInfoWindow(Marker marker) {
        return null; //returning null causes getInfoContents to be called
    }

    public View getInfoContents(Marker marker) {
    	String prefix = "";
    	Resources resources = context.getResources();
        TextView mainText = (TextView)windowView.findViewById(R.id.main_text);
        TextView subHeader = (TextView)windowView.findViewById(R.id.sub_header_text);
        TextView subText = (TextView)windowView.findViewById(R.id.sub_text);
        ImageView icon = (ImageView)windowView.findViewById(R.id.icon_view);
        TextView dividerText = (TextView)windowView.findViewById(R.id.divider_text);
        
        if(marker.getTitle().equals(STOP)) {
        	icon.setBackgroundResource(R.drawable.stops_blue);
        	// The snippet must be a decimal index within stops; e.g. snippet "2" shows the third
        	// stop's id after the stop-number prefix. A snippet that is not a number throws
        	// NumberFormatException.
        	int index = Integer.valueOf(marker.getSnippet());
        	
        	prefix = resources.getString(R.string.label_stop_number_prefix);
        	
        	mainText.setText(prefix+stops.get(index).getId());
        	subHeader.setText("");
        	dividerText.setText(resources.getString(R.string.label_routes_for_stop));
        	// Only a loading placeholder is set here, and this method fills in no routes for a
        	// STOP marker.
        	subText.setText("Loading...\n");
        } else if(marker.getTitle().equals(BUS)) {
        	icon.setBackgroundResource(R.drawable.bus_blue);
        	prefix = resources.getString(R.string.lable_bus_prefix);
        	mainText.setText(prefix+" "+marker.getSnippet());
        	// The bus id from the snippet is used twice: first to look up its route direction,
        	// then together with that direction to build the sub-header.
        	subHeader.setText(buses.getInfoWindowSubHeaderForBusId(marker.getSnippet(),buses.getRouteDirectionForBusId(marker.getSnippet())));
        	dividerText.setText(resources.getString(R.string.label_next_stops));
        	subText.setText(buses.getInfoWindowBodyTextForBusId(marker.getSnippet()));
        } else {
        	icon.setBackgroundResource(R.drawable.stops_blue);
        	
        	prefix = resources.getString(R.string.label_stop_number_prefix);
        	
        	mainText.setText(prefix+marker.getTitle());
        	subHeader.setText("");
        	dividerText.setText(resources.getString(R.string.label_routes_for_stop));
        	subText.setText(marker.getSnippet());
        }
        
        return windowView;
    }

	public void setBuses(StopPredictionModelMap buses) {
		this.buses = buses;
	}
	
	public void setStops(List<StopOnLine> stops) {
		this.stops = stops;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
	
}
