/*
 * Fetches arrival predictions for several buses at once and groups them by vehicle id.
 * requestDataForBusIds starts one GetTask per id through getNoCache and sets predictionsToFind to
 * the number of ids. Each reply raises predictionsFound and is parsed into the map, while each
 * failure lowers predictionsToFind. checkAllFound runs after every callback and sends a
 * TASK_RESULT broadcast tagged PREDICTION_MODEL_MAP once the two counters are equal. The getters
 * then build marker info text from the first predictions stored for a bus.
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
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopPredictionModelMap implements GetBroadcaster, DeserializeJSON {

    public static final String PREDICTION_MODEL_MAP_TAG = "PREDICTION_MODEL_MAP";

    private String urlString;
    /**
     * Kept so requestNewData can repeat the last request with the same ids.
     */
    private List<String> busIds = new ArrayList<String>();
    /**
     * The two counters are shared by every GetTask started from one request; all results are in
     * when they are equal.
     */
    private int predictionsToFind = 0;
    private int predictionsFound = 0;
    private Context context;
    private boolean fetchingData;
    private HashMap<String, List<StopPredictionModel>> mapOfPredictions;

    public StopPredictionModelMap(Context context)
    {
        this.context = context;
        this.mapOfPredictions = new HashMap<String, List<StopPredictionModel>>();
    }

    /**
     * Resets the map and both counters, then starts one fetch per id. An empty list starts no
     * fetch, so the RESULTS broadcast goes out at once.
     */
    public void requestDataForBusIds(List<String> busIds)
    {
        fetchingData = true;
        // The caller's list is kept by reference, so changing it later changes what requestNewData
        // fetches.
        this.busIds = busIds;
        // A new map replaces the old one, so predictions from an earlier request are dropped and
        // any reference taken from getMapOfPredictions keeps the old data.
        this.mapOfPredictions = new HashMap<String, List<StopPredictionModel>>();
        predictionsToFind = busIds.size();
        predictionsFound = 0;

        for(int i = 0; i<predictionsToFind; i++)
        {
            // urlString is overwritten for each bus; requestNewData repeats the whole list.
            this.urlString = ServiceUtil.getGetPredictionsForBusUrl(busIds.get(i));
            this.requestData();
        }
        checkAllFound();
    }

    @Override
    public void requestData() {

        // Reads urlString at call time, so it must be set right before each call, as the loop
        // above does.
        new GetTask().getNoCache(this.urlString);
    }

    @Override
    public void requestNewData() {
        requestDataForBusIds(busIds);
    }

    protected void checkAllFound()
    {
        // With 3 ids, two replies and one failure, predictionsFound rises to 2 and
        // predictionsToFind falls to 2, so the broadcast fires on whichever of the three callbacks
        // comes last.
        if(predictionsToFind == predictionsFound)
        {
            fetchingData = false;

            Intent intent = new Intent("TASK_RESULT");
            intent.putExtra("MESSAGE","RESULTS");
            intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
            intent.putExtra("SOURCE", PREDICTION_MODEL_MAP_TAG);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void deserializeJSON(String jsonString) {

        JSONObject jsObject = null;
        Object prdObject = null;

        try {
            jsObject = new JSONObject(jsonString);
            // The reply must be an object holding bustime-response; a parse failure here leaves
            // prdObject null and nothing is stored.
            jsObject = jsObject.getJSONObject("bustime-response");

            prdObject = (jsObject.has("prd")) ? jsObject.get("prd") : null;

        } catch (JSONException e) {
            Log.e("SMART", "Error deserializing the Tracker Model", e);
        }

        List<StopPredictionModel> predictionsList = new ArrayList<StopPredictionModel>();

        if(prdObject != null) {
            try {
                // prd may be an array of predictions or a single object, so both shapes are read;
                // any other value adds nothing.
                if (prdObject.getClass() == JSONArray.class) {
                    JSONArray jsonPredictions = jsObject.getJSONArray("prd");

                    for (int i = 0; i < jsonPredictions.length(); i++) {
                        predictionsList.add(createPredictionModelForJSONObject(jsonPredictions.getJSONObject(i)));
                    }
                } else if (prdObject.getClass() == JSONObject.class) {
                    predictionsList.add(createPredictionModelForJSONObject(jsObject.getJSONObject("prd")));
                }

                if (predictionsList.size() > 0) {
                    // The key is the vid of the first prediction, not the id that was requested. A
                    // reply whose first prediction lacks vid is stored under the null key. A later
                    // reply with the same vid replaces the earlier list.
                    mapOfPredictions.put(predictionsList.get(0).getVehicleId(), predictionsList);
                }
            } catch (JSONException e) {
                Log.e("SMART", "Error deserializing the Tracker Model");
                e.printStackTrace();
            }
        }
    }

    private StopPredictionModel createPredictionModelForJSONObject(JSONObject prdModelJson) throws JSONException {

        StopPredictionModel prdModelObject = new StopPredictionModel();

        // Each short reply key maps to one setter, and a missing key leaves that field null.
        prdModelObject.setScheduleTime((prdModelJson.has("schdtm")) ? prdModelJson.getString("schdtm") : null);
        prdModelObject.setTablockid((prdModelJson.has("tablockid")) ? prdModelJson.getString("tablockid") : null);
        prdModelObject.setDestination((prdModelJson.has("des")) ? prdModelJson.getString("des") : null);
        prdModelObject.setDstp((prdModelJson.has("dstp")) ? prdModelJson.getString("dstp") : null);
        prdModelObject.setPredictedTime((prdModelJson.has("prdtm")) ? prdModelJson.getString("prdtm") : null);
        prdModelObject.setRid((prdModelJson.has("rid")) ? prdModelJson.getString("rid") : null);
        prdModelObject.setRoute((prdModelJson.has("rt")) ? prdModelJson.getString("rt") : null);
        prdModelObject.setRouteDirection((prdModelJson.has("rtdir")) ? prdModelJson.getString("rtdir") : null);
        prdModelObject.setStopId((prdModelJson.has("stpid")) ? prdModelJson.getString("stpid") : null);
        prdModelObject.setStopName((prdModelJson.has("stpnm")) ? prdModelJson.getString("stpnm") : null);
        prdModelObject.setTatripid((prdModelJson.has("tatripid")) ? prdModelJson.getString("tatripid") : null);
        prdModelObject.setTimeStamp((prdModelJson.has("tmstmp")) ? prdModelJson.getString("tmstmp") : null);
        prdModelObject.setTripId((prdModelJson.has("tripid")) ? prdModelJson.getString("tripid") : null);
        prdModelObject.setType((prdModelJson.has("typ")) ? prdModelJson.getString("typ") : null);
        prdModelObject.setVehiculeId((prdModelJson.has("vid")) ? prdModelJson.getString("vid") : null);

        return prdModelObject;
    }

    public int getNumberOfPredictionsForBusId(String busId)
    {
        // An id with no stored list, including one whose reply failed or held no predictions,
        // gives 0.
        List<StopPredictionModel> predictionModels = mapOfPredictions.get(busId);

        if(predictionModels != null)
        {
            return predictionModels.size();
        }

        return 0;
    }

    public boolean isFetchingData()
    {
        return fetchingData;
    }

    public String getStopNameForBusId(String busId)
    {
        String stopName = "";

        if(getNumberOfPredictionsForBusId(busId) > 0)
        {
            stopName = mapOfPredictions.get(busId).get(0).getStopName();
        }

        return stopName;
    }

    public String getRouteDirectionForBusId(String busId)
    {
        String routeDirection = "";

        if(getNumberOfPredictionsForBusId(busId) > 0)
        {
            routeDirection = mapOfPredictions.get(busId).get(0).getRouteDirection();
        }

        return routeDirection;
    }

    public String getInfoWindowSubHeaderForBusId(String busId, String routeDirection)
    {
        String subHeaderText = "";
        StopPredictionModel firstModel;

        if(getNumberOfPredictionsForBusId(busId) > 0)
        {
            firstModel = mapOfPredictions.get(busId).get(0);
            // Direction comes from the argument, not the model: route 5 to "Downtown" with "North"
            // gives "Route: 5 to Downtown\nDirection: North".
            subHeaderText = "Route: " + firstModel.getRoute() + " to " + firstModel.getDestination() + "\nDirection: " + routeDirection;
        }

        return subHeaderText;
    }

    public String getInfoWindowBodyTextForBusId(String busId)
    {
        String bodyText = "";
        if(getNumberOfPredictionsForBusId(busId) > 0)
        {
            List<StopPredictionModel> predictionsForBus = mapOfPredictions.get(busId);
            // At most the first three predictions are listed, one per line, so five stored
            // predictions give three lines. A time that fails to format leaves its line starting
            // with a space.
            int itemsToCount = (predictionsForBus.size() < 3) ? predictionsForBus.size() : 3;

            for(int i = 0; i < itemsToCount; i++)
            {

                bodyText += predictionsForBus.get(i).getPredictedTimeFormatted() + " " + predictionsForBus.get(i).getStopName() + "\n";
            }
        }
        return bodyText;
    }

    public HashMap<String, List<StopPredictionModel>> getMapOfPredictions() { return mapOfPredictions; }

    protected class GetTask extends AbstractGetTask
    {
        @Override
        public void resultsReturned(String result) {
            // Counted as found even when the reply held no predictions, so a bus with an empty
            // reply still completes the batch.
            predictionsFound += 1;
            deserializeJSON(result);
            checkAllFound();
        }

        @Override
        public void noResults() {

            // A failed fetch shrinks the target instead, so the batch can still finish without it.
            predictionsToFind -= 1;
            checkAllFound();
        }
    }
}
