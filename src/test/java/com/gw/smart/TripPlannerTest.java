/*
 * Drives the trip planner screen under Robolectric the way a user does: each test fills the start
 * and end fields, presses plan, calls settle(), and then reads the outcome back from the route
 * list, the map's markers and line, or an alert. The helpers at the end turn views and texts into
 * values that can be compared: rows() joins each list row's two texts with a bar, window() does
 * the same for a marker's info window, and minutes() and latitudes() turn clock texts and map
 * points into numbers. Each test starts from the activity opened in openTripPlanner(). Tests that
 * press back or recreate the activity keep working through the same controller field.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.gw.smart.activity.TripPlannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Jobs 25-28: plan a trip, the trip map, the current location as start or end, the date and time pickers. */
@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest extends ScreenHarness {
    private static final String CONVENTION_CENTER = "Convention Center, 400 N High St, Columbus, OH";
    private static final String ART_MUSEUM = "Art Museum, 480 E Broad St, Columbus, OH";
    /**
     * Matches a clock text such as 9:05am or 12:30pm: one or two hour digits, two minute digits
     * and a lowercase am or pm with no space. Times of day are matched with it so the assertions
     * hold whatever clock times a trip gets.
     */
    private static final String CLOCK = "\\d{1,2}:\\d\\d[ap]m";
    /**
     * Kept beside activity so a test can recreate the activity; after controller.recreate() the
     * activity field has to be read again from controller.get().
     */
    private ActivityController<TripPlannerActivity> controller;
    private TripPlannerActivity activity;

    @Before
    public void openTripPlanner() {
        // The activity is opened with no extra argument and is given window focus before any test
        // clicks in it.
        controller = open(TripPlannerActivity.class, null).windowFocusChanged(true);
        activity = controller.get();
    }

    @Test
    public void aPlannedTripListsItsStepsAndTellsOfEmptySameOrUnroutableAddresses() {
        plan("Convention Center", "Art Museum");
        // For this walk, bus, walk trip the list holds a header of total time and start address,
        // one row per step, and a last row of end address and arrival time: five rows in all.
        List<String> rows = rows();
        assertEquals("About 18 mins|" + CONVENTION_CENTER, rows.get(0));
        assertEquals("Walk to Broad St & High St|About 12 mins", rows.get(1));
        // The bus row's sub text is departure - arrival, then duration and stop count in brackets,
        // ending in a space; the bar and brackets are escaped so the regex matches them literally.
        assertTrue(rows.get(2), rows.get(2).matches("22 Bus towards Broad St & James Rd\\|" + CLOCK + " - " + CLOCK + " \\(2 mins, 1 stops\\) "));
        assertEquals("Walk to " + ART_MUSEUM + "|About 4 mins", rows.get(3));
        assertTrue(rows.get(4), rows.get(4).matches(ART_MUSEUM + "\\|" + CLOCK));
        assertEquals(5, rows.size());

        // Back is pressed before planning again so the next plan() call works on the form's
        // fields.
        activity.onBackPressed();
        plan("Convention Center", "");
        assertEquals("Please enter a start and an end location.", alert());
        plan("Art Museum", "Art Museum");
        assertEquals("Start and end locations cannot be the same.", alert());
        plan("Art Museum", "Lakeside Zoo");
        assertEquals("No route was found for this trip.", alert());
        // After three refused trips the plan button is still enabled, so a failed request does not
        // leave the form locked.
        assertTrue(activity.findViewById(R.id.plan_my_trip).isEnabled());

        // An address nobody knows: the alert, and the next trip goes to that press's own end.
        plan("17 Bogus Rd", "Art Museum");
        assertEquals("No route was found for this trip.", alert());
        plan("Convention Center", "Village Market");
        // rows() builds the list afresh on each call; the whole list is the failure message if the
        // last row has the wrong prefix.
        assertTrue(rows().toString(), rows().get(rows().size() - 1).startsWith("Village Market, 588 S 3rd St"));
    }

    @Test
    public void theTripMapMarksBothEndsAndEveryStepAlongTheRouteLine() {
        plan("Village Market", "Convention Center");
        // Switching to the map view puts the trip's total time in the header text.
        activity.findViewById(R.id.map_view_button).performClick();
        settle();
        assertEquals("22 mins", text(activity, R.id.trip_planner_text));
        // The departure clock is the part of the sub text before " - "; it is reused to build the
        // start marker's expected window.
        String departure = text(activity, R.id.trip_planner_sub_text).split(" - ")[0];
        GoogleMap map = map(activity);
        List<String> markers = new ArrayList<>();
        // Each marker is flattened to title@lat,lng: window, so position, title and window are
        // checked in one string; the expected order is start, end, then one marker per step titled
        // by its step number from 0.
        for (Marker marker : map.getMarkers()) {
            markers.add(marker.getTitle() + "@" + marker.getPosition().latitude + "," + marker.getPosition().longitude
                    + ": " + window(map, marker));
        }
        assertEquals("Village Market, 588 S 3rd St, Columbus, OH@39.9445,-82.995: Village Market, 588 S 3rd St, Columbus, OH|"
                + departure + "|", markers.get(0));
        assertTrue(markers.get(1), markers.get(1).matches(CONVENTION_CENTER + "@39.9705,-83.001: " + CONVENTION_CENTER + "\\|" + CLOCK + "\\|"));
        // Step 0 sits at the trip's start; a walking step's window shows its duration without
        // "About" and an empty divider text.
        assertEquals("0@39.9445,-82.995: Walk to High St & Livingston Ave|9 mins|", markers.get(2));
        // The transit step's window lists the departure and arrival stops on two lines in its sub
        // text and the operator in its divider text.
        assertTrue(markers.get(3), markers.get(3).matches("1@39.94,-83.0: 10 - High Street - High St & Hudson St\\|" + CLOCK
                + " - Depart High St & Livingston Ave\n" + CLOCK + " - Arrive High St & Spring St\\|Service run by Capital Area Transit"));
        assertEquals("2@39.972,-83.0: Walk to " + CONVENTION_CENTER + "|3 mins|", markers.get(4));
        assertEquals(5, markers.size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // The first polyline's points, rounded to five decimals, run from the start's latitude
        // through the step points to the end's.
        assertEquals(List.of(39.9445, 39.94, 39.95, 39.962, 39.972, 39.9705), latitudes(line));
    }

    @Test
    public void theCurrentLocationIsTheStartOrTheEndOfATrip() {
        standAtTheStatehouse();
        // The start's location button fills the field with the place found for the current
        // location; pressing it again empties the field.
        activity.findViewById(R.id.fragment_trip_planner_start_current_location_button).performClick();
        settle();
        assertEquals("Ohio Statehouse, Columbus, United States", text(activity, R.id.fragment_trip_planner_start_input));
        activity.findViewById(R.id.fragment_trip_planner_start_current_location_button).performClick();
        assertEquals("", text(activity, R.id.fragment_trip_planner_start_input));

        activity.findViewById(R.id.fragment_trip_planner_end_current_location_button).performClick();
        settle();
        assertEquals("Ohio Statehouse, Columbus, United States", text(activity, R.id.fragment_trip_planner_end_input));
        ((TextView) activity.findViewById(R.id.fragment_trip_planner_start_input)).setText("Art Museum");
        activity.findViewById(R.id.plan_my_trip).performClick();
        settle();
        List<String> rows = rows();
        // The header shows the start's full address, not the text typed into the field.
        assertEquals("About 8 mins|" + ART_MUSEUM, rows.get(0));
        assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).startsWith("Ohio Statehouse, 1 Capitol Square, Columbus, OH|"));
    }

    @Test
    public void thePickedDateAndTimeShowOnTheLabelsAndAreTheTimeTheTripArrivesByOrDepartsAt() throws Exception {
        // month is zero-based as in DatePickerDialog.updateDate, so 5 shows as Jun on the date
        // label.
        pick(2030, 5, 12, 10, 0);
        assertEquals("Jun-12-2030", text(activity, R.id.date_text));
        assertEquals("10:00 AM", text(activity, R.id.time_text));
        activity.findViewById(R.id.arrive_radio_btn).performClick();
        plan("Convention Center", "Art Museum");
        List<String> rows = rows();
        // The arrival clock is the sub text of the last row; minutes() turns it into minutes past
        // midnight, e.g. 9:52am gives 592, inside the hour before the picked 10:00 arrival (600).
        long arrival = minutes(rows.get(rows.size() - 1).split("\\|")[1]);
        assertTrue(rows.toString(), arrival <= 10 * 60 && arrival > 9 * 60);

        activity.onBackPressed();
        pick(2030, 5, 13, 15, 0);
        assertEquals("Jun-13-2030", text(activity, R.id.date_text));
        assertEquals("03:00 PM", text(activity, R.id.time_text));
        activity.findViewById(R.id.depart_radio_btn).performClick();
        plan("Convention Center", "Art Museum");
        // With depart chosen, the bus row (index 2) must leave within the hour from the picked
        // 3:00 pm: from 900 up to 959 minutes.
        long departure = minutes(rows().get(2).split("\\|")[1].split(" - ")[0]);
        assertTrue(rows().toString(), departure >= 15 * 60 && departure < 16 * 60);

        // Re-created after a rotation, the restored form's choices are the ones sent.
        activity.onBackPressed();
        controller.recreate();
        settle();
        // recreate() replaces the activity object, so the field is read again before picking and
        // planning; the depart radio button is not pressed again here.
        activity = controller.get();
        pick(2030, 5, 13, 15, 0);
        plan("Convention Center", "Art Museum");
        assertTrue(rows().toString(), minutes(rows().get(2).split("\\|")[1].split(" - ")[0]) >= 15 * 60);
    }

    /** Picks a date and a time with the planner's pickers, as the user does. */
    private void pick(int year, int month, int day, int hour, int minute) {
        activity.findViewById(R.id.date_text).performClick();
        settle();
        // Each picker is the latest dialog shown after its label or button is clicked; its
        // positive button confirms the value set on it.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.fragment_trip_planner_time_button).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The last settle() runs before the caller reads the labels or plans a trip.
        settle();
    }

    private static long minutes(String clock) throws Exception {
        // Both clocks are parsed with "h:mma" in US locale on the same day, so subtracting
        // midnight's minutes leaves minutes past midnight, e.g. "3:05pm" gives 905; a text that
        // does not fit makes parse throw and fails the test.
        return new SimpleDateFormat("h:mma", Locale.US).parse(clock).getTime() / 60_000
                - new SimpleDateFormat("h:mma", Locale.US).parse("12:00am").getTime() / 60_000;
    }

    private static List<Double> latitudes(List<LatLng> points) {
        List<Double> latitudes = new ArrayList<>();
        for (LatLng point : points) {
            // Rounding to five decimals drops floating-point noise, so the list of Doubles can be
            // compared exactly with assertEquals.
            latitudes.add(Math.round(point.latitude * 1e5) / 1e5);
        }
        return latitudes;
    }

    private void plan(String start, String end) {
        ((TextView) activity.findViewById(R.id.fragment_trip_planner_start_input)).setText(start);
        ((TextView) activity.findViewById(R.id.fragment_trip_planner_end_input)).setText(end);
        activity.findViewById(R.id.plan_my_trip).performClick();
        settle();
    }

    /** The route view's rows, header first, each as "text|sub text". */
    private List<String> rows() {
        ListView list = activity.findViewById(R.id.route_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no view to reuse builds a fresh row for each index, so every row is
            // read, not only those on screen.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.trip_planner_text)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.trip_planner_sub_text)).getText());
        }
        return rows;
    }

    /** The info window the map shows for a marker, as "main text|sub text|divider text". */
    private static String window(GoogleMap map, Marker marker) {
        // Asks the map's own info window adapter for the marker's contents, so the view checked is
        // the one the map builds for that marker.
        View window = map.getInfoWindowAdapter().getInfoContents(marker);
        return ((TextView) window.findViewById(R.id.main_text)).getText() + "|"
                + ((TextView) window.findViewById(R.id.sub_text)).getText() + "|"
                + ((TextView) window.findViewById(R.id.divider_text)).getText();
    }
}
