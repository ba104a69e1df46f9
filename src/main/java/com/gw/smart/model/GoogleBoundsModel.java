/*
 * Reads a bounds object with "northeast" and "southwest" corners, each holding "lat" and "lng",
 * into two Coordinate values.
 */
package com.gw.smart.model;

import android.util.Log;

import com.gw.smart.model.interfaces.DeserializeJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBoundsModel implements DeserializeJSONObject{
	
	private Coordinate northeast;
	private Coordinate southwest;
	
	public GoogleBoundsModel(){
		
	}
	
	/**
	 * Both corners are replaced by fresh Coordinate objects on every call, so values from an
	 * earlier call never survive.
	 */
	@Override
	public void deserializeJSON(JSONObject json) {
		southwest = new Coordinate();
		northeast = new Coordinate();
		
		if(json != null){
			try {
				JSONObject northeastObj = json.has("northeast") ? json.getJSONObject("northeast") : null;
				
				if(northeastObj != null){
					
					// A missing corner leaves its fresh Coordinate unset by this method. A missing
					// "lat" or "lng" becomes 0.0, e.g. {"northeast":{"lat":1.5}} gives the
					// northeast corner 1.5, 0.0.
					northeast.latitude = northeastObj.has("lat") ? northeastObj.getDouble("lat") : 0.0;
					northeast.longitude = northeastObj.has("lng") ? northeastObj.getDouble("lng") : 0.0;
				}
					
				JSONObject southwestObj = json.has("southwest") ? json.getJSONObject("southwest") : null;
				
				if(southwestObj != null){
					
					southwest.latitude = southwestObj.has("lat") ? southwestObj.getDouble("lat") : 0.0;
					southwest.longitude = southwestObj.has("lng") ? southwestObj.getDouble("lng") : 0.0;
				}
				
			} catch (JSONException e) {
				// A non-numeric value stops parsing and keeps any corner values already set.
				Log.e("SMART", "Exception deserializing GoogleBoundsModel", e);
			}
		}else{
			southwest = new Coordinate();
			northeast = new Coordinate();
		}

	}

	public Coordinate getNortheast() {
		return northeast;
	}

	public void setNortheast(Coordinate northeast) {
		this.northeast = northeast;
	}

	public Coordinate getSouthwest() {
		return southwest;
	}

	public void setSouthwest(Coordinate southwest) {
		this.southwest = southwest;
	}

}
