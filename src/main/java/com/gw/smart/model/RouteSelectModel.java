/*
 * Plain holder pairing a route's display text with its value, set and read without checks.
 */
package com.gw.smart.model;

public class RouteSelectModel {
	
	private String routeText;
	private String routeValue;
	
	public String getRouteText() {
		return routeText;
	}
	public void setRouteText(String routeText) {
		this.routeText = routeText;
	}
	public String getRouteValue() {
		return routeValue;
	}
	public void setRouteValue(String routeValue) {
		this.routeValue = routeValue;
	}
	
}
