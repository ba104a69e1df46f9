/*
 * Holds one named schedule's times, keeping only entries whose route number equals the one given
 * at construction. deserializeJSON builds two lists: allTimes keeps every matching entry,
 * including ones with an empty time, so positions stay aligned across schedules; times keeps only
 * entries with a non-empty time. getIndexOfTime and getTimeForIndex both work on allTimes, so an
 * index from one schedule can be looked up in another.
 */
package com.gw.smart.model;

import android.util.Log;

import com.gw.smart.model.interfaces.DeserializeJSONObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteScheduleModel implements DeserializeJSONObject
{
	private String name;

	private String routeNumber;
	private ArrayList<RouteScheduleTimeModel> times;
	private ArrayList<RouteScheduleTimeModel> allTimes;
	
	
	
	/**
	 * The route number is fixed here and used by every match in deserializeJSON; a null value
	 * matches no entry, leaving both lists empty.
	 */
	RouteScheduleModel( String routeNumber )
	{
		this.routeNumber = routeNumber;
	}
	
	@Override
	public void deserializeJSON( JSONObject jsonOBJECT ) 
	{
		this.times = new ArrayList<RouteScheduleTimeModel>();
		this.allTimes = new ArrayList<RouteScheduleTimeModel>();
		
		if ( jsonOBJECT != null )
		{
			try
			{
				this.name = ( jsonOBJECT.has("Name") && jsonOBJECT.getString("Name") != null ) ? jsonOBJECT.getString("Name") : "";
				JSONArray timesARRAY = ( jsonOBJECT.has("Times") ) ? jsonOBJECT.getJSONArray("Times") : null;
				
				if ( timesARRAY != null )
				{
					for ( int i = 0; i < timesARRAY.length(); i++)
					{
						JSONObject time = timesARRAY.getJSONObject(i);
						RouteScheduleTimeModel routeScheduleTime = new RouteScheduleTimeModel();
						// A missing "Time" becomes an empty string, which places the entry in
						// allTimes only.
						routeScheduleTime.setTime((time.has("Time") && time.getString("Time") != null ) ? time.getString("Time") : "");
						routeScheduleTime.setRouteNumber((time.has("RouteNumber") && time.getString("RouteNumber") != null ) ? time.getString("RouteNumber") : "");
						
						//if the time is valid and the route number match we will add the time to the list that represents
						//the times for the route.  Entries with an empty time are kept in allTimes as placeholders so
						//that indexes stay correct when there are bus times gaps
						if ( routeScheduleTime.getTime().length() > 0 && routeScheduleTime.getRouteNumber().equals(this.routeNumber)  )
						{
							times.add(routeScheduleTime);
						}
						
						if ( routeScheduleTime.getRouteNumber().equals(this.routeNumber) )
						{
							allTimes.add(routeScheduleTime);
						}
					}
				}
				
			} catch(Exception e) {
				// Parsing stops at the first error, keeping the entries already added to both
				// lists.
				Log.e("SMART", "exception deserializing json", e );
			}
		}
	}

	public String getName() 
	{
		return name;
	}

	public String getRouteNumber()
	{
		return routeNumber;
	}
	
	public ArrayList<RouteScheduleTimeModel> getTimes() 
	{
		return times;
	}
	
	public ArrayList<RouteScheduleTimeModel> getAllTimes()
	{
		return this.allTimes;
	}
	
	/**
	 * Returns the first matching position in allTimes or -1; with allTimes "7:00", "", "8:00", the
	 * time "8:00" gives 2.
	 */
	public int getIndexOfTime( String time )
	{
		for ( int i = 0; i < getAllTimes().size(); i++ )
		{
			if ( this.allTimes.get(i).getTime().equals(time) )
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns null both for an index outside allTimes and for a placeholder entry: with the list
	 * above, index 1 gives null and index 2 gives the "8:00" entry.
	 */
	public RouteScheduleTimeModel getTimeForIndex( int index ) 
	{
		RouteScheduleTimeModel time = null;
		
		if ( this.allTimes.size() > (index) && index >= 0 )
		{
			time = this.allTimes.get(index);
			if ( time.getTime().length() <= 0 )
			{
				time = null;
			}
		}
		
		return time;
	}
}
