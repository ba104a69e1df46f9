/*
 * Holds a route string and a stop id as a mutable pair with no checks; both start as null.
 */
package com.gw.smart.model;

public class ServiceModel
{
    private String route;
    private String stopId;

    public String getRoute()
    {
        return this.route;
    }

    public void setRoute(String route)
    {
        this.route = route;
    }

    public String getStopId()
    {
        return this.stopId;
    }

    public void setStopId(String stopId)
    {
        this.stopId = stopId;
    }
}
