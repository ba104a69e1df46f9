package com.gw.smart.model;

/**
 * One row of a trip's full list: a stop and the time the trip reaches it.
 */
public class RouteFullListViewModel {

	private String stopName;
	private String stopTime;
	private String routeNumber;

	public String getStopName() {
		return stopName;
	}

	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

	public String getStopTime() {
		return stopTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}
}
