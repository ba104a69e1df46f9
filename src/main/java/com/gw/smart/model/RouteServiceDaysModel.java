/*
 * Fetches the service days for one route from a web service and keeps them as a list of text and
 * value pairs. requestDataWithRouteId builds the URL and starts a GetTask through getNoCache. When
 * the task reports back, its callback clears fetchingData, parses the reply with deserializeJSON
 * and sends a local TASK_RESULT broadcast tagged with ROUTE_SERVICE_DAYS. Listeners then read the
 * parsed days through getCount and the index getters.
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

public class RouteServiceDaysModel implements GetBroadcaster, DeserializeJSON {

    /**
     * Sent as the SOURCE extra so receivers of the shared TASK_RESULT action can tell this model's
     * broadcasts apart.
     */
    public static final String ROUTE_SERVICE_DAYS_TAG = "ROUTE_SERVICE_DAYS";

    private Context context;
    private String url;
    private ArrayList<ServiceDay> routeServiceDaysList = new ArrayList<ServiceDay>();
    /**
     * Set when a request starts and cleared by either GetTask callback.
     */
    private boolean fetchingData;

    /**
     * One day entry; a key missing from the reply leaves its field as an empty string.
     */
    public class ServiceDay
    {
        String text;
        String value;
    }

    public RouteServiceDaysModel(Context context)
    {
        this.context = context;
    }

    public void requestDataWithRouteId(String routeId)
    {
        // The URL is kept in a field, so requestNewData later repeats the fetch for this same
        // route.
        this.url = ServiceUtil.getServiceDaysUrl(routeId);
        requestData();
    }

    @Override
    public void requestData() {
        fetchingData = true;
        if(url == null)
        {
            Log.e("SMART","no url set");
        }
        // Both requestData and requestNewData end in this getNoCache call, so they behave the same
        // here.
        new GetTask().getNoCache(url);
    }

    @Override
    public void requestNewData() { requestData();
    }

    @Override
    public void deserializeJSON(String jsonString) {

        // A new list replaces the old one first, so a failed parse never leaves days from an
        // earlier reply.
        routeServiceDaysList = new ArrayList<ServiceDay>();
        JSONArray array = null;

        try
        {
            array = new JSONArray(jsonString);
        }
        catch (JSONException ex)
        {
            Log.e("SMART", "RouteServiceDaysModel", ex);
        }

        if(array != null) {
            try {
                // Days are added one at a time, so if element 3 is not an object, getJSONObject
                // throws and days 0 to 2 stay in the list while the rest are dropped.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    ServiceDay day = new ServiceDay();
                    day.text = (object.has("Text") && object.getString("Text") != null) ? object.getString("Text") : "";
                    day.value = (object.has("Value") && object.getString("Value") != null) ? object.getString("Value") : "";

                    routeServiceDaysList.add(day);
                }
            } catch (JSONException e) {
                Log.e("SMART", "RouteServiceDaysModel.deserializeJSON", e);
            }
        }
        else
        {
            // Unparseable input leaves the list empty, so getCount gives 0.
            routeServiceDaysList = new ArrayList<ServiceDay>();
        }
    }

    public ArrayList<ServiceDay> getRouteServiceDaysList()
    {
        return routeServiceDaysList;
    }

    public int getCount()
    {
        return getRouteServiceDaysList().size();
    }

    /**
     * The index must lie in 0 to getCount() - 1; otherwise ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public String getDayTextForIndex(int index)
    {
        return getRouteServiceDaysList().get(index).text;
    }

    public String getDayValueForIndex(int index)
    {
        // With no days (an empty or unparseable reply) this gives "", as the directions model does.
        return getCount() == 0 ? "" : getRouteServiceDaysList().get(index).value;
    }

    public boolean isFetchingData() { return fetchingData; }

    protected class GetTask extends AbstractGetTask {

        @Override
        public void resultsReturned(String result) {

            fetchingData = false;
            Intent intent = new Intent("TASK_RESULT");
            // Parsing runs before the broadcast, so receivers find the new list in place; an empty
            // reply still sends RESULTS, with getCount giving 0.
            deserializeJSON(result);
            intent.putExtra("MESSAGE","RESULTS");
            // Each broadcast gets a new random UUID, so no two carry the same id.
            intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
            intent.putExtra("SOURCE", RouteServiceDaysModel.ROUTE_SERVICE_DAYS_TAG);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }

        @Override
        public void noResults() {

            fetchingData = false;
            Intent intent = new Intent("TASK_RESULT");
            intent.putExtra("MESSAGE","NO_RESULTS");
            intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
            intent.putExtra("SOURCE", RouteServiceDaysModel.ROUTE_SERVICE_DAYS_TAG);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }
}
