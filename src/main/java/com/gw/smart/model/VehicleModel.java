/*
 * Holds one vehicle's position and trip record, every value kept as text, filled from a single
 * JSON object by deserializeJSON. Absent keys are stored as null. getLatLng turns the stored
 * latitude and longitude strings into a map point when it is asked for one.
 */
package com.gw.smart.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.gw.smart.model.interfaces.DeserializeJSONObject;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModel implements DeserializeJSONObject {

    @Getter
    @Setter
    private String vehicleID;

    @Getter
    @Setter
    private String timeStamp;

    @Getter
    @Setter
    private String oid;

    @Getter
    @Setter
    private String latitude;

    @Getter
    @Setter
    private String longitude;

    @Getter
    @Setter
    private String hdg;

    @Getter
    @Setter
    private String rid;

    @Getter
    @Setter
    private String pid;

    @Getter
    @Setter
    private String route;

    @Getter
    @Setter
    private String destination;

    @Getter
    @Setter
    private String pdist;

    @Getter
    @Setter
    private String spd;

    @Getter
    @Setter
    private String block;

    @Getter
    @Setter
    private String tripID;

    @Getter
    @Setter
    private String srvtmstmp;

    @Getter
    @Setter
    private String tablockID;

    @Getter
    @Setter
    private String tatripID;

    @Getter
    @Setter
    private String zone;

    /**
     * Coordinates that are missing or cannot be parsed as numbers fall back to 0.0, 0.0 rather
     * than failing. Callers cannot tell that point apart from a real position.
     */
    public LatLng getLatLng() {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(latitude);
            lon = Double.parseDouble(longitude);
        } catch (NumberFormatException | NullPointerException exception) {
            lat = 0.0;
            lon = 0.0;
        }

        return new LatLng(lat, lon);
    }

    /**
     * Each call overwrites every field, setting absent keys to null, so a reused instance keeps
     * nothing from an earlier object.
     */
    @Override
    public void deserializeJSON(JSONObject jsonObject) {

        // If a getString call throws, the fields set before it keep their new values and the rest
        // keep their previous ones; the error is logged and not rethrown to the caller.
        try {
            setVehicleID(jsonObject.has("vid") ? jsonObject.getString("vid") : null);
            setTimeStamp(jsonObject.has("tmstmp") ? jsonObject.getString("tmstmp") : null);
            setOid(jsonObject.has("oid") ? jsonObject.getString("oid") : null);
            setLatitude(jsonObject.has("lat") ? jsonObject.getString("lat") : null);
            setLongitude(jsonObject.has("lon") ? jsonObject.getString("lon") : null);
            setHdg(jsonObject.has("hdg") ? jsonObject.getString("hdg") : null);
            setRid(jsonObject.has("rid") ? jsonObject.getString("rid") : null);
            setPid(jsonObject.has("pid") ? jsonObject.getString("pid") : null);
            setRoute(jsonObject.has("rt") ? jsonObject.getString("rt") : null);
            setDestination(jsonObject.has("des") ? jsonObject.getString("des") : null);
            setPdist(jsonObject.has("pdist") ? jsonObject.getString("pdist") : null);
            setSpd(jsonObject.has("spd") ? jsonObject.getString("spd") : null);
            setBlock(jsonObject.has("blk") ? jsonObject.getString("blk") : null);
            setTripID(jsonObject.has("tripid") ? jsonObject.getString("tripid") : null);
            setSrvtmstmp(jsonObject.has("srvtmstmp") ? jsonObject.getString("srvtmstmp") : null);
            setTablockID(jsonObject.has("tablockid") ? jsonObject.getString("tablockid") : null);
            setTatripID(jsonObject.has("tatripid") ? jsonObject.getString("tatripid") : null);
            setZone(jsonObject.has("zone") ? jsonObject.getString("zone") : null);
        } catch (JSONException exception) {
            Log.e("SMART", "Error de-serializing the Bus Model");
            exception.printStackTrace();
        }
    }
}
