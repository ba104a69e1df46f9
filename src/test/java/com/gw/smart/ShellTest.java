/*
 * Drives the app shell through its screens: each test builds an Intent the way the launcher or the
 * drawer would, starts the screen with start() or open(), then clicks views and reads back text,
 * visibility, drawables and started intents. A launcher intent carries no INTRO_SHOWN extra and
 * counts as a cold launch, while fromDrawer() sets the extra to true, so the intro is expected
 * only on the first kind. Visible text is checked through texts(), which flattens a view tree into
 * its non-empty TextView strings in drawing order.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.gw.smart.activity.AlertsActivity;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.NearestStopsActivity;
import com.gw.smart.activity.PreferencesActivity;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.activity.TrackerActivity;
import com.gw.smart.activity.TripPlannerActivity;
import com.gw.smart.fragment.AlertsFragment;
import com.gw.smart.fragment.HeaderFragment;
import com.gw.smart.fragment.PreferencesLogInFragment;
import com.gw.smart.model.AlertModelArray;
import com.gw.smart.utility.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 1-4: start, drawer, alerts, first-run intro; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppHarness {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startOpensRoutesWithHeaderDrawerAndFavourites() {
        // The package's launch intent must resolve to RoutesActivity; starting from it also covers
        // the cold-launch path.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(RoutesActivity.class.getName(), launch.getComponent().getClassName());
        RoutesActivity routes = start(RoutesActivity.class, launch);

        assertEquals("Routes", text(routes, R.id.header_title));
        // The badge text carries a space on each side of the count, so three alerts reads " 3 ",
        // not "3".
        assertEquals(" 3 ", text(routes, R.id.alert_text_label));
        routes.findViewById(R.id.header_drawer_button).performClick();
        DrawerLayout drawer = routes.findViewById(R.id.drawer_layout);
        // The drawer opens by animation, so the loop advances the main looper one 16 ms frame at a
        // time and draws the decor view so the animation makes progress. It stops once the drawer
        // is open or after 100 frames, about 1.6 s of looper time, and the assertion below fails
        // if that was not enough.
        for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(Gravity.START); frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            routes.getWindow().getDecorView().draw(new Canvas());
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(Arrays.asList("Routes", "Tracker", "Trip Planner", "Nearest Stops", "Service Bulletins", "Fares",
                "Preferences"), texts(routes.findViewById(R.id.left_drawer)));
        assertEquals(Arrays.asList("Favorite Routes", "View All Routes", "Favorite Stops", "Find Nearest Stops"),
                texts(routes.findViewById(R.id.fragment_routes_list)));
    }

    @Test
    public void drawerRowsOpenTheirScreensOrWebPages() {
        RoutesActivity routes = start(RoutesActivity.class, fromDrawer());
        // These three arrays run in parallel, indexed by drawer row. A null screen marks a row
        // that opens a web page, which is why its selected icon is 0 and its page is set. For
        // example, row 4 has no screen, so it must start an ACTION_VIEW intent for pages[4].
        Class<?>[] screens = {RoutesActivity.class, TrackerActivity.class, TripPlannerActivity.class,
                NearestStopsActivity.class, null, null, PreferencesActivity.class};
        int[] selected = {R.drawable.mapicon_selected, R.drawable.track_selected, R.drawable.calendar_selected,
                R.drawable.stops_selected, 0, 0, R.drawable.gear_selected};
        String[] pages = {null, null, null, null, "https://www.transit.example/Schedules/Service-Bulletins",
                "https://www.transit.example/Fares", null};
        // Header titles come from the same resource array the drawer is built from, so row i's
        // expected title is titles[i].
        String[] titles = context.getResources().getStringArray(R.array.navigation_drawer_header_array);

        for (int row = 0; row < screens.length; row++) {
            // Each row is clicked on the original Routes screen, and the intent it started is
            // taken from that screen; the started screen is only inspected, not used for the next
            // click.
            shadowOf((ListView) routes.findViewById(R.id.left_drawer)).performItemClick(row);
            Intent next = shadowOf(routes).getNextStartedActivity();
            if (screens[row] == null) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals(pages[row], next.getDataString());
                continue;
            }
            assertEquals(screens[row].getName(), next.getComponent().getClassName());
            Activity screen = start(screens[row].asSubclass(Activity.class), next);
            assertEquals(titles[row], text(screen, R.id.header_title));
            // The new screen's own drawer must mark its own row with the selected drawable. The
            // row index works as the child index here only while every row is laid out as a child
            // of the ListView.
            ImageView icon = ((ListView) screen.findViewById(R.id.left_drawer)).getChildAt(row)
                    .findViewById(R.id.drawer_cell_image);
            // The title is passed as the assertion message so a failure names the row that is
            // wrong.
            assertEquals(titles[row], selected[row], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void alertBadgeCountsAlertsAndOpensOneRowPerAlert() {
        RoutesActivity routes = start(RoutesActivity.class, fromDrawer());
        assertEquals(" 3 ", text(routes, R.id.alert_text_label));
        assertEquals(View.VISIBLE, routes.findViewById(R.id.alert_text_label).getVisibility());

        routes.findViewById(R.id.alert_layout).performClick();
        AlertsActivity alerts = start(AlertsActivity.class, shadowOf(routes).getNextStartedActivity());
        assertEquals("Alerts", text(alerts, R.id.header_title));
        ListView list = alerts.findViewById(R.id.fragment_alerts_list);
        assertEquals(Arrays.asList("Route 10 - Stop moved at High St & Main St", "Route 22 - Detour on Broad St",
                "All routes - Holiday service"), texts(list));

        // An error reply with a message and no alerts is parsed into a fresh model and pushed into
        // the fragment directly. The list must then show the single placeholder row instead of
        // staying empty.
        AlertModelArray none = new AlertModelArray(alerts);
        none.deserializeJSON("{\"bustime-response\":{\"error\":[{\"msg\":\"No service bulletins\"}]}}");
        ((AlertsFragment) alerts.getSupportFragmentManager().findFragmentById(R.id.content_frame)).populateListView(none);
        settle();
        assertEquals(Arrays.asList("There are no active alerts."), texts(list));
    }

    @Test
    public void introOnColdLaunchTogglesDontShowClosesAndLeadsToLogIn() {
        // A launcher start is a cold launch, so the intro fragment tagged "Intro" is present, and
        // with no one logged in it offers the log-in button.
        RoutesActivity routes = start(RoutesActivity.class, launcher());
        View intro = introView(routes);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.to_login_button).getVisibility());
        ImageView box = intro.findViewById(R.id.check_box_image);

        // Each click on the "don't show" row flips both the checkbox drawable and the stored
        // preference. Two clicks return to checked=false and preference=true, which proves the row
        // toggles rather than only setting.
        intro.findViewById(R.id.dont_show_layout).performClick();
        assertEquals(R.drawable.checked, shadowOf(box.getDrawable()).getCreatedFromResId());
        assertFalse(PreferencesUtil.getShowIntroPreference(context));
        intro.findViewById(R.id.dont_show_layout).performClick();
        assertEquals(R.drawable.unchecked, shadowOf(box.getDrawable()).getCreatedFromResId());
        assertTrue(PreferencesUtil.getShowIntroPreference(context));
        // After closing, the fragment must be removed from the manager, not just hidden, so the
        // lookup by tag returns null.
        intro.findViewById(R.id.close_layout).performClick();
        settle();
        assertNull(routes.getSupportFragmentManager().findFragmentByTag("Intro"));

        // Also after a rotation, which re-creates the intro.
        ActivityController<RoutesActivity> rotated = open(RoutesActivity.class, launcher());
        // Recreating rebuilds the activity, so the instance is fetched again from the controller
        // before the intro is read.
        rotated.recreate();
        settle();
        RoutesActivity again = rotated.get();
        introView(again).findViewById(R.id.to_login_button).performClick();
        settle();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        PreferencesActivity preferences = start(PreferencesActivity.class, next);
        // The log-in button leads to Preferences with the log-in fragment in the content frame,
        // not to the default preferences content.
        assertTrue(preferences.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof PreferencesLogInFragment);
    }

    /** The intro needs a cold launch and the preference on, and offers log-in only to the logged out. */
    @Test
    public void introRespectsPreferenceDrawerEntryAndLogInState() {
        // An intent with INTRO_SHOWN set, as from the drawer, never shows the intro.
        RoutesActivity viaDrawer = start(RoutesActivity.class, fromDrawer());
        assertNull(viaDrawer.getSupportFragmentManager().findFragmentByTag("Intro"));

        // Once user values are stored, the intro still appears on a cold launch, but the log-in
        // button and its description are INVISIBLE, so they keep their space in the layout.
        PreferencesUtil.logUserValues(context, "rider", "A1B2C3");
        View intro = introView(start(RoutesActivity.class, launcher()));
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.to_login_button).getVisibility());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.login_button_description).getVisibility());

        // With the preference off, even a cold launch shows no intro.
        PreferencesUtil.setShowIntroPreference(context, false);
        RoutesActivity turnedOff = start(RoutesActivity.class, launcher());
        assertNull(turnedOff.getSupportFragmentManager().findFragmentByTag("Intro"));
    }

    /** A zero hides the badge; the next non-zero count shows it again. */
    @Test
    public void badgeHiddenAtZeroShowsAgainWithTheNextCount() {
        ActivityController<RoutesActivity> controller =
                open(RoutesActivity.class, fromDrawer());
        RoutesActivity routes = controller.get();
        HeaderFragment header =
                (HeaderFragment) routes.getSupportFragmentManager().findFragmentById(R.id.header_frame);
        // A count of zero makes the badge GONE, not INVISIBLE.
        header.setAlertCount(0);
        assertEquals(View.GONE, routes.findViewById(R.id.alert_text_label).getVisibility());

        // Pausing and resuming the screen is enough to bring the badge back with the count of 3.
        controller.pause().resume();
        settle();
        assertEquals(View.VISIBLE, routes.findViewById(R.id.alert_text_label).getVisibility());
        assertEquals(" 3 ", text(routes, R.id.alert_text_label));
    }

    /**
     * Re-created after a rotation, with a Play services error dialog open, each screen keeps one
     * header, which shows the alert count, and one content screen, which the screen refreshes.
     */
    @Test
    public void aRotatedScreenKeepsOneHeaderAndOneContentScreen() {
        // The same rotation check runs for each of the six drawer screens. INTRO_SHOWN keeps the
        // intro fragment out, so only the header and content fragments should exist.
        for (Class<? extends DrawerActivity> type : Arrays.asList(RoutesActivity.class, AlertsActivity.class,
                TrackerActivity.class, TripPlannerActivity.class, NearestStopsActivity.class, PreferencesActivity.class)) {
            ActivityController<? extends DrawerActivity> controller =
                    open(type, new Intent(context, type).putExtra("INTRO_SHOWN", true));
            // A NETWORK_ERROR connection failure opens the Play services error dialog before the
            // rotation, so re-creation happens with that dialog open.
            controller.get().onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
            settle();
            controller.recreate();
            settle();
            DrawerActivity screen = controller.get();
            // Exactly two fragments must survive. A screen that added a second header or content
            // fragment on re-creation would push the count past 2. The class name is passed as the
            // message so a failure names the screen.
            assertEquals(type.getSimpleName(), 2, screen.getSupportFragmentManager().getFragments().size());
            assertEquals(type.getSimpleName(), " 3 ", text(screen, R.id.alert_text_label));
        }
    }

    /**
     * Unlike the screen harnesses, this does not report window focus; the screen is returned as
     * soon as the controller has created it.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return open(type, intent).get();
    }

    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Mirrors how the drawer opens Routes, with the intro already shown.
     */
    private Intent fromDrawer() {
        return new Intent(context, RoutesActivity.class).putExtra("INTRO_SHOWN", true);
    }

    /**
     * Assumes the intro fragment exists; when it is absent, findFragmentByTag returns null and
     * getView() throws. Tests that expect no intro check the tag directly instead.
     */
    private static View introView(RoutesActivity routes) {
        return routes.getSupportFragmentManager().findFragmentByTag("Intro").getView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts under a view, in order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
