package com.gw.smart.model;

/**
 * One route of a "bustime-response" route list: number, name and colour.
 */
public class RouteModel {

	private String route;
	private String routeName;
	private String routeColor;

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getRouteColor() {
		return routeColor;
	}

	public void setRouteColor(String routeColor) {
		this.routeColor = routeColor;
	}
}
