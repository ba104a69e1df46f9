/*
 * Holds one step of a Google directions route, filled field by field from its JSON object by
 * deserializeJSON. It also formats those fields into display strings for a list row and a map info
 * window. Walking and transit steps share the same fields; the transit-only fields come from
 * transit_details and stay unset for walking steps. The three formatting methods branch on
 * travelMode: WALKING uses the duration and instructions, while any other value, including an
 * unset mode, builds transit text from the times, stops, line and stop names.
 */
package com.gw.smart.model;

import android.util.Log;

import com.gw.smart.model.interfaces.DeserializeJSONObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleRouteStepModel implements DeserializeJSONObject
{
	public enum TravelMode
	{
		WALKING,
		TRANSIT
	}

	/**
	 * These are compared with equals, so matching is case-sensitive: a lowercase "walking" sets no
	 * mode.
	 */
	private static final String MODE_WALKING = "WALKING";
	private static final String MODE_TRANSIT = "TRANSIT";

	private TravelMode travelMode;
	private String distance;
	private String duration;
	private String instructions;

	private Coordinate startCoordinate;
	private Coordinate endCoordinate;

	// transit details
	private int numberOfStops;
	private String departureTime;
	private String arrivalTime;

	private String busName;
	private String busShortName;
	private String departureName;
	private String arrivalName;
	private String headSign;
	private String agency;

	public GoogleRouteStepModel()
	{

	}

	@Override
	public void deserializeJSON(JSONObject jsonObject)
	{
		// A null object is ignored and every field keeps its previous value, so a step that was
		// never deserialized returns null from each String getter and 0 stops.
		if (jsonObject != null)
		{
			// One try covers the whole object: a JSONException, such as a key holding the wrong
			// type, stops parsing at that point and keeps the fields already set.
			try
			{
				// Travel Mode
				String travelModeString = jsonObject.has("travel_mode") ? jsonObject
						.getString("travel_mode") : null;

				// If travel_mode is absent or is neither WALKING nor TRANSIT, travelMode stays
				// null and the display methods fall into their transit branches.
				if (travelModeString != null)
				{
					if (travelModeString.equals(MODE_WALKING))
						travelMode = TravelMode.WALKING;
					else if (travelModeString.equals(MODE_TRANSIT))
						travelMode = TravelMode.TRANSIT;
				}

				// Distance
				JSONObject jsonObjectDistance = jsonObject.has("distance") ? jsonObject
						.getJSONObject("distance") : null;
				// A missing distance object leaves distance null, while a distance object without
				// text sets it to the empty string; the same split holds for each text and name
				// field below.
				if (jsonObjectDistance != null)
				{
					distance = jsonObjectDistance.has("text")
							&& (jsonObjectDistance.getString("text") != null) ? jsonObjectDistance
							.getString("text") : "";
				}

				// Duration
				JSONObject jsonObjectDuration = jsonObject.has("duration") ? jsonObject
						.getJSONObject("duration") : null;
				if (jsonObjectDuration != null)
				{
					duration = jsonObjectDuration.has("text")
							&& (jsonObjectDuration.getString("text") != null) ? jsonObjectDuration
							.getString("text") : "";
				}

				// Start Location
				JSONObject jsonObjectStartLocation = jsonObject.has("start_location") ? jsonObject
						.getJSONObject("start_location") : null;
				if (jsonObjectStartLocation != null)
				{
					startCoordinate = new Coordinate();
					// A missing lat or lng becomes 0, so a partial start_location still yields a
					// Coordinate object, never null, with 0 in the missing axis.
					startCoordinate.latitude = jsonObjectStartLocation.has("lat") ? jsonObjectStartLocation
							.getDouble("lat") : 0;
					startCoordinate.longitude = jsonObjectStartLocation.has("lng") ? jsonObjectStartLocation
							.getDouble("lng") : 0;
				}

				// End Location
				JSONObject jsonObjectEndLocation = jsonObject.has("end_location") ? jsonObject
						.getJSONObject("end_location") : null;
				if (jsonObjectEndLocation != null)
				{
					// End coordinates follow the same rule as the start: an object whenever
					// end_location exists, with 0 for any missing axis.
					endCoordinate = new Coordinate();
					endCoordinate.latitude = jsonObjectEndLocation.has("lat") ? jsonObjectEndLocation
							.getDouble("lat") : 0;
					endCoordinate.longitude = jsonObjectEndLocation.has("lng") ? jsonObjectEndLocation
							.getDouble("lng") : 0;
				}

				// Instructions
				instructions = jsonObject.has("html_instructions")
						&& (jsonObject.getString("html_instructions") != null) ? jsonObject
						.getString("html_instructions") : "";

				// transit details
				JSONObject jsonObjectTransitDetails = jsonObject.has("transit_details") ? jsonObject
						.getJSONObject("transit_details") : null;
				// Everything in this block runs only for steps that carry transit_details, so
				// walking steps keep null times, names and agency, and 0 stops.
				if (jsonObjectTransitDetails != null)
				{

					// Departure Time
					JSONObject jsonObjectDepartureTime = jsonObjectTransitDetails.has("departure_time") ? jsonObjectTransitDetails
							.getJSONObject("departure_time") : null;
					if (jsonObjectDepartureTime != null)
					{
						departureTime = jsonObjectDepartureTime.has("text")
								&& (jsonObjectDepartureTime.getString("text") != null) ? jsonObjectDepartureTime
								.getString("text") : "";
					}

					// Arrival Time
					JSONObject jsonObjectArrivalTime = jsonObjectTransitDetails.has("arrival_time") ? jsonObjectTransitDetails
							.getJSONObject("arrival_time") : null;
					if (jsonObjectArrivalTime != null)
					{
						arrivalTime = jsonObjectArrivalTime.has("text")
								&& (jsonObjectArrivalTime.getString("text") != null) ? jsonObjectArrivalTime
								.getString("text") : "";
					}

					// Arrival Stop
					JSONObject jsonObjectArrivalStop = jsonObjectTransitDetails.has("arrival_stop") ? jsonObjectTransitDetails
							.getJSONObject("arrival_stop") : null;
					if (jsonObjectArrivalStop != null)
					{
						arrivalName = jsonObjectArrivalStop.has("name")
								&& (jsonObjectArrivalStop.getString("name") != null) ? jsonObjectArrivalStop
								.getString("name") : "";
					}

					// Departure Stop
					JSONObject jsonObjectDepartureStop = jsonObjectTransitDetails.has("departure_stop") ? jsonObjectTransitDetails
							.getJSONObject("departure_stop") : null;
					if (jsonObjectDepartureStop != null)
					{
						departureName = jsonObjectDepartureStop.has("name")
								&& (jsonObjectDepartureStop.getString("name") != null) ? jsonObjectDepartureStop
								.getString("name") : "";
					}

					// Bus Line
					JSONObject jsonObjectLine = jsonObjectTransitDetails.has("line") ? jsonObjectTransitDetails
							.getJSONObject("line") : null;
					if (jsonObjectLine != null)
					{
						busName = jsonObjectLine.has("name")
								&& (jsonObjectLine.getString("name") != null) ? jsonObjectLine
								.getString("name") : "";

						busShortName = jsonObjectLine.has("short_name")
								&& (jsonObjectLine.getString("short_name") != null) ? jsonObjectLine
								.getString("short_name") : "";

						// Agencies
						JSONArray jsonArrayAgencies = jsonObjectLine.has("agencies") ? jsonObjectLine
								.getJSONArray("agencies") : null;
						// Only the first agency is read; an absent or empty agencies array leaves
						// agency unset.
						if ((jsonArrayAgencies != null) && jsonArrayAgencies.length() > 0)
						{
							JSONObject jsonObjectAgency = jsonArrayAgencies.getJSONObject(0);
							agency = jsonObjectAgency.has("name")
									&& (jsonObjectAgency.getString("name") != null) ? jsonObjectAgency
									.getString("name") : "";
						}
					}

					// Number of Stops
					numberOfStops = jsonObjectTransitDetails.has("num_stops") ? jsonObjectTransitDetails
							.getInt("num_stops") : 0;

					// Head Sign
					headSign = jsonObjectTransitDetails.has("headsign")
							&& (jsonObjectTransitDetails.getString("headsign") != null) ? jsonObjectTransitDetails
							.getString("headsign") : "";
				}
			}
			catch (JSONException e)
			{
				Log.e("SMART",
						"Exception deserializeJSON GoogleRouteLegModel",
						e);
			}
		}
	}

	public TravelMode getTravelMode()
	{
		return travelMode;
	}

	public String getDistance()
	{
		return distance;
	}

	public String getDuration()
	{
		return duration;
	}

	public String getInstructions()
	{
		return instructions;
	}

	public Coordinate getStartCoordinate()
	{
		return startCoordinate;
	}

	public Coordinate getEndCoordinate()
	{
		return endCoordinate;
	}

	public String getArrivalTime()
	{
		return arrivalTime;
	}

	public String getDepartureTime()
	{
		return departureTime;
	}

	public int getNumberOfStops()
	{
		return numberOfStops;
	}

	public String getBusName()
	{
		return busName;
	}

	public String getBusShortName()
	{
		return busShortName;
	}

	public String getArrivalName()
	{
		return arrivalName;
	}

	public String getDepartureName()
	{
		return departureName;
	}

	public String getHeadSign()
	{
		return headSign;
	}

	public String getAgency()
	{
		return agency;
	}

	/**
	 * Example: a transit step departing 9:05am and arriving 9:20am, taking 15 mins over 6 stops,
	 * gives "9:05am - 9:20am (15 mins, 6 stops) " with a trailing space; a walking step of 4 mins
	 * gives "About 4 mins".
	 */
	public String getSubText()
	{
		if (getTravelMode() == TravelMode.WALKING)
		{
			return "About " + getDuration();
		}
		else
		{
			return getDepartureTime()
					+ " - "
					+ getArrivalTime()
					+ " ("
					+ getDuration() + ", " + getNumberOfStops() + " stops) ";
		}
	}

	/**
	 * Walking steps return the html_instructions text unchanged; transit steps join the short
	 * name, line name and head sign with " - " separators.
	 */
	public String getInfoWindowTitle()
	{
		if (getTravelMode() == TravelMode.WALKING)
		{
			return getInstructions();
		}
		else
		{
			return getBusShortName() + " - " + getBusName() + " - " + getHeadSign();
		}
	}

	/**
	 * The transit snippet spans two lines split by a newline: departure time and stop first, then
	 * arrival time and stop.
	 */
	public String getInfoWindowSnippet()
	{
		if (getTravelMode() == TravelMode.WALKING)
		{
			return getDuration();
		}
		else
		{
			return getDepartureTime() + " - Depart "
					+ getDepartureName() + "\n" + getArrivalTime()
					+ " - Arrive " + getArrivalName();
		}
	}

}
