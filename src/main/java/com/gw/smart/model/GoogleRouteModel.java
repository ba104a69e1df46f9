/*
 * Reads one route entry of a directions JSON reply into plain fields. These are the encoded
 * overview polyline, the bounds, and the first leg's distance, duration, endpoints, addresses,
 * times and turn-by-turn steps. deserializeJSON fills the fields, passing the "bounds" object to
 * GoogleBoundsModel and each step to GoogleRouteStepModel. The getters return what it stored,
 * except getDecodedPolyline, which decodes the stored polyline with PolyUtil on each call.
 */
package com.gw.smart.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.gw.smart.model.interfaces.DeserializeJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleRouteModel implements DeserializeJSONObject {

	private String encodedPolyline;
	private String distance;
	private String duration;
	private Coordinate startCoordinate;
	private Coordinate endCoordinate;
	private String startAddress;
	private String endAddress;
	private String departureTime;
	private String arrivalTime;
	private GoogleBoundsModel routeBounds;

	/**
	 * Reset to an empty list on each call with non-null input, even when there are no legs.
	 */
	private ArrayList<GoogleRouteStepModel> steps;

	public GoogleRouteModel() {

	}

	/**
	 * Fields other than steps are assigned only when their key is found, so calling this again
	 * with a sparser object keeps the older values. A null object changes nothing.
	 */
	@Override
	public void deserializeJSON(JSONObject json) {
		if (json != null) {

			try {
				JSONObject polyLineObject = json.has("overview_polyline") ? json
						.getJSONObject("overview_polyline") : null;

				if (polyLineObject != null) {
					// A missing "points" gives an empty string, while a missing
					// "overview_polyline" leaves encodedPolyline as it was.
					encodedPolyline = polyLineObject.has("points")
							&& polyLineObject.getString("points") != null ? polyLineObject
							.getString("points") : "";
				}

				JSONObject routeBoundsObj = json.has("bounds") ? json
						.getJSONObject("bounds") : null;

				if (routeBoundsObj != null) {
					routeBounds = new GoogleBoundsModel();
					routeBounds.deserializeJSON(routeBoundsObj);
				}

				Object legsObject = json.has("legs") ? json.get("legs") : null;

				steps = new ArrayList<GoogleRouteStepModel>();

				// The exact class check skips a "legs" value that is not a JSONArray, with no
				// error.
				if (legsObject != null
						&& legsObject.getClass() == JSONArray.class) {
					JSONArray legsArray = (JSONArray) legsObject;

					// only the first leg is used
					if (legsArray.length() >= 1) {
						JSONObject legObject = legsArray.getJSONObject(0);

						JSONObject distanceObject = legObject
								.has("distance") ? legObject
								.getJSONObject("distance") : null;

						if (distanceObject != null) {
							distance = distanceObject.has("text")
									&& distanceObject.getString("text") != null ? distanceObject
									.getString("text") : "";
						}

						JSONObject durationObject = legObject
								.has("duration") ? legObject
								.getJSONObject("duration") : null;

						if (durationObject != null) {
							duration = durationObject.has("text")
									&& durationObject.getString("text") != null ? durationObject
									.getString("text") : "";
						}

						JSONObject startLocationObject = legObject
								.has("start_location") ? legObject
								.getJSONObject("start_location") : null;

						if (startLocationObject != null) {
							startCoordinate = new Coordinate();

							// A missing "lat" or "lng" becomes 0.0.
							startCoordinate.latitude = startLocationObject
									.has("lat") ? startLocationObject
									.getDouble("lat") : 0.0;
							startCoordinate.longitude = startLocationObject
									.has("lng") ? startLocationObject
									.getDouble("lng") : 0.0;
						}

						JSONObject endLocationObject = legObject
								.has("end_location") ? legObject
								.getJSONObject("end_location") : null;

						if (endLocationObject != null) {
							endCoordinate = new Coordinate();

							endCoordinate.latitude = endLocationObject
									.has("lat") ? endLocationObject
									.getDouble("lat") : 0.0;
							endCoordinate.longitude = endLocationObject
									.has("lng") ? endLocationObject
									.getDouble("lng") : 0.0;
						}

						// Addresses default to the empty string when absent, unlike the
						// object-based fields, which keep their previous value.
						startAddress = legObject.has("start_address")
								&& legObject.getString("start_address") != null ? legObject
								.getString("start_address") : "";

						endAddress = legObject.has("end_address")
								&& legObject.getString("end_address") != null ? legObject
								.getString("end_address") : "";
						
						// Departure and arrival times come from each object's "text" member, and a
						// leg without them leaves these fields untouched.
						JSONObject departureTimeObject = legObject.has("departure_time") ? legObject
								.getJSONObject("departure_time") : null;

						if (departureTimeObject != null) {
							departureTime = departureTimeObject.has("text")
									&& departureTimeObject.getString("text") != null ? departureTimeObject
									.getString("text") : "";
						}
						
						JSONObject arrivalTimeObject = legObject.has("arrival_time") ? legObject
								.getJSONObject("arrival_time") : null;

						if (arrivalTimeObject != null) {
							arrivalTime = arrivalTimeObject.has("text")
									&& arrivalTimeObject.getString("text") != null ? arrivalTimeObject
									.getString("text") : "";
						}

						// get all of the turn by turn steps
						JSONArray stepArray = legObject.has("steps") ? legObject
								.getJSONArray("steps") : null;

						if (stepArray != null) {
							// deserialize each step of the leg
							for (int j = 0; j < stepArray.length(); j++) {
								// A non-object entry throws here, which ends the loop and keeps
								// the earlier steps.
								JSONObject theStepObject = stepArray
										.getJSONObject(j);

								GoogleRouteStepModel step = new GoogleRouteStepModel();

								step.deserializeJSON(theStepObject);

								steps.add(step);

							}
						}
					}
				}

			} catch (JSONException e) {
				// Any JSONException leaves the fields set so far in place.
				Log.e("SMART", "exception deserializing json object", e);
			}

		}

	}

	public GoogleBoundsModel getRouteBounds() {
		return routeBounds;
	}

	public ArrayList<GoogleRouteStepModel> getSteps() {
		return steps;
	}

	public String getEncodedPolyline() {
		return encodedPolyline;
	}

	public String getDistance() {
		return distance;
	}

	public String getDuration() {
		return duration;
	}

	public Coordinate getStartCoordinate() {
		return startCoordinate;
	}

	public Coordinate getEndCoordinate() {
		return endCoordinate;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}

	/**
	 * Decodes the stored polyline string into map points anew on each call; nothing is cached.
	 */
	public List<LatLng> getDecodedPolyline() {
		return PolyUtil.decode(getEncodedPolyline());
	}

	public String getDepartureTime() {
		return departureTime;
	}

	public String getArrivalTime() {
		return arrivalTime;
	}

}
