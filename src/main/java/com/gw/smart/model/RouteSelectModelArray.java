/*
 * Fetches the selectable routes from ServiceUtil's URL, parses the JSON array into a list plus a
 * map keyed by each entry's value, and sends a local "TASK_RESULT" broadcast with source
 * "ALL_ROUTES" when the fetch ends. requestData fetches without cache and requestNewData with
 * getWithCache; each sets fetchingData, which either GetTask callback resets. The index getters
 * clamp bad indexes to the first entry, except getRouteTextAtIndex.
 */
package com.gw.smart.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.model.interfaces.DeserializeJSON;
import com.gw.smart.model.interfaces.GetBroadcaster;
import com.gw.smart.utility.ServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteSelectModelArray implements  GetBroadcaster, DeserializeJSON {
	private ArrayList<RouteSelectModel> routeSelectList;
	private Map<String, RouteSelectModel> routeSelectMap;
	private Context context;
	private boolean fetchingData;
	
	public static final String ALL_ROUTES_TAG = "ALL_ROUTES";
	
	public RouteSelectModelArray( Context context )
	{
		super();
		this.routeSelectList = new ArrayList<RouteSelectModel>();
		this.routeSelectMap = new HashMap<String, RouteSelectModel>();
		this.context = context;
		this.fetchingData = false;
	}
	
	@Override
	public void requestNewData()
	{
		this.fetchingData = true;
		String url = ServiceUtil.getRoutesForSelectUrl();

		GetTask task = new GetTask();
		// The 60 is passed unchanged to AbstractGetTask.getWithCache.
		task.getWithCache(url, 60);
	}

	@Override
	public void requestData() 
	{
		this.fetchingData = true;
		String url = ServiceUtil.getRoutesForSelectUrl();

		GetTask task = new GetTask();
		task.getNoCache(url);
		
	}
	
	/**
	 * The inner task writes the outer fetchingData and uses the outer context, so the flag clears
	 * whichever callback runs.
	 */
	protected class GetTask extends AbstractGetTask
	{

		@Override
		public void resultsReturned(String result) 
		{
			fetchingData = false;
			
			Intent broadcastIntent = new Intent( "TASK_RESULT" );
			
			// "RESULTS" is broadcast even when parsing produced an empty or null list, so
			// receivers should check getCount.
			deserializeJSON(result);
			broadcastIntent.putExtra( "MESSAGE", "RESULTS" );
			broadcastIntent.putExtra( "NOTIFICATION_ID", UUID.randomUUID().toString() );
			broadcastIntent.putExtra( "SOURCE", "ALL_ROUTES" );
			LocalBroadcastManager.getInstance(context).sendBroadcast( broadcastIntent );

		}

		@Override
		public void noResults() 
		{
			fetchingData = false;
			
			Intent broadcastIntent = new Intent( "TASK_RESULT" );
			
			broadcastIntent.putExtra( "MESSAGE", "NO_RESULTS" );
			broadcastIntent.putExtra( "NOTIFICATION_ID", UUID.randomUUID().toString() );
			broadcastIntent.putExtra( "SOURCE", "ALL_ROUTES" );
			LocalBroadcastManager.getInstance(context).sendBroadcast( broadcastIntent );						
		}
		
	}
	
	@Override
	public void deserializeJSON(String json) 
	{
		// Both collections are rebuilt so entries from an earlier response never remain.
		this.routeSelectList = new ArrayList<RouteSelectModel>();
		this.routeSelectMap = new HashMap<String, RouteSelectModel>();
		JSONArray routeSelectArray = null;
		
		try
		{
			routeSelectArray = new JSONArray(json);
		} catch(JSONException e) {
			Log.e("SMART", "Exception creating json array", e );
		}
		
		
		if (routeSelectArray != null)
		{
			try
			{	
				for ( int i = 0; i < routeSelectArray.length(); i++)
				{
					JSONObject tmpROUTESELECT = routeSelectArray.getJSONObject(i);
					
					RouteSelectModel routeSelect = new RouteSelectModel();
					routeSelect.setRouteText( ( tmpROUTESELECT.has("Text") ) ? tmpROUTESELECT.getString("Text") : null );
					routeSelect.setRouteValue( ( tmpROUTESELECT.has("Value") ) ? tmpROUTESELECT.getString("Value") : null );
					// Entries with the same value keep both in the list, but the map keeps only
					// the later one; an entry with no "Value" is stored under a null key.
					this.routeSelectMap.put(routeSelect.getRouteValue(), routeSelect);
					this.routeSelectList.add(routeSelect);
				}
			} catch(JSONException e) {
				// A bad element stops the loop, keeping the entries parsed so far in both
				// collections.
				Log.e("SMART", "AllRoutesSelectModel.deserializeJSON", e );
			}
		}else{
			// Unparseable JSON leaves the list null and the map empty; getCount reports 0 in that
			// case.
			this.routeSelectList = null;
		}		
	}
	
	public ArrayList<RouteSelectModel> getRouteSelectList() {
		return routeSelectList;
	}
	
	public void setRouteSelectList(ArrayList<RouteSelectModel> routeSelectList) {
		this.routeSelectList = routeSelectList;
	}
	
	/*
	 * arrayList methods
	 */
	public int getCount()
	{
		int answer = 0;
		if ( this.routeSelectList != null )
		{
			answer = this.routeSelectList.size();
		}
		
		return answer;
	}
	
	/**
	 * An empty list returns a new blank model; an index past either end falls back to entry 0, so
	 * with three entries index 5 returns the first.
	 */
	public RouteSelectModel getRouteAtIndex(int index)
	{
		if (this.routeSelectList.size() == 0 )
		{
			index = 0;
			return new RouteSelectModel();
		}else if ( index >= this.routeSelectList.size() )
		{
			index = 0; 
		}else if (index < 0)
		{
			index = 0;
		}
		
		return this.routeSelectList.get(index);
	}
	
	/**
	 * No clamping here: an index outside the list throws IndexOutOfBoundsException.
	 */
	public String getRouteTextAtIndex(int index)
	{
		return this.routeSelectList.get(index).getRouteText();
	}
	
	/**
	 * Uses the same fallback to entry 0 as getRouteAtIndex, but an empty list gives an empty
	 * string.
	 */
	public String getRouteValueAtIndex(int index)
	{
		String answer = "";
		
		if (this.routeSelectList.size() == 0 )
		{
			index = 0;
			answer = "";
		}else if ( index >= this.routeSelectList.size() )
		{
			index = 0; 
		}else if (index < 0)
		{
			index = 0;
		}	
		
		if ( index >= 0 && this.routeSelectList.size() > 0 )
		{
			answer = this.routeSelectList.get(index).getRouteValue();
		}
		
		return answer;
	}

	public boolean isFetchingData() {
		return fetchingData;
	}

	public void setFetchingData(boolean fetchingData) {
		this.fetchingData = fetchingData;
	}

	/**
	 * Returns null when no entry has that value.
	 */
	public RouteSelectModel getRouteForId( String id )
	{
		return this.routeSelectMap.get(id);
	}
	
}
