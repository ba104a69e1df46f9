/*
 * Fetches a Google directions response for an origin, destination and departure time, keeps only
 * the first route, and announces the outcome through a local broadcast tagged GOOGLE_ROUTE_MODEL.
 * The four-argument requestData builds and stores the url, and both request methods then start an
 * uncached GetTask. Its callbacks clear fetchingData, call deserializeJSON to fill googleStatus
 * and routeModel, and send RESULTS or NO_RESULTS. Listeners should read getRouteModel only after
 * the broadcast arrives, because the fields are set inside the callback.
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

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * holds the first GoogleRouteModel of a Google directions response and its status
 */
public class GoogleRouteModelContainer implements GetBroadcaster, DeserializeJSON
{
	public static final String GOOGLE_ROUTE_MODEL_TAG = "GOOGLE_ROUTE_MODEL";
	private static final String GOOGLE_OK_MESSAGE = "OK";
	private String googleStatus;
	private GoogleRouteModel routeModel;
	/**
	 * True from the start of a request until either GetTask callback runs; setFetchingData lets
	 * callers override it.
	 */
	private boolean fetchingData;
	private String url;
	private Context context;

	public GoogleRouteModelContainer(Context context)
	{
		this.context = context;
	}

	public void requestData(boolean walkOnly, long departureTimeMiliSeconds,
			Coordinate origin, Coordinate destination)
	{
		url = ServiceUtil.getDirectionsUrlWithDepartureFlag(context, walkOnly, departureTimeMiliSeconds,
				origin, destination);
		requestData();
	}

	@Override
	public void requestData()
	{
		fetchingData = true;

		// Reuses the stored url, so the four-argument requestData must have run first to set it.
		new GetTask().getNoCache(url);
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

			// A response is usable only with status exactly OK and a route of at least two steps;
			// for example, status ZERO_RESULTS, or an OK route with a single step, both go to
			// noResults and broadcast NO_RESULTS instead.
			if ((!GOOGLE_OK_MESSAGE.equals(googleStatus))
					|| (routeModel == null)
					|| (routeModel.getSteps() == null || routeModel.getSteps().size() < 2))
			{
				noResults();
				return;
			}

			// Send Notification of Results
			intent.putExtra("MESSAGE", "RESULTS");
			// A fresh random id keeps each broadcast distinct, even when two carry the same SOURCE
			// and MESSAGE.
			intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
			intent.putExtra("SOURCE", GOOGLE_ROUTE_MODEL_TAG);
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
			intent.putExtra("SOURCE", GOOGLE_ROUTE_MODEL_TAG);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	@Override
	public void deserializeJSON(String stringToDeserialize)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(stringToDeserialize);

			// Get Google Status
			googleStatus = jsonObject.has("status")
					&& (jsonObject.getString("status") != null) ? jsonObject
					.getString("status") : "";

			// Get Routes
			JSONArray jsonArrayRoutes = jsonObject.has("routes") ? jsonObject
					.getJSONArray("routes") : null;

			// Only routes[0] is parsed, and any further routes are ignored.
			if ((jsonArrayRoutes != null) && (jsonArrayRoutes.length() >= 1))
			{
				// only retrieve the first one
				JSONObject jsonRoute = jsonArrayRoutes.getJSONObject(0);
				routeModel = new GoogleRouteModel();
				routeModel.deserializeJSON(jsonRoute);
			}

		}
		catch (JSONException e)
		{
			Log.e("SMART", "exception deserializing json", e);
			// After a parse failure, routeModel is a new empty GoogleRouteModel rather than null.
			routeModel = new GoogleRouteModel();
		}
	}

	// return the route model of index 0
	public GoogleRouteModel getRouteModel()
	{
		return routeModel;
	}

	public boolean isFetchingData()
	{
		return fetchingData;
	}

	public void setFetchingData(boolean fetchingData)
	{
		this.fetchingData = fetchingData;
	}

}
