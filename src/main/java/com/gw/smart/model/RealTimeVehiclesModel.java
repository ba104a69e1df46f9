/*
 * Keeps one shared list of vehicles for a route, fetched from a bus-time service and rebuilt from
 * each JSON reply. The single instance comes from getInstance, and setContext must be called
 * before any reply arrives, because every broadcast uses that context. requestData (getWithCache
 * with 5) and requestNewData (no cache) query by routeId and direction, while
 * requestDataWithRouteId queries by route only. Each reply goes through GetTask, which parses it
 * into busList and broadcasts RESULTS or NO_RESULTS tagged REAL_TIME_VEHICLES_MODEL.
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

public class RealTimeVehiclesModel implements GetBroadcaster, DeserializeJSON
{
	/**
	 * Created lazily on the first getInstance call and then shared by every caller, so routeId,
	 * direction and busList carry over between uses.
	 */
	private static RealTimeVehiclesModel _instance;
	public static final String REAL_TIME_VEHICLES_MODEL_TAG = "REAL_TIME_VEHICLES_MODEL";
	private ArrayList<VehicleModel> busList;
	private String routeId;
	private String direction;
	private boolean fetchingData;
	private Context context;

	private RealTimeVehiclesModel()
	{
		fetchingData = false;
		// routeId starts as the empty string while direction starts as null, so a requestData call
		// before setDirection passes a null direction to the url builder.
		routeId = "";
		busList = new ArrayList<VehicleModel>();
	}

	public static RealTimeVehiclesModel getInstance()
	{
		if (_instance == null)
		{
			_instance = new RealTimeVehiclesModel();
		}
		return _instance;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setBusList(ArrayList<VehicleModel> busList)
	{
		this.busList = busList;
	}

	public ArrayList<VehicleModel> getBusList()
	{
		return busList;
	}

	public VehicleModel getBusAtIndex(int index)
	{
		return busList.get(index);
	}

	public int getNumberOfBuses()
	{
		return busList.size();
	}

	protected class GetTask extends AbstractGetTask
	{
		@Override
		public void resultsReturned(String data)
		{
			// RESULTS is sent even when parsing fails or finds no vehicles, so listeners need
			// getNumberOfBuses to detect an empty reply.
			fetchingData = false;

			// Intent Setup
			Intent intent = new Intent("TASK_RESULT");

			// Parse Data
			deserializeJSON(data);

			// Send Notification of Results
			intent.putExtra("MESSAGE", "RESULTS");
			intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
			intent.putExtra("SOURCE", REAL_TIME_VEHICLES_MODEL_TAG);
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
			intent.putExtra("SOURCE", REAL_TIME_VEHICLES_MODEL_TAG);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	@Override
	public void deserializeJSON(String stringToDeserialize)
	{
		// The list is replaced rather than cleared, so a list handed out earlier by getBusList
		// keeps its old vehicles; after a JSONException, the new list holds only the vehicles
		// parsed before the error.
		this.busList = new ArrayList<VehicleModel>();
		try
		{
			JSONObject responseObject = new JSONObject(stringToDeserialize);

			JSONObject busTimeResponseObject = responseObject.getJSONObject("bustime-response");

			Object jsonVehicleObject = (busTimeResponseObject.has("vehicle")) ? busTimeResponseObject
					.get("vehicle") : null;

			// The reply carries an array for several vehicles but a single object for one; the
			// exact class test tells the two apart, and any other value leaves the list empty.
			if ((jsonVehicleObject != null) && (jsonVehicleObject.getClass() == JSONArray.class))
			{
				JSONArray vehiclesArray = (JSONArray)jsonVehicleObject;

				int vehicleCount = vehiclesArray.length();
				for (int i = 0; i < vehicleCount; ++i)
				{
					JSONObject jsonOBJBus = vehiclesArray.getJSONObject(i);

					VehicleModel newBus = new VehicleModel();
					newBus.deserializeJSON(jsonOBJBus);
					busList.add(newBus);
				}

			}
			else if ((jsonVehicleObject != null)
					&& (jsonVehicleObject.getClass() == JSONObject.class))
			{
				// sometimes the vehicle is just a JSONObject instead of
				// JSONARRAY
				JSONObject jsonOBJBus = (JSONObject)jsonVehicleObject;
				VehicleModel newBus = new VehicleModel();
				newBus.deserializeJSON(jsonOBJBus);
				busList.add(newBus);
			}
		}
		catch (JSONException e)
		{
			Log.e("SMART", "Error deserializing the Real Time Buses Model");
			e.printStackTrace();
		}
	}

	@Override
	public void requestData()
	{
		fetchingData = true;
		String urlString = ServiceUtil.getVehiclesByRouteAndDirectionUrl(routeId, direction);
		new GetTask().getWithCache(urlString, 5);
	}

	@Override
	public void requestNewData()
	{
		fetchingData = true;
		String urlString = ServiceUtil.getVehiclesByRouteAndDirectionUrl(routeId, direction);
		new GetTask().getNoCache(urlString);
	}

	/*
	 * only request with route id, ignoring any direction parameter
	 */
	public void requestDataWithRouteId(String routeId)
	{
		// Stores routeId for later getRouteId and requestData calls but leaves direction as it
		// was, and it always bypasses the cache.
		this.routeId = routeId;
		String urlString = ServiceUtil.getVehiclesByRouteUrl(routeId);
		new GetTask().getNoCache(urlString);
	}

	public String getRouteId()
	{
		return routeId;
	}

	public void setRouteId(String routeIdToSet)
	{
		routeId = routeIdToSet;
	}

	public String getDirection()
	{
		return direction;
	}

	public void setDirection(String direction)
	{
		this.direction = direction;
	}

}
