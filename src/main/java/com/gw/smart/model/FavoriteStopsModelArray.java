/*
 * Holds the signed-in user's favorite stops, fetched from a per-user service URL built from the
 * stored access code, and answers lookups by stop name. A request starts a GetTask only when the
 * stored login status is true. Its callbacks clear fetchingData, parse any reply into
 * FavoriteStopModel objects kept both in reply order and in a map keyed by stop name, and send a
 * local "TASK_RESULT" broadcast with SOURCE "FAVORITE_STOPS". The list and the map must stay in
 * step: removeFavoriteStop updates both, but the getters hand out the live collections, so a
 * change made through only one of them puts them out of step.
 */
package com.gw.smart.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.model.interfaces.DeserializeJSON;
import com.gw.smart.model.interfaces.GetBroadcaster;
import com.gw.smart.utility.PreferencesUtil;
import com.gw.smart.utility.ServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteStopsModelArray implements GetBroadcaster,
		DeserializeJSON {

	public static final String FAVORITE_STOPS_TAG = "FAVORITE_STOPS";
	/**
	 * Favorites in first-seen reply order, one per distinct stop name.
	 */
	private ArrayList<FavoriteStopModel> favoriteStops;
	/**
	 * Holds the same objects as favoriteStops, keyed by stop name.
	 */
	private Map<String, FavoriteStopModel> favoriteMap;
	private Context context;

	private boolean fetchingData;

	public FavoriteStopsModelArray(Context context) {
		this.favoriteMap = new HashMap<String, FavoriteStopModel>();
		this.favoriteStops = new ArrayList<FavoriteStopModel>();
		this.context = context;

		this.fetchingData = false;
	}

	@Override
	public void requestData() {
		requestNewData();
	}

	@Override
	public void requestNewData() {
		// When logged out there is no request and no broadcast, and fetchingData is left as it
		// was.
		if (PreferencesUtil.getLoginStatus(context)) {
			fetchingData = true;

			String serviceUrl = ServiceUtil
					.getFavoriteStopsUrl(PreferencesUtil
							.getAccessCode(context));

			new GetTask().getNoCache(serviceUrl);
		}
	}

	@Override
	/**
	 * Deserialize json to model
	 */
	public void deserializeJSON(String data) {
		// Unlike the favorite routes model, a reply that cannot be parsed leaves both collections
		// empty rather than null.
		favoriteStops = new ArrayList<FavoriteStopModel>();
		favoriteMap = new HashMap<String, FavoriteStopModel>();

		// Tracks stop names already taken, so it ends up holding the same keys as favoriteMap.
		HashSet<String> stopCheckMap = new HashSet<String>();

		JSONArray favoritesArray = null;
		try {
			favoritesArray = new JSONArray(data);
		} catch (JSONException e1) {
			Log.e("SMART", "Exception creating json array", e1);
		}

		if (favoritesArray != null) {

			try {
				for (int i = 0; i < favoritesArray.length(); i++) {
					JSONObject favoriteStopObject = favoritesArray
							.getJSONObject(i);

					FavoriteStopModel favoriteStop = new FavoriteStopModel();

					// Each field falls back to the empty string when its key is absent.
					favoriteStop
							.setFavoriteStopId(favoriteStopObject
									.has("FavoriteStopId")
									&& favoriteStopObject
											.getString("FavoriteStopId") != null ? favoriteStopObject
									.getString("FavoriteStopId") : "");

					favoriteStop.setUserId(favoriteStopObject.has("UserId")
							&& favoriteStopObject.getString("UserId") != null ? favoriteStopObject
							.getString("UserId") : "");

					// The route number is read from the "RouterNumber" key.
					favoriteStop
							.setRouteNumber(favoriteStopObject
									.has("RouterNumber")
									&& favoriteStopObject
											.getString("RouterNumber") != null ? favoriteStopObject
									.getString("RouterNumber") : "");

					favoriteStop
							.setScheduleDay(favoriteStopObject
									.has("ScheduleDay")
									&& favoriteStopObject
											.getString("ScheduleDay") != null ? favoriteStopObject
									.getString("ScheduleDay") : "");

					favoriteStop
							.setDirection(favoriteStopObject
									.has("Direction")
									&& favoriteStopObject
											.getString("Direction") != null ? favoriteStopObject
									.getString("Direction") : "");

					favoriteStop
							.setStopName(favoriteStopObject.has("StopName")
									&& favoriteStopObject
											.getString("StopName") != null ? favoriteStopObject
									.getString("StopName") : "");

					// Duplicates are found by stop name only. Two entries for the same stop on
					// different routes or directions keep just the first, e.g. "Main St" on route
					// 1 and then route 2 leaves only the route 1 entry.
					if (!stopCheckMap.contains(favoriteStop.getStopName())) {
						stopCheckMap.add(favoriteStop.getStopName());

						favoriteStops.add(favoriteStop);
						favoriteMap.put(favoriteStop.getStopName(),
								favoriteStop);
					}

				}

			} catch (JSONException e) {
				// A bad entry ends parsing, and the entries before it remain in both collections.
				Log.e("SMART", "FavoriteStopsModelArray.deserializeJSON", e);
			}
		}
	}

	protected class GetTask extends AbstractGetTask {

		@Override
		public void resultsReturned(String result) {

			fetchingData = false;
			Intent intent = new Intent("TASK_RESULT");

			deserializeJSON(result);

			intent.putExtra("MESSAGE", "RESULTS");

			String uniqueId = UUID.randomUUID().toString();
			intent.putExtra("NOTIFICATION_ID", uniqueId);

			intent.putExtra("SOURCE", FAVORITE_STOPS_TAG);

			// Send the signal to all registered receivers
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		@Override
		public void noResults() {
			fetchingData = false;
			Intent intent = new Intent("TASK_RESULT");

			intent.putExtra("MESSAGE", "NO_RESULTS");

			String uniqueId = UUID.randomUUID().toString();
			intent.putExtra("NOTIFICATION_ID", uniqueId);

			intent.putExtra("SOURCE", FAVORITE_STOPS_TAG);

			// Send the signal to all registered receivers
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		}

	}

	public boolean isFetchingData() {
		return fetchingData;
	}

	/*
	 * Getters
	 */
	public ArrayList<FavoriteStopModel> getFavoriteStops() {
		return favoriteStops;
	}

	/**
	 * Matches by stop name, not by object identity, and removes only the first list entry with
	 * that name. After parsing, that is the only entry with the name.
	 */
	public void removeFavoriteStop(FavoriteStopModel removedModel) {
		getFavoriteMap().remove(removedModel.getStopName());

		for (int i = 0; i < favoriteStops.size(); i++) {
			if (favoriteStops.get(i).getStopName()
					.equals(removedModel.getStopName())) {
				favoriteStops.remove(i);
				break;
			}
		}
	}

	public Map<String, FavoriteStopModel> getFavoriteMap() {
		return favoriteMap;
	}

	/**
	 * Returns null when no favorite has that name.
	 */
	public FavoriteStopModel getFavoriteWithName(String stopName) {
		return getFavoriteMap().get(stopName);
	}

	public boolean isFavoriteStop(String stopName) {
		return getFavoriteMap().containsKey(stopName);
	}

	public FavoriteStopModel getFavoriteStopForIndex(int i) {
		return this.getFavoriteStops().get(i);
	}
}
