/*
 * Works the Tracker screen as a rider would, through the TrackerHarness helpers: picking route,
 * direction and stop in the spinners or typing a stop number, viewing the prediction rows, and
 * opening a bus on the map. Each test shares the harness's controller and activity fields. After a
 * recreate the test must reassign activity, because every helper reads it. Periodic refreshes are
 * driven by calling refresh("scanTask"), which runs the screen's timer task once.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gw.smart.model.TrackerModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 18-20: the stop picker, the predictions list and tracking a bus on the map. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends TrackerHarness {

    @Test
    public void stopPickerLoadsInTurnAndRestoresTheLastChoice() {
        // Every spinner starts with an empty first entry, so real choices begin at position 1.
        assertEquals(Arrays.asList("", "10 - High Street", "22 - Broad Street", "31 - Cleveland Avenue"),
                items(spinner(R.id.route_spinner)));
        assertEquals(Arrays.asList("", "Northbound", "Southbound"), items(spinner(R.id.direction_spinner)));
        assertEquals("High St & Frankfort St", spinner(R.id.stop_spinner).getItemAtPosition(1));

        // Position 3 is "31 - Cleveland Avenue". For that route the directions load in the order
        // Southbound, Northbound, so position 2 below selects Northbound.
        choose(R.id.route_spinner, 3);
        assertEquals(Arrays.asList("", "Southbound", "Northbound"), items(spinner(R.id.direction_spinner)));
        choose(R.id.direction_spinner, 2);
        List<String> stops = items(spinner(R.id.stop_spinner));
        // Ten items are the empty entry plus nine stops, so position 9 is the last stop, "Ackerman
        // Rd & Kenny Rd".
        assertEquals(10, stops.size());
        assertEquals("Livingston Ave & Nelson Rd", stops.get(1));
        assertEquals("Ackerman Rd & Kenny Rd", stops.get(9));
        assertTrue(spinner(R.id.stop_spinner).isEnabled());
        choose(R.id.stop_spinner, 9);
        // With the stop number field empty, the spinner choices decide which stop is shown.
        viewTimes("");
        assertTrue(text(R.id.stop_and_direction_text).startsWith("Ackerman Rd & Kenny Rd"));

        // Back on the picker, each list reloads and the last route, direction and stop come back.
        back();
        assertEquals("31 - Cleveland Avenue", spinner(R.id.route_spinner).getSelectedItem());
        assertEquals("Northbound", spinner(R.id.direction_spinner).getSelectedItem());
        assertEquals("Ackerman Rd & Kenny Rd", spinner(R.id.stop_spinner).getSelectedItem());
    }

    @Test
    public void predictionsByStopNumberOrSpinnersRefreshedOrNoneFound() throws Exception {
        // Neither a stop number nor a spinner choice is set, so an alert with the no-selection
        // message appears and the predictions list is never created.
        viewTimes("");
        assertEquals(activity.getString(R.string.alert_tracker_no_selection_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(predictionList());

        // Stop 104 is served by routes 10 and 22 both ways: the next two buses of each.
        viewTimes("104");
        assertTrue(text(R.id.stop_and_direction_text).startsWith("Broad St & High St   ( "));
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < predictionList().getAdapter().getCount(); i++) {
            seen.add(rowText(i, R.id.route_number_text) + " to " + rowText(i, R.id.to_to_location_text));
            // The pattern allows "APPROACHING" or a whole number of at least 2 with no leading
            // zero, such as "2 Mins" or "14 Mins"; "1 Mins" and "0 Mins" never match.
            assertTrue(rowText(i, R.id.time_text).matches("APPROACHING|([2-9]|[1-9][0-9]+) Mins"));
        }
        // Two routes, each running in two directions, with the next two buses of each gives 4 × 2
        // = 8 rows.
        assertEquals(8, predictionList().getAdapter().getCount());
        assertEquals(new HashSet<>(Arrays.asList("10 to High St & Hudson St", "10 to High St & Frankfort St",
                "22 to Broad St & James Rd", "22 to Broad St & Hague Ave")), seen);
        // A refresh must install a new adapter rather than update the old one, so the previous
        // adapter is kept for an identity check.
        ListAdapter shown = predictionList().getAdapter();
        refresh("scanTask");
        assertNotSame(shown, predictionList().getAdapter());
        assertEquals(8, predictionList().getAdapter().getCount());
        // A refresh that finds no arrivals left at the stop clears the rows.
        TrackerModel.getInstance().setStopId("999");
        refresh("scanTask");
        assertEquals("No Predictions Found", text(R.id.stop_and_direction_text));
        assertNull(predictionList().getAdapter());

        back();
        viewTimes("999");
        assertEquals("No Predictions Found", text(R.id.stop_and_direction_text));
        assertNull(predictionList().getAdapter());

        // By the spinners only the chosen route's buses are listed: route 22 westbound at stop 104.
        back();
        // Route position 2 is "22 - Broad Street". Position 5 of the stop list is then stop 104,
        // as checked before it is chosen.
        choose(R.id.route_spinner, 2);
        choose(R.id.direction_spinner, 2);
        assertEquals("Broad St & High St", spinner(R.id.stop_spinner).getItemAtPosition(5));
        choose(R.id.stop_spinner, 5);
        viewTimes("");
        // Only 4 of the 8 rows seen by stop number remain, because the spinner path filters to the
        // chosen route.
        assertEquals(4, predictionList().getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("22", rowText(i, R.id.route_number_text));
        }

        // Re-created after a rotation, the restored list still shows only that route's buses.
        controller.recreate();
        settle();
        // Recreating gives a new activity instance, and every harness helper reads this field.
        activity = controller.get();
        assertEquals(4, predictionList().getAdapter().getCount());
    }

    @Test
    public void trackABusFromItsPredictionRow() throws Exception {
        // Stop 109 ends route 10 northbound; the first such bus not due this minute is on the road.
        viewTimes("109");
        // Walks the rows until it finds one headed to High St & Hudson St with at least one minute
        // left. If no row matches, prediction() eventually reads past the end of the list and the
        // test fails with an exception.
        int chosen = 0;
        while (!prediction(chosen).getDestination().equals("High St & Hudson St")
                || prediction(chosen).calculateRemainingTime() < 1) {
            chosen++;
        }
        String bus = prediction(chosen).getVehicleId();
        // button1 is the row's map button, which switches to tracking that bus.
        row(chosen).findViewById(R.id.button1).performClick();
        settle();

        assertEquals("10", text(R.id.header_route_text));
        assertEquals("TO: High St & Hudson St", text(R.id.header_destination_text));
        assertTrue(text(R.id.header_minute_text).matches("APPROACHING|([2-9]|[1-9][0-9]+) MIN"));
        assertEquals("BUS#: " + bus, text(R.id.header_bus_text));
        GoogleMap map = map();
        // The route is drawn as two polylines of nine points each, all in the same red.
        assertEquals(2, map.getPolylines().size());
        for (PolylineOptions line : map.getPolylines()) {
            assertEquals(Color.parseColor("#D32F2F"), line.getColor());
            assertEquals(9, line.getPoints().size());
        }
        // The stop marker is titled with the stop id.
        Marker stop = marker(map, "109");
        assertEquals(40.012, stop.getPosition().latitude, 1e-9);
        // The bus marker is titled "BUS" and carries the vehicle id as its snippet.
        Marker busMarker = marker(map, "BUS");
        assertEquals(bus, busMarker.getSnippet());
        View window = map.getInfoWindowAdapter().getInfoContents(busMarker);
        assertEquals("Route: 10 to High St & Hudson St\nDirection: Northbound", windowText(window, R.id.sub_header_text));
        // Its next (at most three) stops, each "hh:mm AM name", all on route 10 (High St).
        assertTrue(windowText(window, R.id.sub_text).matches("([01][0-9]:[0-5][0-9] [AP]M [^\n]*High St[^\n]*\n){1,3}"));

        refresh("scanTask");
        // A refresh replaces the bus marker with a new one that still shows the same bus.
        assertNotSame(busMarker, marker(map, "BUS"));
        assertEquals(bus, marker(map, "BUS").getSnippet());
    }

    private static String windowText(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /** The one marker with the title. */
    private static Marker marker(GoogleMap map, String title) {
        // Fails if no marker has the title or if more than one does, so callers can rely on
        // getting the only match.
        Marker found = null;
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                assertNull("one marker " + title, found);
                found = marker;
            }
        }
        assertNotNull(title, found);
        return found;
    }

    /**
     * String.valueOf turns each item into its text, including the empty first entry.
     */
    private static List<String> items(Spinner spinner) {
        List<String> result = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(String.valueOf(adapter.getItem(i)));
        }
        return result;
    }
}
