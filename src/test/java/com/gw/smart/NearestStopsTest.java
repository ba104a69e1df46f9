/*
 * Robolectric tests of the nearest-stops search and of address suggestions. A search puts text
 * into one field through find, clicks the find button and settles; results are read back from the
 * markers on the map, by title and snippet, and failures from the alert and from the fragment left
 * in content_frame. Geocoder answers come from ShadowAnsweringGeocoder.byName, and with that list
 * empty the address goes to the fallback lookup. Suggestions are read by typing into an
 * AutoCompleteTextView and waiting until its adapter reports new rows.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.NearestStopsActivity;
import com.gw.smart.activity.TripPlannerActivity;
import com.gw.smart.fragment.NearestStopsFragment;
import com.gw.smart.utility.DelayedAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 21-24: nearest stops by address, by stop number, from my location; address autocomplete. */
@RunWith(RobolectricTestRunner.class)
public class NearestStopsTest extends ScreenHarness {
    /**
     * Set again before each test, so no search result carries over.
     */
    private NearestStopsActivity activity;

    @Before
    public void openNearestStops() {
        activity = open(NearestStopsActivity.class);
    }

    @Test
    public void byAddressTheGeocoderElseThePlacesFallbackGivesTheThreeClosestStops() {
        // Gives the geocoder one answer for the search below; each snippet line is a route and
        // direction ending in a newline.
        ShadowAnsweringGeocoder.byName.add(ShadowAnsweringGeocoder.address(39.999, -83.015, "Columbus", "1858 Neil Ave"));
        find(R.id.fragment_nearest_stops_address_input, "1858 Neil Ave");
        assertEquals("1858 Neil Ave", text(activity, R.id.trip_planner_text));
        assertEquals(List.of("Stop #302", "Stop #303", "Stop #108"), titles());
        assertEquals("ROUTE 31 - Southbound\nROUTE 31 - Northbound\n", markers().get(0).getSnippet());

        // Cleared, so the geocoder finds nothing and the next address must come from the fallback.
        ShadowAnsweringGeocoder.byName.clear();
        // Leaves the results, so the find button is on screen again before the next search.
        activity.onBackPressed();
        find(R.id.fragment_nearest_stops_address_input, "Art Museum");
        assertEquals(List.of("Stop #205", "Stop #305", "Stop #206"), titles());
        assertEquals("ROUTE 22 - Eastbound\nROUTE 22 - Westbound\nROUTE 31 - Southbound\nROUTE 31 - Northbound\n",
                markers().get(2).getSnippet());

        activity.onBackPressed();
        find(R.id.fragment_nearest_stops_address_input, "42 Nowhere Lane");
        // Neither lookup finds this address: an alert appears and the search form must stay.
        assertEquals("That address could not be found.", alert());
        assertTrue(shownFragment() instanceof NearestStopsFragment);
    }

    @Test
    public void byStopNumberShowsThatStopAndTellsOfAnUnknownNumberOrEmptyFields() {
        // Denied, so opening the map makes a permission request, which answerPermission answers
        // below.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        find(R.id.fragment_nearest_stops_stop_number_input, "305");
        assertEquals("Stop #305", text(activity, R.id.trip_planner_text));
        assertEquals(List.of("Stop #305"), titles());
        // The marker must sit at the stop's own latitude; 1e-9 allows only floating-point noise.
        assertEquals(39.968, markers().get(0).getPosition().latitude, 1e-9);

        // Location allowed while the map is open: the my-location layer comes on at once.
        assertFalse(map(activity).isMyLocationEnabled());
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(map(activity).isMyLocationEnabled());

        activity.onBackPressed();
        find(R.id.fragment_nearest_stops_stop_number_input, "999");
        assertEquals("No stops were found for that search.", alert());
        assertTrue(shownFragment() instanceof NearestStopsFragment);

        // The address field was never filled in this test, so clearing the stop number leaves both
        // fields empty.
        find(R.id.fragment_nearest_stops_stop_number_input, "");
        assertEquals("Please enter an address or a stop number.", alert());
    }

    @Test
    public void myLocationFillsTheAddressThenFindShowsTheStopsAroundIt() {
        // Before a position is set the button cannot fill the address, and the field must stay
        // empty.
        activity.findViewById(R.id.fragment_nearest_stops_current_location_button).performClick();
        settle();
        assertEquals("Your current location could not be turned into an address.", alert());
        assertEquals("", text(activity, R.id.fragment_nearest_stops_address_input));

        standAtTheStatehouse();
        activity.findViewById(R.id.fragment_nearest_stops_current_location_button).performClick();
        settle();
        assertEquals("Ohio Statehouse, Columbus, United States", text(activity, R.id.fragment_nearest_stops_address_input));

        // Find uses the text the button filled in, so the stops are the ones around that place.
        activity.findViewById(R.id.fragment_nearest_stops_find_stop_button).performClick();
        settle();
        assertEquals(List.of("Stop #104", "Stop #205", "Stop #204"), titles());
    }

    @Test
    public void addressesAreSuggestedWhileTypingInNearestStopsAndBothTripPlannerFields() {
        assertEquals(List.of("Art Museum, 480 E Broad St, Columbus, OH"),
                suggestions(activity, R.id.fragment_nearest_stops_address_input, "Art Mus"));
        // No match gives an empty list, yet the adapter must still report a change, which
        // suggestions requires.
        assertEquals(List.of(), suggestions(activity, R.id.fragment_nearest_stops_address_input, "Xyzzy Plaza"));

        TripPlannerActivity planner = open(TripPlannerActivity.class);
        // Rows are compared as an ordered list, so the order of the reply matters.
        assertEquals(List.of("Convention Center, 400 N High St, Columbus, OH", "Village Market, 588 S 3rd St, Columbus, OH",
                "Art Museum, 480 E Broad St, Columbus, OH"), suggestions(planner, R.id.fragment_trip_planner_start_input, "St, Columbus"));
        assertEquals(List.of("Lakeside Zoo, 4850 Powell Rd, Powell, OH"),
                suggestions(planner, R.id.fragment_trip_planner_end_input, "Powell"));
    }

    /**
     * The lookup, which the Filter runs on its worker thread (Robolectric runs it in line), leaves
     * the rows alone; they change when the drop-down is told, on the main thread.
     */
    @Test
    public void suggestionRowsChangeOnlyWhenTheDropDownIsTold() {
        ListAdapter adapter = ((AutoCompleteTextView) activity.findViewById(R.id.fragment_nearest_stops_address_input)).getAdapter();
        Filter filter = ((Filterable) adapter).getFilter();
        // Runs only the worker-thread half: the row count must stay zero, since rows change only
        // when results are published.
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "Art Mus"));
        assertEquals(0, adapter.getCount());
        // filter runs both halves, and under Robolectric they finish before the next line, so the
        // row is there at once.
        filter.filter("Art Mus");
        assertEquals("Art Museum, 480 E Broad St, Columbus, OH", adapter.getItem(0));
    }

    /** Types into the field as the user does and returns the drop-down's rows once the lookup is back. */
    private List<String> suggestions(DrawerActivity screen, int field, String typed) {
        AutoCompleteTextView view = screen.findViewById(field);
        // An array lets the anonymous observer set it; either notification counts as the results
        // being published.
        boolean[] published = {false};
        view.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                published[0] = true;
            }

            @Override
            public void onInvalidated() {
                published[0] = true;
            }
        });
        view.requestFocus();
        view.setText(typed);
        // Moves the main looper's clock forward by DELAY_MILLI, so work posted with that delay
        // after typing runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DelayedAutoCompleteTextView.DELAY_MILLI));
        // The lookup may answer on another thread, so the loop yields and settles until an
        // observer call arrives or ten seconds (10_000_000_000 ns) pass.
        for (long deadline = System.nanoTime() + 10_000_000_000L; !published[0] && System.nanoTime() < deadline; ) {
            Thread.yield();
            settle();
        }
        // Fails here instead of returning stale rows when nothing was published in time.
        assertTrue(published[0]);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.add((String) view.getAdapter().getItem(i));
        }
        return rows;
    }

    private void find(int field, String typed) {
        ((TextView) activity.findViewById(field)).setText(typed);
        activity.findViewById(R.id.fragment_nearest_stops_find_stop_button).performClick();
        settle();
    }

    private List<Marker> markers() {
        return map(activity).getMarkers();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private Object shownFragment() {
        // The fragment in content_frame; after a failed search it must still be the search form.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
