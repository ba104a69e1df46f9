/*
 * Turns an address string into a latitude and longitude pair and announces the outcome as a local
 * broadcast. doInBackground tries the platform Geocoder first. When that yields nothing, it falls
 * back to two web calls: an autocomplete query, whose first prediction's reference is passed to a
 * details query that carries the coordinates. Each step returns null on a non-200 status, an
 * exception or a missing JSON field. A null result becomes a NO_RESULTS broadcast. The tag given
 * to the constructor is echoed in every broadcast so a receiver can match a result to its request.
 */
package com.gw.smart.task;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gw.smart.model.Coordinate;
import com.gw.smart.model.interfaces.AsyncBroadcaster;
import com.gw.smart.utility.ServiceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCoordinateFromAddress extends AsyncTask<String, Void, Coordinate> {
    /**
     * This action differs from AsyncBroadcaster.RESULT_INTENT_FILTER, so receivers of these
     * results must register for this action.
     */
    public static String RESULT_INTENT_FILTER = "COORDINATE_GEOCODED";
    public static String LATITUDE_TAG = "LATITUDE";
    public static String LONGITUDE_TAG = "LONGITUDE";
    public static String COORDINATE_TAG = "FIELD";
    /**
     * Holds the same key string as AsyncBroadcaster.NOTIFICATION_ID.
     */
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";

    private Context context;
    /**
     * A caller-chosen label, copied into every broadcast under COORDINATE_TAG.
     */
    private String coordinateTag;
    /*
    The task geocodes the provided address and broadcasts an intent through LocalBroadcastManager
    with the retrieved latitude and longitude.  If no address is found, an intent is broadcast
    indicating no results.
    */
    public GetCoordinateFromAddress(Context context, String coordinateTag) {
        this.context = context;
        this.coordinateTag = coordinateTag;
    }
    @Override
    protected Coordinate doInBackground(String...address){
        // Try the Android geocoder first
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String addrStr =address[0];
        try {
            // Requests at most one match. Only the two caught exception types are handled here;
            // both leave addresses null and trigger the fallback.
            addresses = geocoder.getFromLocationName(addrStr, 1);
        } catch (IOException e) {
            Log.e("SMART", "GetCoordinateTask - IOException - geocoder.getFromLocationName", e);
        } catch (IllegalArgumentException e) {
            Log.e("SMART", "GetCoordinateTask - IllegalArgumentException - geocoder.getFromLocationName", e);
        }
        if(addresses != null && addresses.size() > 0){
            Address addr = addresses.get(0);
            Coordinate coordinate = new Coordinate();
            coordinate.latitude = addr.getLatitude();
            coordinate.longitude = addr.getLongitude();
            Log.d("SMART", "Geocoded:" + coordinate.toString());
            return coordinate;
        }
        else {
            Log.e("SMART", "Location could not be geocoded");
            // Fall back to the Google Places API
            return getFromGooglePlaces(context,addrStr);
        }
    }

    private Coordinate getFromGooglePlaces(Context context,String addr) {
        StringBuilder jsonResults = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            String placesURL = ServiceUtil.getPlacesAutocompleteUrl(context,addr);
            URL url = new URL(placesURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // getResponseCode sends the request. Any status other than 200 returns null without
            // reading the body.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line;
                while ((line = reader.readLine()) != null) {
                    jsonResults.append(line);
                }
                is.close();
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Any exception, including a malformed URL, gives null; the finally block still
            // disconnects.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        try {
            String placesResult = jsonResults.toString();
            JSONObject response = new JSONObject(placesResult);
            // An error message is only logged; it does not stop the search for predictions.
            if(response.has("error_message")){
                Log.d("SMART","error_message:"+response.getString("error_message"));
            }
            if(response.has("predictions")) {
                JSONArray placesJSON = response.getJSONArray("predictions");
                if(placesJSON.length()>0){
                    JSONObject firstPlace = placesJSON.getJSONObject(0);
                    // Only the first prediction is used. If its "reference" field is missing,
                    // getString throws and the catch below returns null.
                    String placeId = firstPlace.getString("reference");
                    // This is a second blocking request on the same background thread, so the task
                    // waits for both calls.
                    return getCoordinateFromReferenceId(context,placeId);
                }
            }
        } catch (JSONException ex) {
            Log.e("SMART","Autocomplete JSON failed", ex);
        }
        return null;
    }

    private Coordinate getCoordinateFromReferenceId(Context context, String referenceId){
        StringBuilder jsonResults = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            String placesURL = ServiceUtil.getPlacesDetailUrl(context,referenceId);
            URL url = new URL(placesURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // As with autocomplete, a non-200 status or any exception yields null.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line;
                while ((line = reader.readLine()) != null) {
                    jsonResults.append(line);
                }
                is.close();
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        try {
            String placesResult = jsonResults.toString();
            JSONObject response = new JSONObject(placesResult);
            if(response.has("error_message")){
                Log.d("SMART","error_message:"+response.getString("error_message"));
            }
            // Walks result.geometry.location level by level. Any missing level falls through to
            // null instead of throwing.
            if(response.has("result")){
                JSONObject result = response.getJSONObject("result");
                if(result.has("geometry")){
                    JSONObject geometry = result.getJSONObject("geometry");
                    if(geometry.has("location")){
                        JSONObject location = geometry.getJSONObject("location");
                        if(location.has("lat") && location.has("lng")){
                            Coordinate coordinate = new Coordinate();
                            // A non-numeric lat or lng makes getDouble throw, which the catch
                            // turns into null.
                            coordinate.latitude = location.getDouble("lat");
                            coordinate.longitude = location.getDouble("lng");
                            return coordinate;
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e("SMART","Autocomplete JSON failed", ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Coordinate coordinate){
        // Runs on the UI thread. Each broadcast gets a new random NOTIFICATION_ID, so two results
        // never share an id.
        Intent broadcastIntent = new Intent(RESULT_INTENT_FILTER);
        broadcastIntent.putExtra(NOTIFICATION_ID, UUID.randomUUID().toString());
        broadcastIntent.putExtra(COORDINATE_TAG,coordinateTag);
        // Null covers every failure path from doInBackground. Latitude and longitude extras are
        // added only on success, as doubles.
        if(coordinate == null) {
            broadcastIntent.putExtra(AsyncBroadcaster.RESULT_TAG, AsyncBroadcaster.NO_RESULT_RETURNED);
        }
        else {
            broadcastIntent.putExtra(AsyncBroadcaster.RESULT_TAG, AsyncBroadcaster.RESULT_RETURNED);
            broadcastIntent.putExtra(LATITUDE_TAG,coordinate.latitude);
            broadcastIntent.putExtra(LONGITUDE_TAG,coordinate.longitude);
        }
        // LocalBroadcastManager delivers only to receivers registered inside this app.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
