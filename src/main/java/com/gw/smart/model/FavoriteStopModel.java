/*
 * Plain holder for one favorite stop as read from the favorite stops reply.
 * FavoriteStopsModelArray fills every field, using the empty string for missing keys, and treats
 * stopName as the favorite's identity.
 */
package com.gw.smart.model;

public class FavoriteStopModel {

	private String favoriteStopId;
	private String userId;
	private String routeNumber;
	private String scheduleDay;
	private String direction;
	/**
	 * Key for FavoriteStopsModelArray's map, duplicate check and removal; two favorites with the
	 * same name count as one.
	 */
	private String stopName;

	
	public String getFavoriteStopId() {
		return favoriteStopId;
	}

	public void setFavoriteStopId(String favoriteStopId) {
		this.favoriteStopId = favoriteStopId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getScheduleDay() {
		return scheduleDay;
	}

	public void setScheduleDay(String scheduleDay) {
		this.scheduleDay = scheduleDay;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getStopName() {
		return stopName;
	}

	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

}
