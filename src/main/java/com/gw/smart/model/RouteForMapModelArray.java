package com.gw.smart.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.model.interfaces.DeserializeJSON;
import com.gw.smart.model.interfaces.GetBroadcaster;
import com.gw.smart.utility.ServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one route's map lines and reports the outcome as a local TASK_RESULT broadcast with
 * SOURCE ROUTE_FOR_MAP; receivers read the data back from this object.
 */
public class RouteForMapModelArray implements GetBroadcaster, DeserializeJSON{

	private String id;
	private String sn;
	private String name;
	private String displayDesignator;
	private String color;
	private List<RouteForMapLineModel> lines;
	private boolean fetchingData;
	
	private Context context;
	private String url;
	
	public static final String ROUTE_FOR_MAP_TAG = "ROUTE_FOR_MAP";
	
	public RouteForMapModelArray( Context context )
	{
		this.context = context;
	}
	
	/**
	 * Builds the url for this route id and always fetches without cache.
	 */
	public void requestDataForRouteId(String routeId ) 
	{
		this.url = ServiceUtil.getRouteForMapUrl(routeId);
		requestData();
	}
	
	@Override
	public void requestData() 
	{
		//set the fetchingData flag (remember to reset when complete)
		this.fetchingData = true;
		
		if (this.url == null)
		{
			Log.e("SMART", "no url set");
		}

		GetTask task = new GetTask();
		task.getNoCache(this.url);
	}

	@Override
	public void requestNewData() 
	{
		requestData();
	}
	
	protected class GetTask extends AbstractGetTask
	{
		@Override
		public void resultsReturned( String result ) 
		{
			//reset the fetchingData flag, this task is complete
			fetchingData = false;
			
			//build the itent that will be broadcast 
			Intent broadcastIntent = new Intent( "TASK_RESULT" );
			
			// deserializeJSON replaces lines before the broadcast goes out, so data from the
			// previous request is gone by the time receivers are told.
			deserializeJSON(result);
			// An empty line list, including one left by a parse failure, is reported as NO_RESULTS
			// rather than RESULTS.
			if ( (lines == null)  || (lines.size() == 0) ) {
				//calling the noResults method will send the NO_RESULTS message 
				//with the ROUTE_FOR_MAP source insted of doing that here call noResults
				noResults();
			}else{
				//results were returned
				//send the results returned message
				broadcastIntent.putExtra( "MESSAGE", "RESULTS" );
				// Each broadcast carries a new random id, so two otherwise identical notifications
				// differ.
				broadcastIntent.putExtra( "NOTIFICATION_ID", UUID.randomUUID().toString() );
				broadcastIntent.putExtra( "SOURCE", "ROUTE_FOR_MAP" );
				LocalBroadcastManager.getInstance(context).sendBroadcast( broadcastIntent );			
			}
		}
		
		@Override
		public void noResults() {
			//reset the fetchingData flag
			fetchingData = false;
			
			//build the itent that will be broadcast 
			Intent broadcastIntent = new Intent( "TASK_RESULT" );

			//add the no results task message
			broadcastIntent.putExtra( "MESSAGE", "NO_RESULTS" );
			broadcastIntent.putExtra( "NOTIFICATION_ID", UUID.randomUUID().toString() );
			broadcastIntent.putExtra( "SOURCE", "ROUTE_FOR_MAP" );
			LocalBroadcastManager.getInstance(context).sendBroadcast( broadcastIntent );
		}
	}

	@Override
	public void deserializeJSON( String json ) 
	{
		// lines is replaced before parsing, so a failure leaves an empty list, never the previous
		// one.
		this.lines = new ArrayList<RouteForMapLineModel>();
		try
		 {
			JSONObject jsonOBJECT = new JSONObject(json);
			JSONObject smartResponseOBJECT = ( jsonOBJECT.has("route") ) ? jsonOBJECT.getJSONObject("route") : null;
			if ( smartResponseOBJECT != null )
			{
				// The header fields are only assigned when "route" is present; otherwise they keep
				// the values from an earlier response.
				this.id = ( smartResponseOBJECT.has("id") && smartResponseOBJECT.getString("id") != null ) ? smartResponseOBJECT.getString("id") : "";
				this.sn = ( smartResponseOBJECT.has("sn") && smartResponseOBJECT.getString("sn") != null ) ? smartResponseOBJECT.getString("sn") : "";
				this.name = ( smartResponseOBJECT.has("nm") && smartResponseOBJECT.getString("nm") != null ) ? smartResponseOBJECT.getString("nm") : "";
				this.displayDesignator = ( smartResponseOBJECT.has("displayDesignator") && smartResponseOBJECT.getString("displayDesignator") != null ) ? smartResponseOBJECT.getString("displayDesignator") : "";
				this.color = ( smartResponseOBJECT.has("c") && smartResponseOBJECT.getString("c") != null ) ? smartResponseOBJECT.getString("c") : "";
				
				JSONObject pasOBJECT = ( smartResponseOBJECT.has("pas") ) ? smartResponseOBJECT.getJSONObject("pas") : null;
				if ( pasOBJECT != null )
				{
					//get the object or array associated with the pa key
					Object paOBJECT = (pasOBJECT.has("pa")) ? pasOBJECT.get("pa") : null;
					
					if (paOBJECT != null)
					{
						//the pa object can be represented as either an array of objects or as a single
						//object containing what would be the first object in the array, so we
						//test the object class and cast to the apropriate class
						if ( paOBJECT.getClass() == JSONArray.class )
						{
							//we have an array of lines
							JSONArray paARRAY = (JSONArray) paOBJECT;
							for ( int i = 0; i < paARRAY.length(); i++ )
							{
								//get the object from the array
								JSONObject pa = paARRAY.getJSONObject(i);
								
								//add a line to the array
								RouteForMapLineModel line = new RouteForMapLineModel();
								// Errors inside a line are caught by the line itself, so one bad
								// line still gets added (possibly partial) and later lines are
								// still read.
								line.deserializeJSON(pa);
								this.lines.add(line);
							}
							
						}else if( paOBJECT.getClass() == JSONObject.class ) {
							//we have a single object (that object represents the first line) 
							JSONObject paOBJ = (JSONObject) paOBJECT;
							
							RouteForMapLineModel line = new RouteForMapLineModel();
							line.deserializeJSON(paOBJ);
							this.lines.add(line);
						}
					}
				}
			}
			
		 } catch( JSONException e ) {
			Log.e("SMART", "exception deserializing json", e );
			this.lines = new ArrayList<RouteForMapLineModel>();
		 }
	} 

	public boolean isFetchingData() {
		return fetchingData;
	}
	

	public String getId() {
		return id;
	}


	public String getSn() {
		return sn;
	}


	public String getName() {
		return name;
	}


	public String getDisplayDesignator() {
		return displayDesignator;
	}


	public String getColor() {
		return color;
	}


	public List<RouteForMapLineModel> getLines() {
		// Never returns null, so the count and the loops below work before any data has arrived.
		return this.lines == null ? new ArrayList<RouteForMapLineModel>() : this.lines;
	}
	
	public int getLineCount()
	{
		return getLines().size();
	}
	
	/**
	 * index must be in 0..getLineCount()-1, otherwise get throws IndexOutOfBoundsException.
	 */
	public List<LatLng> getPointsForLine( int index )
	{
		return getLines().get(index).getPoints();
	}
	
	/**
	 * Stops are joined in line order; a stop present on two lines appears twice.
	 */
	public List<StopOnLine> getAllStops()
	{
		List<StopOnLine> stops = new ArrayList<StopOnLine>();
		for ( int i = 0; i < getLines().size(); i++ )
		{
			stops.addAll(getStopsForLine(i));	
		}
		
		return stops;
	}
	
	public List<StopOnLine> getStopsForLine( int index )
	{
		return getLines().get(index).getStops();
	}
}
