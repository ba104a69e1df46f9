/*
 * Loads the list of direction names for a route from the bus-time service and broadcasts the
 * outcome tagged ROUTE_DIRECTIONS. requestDataWithRouteId builds and stores the url; requestData
 * then fetches it through getWithCache with 5, and requestNewData fetches it without the cache.
 * The GetTask callback clears fetchingData, rebuilds routeDirectionsList from the dir array and
 * sends RESULTS. getCount and getRouteDirectionTextAtIndex read the list afterwards.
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDirectionsModel implements GetBroadcaster, DeserializeJSON
{
	public static final String ROUTE_DIRECTIONS_TAG = "ROUTE_DIRECTIONS";
	private ArrayList<String> routeDirectionsList;
	private boolean fetchingData;
	private String url;
	private Context context;

	public RouteDirectionsModel(Context context)
	{
		setRouteDirectionsList(new ArrayList<String>());
		this.context = context;
	}

	public void setRouteDirectionsList(ArrayList<String> directionsList)
	{
		this.routeDirectionsList = directionsList;
	}

	public void requestDataWithRouteId(String routeId)
	{
		this.url = ServiceUtil.getRouteDirectionsUrl(routeId);
		requestData();
	}

	@Override
	public void requestData()
	{
		fetchingData = true;
		// Depends on url from requestDataWithRouteId, so that method must run before a plain
		// requestData or requestNewData.
		new GetTask().getWithCache(url, 5);
	}

	@Override
	public void requestNewData()
	{
		fetchingData = true;
		new GetTask().getNoCache(url);
	}

	protected class GetTask extends AbstractGetTask
	{
		@Override
		public void resultsReturned(String data)
		{
			fetchingData = false;

			// Intent Setup
			Intent intent = new Intent("TASK_RESULT");

			// Parse Data
			deserializeJSON(data);

			// Send Notification of Results
			intent.putExtra("MESSAGE", "RESULTS");
			intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
			intent.putExtra("SOURCE", ROUTE_DIRECTIONS_TAG);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		@Override
		public void noResults()
		{
			fetchingData = false;

			// Send Notification of "No Results"
			Intent intent = new Intent("TASK_RESULT");
			intent.putExtra("MESSAGE", "NO_RESULTS");
			intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
			intent.putExtra("SOURCE", ROUTE_DIRECTIONS_TAG);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	@Override
	public void deserializeJSON(String stringToDeserialize)
	{
		// The list is reset first, so a reply lacking bustime-response or dir leaves an empty list
		// and getCount returns 0, yet RESULTS is still broadcast.
		setRouteDirectionsList(new ArrayList<String>());
		JSONArray dirArray = null;
		try
		{
			JSONObject jsonObjectResponse = new JSONObject(stringToDeserialize);
			JSONObject jsonObjectBustimeResponse = jsonObjectResponse
					.getJSONObject("bustime-response");
			dirArray = jsonObjectBustimeResponse.getJSONArray("dir");
		}
		catch (JSONException e)
		{
			Log.e("SMART", "RouteDirectionModel.deserializeJSON", e);
		}

		if (dirArray != null)
		{
			try
			{
				// An element getString cannot read stops the loop and keeps the directions read
				// before it.
				for (int i = 0; i < dirArray.length(); i++)
				{
					routeDirectionsList.add(dirArray.getString(i));
				}
			}
			catch (JSONException e)
			{
				Log.e("SMART", "RouteDirectionModel.deserializeJSON", e);
			}
		}
	}

	public int getCount()
	{
		if (routeDirectionsList != null)
		{
			return routeDirectionsList.size();
		}
		return 0;
	}

	public String getRouteDirectionTextAtIndex(int index)
	{
		// Any index at or below 0, or past the end, falls back to 0: with [Northbound,
		// Southbound], index 1 gives Southbound and index 5 gives Northbound, while an empty list
		// gives the empty string.
		if ((index <= 0) || (index >= routeDirectionsList.size()))
		{
			index = 0;
		}
		if (index < routeDirectionsList.size() && routeDirectionsList.size() > 0)
		{
			return routeDirectionsList.get(index);
		}
		else
		{
			return "";
		}
	}

	public boolean isFetchingData()
	{
		return fetchingData;
	}

}
