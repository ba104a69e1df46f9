/*
 * Tests the directions, stop list and URL code directly, with no screen. Replies go either to
 * deserializeJSON, to check what the getters return, or to a model's GetTask.resultsReturned, to
 * check the outcome it broadcasts. The receiver registered in listen() records each TASK_RESULT
 * broadcast as "SOURCE MESSAGE" in results, and the main looper is idled first so queued
 * broadcasts are delivered before results is compared. The last test builds directions URLs and
 * reads their query parameters back. Replies are written with single quotes and turned into JSON
 * by json().
 */
package com.gw.smart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.gw.smart.AppHarness;
import com.gw.smart.utility.ServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the nearest-stops and trip-planner jobs rest on: the stop list and directions replies, the time sent. */
@RunWith(RobolectricTestRunner.class)
public class PlacesModelsTest extends AppHarness {
    /**
     * A walking step with only a duration and an instruction and no transit_details, so it carries
     * no bus line.
     */
    private static final String WALK = "{'travel_mode':'WALKING','duration':{'text':'4 mins'},'html_instructions':'Walk to Broad St & High St'}";
    /**
     * A transit step naming two agencies and six stops; the test expects only the first agency's
     * name to be read.
     */
    private static final String BUS = "{'travel_mode':'TRANSIT','duration':{'text':'15 mins'},'html_instructions':'Bus towards Broad St & James Rd',"
            + "'transit_details':{'line':{'name':'Broad Street','short_name':'22','agencies':[{'name':'Capital Area Transit'},{'name':'Other'}]},"
            + "'num_stops':6,'headsign':'Broad St & James Rd'}}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Registered before each test and unregistered after it, so it stops receiving once its test
     * ends.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getStringExtra("SOURCE") + " " + intent.getStringExtra("MESSAGE"));
        }
    };

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("TASK_RESULT"));
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void aDirectionsReplyIsATripOnlyWhenItsStatusIsOkAndItsRouteHasTwoSteps() {
        GoogleRouteModelContainer container = new GoogleRouteModelContainer(context);
        // Four replies in order: an OK route with two steps, a ZERO_RESULTS status, an OK route
        // with one step, and a page that is not JSON; only the first counts as a trip.
        for (String reply : new String[] {directions("OK", WALK, BUS), json("{'status':'ZERO_RESULTS','routes':[]}"),
                directions("OK", WALK), "<html>Server Error</html>"}) {
            container.new GetTask().resultsReturned(reply);
        }
        // Idling the main looper delivers the queued broadcasts before results is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GOOGLE_ROUTE_MODEL RESULTS", "GOOGLE_ROUTE_MODEL NO_RESULTS",
                "GOOGLE_ROUTE_MODEL NO_RESULTS", "GOOGLE_ROUTE_MODEL NO_RESULTS"), results);
    }

    @Test
    public void onlyTheFirstRouteAndLegAreReadAndOnlyTransitStepsCarryABusLine() {
        GoogleRouteModelContainer container = new GoogleRouteModelContainer(context);
        // second is a leg of 2 hours; it is the first route's second leg and the second route's
        // only leg, so getting 25 mins shows only routes[0].legs[0] is read.
        String second = "{'duration':{'text':'2 hours'},'steps':[" + WALK + "]}";
        container.deserializeJSON(json("{'status':'OK','routes':[{'overview_polyline':{'points':'_p~iF~ps|U_ulLnnqC_mqNvxq`@'},"
                + "'legs':[{'duration':{'text':'25 mins'},'start_address':'Convention Center','steps':[" + WALK + "," + BUS
                + ",{'travel_mode':'DRIVING'}]}," + second + "]},{'legs':[" + second + "]}]}"));
        GoogleRouteModel route = container.getRouteModel();
        assertEquals("25 mins", route.getDuration());
        assertEquals("Convention Center", route.getStartAddress());
        List<GoogleRouteStepModel> steps = route.getSteps();
        // The DRIVING step gets a null TravelMode, and only the TRANSIT step carries a short name,
        // agency and stop count.
        assertEquals(Arrays.asList(GoogleRouteStepModel.TravelMode.WALKING, GoogleRouteStepModel.TravelMode.TRANSIT, null),
                Arrays.asList(steps.get(0).getTravelMode(), steps.get(1).getTravelMode(), steps.get(2).getTravelMode()));
        assertNull(steps.get(0).getBusShortName());
        assertEquals("22 Capital Area Transit 6", steps.get(1).getBusShortName() + " " + steps.get(1).getAgency() + " "
                + steps.get(1).getNumberOfStops());
        // getDecodedPolyline decodes the first route's overview_polyline points; the count and the
        // last point are checked to within 1e-9.
        List<LatLng> line = route.getDecodedPolyline();
        assertEquals(3, line.size());
        assertEquals(43.252, line.get(2).latitude, 1e-9);
        assertEquals(-126.453, line.get(2).longitude, 1e-9);
    }

    @Test
    public void aStopWithoutItsCoordinatesKeepsItsNameButNeitherItsIdNorItsRoutes() {
        RouteStopModelArray stops = new RouteStopModelArray(context);
        // The first stop has a numeric StopId and two routes, the second has no Latitude, and the
        // third gives Routes as a single object instead of an array.
        stops.deserializeJSON(json("[{'Name':'Cleveland Ave & Long St','Latitude':39.968,'Longitude':-82.986,'StopId':305,"
                + "'Routes':[{'Name':'31','Direction':'Southbound'},{'Name':'22','Direction':'Eastbound'}]},"
                + "{'Name':'Parsons Ave & Oak St','Longitude':-82.97,'StopId':'306','Routes':[{'Name':'31','Direction':'Northbound'}]},"
                + "{'Name':'High St & Main St','Latitude':39.95,'Longitude':-83.0,'StopId':'103','Routes':{'Name':'10'}}]"));
        assertEquals(3, stops.getCount());
        assertEquals("305", stops.getStopsIdAtIndex(0));
        // Each route line is "ROUTE name - direction" followed by a newline, the last one
        // included.
        assertEquals("ROUTE 31 - Southbound\nROUTE 22 - Eastbound\n", stops.getStopAtIndex(0).getInfoRouteString());
        assertEquals(-82.986, stops.getLatLngAtIndex(0).longitude, 1e-9);
        assertEquals("Parsons Ave & Oak St", stops.getStopsNameAtIndex(1));
        // The stop with no latitude keeps its name, but its id is null, its latitude reads 0.0 and
        // it has no route lines.
        assertNull(stops.getStopsIdAtIndex(1));
        assertEquals(0.0, stops.getLatLngAtIndex(1).latitude, 0);
        assertEquals("", stops.getStopAtIndex(1).getInfoRouteString());
        assertEquals("103", stops.getStopsIdAtIndex(2));
        // Routes given as an object, not an array, yield an empty route string while the stop
        // keeps its id.
        assertEquals("", stops.getStopAtIndex(2).getInfoRouteString());
        assertEquals("High St & Main St", stops.getStop("103").getName());
    }

    @Test
    public void anEmptyOrUnreadableStopListIsNoResults() {
        RouteStopModelArray stops = new RouteStopModelArray(context);
        // A one-stop list, an empty list and plain text in turn; the empty and unreadable replies
        // both report NO_RESULTS, and the count of 0 shows the last reply left no stops.
        for (String reply : new String[] {json("[{'Name':'High St & Main St','Latitude':39.95,'Longitude':-83.0,'StopId':'103'}]"),
                "[]", "Server Error"}) {
            stops.new GetTask().resultsReturned(reply);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ROUTE_STOPS RESULTS", "ROUTE_STOPS NO_RESULTS", "ROUTE_STOPS NO_RESULTS"), results);
        assertEquals(0, stops.getCount());
    }

    @Test
    public void theTripTimeIsSentInEpochSecondsAsTheDepartureOrTheArrivalTime() {
        Coordinate from = new Coordinate();
        from.latitude = 39.9705;
        from.longitude = -83.001;
        Coordinate to = new Coordinate();
        to.latitude = 39.964;
        to.longitude = -82.9875;
        // The time goes in as milliseconds and comes out as whole seconds: 1_900_000_123_456 ms
        // gives 1900000123, the last 456 ms dropped; true sends departure_time and false sends
        // arrival_time, never both.
        Uri depart = Uri.parse(ServiceUtil.getDirectionsUrlWithDepartureFlag(context, true, 1_900_000_123_456L, from, to));
        assertEquals("1900000123", depart.getQueryParameter("departure_time"));
        assertNull(depart.getQueryParameter("arrival_time"));
        // Origin and destination are each latitude,longitude joined by a comma with no space.
        assertEquals("39.9705,-83.001", depart.getQueryParameter("origin"));
        assertEquals("39.964,-82.9875", depart.getQueryParameter("destination"));
        Uri arrive = Uri.parse(ServiceUtil.getDirectionsUrlWithDepartureFlag(context, false, 1_900_000_123_456L, from, to));
        assertEquals("1900000123", arrive.getQueryParameter("arrival_time"));
        assertNull(arrive.getQueryParameter("departure_time"));
    }

    /**
     * Builds a reply with one route holding one leg of the given steps and nothing else.
     */
    private static String directions(String status, String... steps) {
        return json("{'status':'" + status + "','routes':[{'legs':[{'steps':[" + String.join(",", steps) + "]}]}]}");
    }

    /**
     * Every single quote becomes a double quote, so any apostrophe inside a text would be changed
     * too.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }
}
