package com.gw.smart.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stop on a route's map line: its id, name and position.
 */
public class StopOnLine {

	private String id;
	private String st;
	private LatLng location;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}
}
