/*
 * Holds the signed-in user's favorite route ids, fetched from a per-user service URL built from
 * the stored access code. A request starts a GetTask only when the stored login status is true.
 * The task's callbacks clear fetchingData, parse any reply into an ordered id list plus a set for
 * lookups, and send a local "TASK_RESULT" broadcast with SOURCE "FAVORITE_ROUTES", so listeners on
 * that shared action can tell it apart. Each reply replaces the list and the set rather than
 * updating them.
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
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteRoutesModelArray implements GetBroadcaster,
		DeserializeJSON {

	/**
	 * Value of the "SOURCE" extra on this class's broadcasts.
	 */
	public static final String FAVORITE_ROUTES_TAG = "FAVORITE_ROUTES";
	private ArrayList<String> favoriteRouteIds;
	private HashSet<String> favoriteRouteSet;
	private Context context;

	private boolean fetchingData;

	public FavoriteRoutesModelArray(Context context) {
		this.favoriteRouteIds = new ArrayList<String>();
		this.favoriteRouteSet = new HashSet<String>();

		this.context = context;

		this.fetchingData = false;
	}

	@Override
	public void requestData() {
		// Favorites are always fetched fresh; this class has no cached path.
		requestNewData();
	}

	@Override
	public void requestNewData() {
		// When logged out, nothing is requested, fetchingData stays unchanged and no broadcast is
		// sent.
		if (PreferencesUtil.getLoginStatus(context)) {
			fetchingData = true;

			String serviceUrl = ServiceUtil
					.getFavoriteRoutesUrl(PreferencesUtil
							.getAccessCode(context));

			new GetTask().getNoCache(serviceUrl);
		}
	}

	@Override
	/**
	 * Deserialize json to model
	 */
	public void deserializeJSON(String data) {
		// Both collections start empty for each reply, so ids from an earlier reply never linger.
		favoriteRouteIds = new ArrayList<String>();
		favoriteRouteSet = new HashSet<String>();

		JSONArray favoritesArray = null;
		try {
			favoritesArray = new JSONArray(data);
		} catch (JSONException e1) {
			Log.e("SMART", "Exception creating json array", e1);
		}

		if (favoritesArray != null) {

			try {
				for (int i = 0; i < favoritesArray.length(); i++) {
					JSONObject favoriteRouteObject = favoritesArray
							.getJSONObject(i);

					// A missing "RouteId" becomes the empty string, which is then stored like any
					// other id.
					String routeId = favoriteRouteObject.has("RouteId")
							&& favoriteRouteObject.getString("RouteId") != null ? favoriteRouteObject
							.getString("RouteId") : "";

					// The set drops repeats while the list keeps first-seen order, e.g. ids A, B,
					// A give the list [A, B].
					if (!favoriteRouteSet.contains(routeId)) {
						favoriteRouteSet.add(routeId);
						favoriteRouteIds.add(routeId);
					}

				}

			} catch (JSONException e) {
				Log.e("SMART", "FavoriteRoutesModelArray.deserializeJSON", e);
			}
		} else {
			// When the reply is not a JSON array, the id list becomes null while the set stays
			// empty. Callers of getFavoriteRouteIds and getFavoriteRouteForIndex must allow for
			// null, while isRouteFavorite still answers false.
			favoriteRouteIds = null;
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

			intent.putExtra("SOURCE", FAVORITE_ROUTES_TAG);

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

			intent.putExtra("SOURCE", FAVORITE_ROUTES_TAG);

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
	public ArrayList<String> getFavoriteRouteIds() {
		return favoriteRouteIds;
	}

	public HashSet<String> getFavoriteRouteSet() {
		return favoriteRouteSet;
	}

	/**
	 * Answers from the set, so ids must match exactly as the service sent them.
	 */
	public boolean isRouteFavorite(String routeId) {
		return getFavoriteRouteSet().contains(routeId);
	}

	/**
	 * The index follows the reply's first-seen order, and an out-of-range index throws from
	 * ArrayList.get.
	 */
	public String getFavoriteRouteForIndex(int i) {
		return this.getFavoriteRouteIds().get(i);
	}

}
