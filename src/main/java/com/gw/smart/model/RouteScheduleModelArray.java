package com.gw.smart.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.model.interfaces.DeserializeJSON;
import com.gw.smart.model.interfaces.GetBroadcaster;
import com.gw.smart.model.interfaces.GetScheduleListener;
import com.gw.smart.utility.ServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches schedules for one route, day and direction, and reports through an optional listener and
 * a local TASK_RESULT broadcast with SOURCE ROUTE_SCHEDULE.
 */
public class RouteScheduleModelArray implements GetBroadcaster, DeserializeJSON 
{
	private ArrayList<RouteScheduleModel> routeSchedules;
	
	private String routeId;
	private String day;
	private String direction;
	private boolean fetchingData;
	
	
	
	private Context context;
	private String url;
	private GetScheduleListener listener;
	
	//hash for quick lookup
	private HashMap<String, RouteScheduleModel> scheduleMap;

	public static final String ROUTE_SCHEDULE_TAG = "ROUTE_SCHEDULE";
	
	public RouteScheduleModelArray( Context context )
	{
		routeSchedules = new ArrayList<RouteScheduleModel>();
		scheduleMap = new HashMap<String, RouteScheduleModel>();
		this.context = context;
	}
	
	public void requestDataForRouteDayAndDirection(String routeId, String day, String direction )
	{
		//if the params equals null then we will replace the param with an empty string
		this.routeId = (routeId != null) ? routeId : "";
		this.day = (day != null) ? day : "";
		this.direction = (direction != null) ? direction : "";
		
		// routeId must be stored before requestData, because deserializeJSON hands it to every
		// RouteScheduleModel to filter its times.
		this.url = ServiceUtil.getRouteStops(routeId, day, direction);
		requestData();
	}
	
	/**
	 * The listener stays set for later requestData and requestNewData calls, including calls
	 * through the overload without a listener, which does not clear it.
	 */
	public void requestDataForRouteDayAndDirection(String routId, String day, String direction, GetScheduleListener listener ) 
	{
		//if the params equals null then we will replace the param with an empty string
		this.routeId = (routId != null) ? routId : "";
		this.day = (day != null) ? day : "";
		this.direction = (direction != null) ? direction : "";
		this.listener = listener;
		
		this.url = ServiceUtil.getRouteStops(routId, day, direction);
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

		// The task captures the listener now, so changing it afterwards does not affect this
		// fetch.
		GetTask task = new GetTask( this.listener );
		task.getNoCache(this.url);
	}

	@Override
	public void requestNewData() 
	{
		requestData();		
	}
	
	protected class GetTask extends AbstractGetTask
	{
		private GetScheduleListener listener;
		
		public GetTask() 
		{
			this.listener = null;
		}
		
		public GetTask( GetScheduleListener listener )
		{
			this.listener = listener; 
			
		}
		
		@Override
		public void resultsReturned( String result ) 
		{
			//reset the fetchingData flag, this task is complete
			fetchingData = false;
			
			//build the itent that will be broadcast 
			Intent broadcastIntent = new Intent( "TASK_RESULT" );
			
			deserializeJSON(result);
			// Empty also covers the case where every schedule was dropped for having no time on
			// this route.
			if ( (routeSchedules == null)  || (routeSchedules.size() == 0) ) {
				//call the noResults method to create the NO_RESULTS notification
				noResults();
			}else{
				//results were returned
				if ( this.listener != null )
				{
					// The listener is told before the broadcast is sent: true here, false in
					// noResults.
					this.listener.notify( true );
				}
				
				//send the results returned message
				broadcastIntent.putExtra( "MESSAGE", "RESULTS" );
				broadcastIntent.putExtra( "NOTIFICATION_ID", UUID.randomUUID().toString() );
				broadcastIntent.putExtra( "SOURCE", "ROUTE_SCHEDULE" );
				LocalBroadcastManager.getInstance(context).sendBroadcast( broadcastIntent );	
			}
		}
		
		@Override
		public void noResults() 
		{
			//reset the fetchingData flag
			fetchingData = false;
			
			//notify the listener (if one exists)
			if ( this.listener != null )
			{
				this.listener.notify( false );
			}
			
			//build the itent that will be broadcast 
			Intent broadcastIntent = new Intent( "TASK_RESULT" );

			//add the no results task message
			broadcastIntent.putExtra( "MESSAGE", "NO_RESULTS" );
			broadcastIntent.putExtra( "NOTIFICATION_ID", UUID.randomUUID().toString() );
			broadcastIntent.putExtra( "SOURCE", "ROUTE_SCHEDULE" );
			LocalBroadcastManager.getInstance(context).sendBroadcast( broadcastIntent );
		}		
	}
	
	@Override
	public void deserializeJSON(String json) 
	{
		this.routeSchedules = new ArrayList<RouteScheduleModel>();
		this.scheduleMap = new HashMap<String, RouteScheduleModel>();
		try 
		{
			JSONArray jsonARRAY = new JSONArray(json);
			for ( int i = 0; i < jsonARRAY.length(); i++ )
			{
				JSONObject routeSchedule = jsonARRAY.getJSONObject(i);
				RouteScheduleModel route = new RouteScheduleModel( this.routeId );
				route.deserializeJSON(routeSchedule);
				
				// Schedules with no non-empty time for this route are dropped from both the list
				// and the map.
				if ( route.getTimes() != null && route.getTimes().size() > 0 )
				{
					this.routeSchedules.add(route);
					
					//add the entry to the hash for quick lookup
					this.scheduleMap.put(route.getName(), route);
				}
			}
			
		} catch(JSONException e) {
			Log.e("SMART", "exception deserializing json", e );
			this.routeSchedules = new ArrayList<RouteScheduleModel>();
			this.scheduleMap = new HashMap<String, RouteScheduleModel>();
		}
	}
	
	public ArrayList<RouteScheduleModel> getRouteSchedules() 
	{
		return routeSchedules;
	}
	
	/**
	 * index must be valid; no range check is done here.
	 */
	public RouteScheduleModel getScheduleAtIndex( int index )
	{
		return getRouteSchedules().get(index);
	}
	
	public RouteScheduleModel getScheduleWithName( String name )
	{
		return this.scheduleMap.get(name);
	}

	public boolean isFetchingData() {
		return fetchingData;
	}

	public String getRouteId() {
		return routeId;
	}

	public String getDay() {
		return day;
	}

	public String getDirection() {
		return direction;
	}
	
	
}
