package com.gw.smart.model;

/**
 * One time of a stop's schedule and the route it belongs to.
 */
public class RouteScheduleTimeModel {

	private String time;
	private String routeNumber;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}
}
