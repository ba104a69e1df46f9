/*
 * Builds request addresses for a transit portal and Google Maps web services, and checks whether
 * the device is online. Each static method joins a fixed base, a method or path name and
 * URL-encoded argument values into one string; the caller sends the request itself. The only state
 * is constants fixed when the class loads, so calls can come in any order. If encoding fails or an
 * argument is null, the exception is logged under the tag "SMART" and the method returns a
 * fallback, usually an empty string, instead of throwing.
 */
package com.gw.smart.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.gw.smart.R;
import com.gw.smart.model.Coordinate;

import java.net.URLEncoder;

/**
 * All members are static and the class keeps no mutable state, so a URL built here depends only on
 * the arguments and the properties read at load time.
 */
public class ServiceUtil
{
	// System properties smart.google.url and smart.portal.url, read when this class loads, replace the scheme and host of each server.
	private static final String GOOGLE_URL = System.getProperty("smart.google.url", "https://maps.googleapis.com");
	private static final String PORTAL_URL = System.getProperty("smart.portal.url", "https://www.transit-portal.example");
	/**
	 * Places addresses are formed as base, then type, then output format, for example
	 * PLACES_API_BASE + "/autocomplete" + "/json".
	 */
	private static final String PLACES_API_BASE = GOOGLE_URL + "/maps/api/place";
	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	private static final String OUT_JSON = "/json";
	private static final String GOOGLE_MAPS_API_BASE = GOOGLE_URL + "/maps/api";

	/**
	 * The base ends in "method=", so a method-name constant appended right after it becomes that
	 * parameter's value, and every later attribute must begin with "&".
	 */
	private static final String SMART_ENDPOINT_URL_BASE = PORTAL_URL + "/desktopmodules/SMART.Endpoint/Proxy.ashx?method=";
	private static final String SMART_SERVICE_BULLETINS_URL_BASE = PORTAL_URL + "/desktopmodules/smart-servicebulletins/service/";
	private static final String SMART_SCHEDULE_URL_BASE = PORTAL_URL + "/DesktopModules/SMART.Schedules/ScheduleService.ashx?";
	private static final String METHOD_GET_ROUTE_DIRECTIONS = "routedirs";
	/**
	 * Endpoint attribute constants carry their own leading "&" and trailing "=", so only the
	 * encoded value has to follow them.
	 */
	private static final String ATTRIBUTE_ROUTE_ID = "&routeid=";
	private static final String ATTRIBUTE_DIRECTION = "&d=";
	private static final String METHOD_GET_ALERTS = "getalerts";
	private static final String METHOD_GET_ROUTE_BY_ID = "getroutebyid";
	private static final String ATTRIBUTE_STOP_ID = "&stpid=";

	// Get Stops
	private static final String METHOD_GET_ROUTE_STOPS_DIR_ID = "getstopsbyrouteanddirection";

	private static final String METHOD_GET_CLOSEST_STOPS = "getcloseststops";
	private static final String ATTRIBUTE_LAT = "&lat=";
	private static final String ATTRIBUTE_LONG = "&lon=";
	/**
	 * Appends the parameter sc with the fixed value 3; callers cannot change it.
	 */
	private static final String ATTRIBUTE_NUMBER_OF_STOPS = "&sc=3";

	// Predictions
	private static final String METHOD_GET_PREDICTIONS_FOR_STOP = "predictionsforstop";
	private static final String METHOD_GET_PREDICTIONS_FOR_BUS = "predictionsforbus";
	private static final String ATTRIBUTE_BUS_ID = "&vid=";
	private static final String METHOD_GET_STOP_INFO = "getstopinfo";

	// Registration
	private static final String METHOD_GET_LOGIN = "validuser.ashx";
	private static final String METHOD_FAVORITE_ROUTE = "SaveFavoriteRoute.ashx?";
	/**
	 * Registration attributes that come first after a "?" (username, userid, route) have no
	 * leading "&"; the others in this group do.
	 */
	private static final String ATTRIBUTE_USERNAME = "username=";
	private static final String ATTRIBUTE_PASSWORD = "&password=";
	private static final String METHOD_GET_FAVORITE_ROUTES = "FavoriteRoutes.ashx?";
	private static final String ATTRIBUTE_USER_ID = "userid=";
	private static final String METHOD_GET_FAVORITE_STOPS = "GetFavoriteStops.ashx?";
	private static final String METHOD_ADD_DEVICE = "AddDevice.ashx?";
	/**
	 * The device type is a fixed literal, so no caller value is encoded for it.
	 */
	private static final String ATTRIBUTE_DEVICE_TYPE = "&devicetype=android";
	private static final String ATTRIBUTE_DEVICE_TOKEN = "&devicetoken=";
	private static final String METHOD_REMOVE_DEVICE = "RemoveDevice.ashx?";
	private static final String METHOD_REMOVE_FAVORITE_ROUTE = "RemoveFavoriteRoute.ashx?";
	private static final String ATTRIBUTE_ROUTE = "route=";
	private static final String ATTRIBUTE_SCHEDULEDAY = "&scheduleday=";
	private static final String ATTRIBUTE_DIRECTION_LONG = "&direction=";
	private static final String ATTRIBUTE_STOP_NAME = "&stopName=";
	private static final String METHOD_FAVORITE_STOP = "SaveFavoriteStop.ashx?";
	private static final String ATTRIBUTE_ROUTE_NUMBER = "&routenumber=";
	private static final String METHOD_REMOVE_FAVORITE_STOP = "RemoveFavoriteStop.ashx?";
	private static final String METHOD_GET_SERVICE_DAYS = "getservicedaysforschedules";
	private static final String METHOD_GET_ROUTES = "getroutes";

	private static final String ATTRIBUTE_KEY = "key";
	private static final String ATTRIBUTE_ORIGIN = "origin";
	private static final String ATTRIBUTE_DESTINATION = "destination";
	private static final String ATTRIBUTE_DEPART_TIME = "departure_time";
	private static final String ATTRIBUTE_ARRIVAL_TIME = "arrival_time";
	private static final String TYPE_DIRECTIONS = "/directions";

	private static final String METHOD_GET_VEHICLES_BY_ROUTE = "getvehiclesbyroute";
	private static final String METHOD_GET_VEHICLES_BY_ROUTE_AND_DIRECTION = "getvehiclesbyrouteanddirection";

	// Map
	private static final String METHOD_GET_ROUTES_FOR_SELECT = "getroutesforselect";

	public static String getRoutesForSelectUrl()
	{
		StringBuilder url = new StringBuilder(SMART_ENDPOINT_URL_BASE);
		url.append(METHOD_GET_ROUTES_FOR_SELECT);
		return url.toString();
	}

	/**
	 * Query order is key, components, then input, with only the input encoded. For example, the
	 * input "Main St" ends the address with "&input=Main+St". On failure the exception is logged
	 * and whatever was appended so far is returned, so the result is never empty.
	 */
	public static String getPlacesAutocompleteUrl(Context context,
			String inputTerm)
	{
		StringBuilder url = new StringBuilder(PLACES_API_BASE
				+ TYPE_AUTOCOMPLETE + OUT_JSON);

		try
		{
			// The key is the first query parameter, so it opens the query with "?" and all later
			// parameters use "&".
			url.append("?key=");
			url.append(context.getResources().getString(
					R.string.GOOGLE_PLACES_API_KEY));

			// limit results to US only
			url.append("&components=country:us");

			url.append("&input=");
			url.append(URLEncoder.encode(inputTerm, "UTF-8"));
		}
		catch (Exception ex)
		{
			Log.e("SMART",
					"exception building places autocomplete url", ex);
		}

		return url.toString();
	}

	/**
	 * Same pattern as the autocomplete builder, but the place id is sent as the value of the
	 * parameter named reference. The key is read from the string resource GOOGLE_PLACES_API_KEY.
	 */
	public static String getPlacesDetailUrl(Context context, String placeId)
	{
		StringBuilder url = new StringBuilder(PLACES_API_BASE + "/details"
				+ OUT_JSON);

		try
		{
			url.append("?key=");
			url.append(context.getResources().getString(
					R.string.GOOGLE_PLACES_API_KEY));

			url.append("&reference=");
			url.append(URLEncoder.encode(placeId, "UTF-8"));
		}
		catch (Exception ex)
		{
			Log.e("SMART", "exception building places detail url", ex);
		}

		return url.toString();
	}

	/**
	 * Example: routeId "A 1" gives PORTAL_URL +
	 * "/desktopmodules/SMART.Endpoint/Proxy.ashx?method=routedirs&routeid=A+1", since URLEncoder
	 * turns a space into "+".
	 */
	public static String getRouteDirectionsUrl(String routeId)
	{
		// Starting from "" means a null routeId, which makes URLEncoder throw, yields an empty
		// string rather than a partial address, so callers can test for emptiness. The same
		// pattern is used by every builder that starts with an empty result.
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_ROUTE_DIRECTIONS);

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getRouteDirectionsUrl", ex);
		}
		return result;
	}

	/**
	 * Route id comes before direction, and each is encoded on its own; if either is null the
	 * result is "".
	 */
	public static String getRouteStopsUrlWithRouteIdAndDirection(
			String routeId, String direction)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_ROUTE_STOPS_DIR_ID);

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			url.append(ATTRIBUTE_DIRECTION);
			url.append(URLEncoder.encode(direction, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART",
					"getRouteStopsUrlWithRouteIdAndDirection", ex);
		}
		return result;
	}

	/**
	 * Latitude and longitude are passed as strings and encoded unchanged in form, so "42.33" and
	 * "-83.05" stay as they are, because URLEncoder leaves digits, "." and "-" alone.
	 */
	public static String getRouteStopsUrlWithLatLong(String latitude,
			String longitude)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_CLOSEST_STOPS);

			url.append(ATTRIBUTE_LAT);
			url.append(URLEncoder.encode(latitude, "UTF-8"));
			url.append(ATTRIBUTE_LONG);
			url.append(URLEncoder.encode(longitude, "UTF-8"));

			// The fixed count parameter is appended last, after both coordinates.
			url.append(ATTRIBUTE_NUMBER_OF_STOPS);
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getRouteStopsUrlWithLatLong", ex);
		}
		return result;
	}

	/**
	 * Uses the stop-id attribute "&stpid=" after the predictions-for-stop method name.
	 */
	public static String getPredictionsForStopsUrl(String stopId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_PREDICTIONS_FOR_STOP);

			url.append(ATTRIBUTE_STOP_ID);
			url.append(URLEncoder.encode(stopId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getPredictionsForStopsUrl", ex);
		}
		return result;
	}

	/**
	 * The vehicle id is sent under "&vid=".
	 */
	public static String getGetPredictionsForBusUrl(String vehicleId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_PREDICTIONS_FOR_BUS);

			url.append(ATTRIBUTE_BUS_ID);
			url.append(URLEncoder.encode(vehicleId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getGetPredictionsForBusUrl", ex);
		}
		return result;
	}

	/**
	 * Shares the "&stpid=" attribute with the stop predictions builder and differs only in the
	 * method name.
	 */
	public static String getStopInfoByIdUrl(String stopId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_STOP_INFO);

			url.append(ATTRIBUTE_STOP_ID);
			url.append(URLEncoder.encode(stopId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getStopInfoByIdUrl", ex);
		}
		return result;
	}

	/**
	 * Takes no arguments and has no try block, because nothing here is encoded.
	 */
	public static String getAlertsUrl()
	{
		StringBuilder url = new StringBuilder(SMART_ENDPOINT_URL_BASE
				+ METHOD_GET_ALERTS);
		return url.toString();
	}

	/**
	 * Returns the bulletin-service address with no query string; the credentials travel separately
	 * in the string built by getLoginBody.
	 */
	public static String getLoginUrl()
	{
		return SMART_SERVICE_BULLETINS_URL_BASE + METHOD_GET_LOGIN;
	}

	// The credentials go in the body of a form post, which keeps them out of the request address.
	public static String getLoginBody(String userName, String password)
	{
		// The body starts directly with "username=", so it has no leading "?" or "&". Example:
		// user "a b" and password "x&y" give "username=a+b&password=x%26y". Encoding keeps an "&"
		// in the password from splitting the form fields.
		String result = "";
		try
		{
			StringBuilder body = new StringBuilder();
			body.append(ATTRIBUTE_USERNAME);
			body.append(URLEncoder.encode(userName, "UTF-8"));
			body.append(ATTRIBUTE_PASSWORD);
			body.append(URLEncoder.encode(password, "UTF-8"));
			result = body.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getLoginBody", ex);
		}
		return result;
	}

	/**
	 * The favorites base ends with "?", so the user id is the first and only query parameter.
	 */
	public static String getFavoriteRoutesUrl(String userId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(
					SMART_SERVICE_BULLETINS_URL_BASE + METHOD_GET_FAVORITE_ROUTES);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getSetFavoriteRouteUrl", ex);
		}
		return result;
	}
	
	/**
	 * Built the same way as the favorite routes address, with the stop list path.
	 */
	public static String getFavoriteStopsUrl(String userId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(
					SMART_SERVICE_BULLETINS_URL_BASE + METHOD_GET_FAVORITE_STOPS);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getSetFavoriteRouteUrl", ex);
		}
		return result;
	}

	/**
	 * Parameters are appended in the order userid, devicetype, devicetoken, and only the user id
	 * and token are encoded.
	 */
	public static String getRegisterDeviceUrl(String userId, String deviceToken)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(SMART_SERVICE_BULLETINS_URL_BASE
					+ METHOD_ADD_DEVICE);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));

			url.append(ATTRIBUTE_DEVICE_TYPE);

			url.append(ATTRIBUTE_DEVICE_TOKEN);
			url.append(URLEncoder.encode(deviceToken, "UTF-8"));

			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getRegisterDeviceUrl", ex);
		}
		return result;
	}

	/**
	 * Unlike registration, no device type is sent, only the user id and the token.
	 */
	public static String getUnregisterDeviceUrl(String userId,
			String deviceToken)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(SMART_SERVICE_BULLETINS_URL_BASE
					+ METHOD_REMOVE_DEVICE);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));

			url.append(ATTRIBUTE_DEVICE_TOKEN);
			url.append(URLEncoder.encode(deviceToken, "UTF-8"));

			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getUnregisterDeviceUrl", ex);
		}
		return result;
	}

	/**
	 * The route id follows the user id with "&routeid=", the same attribute the endpoint builders
	 * use.
	 */
	public static String getSetFavoriteRouteUrl(String userId, String routeId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(SMART_SERVICE_BULLETINS_URL_BASE
					+ METHOD_FAVORITE_ROUTE);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getSetFavoriteRouteUrl", ex);
		}
		return result;
	}

	/**
	 * Mirrors the save-route builder with the remove path; the two differ only in the path.
	 */
	public static String getRemoveFavoriteRouteUrl(String userId,
			String routeId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(SMART_SERVICE_BULLETINS_URL_BASE
					+ METHOD_REMOVE_FAVORITE_ROUTE);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getSetFavoriteRouteUrl", ex);
		}
		return result;
	}

	/**
	 * Five values are encoded in the order userid, routenumber, scheduleday, direction, stopName;
	 * a null in any of them makes the whole result "".
	 */
	public static String getSetFavoriteStopUrl(String userId, String routeName,
			String scheduleDay, String direction, String stopName)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(SMART_SERVICE_BULLETINS_URL_BASE
					+ METHOD_FAVORITE_STOP);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));

			url.append(ATTRIBUTE_ROUTE_NUMBER);
			url.append(URLEncoder.encode(routeName, "UTF-8"));

			url.append(ATTRIBUTE_SCHEDULEDAY);
			url.append(URLEncoder.encode(scheduleDay, "UTF-8"));

			url.append(ATTRIBUTE_DIRECTION_LONG);
			url.append(URLEncoder.encode(direction, "UTF-8"));

			url.append(ATTRIBUTE_STOP_NAME);
			url.append(URLEncoder.encode(stopName, "UTF-8"));

			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getSetFavoriteStopUrl", ex);
		}
		return result;
	}

	/**
	 * Takes the same five values in the same order as the save-stop builder, so a stop is named
	 * the same way when it is added and when it is removed.
	 */
	public static String getRemoveFavoriteStopUrl(String userId,
			String routeName, String scheduleDay, String direction,
			String stopName)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(SMART_SERVICE_BULLETINS_URL_BASE
					+ METHOD_REMOVE_FAVORITE_STOP);
			url.append(ATTRIBUTE_USER_ID);
			url.append(URLEncoder.encode(userId, "UTF-8"));

			url.append(ATTRIBUTE_ROUTE_NUMBER);
			url.append(URLEncoder.encode(routeName, "UTF-8"));

			url.append(ATTRIBUTE_SCHEDULEDAY);
			url.append(URLEncoder.encode(scheduleDay, "UTF-8"));

			url.append(ATTRIBUTE_DIRECTION_LONG);
			url.append(URLEncoder.encode(direction, "UTF-8"));

			url.append(ATTRIBUTE_STOP_NAME);
			url.append(URLEncoder.encode(stopName, "UTF-8"));

			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getSetFavoriteStopUrl", ex);
		}
		return result;
	}

	/**
	 * Sends only the route id; the returned data depends on the portal's
	 * getservicedaysforschedules method.
	 */
	public static String getServiceDaysUrl(String routeId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_SERVICE_DAYS);

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getServiceDaysUrl", ex);
		}
		return result;
	}

	/**
	 * Uses the schedule service base, which already ends with "?", so the first attribute "route="
	 * has no "&". Example: route "Main" and direction "North" give
	 * "...ScheduleService.ashx?route=Main&scheduleday=...&direction=North".
	 */
	public static String getRouteStops(String routeName,
			String scheduleDay, String direction)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder(SMART_SCHEDULE_URL_BASE);

			url.append(ATTRIBUTE_ROUTE);
			url.append(URLEncoder.encode(routeName, "UTF-8"));

			url.append(ATTRIBUTE_SCHEDULEDAY);
			url.append(URLEncoder.encode(scheduleDay, "UTF-8"));

			url.append(ATTRIBUTE_DIRECTION_LONG);
			url.append(URLEncoder.encode(direction, "UTF-8"));

			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getRouteStops", ex);
		}
		return result;
	}

	/**
	 * Uses the getroutebyid method with the route id, built the same way as the other endpoint
	 * builders.
	 */
	public static String getRouteForMapUrl(String routeId)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_ROUTE_BY_ID);

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getRouteForMapUrl", ex);
		}
		return result;
	}

	// google maps directions api
	public static String getDirectionsUrlWithDepartureFlag(Context context,
			boolean useDepartureTime, long tripTime, Coordinate origin,
			Coordinate destination)
	{
		// These names exist only inside this method, because only the directions request uses
		// them.
		final String TRAVEL_MODE = "mode";
		final String TRANSIT_MODE_TYPE = "transit";
		final String ATTRIBUTE_UNIT_TYPE = "units";

		// Unlike the Places builders, this lookup is outside any try, so a missing string resource
		// raises Resources.NotFoundException to the caller.
		final String apiKey = context.getResources().getString(
				R.string.GOOGLE_PLACES_API_KEY);

		// Building the url to the web service
		Uri.Builder builder = Uri.parse(
				GOOGLE_MAPS_API_BASE + TYPE_DIRECTIONS + OUT_JSON + "?").buildUpon();

		// Uri.Builder encodes each key and value itself, so no URLEncoder is needed. The flag
		// picks either departure_time or arrival_time, never both. tripTime is divided by 1000
		// with integer division, so a value of 1234567 becomes "1234".
		builder.appendQueryParameter(ATTRIBUTE_ORIGIN, origin.toString())
				.appendQueryParameter(ATTRIBUTE_DESTINATION,
						destination.toString())
				.appendQueryParameter(
						useDepartureTime ? ATTRIBUTE_DEPART_TIME
								: ATTRIBUTE_ARRIVAL_TIME, "" + tripTime / 1000)
				.appendQueryParameter(TRAVEL_MODE, TRANSIT_MODE_TYPE)
				.appendQueryParameter(ATTRIBUTE_UNIT_TYPE, "imperial")
				.appendQueryParameter(ATTRIBUTE_KEY, apiKey);

		// The query keeps the order the parameters were appended: origin, destination, the chosen
		// time key, mode, units, key.
		return builder.toString();
	}

	// Vehicles
	public static String getVehiclesByRouteUrl(String routeId)
	{
		// Same pattern as the other route-id builders, using the getvehiclesbyroute method; a null
		// id yields "".
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_VEHICLES_BY_ROUTE);

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getVehiclesByRouteUrl", ex);
		}
		return result;
	}

	/**
	 * Route id comes before direction under "&d=", the same pair the route stops builder sends.
	 */
	public static String getVehiclesByRouteAndDirectionUrl(String routeId,
			String direction)
	{
		String result = "";
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(SMART_ENDPOINT_URL_BASE);
			url.append(METHOD_GET_VEHICLES_BY_ROUTE_AND_DIRECTION);

			url.append(ATTRIBUTE_ROUTE_ID);
			url.append(URLEncoder.encode(routeId, "UTF-8"));
			url.append(ATTRIBUTE_DIRECTION);
			url.append(URLEncoder.encode(direction, "UTF-8"));

			result = url.toString();
		}
		catch (Exception ex)
		{
			Log.e("SMART", "getVehiclesByRouteAndDirectionUrl", ex);
		}
		return result;
	}

	public static boolean hasConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is handled as
		// offline below.
		NetworkInfo info = cm.getActiveNetworkInfo();
		// isConnectedOrConnecting also reports true while a link is still being set up, so a true
		// result does not guarantee that a request will succeed yet.
		if (info == null || !info.isConnectedOrConnecting())
		{
			return false;
		}
		return true;
	}
}
