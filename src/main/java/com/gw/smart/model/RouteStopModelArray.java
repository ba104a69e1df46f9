/*
 * Fetches a list of stops and parses the reply into RouteStopModel objects. A request can select
 * stops by stop id, by a point's latitude and longitude, or by route id and direction. Each
 * request method stores a URL and starts a GetTask: getNoCache for the first two, getWithCache for
 * route and direction. The task's result callback clears fetchingData, parses the reply and
 * broadcasts TASK_RESULT tagged ROUTE_STOPS, or NO_RESULTS when no stop was parsed. Callers then
 * read stops by index or by stop id.
 */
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteStopModelArray implements GetBroadcaster, DeserializeJSON{

    public static final String ROUTE_STOPS_TAG = "ROUTE_STOPS";

    private Context context;
    private boolean fetchingData;
    private String url;
    private ArrayList<RouteStopModel> routeStopsList;

    public RouteStopModelArray(Context context)
    {
        // Starts with an empty list so the getters work before any reply arrives.
        setRouteStopsList(new ArrayList<RouteStopModel>());
        this.context = context;
    }

    public void requestDataWithStopId(String stopId)
    {
        this.url = ServiceUtil.getStopInfoByIdUrl(stopId);
        requestNewData();
    }

    public void requestDataWithLatLong(double latitude, double longitude) {
        // Coordinates become text by string concatenation, so 42.5 is sent as "42.5".
        this.url = ServiceUtil.getRouteStopsUrlWithLatLong("" + latitude, "" + longitude);
        requestNewData();
    }

    public void requestDataWithIdAndDirection(String routeId, String direction)
    {
        this.url = ServiceUtil.getRouteStopsUrlWithRouteIdAndDirection(routeId, direction);
        // The stored URL is reused by requestNewData, which fetches it again through getNoCache.
        requestData();
    }

    @Override
    public void requestData() {
        fetchingData = true;
        if(url == null)
        {
            Log.e("SMART","No URL Set");
        }
        new GetTask().getWithCache(url, 5);
    }

    @Override
    public void requestNewData() {
        fetchingData = true;
        if(url == null)
        {
            Log.e("SMART","No URL Set");
        }
        new GetTask().getNoCache(url);
    }

    @Override
    public void deserializeJSON(String jsonString) {

        // A new empty list replaces the old one first, so stops from an earlier reply never mix
        // with the new ones.
        setRouteStopsList(new ArrayList<RouteStopModel>(0));
        JSONArray jsArray = null;

        try
        {
            jsArray = new JSONArray(jsonString);
        }
        catch (JSONException ex)
        {
            Log.e("SMART", "RouteStopsModel.deserializeJSON", ex);
        }

        if(jsArray != null) {
            try {
                // Stops are added one at a time: a non-object at element 2 keeps stops 0 and 1 and
                // drops the rest. A stop whose own fields fail to parse is still added, because
                // RouteStopModel catches its own errors.
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsStop = jsArray.getJSONObject(i);

                    RouteStopModel stop = new RouteStopModel();
                    stop.deserializeJSON(jsStop);
                    routeStopsList.add(stop);
                }
            } catch (JSONException e) {
                Log.e("SMART", "RouteStopsModel.deserializeJSON", e);

            }
        }
        else
        {
            // Unparseable input leaves the list empty, as the index and id lookups read the field
            // directly.
            routeStopsList = new ArrayList<RouteStopModel>(0);
        }
    }

    public ArrayList<RouteStopModel> getRouteStopsList() {
        // Returns a new empty list only when null was set, and that list is not the stored one, so
        // adding to it changes nothing.
        if(routeStopsList == null)
            return new ArrayList<RouteStopModel>(0);
        return routeStopsList;
    }

    public void setRouteStopsList(ArrayList<RouteStopModel> routeStopsList) {
        this.routeStopsList = routeStopsList;
    }

    public int getCount()
    {
        return getRouteStopsList().size();
    }

    public RouteStopModel getStopAtIndex(int index)
    {
        // A negative index is treated as 0; on an empty list get(0) still throws
        // IndexOutOfBoundsException.
        if(index < 0)
            index = 0;
        return this.routeStopsList.get(index);
    }

    /**
     * Returns the first stop whose id matches, or null when none does. A stop without an id
     * matches nothing.
     */
    public RouteStopModel getStop(String stopId)
    {
        for(int i = 0; i < routeStopsList.size(); i++)
        {
            // The comparison uses equals, so a null stopId argument matches nothing.
            if(routeStopsList.get(i).getStopId() != null && routeStopsList.get(i).getStopId().equals(stopId))
                return routeStopsList.get(i);
        }

        return null;
    }

    public String getStopsNameAtIndex(int index)
    {
        // No clamping here: the index must lie in 0 to getCount() - 1.
        return this.routeStopsList.get(index).getName();
    }

    public String getStopsIdAtIndex(int index)
    {
        if(index < 0)
            index = 0;
        return this.routeStopsList.get(index).getStopId();
    }

    public LatLng getLatLngAtIndex(int realIndex){

        if(realIndex < 0)
            realIndex = 0;

        RouteStopModel stop = this.getStopAtIndex(realIndex);
        // The Coordinate built during parsing; a coordinate missing from the reply stays 0.
        return stop.getLatLng();
    }

    public boolean isFetchingData() { return fetchingData; }

    protected class GetTask extends AbstractGetTask {

        @Override
        public void resultsReturned(String result) {

            fetchingData = false;
            Intent intent = new Intent("TASK_RESULT");
            deserializeJSON(result);

            // An empty or unparseable reply is reported through noResults, so listeners get
            // NO_RESULTS rather than RESULTS with zero stops.
            if(routeStopsList == null || routeStopsList.size() == 0)
            {
                this.noResults();
            }
            else {
                intent.putExtra("MESSAGE","RESULTS");
                intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
                intent.putExtra("SOURCE", ROUTE_STOPS_TAG);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        @Override
        public void noResults() {

            fetchingData = false;
            Intent intent = new Intent("TASK_RESULT");
            intent.putExtra("MESSAGE","NO_RESULTS");
            intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
            intent.putExtra("SOURCE", ROUTE_STOPS_TAG);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }
}
