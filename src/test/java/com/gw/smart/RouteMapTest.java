/*
 * Drives the routes screens, logged out, from the list rows to route 22's map and checks what the
 * map draws. It expects two blue lines over the same nine stops and eighteen stop dots that the
 * show-stops switch hides and shows. It also checks the bus info windows, the routes window of a
 * tapped stop and the my-location layer once location is granted. Navigation, tapping and view
 * lookup come from RoutesScreens, and the markers helper at the end picks markers by title.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.fragment.RoutesMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 15 of the jobs list: a route's map, from the route stops screen's map button. */
@RunWith(RobolectricTestRunner.class)
public class RouteMapTest extends RoutesScreens {
    /** Route 22's stops from its first to its last stop (Broad St & Hague Ave ... Broad St & James Rd). */
    private static final double[] ROUTE_22_LONGITUDES = {-83.04, -83.03, -83.02, -83.01, -83.0, -82.99, -82.98, -82.97, -82.96};

    @Test
    public void routeMapDrawsLinesStopDotsAndBusesAndTellsAStopsRoutes() {
        RoutesActivity activity = startRoutes(null, null);
        ListView home = find(activity, R.id.fragment_routes_list);
        // Row 1 of the logged-out home is tapped, then position 2 of the next list, which in the
        // all-routes order (header, 10, 22, 31) is route 22.
        tap(row(home, 1).findViewById(R.id.cell_background_view));
        // The list is looked up again because find searches only the fragment now shown, and the
        // tap above replaced it.
        tap(row((ListView) find(activity, R.id.fragment_routes_list), 2).findViewById(R.id.cell_background_view));
        tap(find(activity, R.id.map_view_button));
        assertTrue(shown(activity) instanceof RoutesMapFragment);
        assertEquals("22", ((TextView) find(activity, R.id.header_main_text)).getText().toString());
        assertEquals("Broad Street", ((TextView) find(activity, R.id.header_sub_text)).getText().toString());
        GoogleMap map = map(find(activity, R.id.mapview));

        // One polyline is expected per direction, each drawn over the same stops.
        assertEquals(2, map.getPolylines().size());
        List<Double> eastbound = new ArrayList<>(), westbound = new ArrayList<>();
        for (LatLng point : map.getPolylines().get(0).getPoints()) eastbound.add(point.longitude);
        // Inserting at index 0 reverses the second line, so a line running last stop to first
        // compares equal to the first-to-last array, e.g. -82.96 ... -83.04 becomes -83.04 ...
        // -82.96.
        for (LatLng point : map.getPolylines().get(1).getPoints()) westbound.add(0, point.longitude);
        for (PolylineOptions line : map.getPolylines()) assertEquals(Color.parseColor("#1976D2"), line.getColor());
        List<Double> stops = new ArrayList<>();
        for (double longitude : ROUTE_22_LONGITUDES) stops.add(longitude);
        assertEquals(stops, eastbound);
        assertEquals(stops, westbound);

        List<Marker> dots = markers(map, "STOP");
        // Eighteen is nine stops for each of the two lines.
        assertEquals(18, dots.size());
        for (Marker dot : dots) assertFalse(dot.isVisible());
        tap(find(activity, R.id.show_stops_switch));
        for (Marker dot : dots) assertTrue(dot.isVisible());

        List<Marker> buses = markers(map, "BUS");
        assertFalse(buses.isEmpty());
        for (Marker bus : buses) {
            String window = texts(map.getInfoWindowAdapter().getInfoContents(bus));
            assertTrue(window, window.startsWith("Bus " + bus.getSnippet() + " | Route: 22 to Broad St & "));
            // (?s) lets the dots span the newlines in the window text, so a time such as "07:15
            // PM" followed by a stop name may appear on any line.
            assertTrue(window, window.contains(" | Next Stops | ") && window.matches("(?s).* \\d\\d:\\d\\d [AP]M Broad St & .*"));
        }

        // Index 4 depends on markers() keeping the map's marker order; it is the fifth stop,
        // longitude -83.0 in the array.
        Marker broadAndHigh = dots.get(4);
        assertEquals(-83.0, broadAndHigh.getPosition().longitude, 1e-9);
        int before = map.getMarkers().size();
        // The click listener is called directly with the marker rather than through a touch on the
        // map view.
        map.getOnMarkerClickListener().onMarkerClick(broadAndHigh);
        settle();
        assertEquals(before + 1, map.getMarkers().size());
        Marker stop = map.getMarkers().get(before);
        assertTrue(stop.isVisible());
        assertEquals("Stop #104 | Routes at this stop | ROUTE 10 - Northbound\nROUTE 10 - Southbound\n"
                + "ROUTE 22 - Eastbound\nROUTE 22 - Westbound\n", texts(map.getInfoWindowAdapter().getInfoContents(stop)));

        tap(find(activity, R.id.show_stops_switch));
        for (Marker dot : dots) assertFalse(dot.isVisible());

        // Location allowed while the map is open: the my-location layer comes on at once.
        assertFalse(map.isMyLocationEnabled());
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(map.isMyLocationEnabled());
    }


    /**
     * Filters by exact title, so only markers titled "STOP" or "BUS" match, in the order
     * getMarkers returns them.
     */
    private static List<Marker> markers(GoogleMap map, String title) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) markers.add(marker);
        }
        return markers;
    }
}
