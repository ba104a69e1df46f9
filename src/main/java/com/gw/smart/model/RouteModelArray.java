/*
 * Parses a "bustime-response" JSON string into a list of RouteModel entries, one per element of
 * its "route" array. The constructor starts with an empty list, but after deserializeJSON the list
 * is null when the "route" array is absent or the JSON fails to parse, so callers of getRouteList
 * must check for null.
 */
package com.gw.smart.model;

import android.util.Log;

import com.gw.smart.model.interfaces.DeserializeJSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteModelArray implements DeserializeJSON {

	private ArrayList<RouteModel> routeList;
	
	public RouteModelArray() {
		super();
		this.routeList = new ArrayList<RouteModel>();
	}

	@Override
	public void deserializeJSON(String json)
	{
		routeList = new ArrayList<RouteModel>();
		
		try  {
			JSONObject jsonOBJECT = new JSONObject(json);
			JSONObject smartResponseOBJECT = ( jsonOBJECT.has("bustime-response") ) ? jsonOBJECT.getJSONObject("bustime-response") : null;
			// getJSONArray throws JSONException when "route" holds a single object rather than an
			// array, which also ends with a null list.
			JSONArray routeArray = ( smartResponseOBJECT != null && smartResponseOBJECT.has("route") ) ? smartResponseOBJECT.getJSONArray("route") : null;

			if ( routeArray != null )
			{
				for ( int i = 0; i < routeArray.length(); i++)
				{
					JSONObject tmpROUTE = routeArray.getJSONObject(i);
					
					RouteModel route = new RouteModel();
					// Unlike the other parsers here, missing keys give null, not an empty string.
					route.setRoute( (tmpROUTE.has("rt") ) ? tmpROUTE.getString("rt") : null );
					route.setRouteName( ( tmpROUTE.has("rtnm") ) ? tmpROUTE.getString("rtnm") : null );
					route.setRouteColor( ( tmpROUTE.has("rtclr") ) ? tmpROUTE.getString("rtclr") : null );
					
					this.routeList.add(route);
				}
				
			}else{
				this.routeList = null;
			}						
		} catch (JSONException e) {
			Log.e("SMART", "AllRoutesModel.deserializeJSON", e );
			this.routeList = null;
		}
	}

	public ArrayList<RouteModel> getRouteList() {
		return routeList;
	}

	public void setRouteList(ArrayList<RouteModel> routeList) {
		this.routeList = routeList;
	}
	
	
}
