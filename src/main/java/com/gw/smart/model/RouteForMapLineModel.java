/*
 * Parses one JSON line object into text fields, an ordered list of map coordinates and the stops
 * found among those coordinates. deserializeJSON must run before the getters are useful; it always
 * creates new points and stops lists first, so they are empty rather than null even for null
 * input. Any exception stops parsing and is logged, keeping whatever points and stops were added
 * before it.
 */
package com.gw.smart.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.gw.smart.model.interfaces.DeserializeJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteForMapLineModel implements DeserializeJSONObject
{
	//attributes from web service request
	private String id;
	private String length;
	private String d;
	private String dd;
	private List<LatLng> points;
	private List<StopOnLine> stops;
	
	@Override
	public void deserializeJSON(JSONObject jsonOBJECT) 
	{
		 // New lists on every call keep a repeated deserialization from appending to an earlier
		 // result.
		 this.points = new ArrayList<LatLng>();
		 this.stops = new ArrayList<StopOnLine>();
		 if ( jsonOBJECT != null )
		 {
			 try
			 {
				 // A missing key yields an empty string; with null input these fields keep their
				 // previous values.
				 this.id = ( jsonOBJECT.has("id") && jsonOBJECT.getString("id") != null ) ? jsonOBJECT.getString("id") : "";
				 this.length = ( jsonOBJECT.has("l") && jsonOBJECT.getString("l") != null ) ? jsonOBJECT.getString("l") : "";
				 this.d = ( jsonOBJECT.has("d") && jsonOBJECT.getString("d") != null ) ? jsonOBJECT.getString("d") : "";
				 this.dd = ( jsonOBJECT.has("dd") && jsonOBJECT.getString("dd") != null ) ? jsonOBJECT.getString("dd") : "";
				 
				 // Without a "pt" array the line simply has no points and no stops.
				 JSONArray ptARRAY = ( jsonOBJECT.has("pt") ) ? jsonOBJECT.getJSONArray("pt") : null;
				 if (ptARRAY != null)
				 {
					 for ( int i = 0; i < ptARRAY.length(); i++ )
					 {
						 JSONObject pt = ptARRAY.getJSONObject(i);
						 
						 String lat = ( pt.has("lat") && pt.getString("lat") != null ) ? pt.getString("lat") : "";
						 String lon = ( pt.has("lon") && pt.getString("lon") != null ) ? pt.getString("lon") : "";
						 
						 // A point missing "lat" or "lon" passes an empty string to
						 // Double.valueOf, which throws NumberFormatException; the catch below
						 // logs it and the remaining points are skipped.
						 LatLng location = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
						 this.points.add(location);
						 
						 // A stop reuses the same LatLng as its point, so the stops are a subset
						 // of the points: three points with "bs" only on the second give three
						 // points and one stop.
						 if ( pt.has("bs") )
						 {
							JSONObject bs = pt.getJSONObject("bs");
							
							StopOnLine lineStop = new StopOnLine();
							lineStop.setId((bs.has("id") && bs.getString("id") != null) ? bs.getString("id") : "");
							lineStop.setSt((bs.has("st") && bs.getString("st") != null) ? bs.getString("st") : "");
							lineStop.setLocation(location);
							
							this.stops.add(lineStop);
						 }
						 
					 }
				 }
				 
			 } catch(Exception e) {
				 Log.e("SMART", "exception deserializing json", e );
			 }
		 }
	}

	public String getId() 
	{
		return id;
	}

	public String getLength() 
	{
		return length;
	}

	public String getD() 
	{
		return d;
	}

	public String getDd() 
	{
		return dd;
	}

	public List<LatLng> getPoints() 
	{
		return points;
	}

	public List<StopOnLine> getStops() 
	{
		return stops;
	}
	
	
}
