/*
 * Holds one transit stop parsed from JSON: its name, id, coordinates as text and as a Coordinate,
 * and the routes that serve it. The string overload parses a reply array and hands only its first
 * element to the object overload. The object overload fills the fields and appends one
 * RouteOnStopModel per entry of Routes. RouteStopModelArray builds one instance per array element
 * through the object overload.
 */
package com.gw.smart.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.gw.smart.model.interfaces.DeserializeJSON;
import com.gw.smart.model.interfaces.DeserializeJSONObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopModel implements DeserializeJSON, DeserializeJSONObject {

    private Coordinate location;
    private String name;
    private String latitude;
    private String longitude;

    private ArrayList<RouteOnStopModel> routes = new ArrayList<RouteOnStopModel>();
    private String stopId;

    @Override
    public void deserializeJSON(String jsonString) {

        // Routes are cleared here and not in the object overload, because that overload only
        // appends. An empty array leaves name, id and coordinates as they were.
        routes = new ArrayList<RouteOnStopModel>();

        try
        {
            JSONArray stopArray = new JSONArray(jsonString);
            // Any later elements of the array are ignored.
            if(stopArray.length() > 0) {
                this.deserializeJSON(stopArray.getJSONObject(0));
            }
        }
        catch(Exception ex)
        {
            Log.e("SMART", "RouteStopModel.deserializeJson", ex);
            routes = new ArrayList<RouteOnStopModel>();
        }
    }

    @Override
    public void deserializeJSON(JSONObject object) {

        try
        {
            name = (object.has("Name")) ? object.getString("Name") : null;
            longitude = (object.has("Longitude")) ? object.getString("Longitude") : null;
            latitude = (object.has("Latitude")) ? object.getString("Latitude") : null;

            location = new Coordinate();
            // A missing Latitude or Longitude passes null to Double.valueOf, which throws; the
            // catch then empties routes, stopId and Routes are never read, and name and the
            // coordinate strings keep what was just read.
            location.latitude = Double.valueOf(latitude);
            location.longitude = Double.valueOf(longitude);

            stopId = (object.has("StopId")) ? object.getString("StopId") : null;
            Object routesObject = (object.has("Routes")) ? object.get("Routes") : null;

            // Routes must be exactly a JSONArray; a single object or any other value adds no
            // routes.
            if(routesObject != null && routesObject.getClass() == JSONArray.class) {
                JSONArray jsonRoutes = (JSONArray) routesObject;

                // A non-object entry makes getJSONObject throw, and the catch discards all routes,
                // including those already added.
                for (int j = 0; j < jsonRoutes.length(); j++) {
                    RouteOnStopModel route = new RouteOnStopModel();
                    JSONObject jsonRoute = jsonRoutes.getJSONObject(j);

                    if(jsonRoute != null)
                    {
                        route.setName((jsonRoute.has("Name")) ? jsonRoute.getString("Name") : null);
                        route.setDirection((jsonRoute.has("Direction")) ? jsonRoute.getString("Direction") : null);
                        route.setRouteId((jsonRoute.has("RouteId")) ? jsonRoute.getString("RouteId") : null);
                        route.setDescription((jsonRoute.has("Description")) ? jsonRoute.getString("Description") : null);
                        route.setPredictions((jsonRoute.has("Predictions")) ? jsonRoute.getString("Predictions") : null);
                    }
                    routes.add(route);
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("SMART", "RouteStopModel.deserializeJson", ex);
            routes = new ArrayList<RouteOnStopModel>();
        }
    }

    /**
     * Package-private, so only code in this package, such as RouteStopModelArray, can create
     * stops.
     */
    RouteStopModel()
    {
    }

    public ArrayList<RouteOnStopModel> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<RouteOnStopModel> routes) {
        this.routes = routes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getStopId() {
        return stopId;
    }

    public Coordinate getLocation() { return location; }

    /**
     * Needs a prior parse: before deserializeJSON runs, location is null and this call throws
     * NullPointerException.
     */
    public LatLng getLatLng() { return getLocation().getLatLng(); }

    public String getInfoRouteString()
    {
        StringBuilder builder = new StringBuilder();

        // Each route gives one line, so routes "5"/"North" and "7"/"South" yield "ROUTE 5 -
        // North\nROUTE 7 - South\n"; no routes gives an empty string.
        for (int i = 0; i < routes.size(); i++) {
            RouteOnStopModel route = routes.get(i);
            builder.append("ROUTE ");
            builder.append(route.getName());
            builder.append(" - ");
            builder.append(route.getDirection());
            builder.append("\n");
        }

        return builder.toString();
    }
}
