/*
 * Uses the routes screens as a rider would and checks what they show against the server's own
 * data. The tests cover the favourites home, all routes, a route's stops under the direction and
 * day spinners, a stop's times with the next bus, full trips, rotation, and the favourite stars,
 * both logged in and logged out. Helpers at the end navigate (openAllRoutes, openRoute, select,
 * openTrip) and rebuild expected rows from schedule JSON in the same " | " form that rows()
 * produces. nextTime works out which row should carry the next-bus label. Favourites changed here
 * are reset by RoutesScreens after each test.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.activity.TrackerActivity;
import com.gw.smart.fragment.RouteFullListFragment;
import com.gw.smart.fragment.RoutesAllFragment;
import com.gw.smart.fragment.RoutesMapFragment;
import com.gw.smart.fragment.RoutesStopTimesFragment;
import com.gw.smart.fragment.RoutesStopsFragment;
import com.gw.smart.fragment.TrackerMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Jobs 10-14, 16 and 17 of the jobs list: the routes screens as a rider uses them. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest extends RoutesScreens {
    /**
     * Stop names in southbound order from first stop to last; the northbound checks reverse this
     * list.
     */
    private static final List<String> ROUTE_31_SOUTHBOUND = Arrays.asList("Ackerman Rd & Kenny Rd",
            "King Ave & Olentangy River Rd", "Neil Ave & 8th Ave", "High St & 5th Ave", "Summit St & 4th Ave",
            "Cleveland Ave & Long St", "Broad St & Cleveland Ave", "Parsons Ave & Oak St", "Livingston Ave & Nelson Rd");

    @Test
    public void favouritesHomeShowsTheUsersRoutesAndStopsInSections() throws Exception {
        // Saved before the screen starts, so the home loads them after the commuter's baseline
        // route 22 and baseline stop.
        favourites("SaveFavoriteRoute", COMMUTER + "&routeid=10");
        favourites("SaveFavoriteStop", COMMUTER + "&routenumber=31&scheduleday=SA&direction=Southbound&stopName="
                + encode("Neil Ave & 8th Ave"));
        RoutesActivity activity = startRoutes("commuter", COMMUTER);

        ListView list = find(activity, R.id.fragment_routes_list);
        // Each section lists the baseline favourite first and then the one added above, and each
        // section ends with an action row.
        assertEquals(Arrays.asList("Favorite Routes", "22 - Broad Street", "10 - High Street", "View All Routes",
                "Favorite Stops", COMMUTER_STOP, "Neil Ave & 8th Ave", "Find Nearest Stops"), rows(list));
        // Rows 0 and 4 are the two section headers in the list above.
        View routesHeader = row(list, 0), stopsHeader = row(list, 4);
        // The routes header shows only its green image and the stops header only its blue one.
        assertEquals(View.VISIBLE, routesHeader.findViewById(R.id.header_image_green).getVisibility());
        assertEquals(View.INVISIBLE, routesHeader.findViewById(R.id.header_image_blue).getVisibility());
        assertEquals(View.INVISIBLE, stopsHeader.findViewById(R.id.header_image_green).getVisibility());
        assertEquals(View.VISIBLE, stopsHeader.findViewById(R.id.header_image_blue).getVisibility());
    }

    @Test
    public void viewAllRoutesListsEveryRoute() {
        RoutesActivity activity = startRoutes(null, null);

        ListView list = openAllRoutes(activity);
        // Row 0 is the header, then the three routes in number order, so position 1 is route 10, 2
        // is 22 and 3 is 31.
        assertEquals(Arrays.asList("All Routes", "10 - High Street", "22 - Broad Street", "31 - Cleveland Avenue"), rows(list));
    }

    @Test
    public void routeStopsFollowTheDirectionAndDaySpinners() throws Exception {
        RoutesActivity activity = startRoutes(null, null);
        // Position 3 of the all-routes list is route 31.
        openRoute(activity, 3);

        assertEquals("31 - Cleveland Avenue", ((TextView) find(activity, R.id.route_name_text)).getText().toString());
        assertEquals(Arrays.asList("Southbound", "Northbound"), items(find(activity, R.id.direction_spinner)));
        assertEquals(Arrays.asList("Weekday", "Saturday", "Sunday"), items(find(activity, R.id.service_day_spinner)));
        List<String> expected = new ArrayList<>(ROUTE_31_SOUTHBOUND);
        // Row 0 of the stops list is a "Stop Name" header, so stop i sits at position i + 1.
        expected.add(0, "Stop Name");
        assertEquals(expected, rows(find(activity, R.id.stops_list_view)));
        ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 0, 0);
        settle();
        // Clicking position 0, the header, must leave the stops screen shown.
        assertTrue("the header row opens no stop", shown(activity) instanceof RoutesStopsFragment);

        // Direction index 1 is Northbound, which lists the same stops in reverse.
        select(find(activity, R.id.direction_spinner), 1);
        List<String> northbound = new ArrayList<>(ROUTE_31_SOUTHBOUND);
        Collections.reverse(northbound);
        northbound.add(0, "Stop Name");
        assertEquals(northbound, rows(find(activity, R.id.stops_list_view)));

        // Back from a stop's times: the spinners, the list and the next stop's trip keep the choice.
        select(find(activity, R.id.service_day_spinner), 2);
        ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 7, 0);
        // Position 7 is index 6 of the reversed list, the seventh stop northbound, whose times
        // open; back then returns to the stops screen.
        settle();
        activity.onBackPressed();
        settle();
        assertEquals("Northbound", ((Spinner) find(activity, R.id.direction_spinner)).getSelectedItem());
        assertEquals("Sunday", ((Spinner) find(activity, R.id.service_day_spinner)).getSelectedItem());
        assertEquals(northbound, rows(find(activity, R.id.stops_list_view)));
        ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 7, 0);
        settle();
        // Times row 1 is the first time after the header, so it opens trip index 0 of the Sunday
        // northbound schedule.
        assertEquals(trip(schedule("31", "SU", "Northbound"), 0), openTrip(activity, 1));
    }

    @Test
    public void stopTimesShowTheStopsTimesForTheDayAndDirectionWithTheNextBus() throws Exception {
        RoutesActivity activity = startRoutes(null, null);
        openRoute(activity, 3);
        // Service day index 2 is Sunday and direction index 1 is Northbound.
        select(find(activity, R.id.service_day_spinner), 2);
        select(find(activity, R.id.direction_spinner), 1);

        // The clock is read before and after the screen is built, so the check below holds even if
        // a departure time passes in between.
        LocalTime before = LocalTime.now();
        ListView stops = find(activity, R.id.stops_list_view);
        stops.performItemClick(null, 7, 0);
        settle();
        assertTrue(shown(activity) instanceof RoutesStopTimesFragment);
        assertEquals("Neil Ave & 8th Ave", ((TextView) find(activity, R.id.stop_name_text)).getText().toString());

        List<String> times = timesAt(schedule("31", "SU", "Northbound"), "Neil Ave & 8th Ave");
        List<String> rows = rows(find(activity, R.id.times_list_view));
        LocalTime after = LocalTime.now();
        // The times list has one header row plus one row per time in the schedule.
        assertEquals(times.size() + 1, rows.size());
        int highlighted = -1;
        for (int i = 0; i < times.size(); i++) {
            String row = rows.get(i + 1);
            // The next-bus row's first text joins the route number, spaces and the label, so rows
            // are told apart by this prefix.
            if (row.startsWith("31     Next Bus Arriving | ")) {
                // At most one row may carry the label.
                assertEquals("one next bus", -1, highlighted);
                highlighted = i;
            }
            assertTrue(row, row.equals("31 | " + times.get(i)) || row.equals("31     Next Bus Arriving | " + times.get(i)));
        }
        // When every time has passed at both moments, nextTime gives -1 and no row may be
        // labelled.
        assertTrue("next bus " + highlighted, highlighted == nextTime(times, before) || highlighted == nextTime(times, after));

        // Map View, then Schedule View: the stop's times again, whose trips open in full.
        tap(find(activity, R.id.map_view_button));
        // After Map View and back to Schedule View, the times list must have as many rows as
        // before.
        tap(find(activity, R.id.schedule_view_button));
        assertEquals(rows.size(), rows(find(activity, R.id.times_list_view)).size());
        // Position 2 opens trip index 1, one past the header.
        assertEquals(trip(schedule("31", "SU", "Northbound"), 1), openTrip(activity, 2));
    }

    @Test
    public void stopTimesFindTheNextBusWhateverTheDevicesLanguage() throws Exception {
        Locale language = Locale.getDefault();
        // With a Korean default locale, the AM/PM markers of the default formatter differ from the
        // schedule's "AM"/"PM", so this checks that the next bus is still found.
        Locale.setDefault(Locale.KOREA);
        try {
            RoutesActivity activity = startRoutes(null, null);
            // Route 10, then its first stop on the default weekday northbound schedule.
            openRoute(activity, 1);
            LocalTime before = LocalTime.now();
            ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 1, 0);
            settle();
            List<String> times = timesAt(schedule("10", "WK", "Northbound"), "High St & Frankfort St");
            List<String> rows = rows(find(activity, R.id.times_list_view));
            LocalTime after = LocalTime.now();
            int highlighted = -1;
            // Starts at 1 to skip the header, and i - 1 maps a row back to its index in times.
            for (int i = 1; i < rows.size(); i++) {
                if (rows.get(i).startsWith("10     Next Bus Arriving | ")) highlighted = i - 1;
            }
            assertTrue("next bus " + highlighted, highlighted == nextTime(times, before) || highlighted == nextTime(times, after));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests in the
            // same run are not affected.
            Locale.setDefault(language);
        }
    }

    /** Turning the device rebuilds the screen without the chosen route: the routes home opens. */
    @Test
    public void turningTheDeviceOnARoutesStopsOrMapOpensTheRoutesHome() {
        // Runs once on the route's stops and once on its map.
        for (boolean onMap : new boolean[] {false, true}) {
            RoutesActivity activity = startRoutes(null, null);
            openRoute(activity, 1);
            if (onMap) tap(find(activity, R.id.map_view_button));
            activity.recreate();
            settle();
            // The screen launched on rebuild is read from the application's queue of started
            // intents and must be the routes home.
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(RoutesActivity.class.getName(), home.getComponent().getClassName());
        }
    }

    @Test
    public void fullTripOpensFromAStopsTimeAndFromAFavouriteStop() throws Exception {
        RoutesActivity activity = startRoutes("commuter", COMMUTER);
        // Route 22; service day index 1 is Saturday and direction index 1 is Westbound.
        openRoute(activity, 2);
        select(find(activity, R.id.service_day_spinner), 1);
        select(find(activity, R.id.direction_spinner), 1);
        ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 3, 0);
        settle();
        // Times row 7 is trip index 6, one past the header.
        assertEquals(trip(schedule("22", "SA", "Westbound"), 6), openTrip(activity, 7));

        // Four backs undo the four screens opened since the home: all routes, route stops, stop
        // times and full trip.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        // On the commuter's baseline home (Favorite Routes, route 22, View All Routes, Favorite
        // Stops, the stop), row 4 is the favourite stop.
        tap(row(find(activity, R.id.fragment_routes_list), 4).findViewById(R.id.cell_background_view));
        assertEquals(COMMUTER_STOP, ((TextView) find(activity, R.id.stop_name_text)).getText().toString());
        // The baseline stop is saved for route 10, weekday, northbound, so its times come from
        // that schedule.
        JSONArray schedule = schedule("10", "WK", "Northbound");
        List<String> rows = rows(find(activity, R.id.times_list_view));
        assertEquals(timesAt(schedule, COMMUTER_STOP).size() + 1, rows.size());
        // Times row 5 opens trip index 4.
        assertEquals(trip(schedule, 4), openTrip(activity, 5));

        // From the favourite stop's times through Map View and Schedule View: the same trip.
        activity.onBackPressed();
        // Back from the full trip to the stop's times, whose Map View and Schedule View must lead
        // to the same trip.
        settle();
        tap(find(activity, R.id.map_view_button));
        tap(find(activity, R.id.schedule_view_button));
        assertEquals(trip(schedule, 4), openTrip(activity, 5));
    }

    @Test
    public void favouriteRouteStarsAddAndRemoveTheRoute() throws Exception {
        // The rider has no favourites at the baseline, so each star starts as star_black, the
        // not-saved drawable.
        RoutesActivity activity = startRoutes("rider", RIDER);
        openRoute(activity, 3);
        View star = find(activity, R.id.favorite_image);
        assertEquals(R.drawable.star_black, star(star));
        tap(star);
        // The server must hold exactly route 31 after the tap, and the star turns to the saved
        // drawable.
        assertEquals("[{\"RouteId\":\"31\"}]", favourites("FavoriteRoutes", RIDER));
        assertEquals(R.drawable.star, star(star));

        tap(find(activity, R.id.map_view_button));
        assertTrue(shown(activity) instanceof RoutesMapFragment);
        // The map's header star reflects the same saved state, and tapping it removes the route on
        // the server.
        View mapStar = find(activity, R.id.header_favorite_image);
        assertEquals(R.drawable.star, star(mapStar));
        tap(mapStar);
        assertEquals("[]", favourites("FavoriteRoutes", RIDER));
        assertEquals(R.drawable.star_black, star(mapStar));

        // The tracker is started with the same rider, and stop 104's first prediction row opens
        // the tracker map.
        TrackerActivity tracker = start(TrackerActivity.class, "rider", RIDER);
        ((EditText) find(tracker, R.id.entered_stop_edit_text)).setText("104");
        tap(find(tracker, R.id.view_times_button));
        ListView predictions = find(tracker, R.id.predictions_list_view);
        // The route is read from the first prediction row, so the expected favourite follows
        // whatever the server predicts first.
        String route = ((TextView) row(predictions, 0).findViewById(R.id.route_number_text)).getText().toString();
        tap(row(predictions, 0).findViewById(R.id.button1));
        assertTrue(shown(tracker) instanceof TrackerMapFragment);
        View trackerStar = find(tracker, R.id.header_favorite_image);
        tap(trackerStar);
        assertEquals("[{\"RouteId\":\"" + route + "\"}]", favourites("FavoriteRoutes", RIDER));
        assertEquals(R.drawable.star, star(trackerStar));
        tap(trackerStar);
        assertEquals("[]", favourites("FavoriteRoutes", RIDER));
    }

    @Test
    public void favouriteStopStarAddsAndRemovesTheStop() throws Exception {
        RoutesActivity activity = startRoutes("rider", RIDER);
        openRoute(activity, 2);
        // Westbound on the default weekday schedule; position 4 is the fourth stop, one past the
        // header.
        select(find(activity, R.id.direction_spinner), 1);
        ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 4, 0);
        settle();
        assertEquals("Broad St & Grant Ave", ((TextView) find(activity, R.id.stop_name_text)).getText().toString());

        View star = find(activity, R.id.favorite_image);
        assertEquals(R.drawable.star_black, star(star));
        tap(star);
        // The rider had no favourite stops, so the saved stop is the only entry.
        JSONObject saved = new JSONArray(favourites("GetFavoriteStops", RIDER)).getJSONObject(0);
        assertEquals("22 WK Westbound Broad St & Grant Ave", saved.getString("RouterNumber") + " " + saved.getString("ScheduleDay")
                + " " + saved.getString("Direction") + " " + saved.getString("StopName"));
        assertEquals(R.drawable.star, star(star));
        tap(star);
        assertEquals("[]", favourites("GetFavoriteStops", RIDER));
        assertEquals(R.drawable.star_black, star(star));
    }

    /** An account the server no longer knows: it refuses every change, and each star stays as it was. */
    @Test
    public void starsTheServerRefusesStayAsTheyWere() {
        // An access code the server refuses, so every add fails.
        RoutesActivity activity = startRoutes("rider", "Q7Q7Q7");
        openRoute(activity, 3);
        ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 1, 0);
        settle();
        // Each star: a refused add, then the next tap, which must again be an add.
        View stopStar = find(activity, R.id.favorite_image);
        tap(stopStar);
        tap(stopStar);
        // After two refused adds the star is still black; had the first tap flipped it, the second
        // would have been a remove.
        assertEquals(R.drawable.star_black, star(stopStar));

        activity.onBackPressed();
        settle();
        // The route's stops screen reuses the favorite_image id, so the star is looked up again
        // after back.
        View routeStar = find(activity, R.id.favorite_image);
        tap(routeStar);
        tap(routeStar);
        assertEquals(R.drawable.star_black, star(routeStar));

        tap(find(activity, R.id.map_view_button));
        View mapStar = find(activity, R.id.header_favorite_image);
        tap(mapStar);
        tap(mapStar);
        assertEquals(R.drawable.star_black, star(mapStar));
    }

    @Test
    public void loggedOutStarsAskToSignIn() {
        RoutesActivity activity = startRoutes(null, null);
        openRoute(activity, 1);
        tap(find(activity, R.id.favorite_image));
        // Each assertAlert also dismisses the dialog through its neutral button.
        assertAlert("Log in under Preferences to save favorite routes.");

        ((ListView) find(activity, R.id.stops_list_view)).performItemClick(null, 1, 0);
        settle();
        tap(find(activity, R.id.favorite_image));
        assertAlert("Log in under Preferences to save favorite stops.");

        tap(find(activity, R.id.map_view_button));
        tap(find(activity, R.id.header_favorite_image));
        assertAlert("Log in under Preferences to save favorite routes.");
    }

    // ---- steps a user takes ----

    private ListView openAllRoutes(RoutesActivity activity) {
        // The row is found by its text, so this works whether the home is logged in or out.
        ListView home = find(activity, R.id.fragment_routes_list);
        tap(row(home, rows(home).indexOf("View All Routes")).findViewById(R.id.cell_background_view));
        assertTrue(shown(activity) instanceof RoutesAllFragment);
        // The all-routes screen reuses the fragment_routes_list id, so the list is looked up again
        // on the new fragment.
        return find(activity, R.id.fragment_routes_list);
    }

    /** Opens the route at a position of the all-routes list (1 is the first route). */
    private void openRoute(RoutesActivity activity, int position) {
        tap(row(openAllRoutes(activity), position).findViewById(R.id.cell_background_view));
        assertTrue(shown(activity) instanceof RoutesStopsFragment);
    }

    private void select(Spinner spinner, int position) {
        // Setting the selection and then settling lets the screen react to the new choice before
        // the next assertion.
        spinner.setSelection(position);
        settle();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static void assertAlert(String message) {
        // The most recently shown dialog is expected to be open, titled "Log In Required", with
        // the given message.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Log In Required", shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    /**
     * The schedule is an array of stops, each with a Name and a Times array in trip order; a stop
     * whose name appears twice contributes both time lists.
     */
    private static List<String> timesAt(JSONArray schedule, String stopName) throws Exception {
        List<String> times = new ArrayList<>();
        for (int s = 0; s < schedule.length(); s++) {
            if (schedule.getJSONObject(s).getString("Name").equals(stopName)) {
                JSONArray stopTimes = schedule.getJSONObject(s).getJSONArray("Times");
                for (int i = 0; i < stopTimes.length(); i++) {
                    times.add(stopTimes.getJSONObject(i).getString("Time"));
                }
            }
        }
        return times;
    }

    /** The first time of the day not yet past at that moment, or -1. */
    private static int nextTime(List<String> times, LocalTime now) {
        for (int i = 0; i < times.size(); i++) {
            // isAfter is strict: at 07:15:30 a "07:15PM" departure counts as past and the next one
            // is chosen.
            if (LocalTime.parse(times.get(i), DateTimeFormatter.ofPattern("hh:mma", Locale.US)).isAfter(now)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the time at a position of the stop-times list; the rows of the full trip, without the next-bus label. */
    private List<String> openTrip(RoutesActivity activity, int position) {
        ((ListView) find(activity, R.id.times_list_view)).performItemClick(null, position, 0);
        settle();
        assertTrue(shown(activity) instanceof RouteFullListFragment);
        // The rows of the full-trip list, one per stop.
        List<String> rows = rows(find(activity, R.id.list_view));
        List<String> trip = new ArrayList<>();
        // Skips the header row; Math.min keeps subList valid when the list is empty.
        for (String row : rows.subList(Math.min(1, rows.size()), rows.size())) {
            // Removes the label from the next-bus row so it compares equal to the plain rows
            // trip() builds.
            trip.add(row.replace("Next Bus Arriving\n", ""));
        }
        return trip;
    }

    /** Each stop with the time of the trip at an index of the schedule. */
    private static List<String> trip(JSONArray schedule, int index) throws Exception {
        // Builds one "name | time" row per stop in schedule order, the same join texts() uses,
        // taking the Times entry at index, so index is the trip's position within each stop's
        // times.
        List<String> trip = new ArrayList<>();
        for (int s = 0; s < schedule.length(); s++) {
            JSONObject stop = schedule.getJSONObject(s);
            trip.add(stop.getString("Name") + " | " + stop.getJSONArray("Times").getJSONObject(index).getString("Time"));
        }
        return trip;
    }
}
