/*
 * Holds one arrival prediction for a stop, with every field kept as the raw string from the reply;
 * StopPredictionModelMap fills them through the setters. Two methods turn the time strings into
 * values for display. getPredictedTimeFormatted gives a clock time. calculateRemainingTime gives
 * the minutes from the reply's timestamp to the predicted arrival, via printDifference.
 */
package com.gw.smart.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StopPredictionModel {

    private String stopId;
    /**
     * Read through getVehicleId and written through setVehiculeId.
     */
    private String vehiculeId;
    private String predictedTime;
    private String scheduleTime;
    private String tablockid;
    private String destination;
    private String dstp;
    private String rid;
    private String route;
    private String routeDirection;
    private String timeStamp;
    private String tatripid;
    private String tripId;
    private String type;
    private String stopName;

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getRouteDirection() {
        return routeDirection;
    }

    public void setRouteDirection(String routeDirection) {
        this.routeDirection = routeDirection;
    }

    /**
     * Despite its name this sets stopId, as setStopId does, and returns nothing.
     */
    public void getStopId(String stopId)
    {
        this.stopId = stopId;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Despite its name this sets route, as setRoute does, and returns nothing.
     */
    public void getRoute(String route)
    {
        this.route = route;
    }

    public String getVehicleId() {
        return vehiculeId;
    }

    public void setVehiculeId(String vehiculeId) {
        this.vehiculeId = vehiculeId;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTatripid() {
        return tatripid;
    }

    public void setTatripid(String tatripid) {
        this.tatripid = tatripid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getPredictedTime() {
        return predictedTime;
    }

    public String getPredictedTimeFormatted()
    {
        try {

            // Parsing reads the text from its start with this pattern; a null or differently
            // shaped predicted time throws, and the catch returns an empty string.
            DateFormat dateFormatInput = new SimpleDateFormat("yyyyMMdd HH:mm");
            Date date = dateFormatInput.parse(this.getPredictedTime());
            // Both formats use the default time zone and locale, so the clock time carries over
            // unchanged: a predicted time ending in 14:05 becomes "02:05 PM" in an English locale.
            DateFormat dateFormatOutput = new SimpleDateFormat("hh:mm a");
            return dateFormatOutput.format(date);
        }
        catch(Exception ex)
        {
            Log.e("SMART", "exception formatting date", ex);
            return "";
        }

    }

    /**
     * Minutes between the response timestamp and the predicted time; both are parsed as "yyyyMMdd
     * HH:mm". A missing or unparseable time gives 0.
     */
    public long calculateRemainingTime()
    {
        // Both strings share one format and time zone, so their difference is the real gap: a
        // timestamp at 14:05 and a prediction at 14:17 on the same day give 12.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm");

        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(this.timeStamp);
            d2 = format.parse(this.predictedTime);
        } catch (Exception e) {
            Log.e("SMART", "Exception calculating remaining time.", e);
            return 0;
        }

        return printDifference(d1, d2);
    }

    /**
     * Returns the whole minutes between the two dates, so a 90-minute gap gives 90. A predicted
     * time in the past gives a negative value.
     */
    private long printDifference(Date startDate, Date endDate){

        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;

        long elapsedHours = different / hoursInMilli;

        // Integer division truncates toward zero, so a gap of 90.5 minutes would give 90 and one
        // of minus 30 seconds would give 0. Inputs parsed with the minute-only pattern differ by
        // whole minutes, so no truncation happens for them.
        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        return elapsedMinutes;
    }

    public void setPredictedTime(String predictedTime) {
        this.predictedTime = predictedTime;
    }

    public String getDstp() {
        return dstp;
    }

    public void setDstp(String dstp) {
        this.dstp = dstp;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public String getTablockid() {
        return tablockid;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public void setTablockid(String tablockid) {
        this.tablockid = tablockid;
    }
}
