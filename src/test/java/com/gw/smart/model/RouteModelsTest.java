/*
 * Feeds replies straight to each routes-screen model's deserializeJSON and checks what its getters
 * return, including what is left after a reply that is an error object or plain text. The
 * favourite task test instead registers a receiver for the TASK_RESULT broadcast, makes three
 * SetFavoriteTask calls, each followed by settle(), and checks the SOURCE, MESSAGE and
 * ADDING_FAVORITE extras of the intents received. The helpers at the end flatten times, points and
 * stops into lists so whole sequences can be compared at once.
 */
package com.gw.smart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.gw.smart.AppHarness;
import com.gw.smart.task.SetFavoriteTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The replies the routes screens rest on, as each model reads them, and the favourite task's outcome. */
@RunWith(RobolectricTestRunner.class)
public class RouteModelsTest extends AppHarness {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void routesForSelectKeepTheirOrderAndAreFoundByValue() {
        RouteSelectModelArray routes = new RouteSelectModelArray(context);
        // The second Value is a number, yet getRouteValue gives "10", so values are read as
        // strings.
        routes.deserializeJSON("[{\"Text\":\"4 - Woodward Ave\",\"Value\":\"4\"},{\"Text\":\"10 - High Street\",\"Value\":10}]");
        assertEquals(2, routes.getCount());
        assertEquals("10 - High Street", routes.getRouteTextAtIndex(1));
        assertEquals("4 - Woodward Ave", routes.getRouteForId("4").getRouteText());
        assertEquals("10", routes.getRouteForId("10").getRouteValue());
        // Index 7 is past both routes and gives the first route's value instead of failing.
        assertEquals("4", routes.getRouteValueAtIndex(7));

        // A reply that is not JSON empties the list, after which lookups by value return null.
        routes.deserializeJSON("Service unavailable");
        assertEquals(0, routes.getCount());
        assertNull(routes.getRouteForId("4"));
    }

    @Test
    public void directionsAreReadFromTheBustimeReplyAndAnErrorReplyGivesNone() {
        RouteDirectionsModel directions = new RouteDirectionsModel(context);
        directions.deserializeJSON("{\"bustime-response\":{\"dir\":[\"Eastbound\",\"Westbound\"]}}");
        assertEquals(2, directions.getCount());
        assertEquals("Westbound", directions.getRouteDirectionTextAtIndex(1));
        // As with the routes, an index past the end, here 5 of 2, gives the first direction.
        assertEquals("Eastbound", directions.getRouteDirectionTextAtIndex(5));

        // A reply holding an error instead of dir leaves no directions, and any index then reads
        // as an empty string.
        directions.deserializeJSON("{\"bustime-response\":{\"error\":[{\"msg\":\"Invalid RouteID\"}]}}");
        assertEquals(0, directions.getCount());
        assertEquals("", directions.getRouteDirectionTextAtIndex(0));
    }

    @Test
    public void serviceDaysPairTheShownTextWithTheScheduleCode() {
        RouteServiceDaysModel days = new RouteServiceDaysModel(context);
        // The Sunday entry has no Value, which reads as an empty string, hence the trailing space
        // in the joined text.
        days.deserializeJSON("[{\"Text\":\"Weekday\",\"Value\":\"WK\"},{\"Text\":\"Sunday\"}]");
        assertEquals(2, days.getCount());
        assertEquals("Weekday WK", days.getDayTextForIndex(0) + " " + days.getDayValueForIndex(0));
        assertEquals("Sunday ", days.getDayTextForIndex(1) + " " + days.getDayValueForIndex(1));

        days.deserializeJSON("Service unavailable");
        assertEquals(0, days.getCount());
        assertEquals("", days.getDayValueForIndex(0));
    }

    @Test
    public void scheduleCountsOnlyTheRoutesTimesAndKeepsTripsInLineAcrossSkippedStops() {
        RouteScheduleModelArray schedule = new RouteScheduleModelArray(context);
        // The route is set before the reply is read; the assertions below show only times with
        // RouteNumber 10 are kept.
        schedule.requestDataForRouteDayAndDirection("10", "WK", "Northbound");
        schedule.deserializeJSON("["
                + "{\"Name\":\"First\",\"Times\":[{\"Time\":\"06:00AM\",\"RouteNumber\":\"10\"},{\"Time\":\"06:10AM\",\"RouteNumber\":\"22\"},"
                + "{\"Time\":\"06:30AM\",\"RouteNumber\":\"10\"}]},"
                + "{\"Name\":\"Skipped\",\"Times\":[{\"Time\":\"\",\"RouteNumber\":\"10\"},{\"Time\":\"06:15AM\",\"RouteNumber\":\"22\"},"
                + "{\"Time\":\"06:40AM\",\"RouteNumber\":\"10\"}]},"
                + "{\"Name\":\"Other route only\",\"Times\":[{\"Time\":\"06:20AM\",\"RouteNumber\":\"22\"}]}]");

        // The stop whose only time is for route 22 is dropped, leaving two schedules.
        assertEquals(2, schedule.getRouteSchedules().size());
        assertNull(schedule.getScheduleWithName("Other route only"));
        RouteScheduleModel first = schedule.getScheduleWithName("First");
        assertEquals(Arrays.asList("06:00AM", "06:30AM"), times(first.getTimes()));
        RouteScheduleModel skipped = schedule.getScheduleAtIndex(1);
        // The empty Time is not listed among this stop's times, yet it still takes an index slot,
        // so trip indexes line up across stops.
        assertEquals(Arrays.asList("06:40AM"), times(skipped.getTimes()));
        // the trip at 06:30AM at the first stop is the one at 06:40AM at the next; the first trip skips it
        int trip = first.getIndexOfTime("06:30AM");
        assertEquals("06:40AM", skipped.getTimeForIndex(trip).getTime());
        // The first trip's slot at this stop is the empty time, so index 0 gives null.
        assertNull(skipped.getTimeForIndex(first.getIndexOfTime("06:00AM")));
        // A time of another route at the stop has no index and gives -1.
        assertEquals(-1, first.getIndexOfTime("06:10AM"));
    }

    @Test
    public void routeShapeReadsOneLineOrManyWithTheStopsOnThem() {
        RouteForMapModelArray shape = new RouteForMapModelArray(context);
        String east = "{\"id\":\"220\",\"d\":\"Eastbound\",\"pt\":[{\"lat\":39.962,\"lon\":-83.04,\"bs\":{\"id\":\"201\",\"st\":\"Broad St & Hague Ave\"}},"
                + "{\"lat\":\"39.962\",\"lon\":\"-83.035\"},{\"lat\":39.962,\"lon\":-83.03,\"bs\":{\"id\":\"202\",\"st\":\"Broad St & Central Ave\"}}]}";
        String west = "{\"id\":\"221\",\"d\":\"Westbound\",\"pt\":[{\"lat\":39.962,\"lon\":-83.03,\"bs\":{\"id\":\"202\",\"st\":\"Broad St & Central Ave\"}}]}";

        // Here pa is a single object, not an array, and still makes one line; the middle point has
        // its lat and lon as strings and no stop, so it adds a point but no stop.
        shape.deserializeJSON("{\"route\":{\"id\":\"22\",\"nm\":\"Broad Street\",\"c\":\"#1976D2\",\"pas\":{\"pa\":" + east + "}}}");
        assertEquals("#1976D2", shape.getColor());
        assertEquals(1, shape.getLineCount());
        assertEquals(Arrays.asList(-83.04, -83.035, -83.03), longitudes(shape.getPointsForLine(0)));
        assertEquals(Arrays.asList("201", "202"), stopIds(shape.getAllStops()));
        // A stop's location comes from the point that carries it.
        assertEquals(-83.03, shape.getAllStops().get(1).getLocation().longitude, 1e-9);

        // With pa an array of two lines, stops are gathered from both, so stop 202, on both lines,
        // appears twice.
        shape.deserializeJSON("{\"route\":{\"id\":\"22\",\"c\":\"#1976D2\",\"pas\":{\"pa\":[" + east + "," + west + "]}}}");
        assertEquals(2, shape.getLineCount());
        assertEquals(Arrays.asList("201", "202", "202"), stopIds(shape.getAllStops()));

        // A reply with no route object leaves no lines.
        shape.deserializeJSON("{\"error\":\"Invalid RouteID\"}");
        assertEquals(0, shape.getLineCount());
    }

    @Test
    public void favouriteRoutesAreKeptOnceInTheirOrder() {
        FavoriteRoutesModelArray favourites = new FavoriteRoutesModelArray(context);
        // RouteId 31 appears twice and is kept once, at its first position.
        favourites.deserializeJSON("[{\"RouteId\":\"31\"},{\"RouteId\":\"10\"},{\"RouteId\":\"31\"}]");
        assertEquals(Arrays.asList("31", "10"), favourites.getFavoriteRouteIds());
        assertTrue(favourites.isRouteFavorite("10"));
        assertFalse(favourites.isRouteFavorite("22"));

        // A reply that is not JSON leaves no favourites.
        favourites.deserializeJSON("unknown user");
        assertFalse(favourites.isRouteFavorite("31"));
    }

    @Test
    public void favouriteStopsAreKeptOncePerNameAndRemovedByName() {
        FavoriteStopsModelArray favourites = new FavoriteStopsModelArray(context);
        // Two entries share a StopName and only the first is kept, so stops are unique by name,
        // not by route, day or direction.
        favourites.deserializeJSON("[{\"FavoriteStopId\":\"1\",\"UserId\":\"Z9Y8X7\",\"RouterNumber\":\"10\",\"ScheduleDay\":\"WK\","
                + "\"Direction\":\"Northbound\",\"StopName\":\"Broad St & High St\"},"
                + "{\"RouterNumber\":\"22\",\"ScheduleDay\":\"SA\",\"Direction\":\"Eastbound\",\"StopName\":\"Broad St & High St\"},"
                + "{\"RouterNumber\":\"31\",\"ScheduleDay\":\"SU\",\"Direction\":\"Southbound\",\"StopName\":\"Neil Ave & 8th Ave\"}]");
        assertEquals(2, favourites.getFavoriteStops().size());
        FavoriteStopModel first = favourites.getFavoriteStopForIndex(0);
        assertEquals("10 WK Northbound", first.getRouteNumber() + " " + first.getScheduleDay() + " " + first.getDirection());
        assertEquals("Neil Ave & 8th Ave", favourites.getFavoriteStopForIndex(1).getStopName());

        // A model that holds only a name is enough for removal, since removal matches by name.
        FavoriteStopModel removed = new FavoriteStopModel();
        removed.setStopName("Broad St & High St");
        favourites.removeFavoriteStop(removed);
        assertFalse(favourites.isFavoriteStop("Broad St & High St"));
        assertEquals("Neil Ave & 8th Ave", favourites.getFavoriteStopForIndex(0).getStopName());
        assertEquals(1, favourites.getFavoriteStops().size());
    }

    @Test
    public void favouriteTaskReportsWhetherTheServerTookTheChange() {
        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("TASK_RESULT"));

        new SetFavoriteTask().setFavoriteRoute(context, "A1B2C3", "10");
        settle();
        new SetFavoriteTask().removeFavoriteRoute(context, "A1B2C3", "10");
        settle();
        new SetFavoriteTask().removeFavoriteStop(context, "A1B2C3", "10", "WK", "Northbound", "High St & Main St");
        settle();

        // Expected in call order: adding a route gives RESULTS with ADDING_FAVORITE true, removing
        // it gives RESULTS false, and removing the stop gives NO_RESULTS false.
        assertEquals(3, results.size());
        assertEquals("RESULTS true", outcome(results.get(0)));
        assertEquals("RESULTS false", outcome(results.get(1)));
        assertEquals("NO_RESULTS false", outcome(results.get(2)));
        for (Intent result : results) assertEquals("SET_FAVORITE_TASK", result.getStringExtra("SOURCE"));
    }

    private static String outcome(Intent result) {
        // ADDING_FAVORITE defaults to true here, so an intent lacking that extra reads as true.
        return result.getStringExtra("MESSAGE") + " " + result.getBooleanExtra("ADDING_FAVORITE", true);
    }

    /**
     * Flattens schedule times to their texts so a whole stop's times compare in one assertion.
     */
    private static List<String> times(List<RouteScheduleTimeModel> times) {
        List<String> texts = new ArrayList<>();
        for (RouteScheduleTimeModel time : times) texts.add(time.getTime());
        return texts;
    }

    /**
     * Keeps only longitudes, since every point of the test line shares one latitude.
     */
    private static List<Double> longitudes(List<LatLng> points) {
        List<Double> longitudes = new ArrayList<>();
        for (LatLng point : points) longitudes.add(point.longitude);
        return longitudes;
    }

    /**
     * Flattens stops to their ids so order and repeats show in one comparison.
     */
    private static List<String> stopIds(List<StopOnLine> stops) {
        List<String> ids = new ArrayList<>();
        for (StopOnLine stop : stops) ids.add(stop.getId());
        return ids;
    }
}
