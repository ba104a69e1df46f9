/*
 * Mutable holder for one route at a stop, filled through setters; each field starts null and keeps
 * the string passed unchanged, so predictions stays one raw string rather than parsed times, and
 * no field is checked.
 */
package com.gw.smart.model;

/**
 * One route serving a stop, with its direction and predictions as received.
 */
public class RouteOnStopModel {

	private String name;
	private String direction;
	private String routeId;
	private String description;
	private String predictions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPredictions(String predictions) {
		this.predictions = predictions;
	}
}
