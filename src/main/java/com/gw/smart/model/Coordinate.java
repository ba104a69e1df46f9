package com.gw.smart.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point as two plain doubles. toString gives "lat,lng", the form the directions request sends.
 */
public class Coordinate {

	public double latitude;
	public double longitude;

	public Coordinate() {
	}

	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
