/*
 * Keeps one shared model that fetches arrival predictions for a stop or a bus, parses the response
 * into a list of StopPredictionModel, and announces each outcome through a local broadcast. Each
 * request method sets fetchingData, builds a URL with ServiceUtil and starts a GetTask. The task's
 * callbacks clear the flag, parse the result, and then send a "TASK_RESULT" intent tagged with
 * TRACKER_MODEL_TAG. setContext has to be called before any result arrives, because the broadcast
 * is sent through the stored context. The model also holds map selection state (route, stop,
 * direction, route and stop arrays) that callers set and read.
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

import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerModel implements GetBroadcaster, DeserializeJSON {

    /**
     * Goes into the SOURCE extra of every broadcast so receivers listening for "TASK_RESULT" can
     * tell this model's notifications apart.
     */
    public final static String TRACKER_MODEL_TAG = "TRACKER_MODEL";

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static TrackerModel _instance;


    /**
     * deserializeJSON replaces this list with a new one on each response, so holding on to an old
     * reference does not show later updates.
     */
    private ArrayList<StopPredictionModel> listOfStopPredictions = new ArrayList<>();

    private RouteSelectModel aRouteSelectModel;

    private RouteStopModel aStop;

    @Getter
    @Setter
    private String routeId;

    private Context context;

    @Getter
    private String stopId;

    /**
     * The display helpers use this count instead of the list's size, so it has to match the list
     * for their get(i) calls to stay in range.
     */
    @Getter
    private int numberOfPredictions = 0;

    //this is used to see if we are currently getting predictions or not
    @Getter
    private boolean fetchingData;

    private String direction;

    private RouteSelectModelArray allRoutes;
    private RouteStopModelArray routeStops;

    private StopPredictionModel stopPredictionModel;

    private TrackerModel() {
        aRouteSelectModel = new RouteSelectModel();
        aStop = new RouteStopModel();
        numberOfPredictions = 0;
    }

    public static TrackerModel getInstance() {
        if (_instance == null) {
            _instance = new TrackerModel();
        }

        return _instance;
    }


    /**
     * Uses the bus URL but writes into the same prediction list as the stop requests, and leaves
     * stopId unchanged.
     */
    public void requestDataForBusId(String busId) {
        fetchingData = true;
        //build the URL to get the predictions for the bus
        String getBusPrediction = ServiceUtil.getGetPredictionsForBusUrl(busId);

        GetTask getTask = new GetTask();
        //we don't want any caching done no matter what
        getTask.getNoCache(getBusPrediction);
    }


    @Override
    public void requestData() {
        // Stays true until one of GetTask's two callbacks clears it.
        fetchingData = true;
        //build the URL to get the predictions for the stop
        String getPredictions = ServiceUtil.getPredictionsForStopsUrl(stopId);

        GetTask getTask = new GetTask();
        // Unlike requestNewData, this may be answered from the task's cache.
        getTask.getWithCache(getPredictions, 5);
    }

    @Override
    public void requestNewData() {
        fetchingData = true;

        //build the URL to get the predictions for the stop
        String getPredictions = ServiceUtil.getPredictionsForStopsUrl(stopId);

        GetTask getTask = new GetTask();
        //we don't want any caching done no matter what
        getTask.getNoCache(getPredictions);
    }

    /**
     * Examples: if "prd" is an array of three entries, count becomes 3 with three models; if it is
     * a single object, count becomes 1; if it is absent or the text fails to parse, the list is
     * empty and count is 0.
     */
    @Override
    public void deserializeJSON(String result) {
        JSONObject topObject = null;
        Object predictionArray = null;
        // A parse failure here only logs, which leaves predictionArray null so the else branch
        // below resets the count.
        try {
            JSONObject jsonObject = new JSONObject(result);

            topObject = jsonObject.getJSONObject("bustime-response");
            if (topObject.has("prd")) {
                predictionArray = topObject.get("prd");
            }
        } catch (JSONException ex) {
            Log.e("SMART", "Error deserializing the Tracker Model", ex);
        }

        // Reset before any checks, so a response without predictions never leaves the previous
        // stop's entries behind.
        listOfStopPredictions = new ArrayList<>();

        if (predictionArray != null) {
            try {

                // The response may carry one prediction as a bare object instead of a one-element
                // array, so the value's exact class chooses the branch.
                if (predictionArray.getClass() == JSONArray.class) {
                    JSONArray jsonArray = topObject.getJSONArray("prd");
                    numberOfPredictions = jsonArray.length();

                    for (int i = 0; i < numberOfPredictions; i++) {

                        JSONObject object = jsonArray.getJSONObject(i);
                        listOfStopPredictions.add(createPredictionModelForJSONObject(object));
                    }
                }

                else if (predictionArray.getClass() == JSONObject.class) {
                    JSONObject jsonObject = topObject.getJSONObject("prd");
                    numberOfPredictions = 1;
                    listOfStopPredictions.add(createPredictionModelForJSONObject(jsonObject));
                }


            } catch (JSONException ex) {
                // A failure partway through the loop throws away the entries parsed so far, so
                // callers never see a partial list.
                Log.e("SMART", "Error deserializing the Tracker Model");
                listOfStopPredictions = new ArrayList<>();
                numberOfPredictions = 0;
            }
        } else {
            numberOfPredictions = 0;
        }
    }

    /**
     * Maps a {@link JSONObject} to the {@link StopPredictionModel} object
     *
     * @param jsonObject a single prediction entry
     * @return the mapped prediction; missing fields are null
     */
    private StopPredictionModel createPredictionModelForJSONObject(JSONObject jsonObject) throws JSONException {

        StopPredictionModel prediction = new StopPredictionModel();

        // Each absent key becomes null instead of throwing, so a sparse entry still produces a
        // model.
        prediction.setScheduleTime(jsonObject.has("schdtm") ? jsonObject.getString("schdtm") : null);
        prediction.setTablockid(jsonObject.has("tablockid") ? jsonObject.getString("tablockid") : null);
        prediction.setDestination(jsonObject.has("des") ? jsonObject.getString("des") : null);
        prediction.setDstp(jsonObject.has("dstp") ? jsonObject.getString("dstp") : null);
        prediction.setPredictedTime(jsonObject.has("prdtm") ? jsonObject.getString("prdtm") : null);
        prediction.setRid(jsonObject.has("rid") ? jsonObject.getString("rid") : null);
        prediction.setRoute(jsonObject.has("rt") ? jsonObject.getString("rt") : null);
        prediction.setRouteDirection(jsonObject.has("rtdir") ? jsonObject.getString("rtdir") : null);
        prediction.setStopId(jsonObject.has("stpid") ? jsonObject.getString("stpid") : null);
        prediction.setStopName(jsonObject.has("stpnm") ? jsonObject.getString("stpnm") : null);
        prediction.setTatripid(jsonObject.has("tatripid") ? jsonObject.getString("tatripid") : null);
        prediction.setTimeStamp(jsonObject.has("tmstmp") ? jsonObject.getString("tmstmp") : null);
        prediction.setTripId(jsonObject.has("tripid") ? jsonObject.getString("tripid") : null);
        prediction.setType(jsonObject.has("typ") ? jsonObject.getString("typ") : null);
        prediction.setVehiculeId(jsonObject.has("vid") ? jsonObject.getString("vid") : null);

        return prediction;

    }

    public RouteSelectModel getMapRoute() {
        return aRouteSelectModel;
    }

    public RouteStopModel getMapStop() {
        return aStop;
    }


    public Context getContext() {
        return context;
    }


    public String getStopName() {
        // Takes the stop name from the first prediction, since every entry comes from the same
        // response; returns "" when there are none.
        return numberOfPredictions != 0 ? listOfStopPredictions.get(0).getStopName() : "";
    }


    public String getRouteDirection() {
        return numberOfPredictions != 0 ? listOfStopPredictions.get(0).getRouteDirection() : "";
    }

    /**
     * Example: a first prediction with route "X", destination "Y" and direction "Z" gives "Route:
     * X to Y\nDirection: Z"; with no predictions the result is an empty string.
     */
    public String getInfoWindowSubHeader() {

        StringBuilder windowSubHeader = new StringBuilder();
        if (numberOfPredictions > 0) {
            windowSubHeader.append("Route: ");
            windowSubHeader.append(listOfStopPredictions.get(0).getRoute());
            windowSubHeader.append(" to ");
            windowSubHeader.append(listOfStopPredictions.get(0).getDestination());
            windowSubHeader.append("\nDirection: ");
            windowSubHeader.append(listOfStopPredictions.get(0).getRouteDirection());
        }

        return windowSubHeader.toString();

    }

    public String getInfoWindowBodyText() {
        StringBuilder windowBody = new StringBuilder();

        if (numberOfPredictions > 0) {
            // Shows at most three lines: with five predictions only the first three appear, and
            // with two, both appear.
            for (int i = 0; i < (numberOfPredictions >= 3 ? 3 : numberOfPredictions); i++) {
                // Each line is the scheduled time, a space, and the stop name.
                windowBody.append(listOfStopPredictions.get(i).getScheduleTime()).append(" ");
                windowBody.append(listOfStopPredictions.get(i).getStopName()).append("\n");
            }
        }
        return windowBody.toString();
    }


    /**
     * Leaves numberOfPredictions as it was, so the helpers above keep using the old count.
     */
    public void setListOfStopPredictions(ArrayList<StopPredictionModel> listOfStopPredictions) {
        this.listOfStopPredictions = listOfStopPredictions;
    }

    public ArrayList<StopPredictionModel> getListOfStopPredictions() {
        return listOfStopPredictions;
    }


    public void setMapStop(RouteStopModel aStop) {
        this.aStop = aStop;
    }


    public void setContext(Context context) {
        this.context = context;
    }


    public void setStopId(String stopId) {
        this.stopId = stopId;
    }


    public void setMapRoute(RouteSelectModel aRouteSelectModel) {
        this.aRouteSelectModel = aRouteSelectModel;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public RouteSelectModelArray getAllRoutes() {
        return allRoutes;
    }

    public void setAllRoutes(RouteSelectModelArray allRoutes) {
        this.allRoutes = allRoutes;
    }

    public RouteStopModelArray getRouteStops() {
        return routeStops;
    }

    public void setRouteStops(RouteStopModelArray routeStops) {
        this.routeStops = routeStops;
    }

    public StopPredictionModel getStopPredictionModel() {
        return stopPredictionModel;
    }

    public void setStopPredictionModel(StopPredictionModel stopPredictionModel) {
        this.stopPredictionModel = stopPredictionModel;
    }

    /**
     * Declared as an inner class so its callbacks can write the singleton's flag and list and read
     * its context.
     */
    protected class GetTask extends AbstractGetTask {

        @Override
        public void resultsReturned(String result) {

            // Cleared before parsing, so a listener that checks the flag after the broadcast sees
            // the fetch as finished.
            fetchingData = false;

            //Upon returning deserialize the result, then notify the listeners
            Intent i = new Intent("TASK_RESULT");
            // Parsing runs before the broadcast, so receivers that read the model on notification
            // get the new list.
            deserializeJSON(result);
            i.putExtra("MESSAGE", "RESULTS");
            // A fresh random id gives every notification a distinct value, even for repeated
            // identical results.
            i.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
            i.putExtra("SOURCE", TRACKER_MODEL_TAG);

            // Sent only inside this app's process through the stored context.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }

        @Override
        public void noResults() {
            // The previous prediction list and count stay as they were; only the flag and the
            // notification change.
            fetchingData = false;
            Intent i = new Intent("TASK_RESULT");
            i.putExtra("MESSAGE", "NO_RESULTS");
            i.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
            i.putExtra("SOURCE", TRACKER_MODEL_TAG);

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

}
