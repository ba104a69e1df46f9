/*
 * Base for the routes tests, holding the steps they share. It starts a screen with the intro
 * preference cleared and, when a user is given, that user logged in. It finds views inside the
 * fragment in content_frame, taps as a finger would, and flattens list rows into " | "-joined
 * text. It also calls the portal's favourite and schedule services over HTTP. After each test,
 * restoreFavourites puts both test accounts' favourites back to one baseline, so every test begins
 * from the same server state.
 */
package com.gw.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.utility.PreferencesUtil;

import org.json.JSONArray;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the routes tests share: starting a screen as a user (optionally logged in), reading list rows,
 * tapping, and the stand-in server's favourites, put back after every test.
 */
abstract class RoutesScreens extends AppHarness {
    /**
     * RIDER's baseline holds no favourites; COMMUTER's holds route 22 and COMMUTER_STOP on route
     * 10.
     */
    static final String RIDER = "A1B2C3";
    static final String COMMUTER = "Z9Y8X7";
    static final String COMMUTER_STOP = "Broad St & High St";
    /**
     * Must equal byte for byte the query restoreFavourites rebuilds from a saved stop: URLEncoder
     * turns spaces into + and & into %26, giving "Broad+St+%26+High+St".
     */
    static final String COMMUTER_STOP_QUERY = "&routenumber=10&scheduleday=WK&direction=Northbound&stopName=Broad+St+%26+High+St";

    <T extends FragmentActivity> T start(Class<T> screen, String user, String accessCode) {
        // Preferences are written before the screen opens, so they are already stored when it is
        // created.
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtil.setShowIntroPreference(context, false);
        // A null user writes nothing, so the screen opens with whatever login the stored
        // preferences already hold.
        if (user != null) {
            PreferencesUtil.logUserValues(context, user, accessCode);
        }
        return open(screen, null).get();
    }

    RoutesActivity startRoutes(String user, String accessCode) {
        return start(RoutesActivity.class, user, accessCode);
    }

    static Fragment shown(FragmentActivity activity) {
        // The fragment currently in content_frame; when there is none, find fails with a
        // NullPointerException.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static <T extends View> T find(FragmentActivity activity, int id) {
        // Searches only the shown fragment's view, so after any screen change a view must be
        // looked up again.
        return shown(activity).getView().findViewById(id);
    }

    /** Taps a view the way a finger can: only when it is shown and enabled. */
    void tap(View view) {
        // Fails with the message "shown" or "enabled", so a hidden or disabled control fails the
        // test instead of being clicked.
        assertTrue("shown", view.getVisibility() == View.VISIBLE);
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        settle();
    }

    /** The row a list shows at a position (headers count), drawn by its adapter. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on every call, so two calls give
        // two separate views; listeners the adapter set on a row still fire when it is tapped.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's visible texts, joined by " | ", in list order. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A list with no adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /**
     * Depth-first: an INVISIBLE or GONE view gives "" and its children are skipped, and any
     * TextView, buttons included, gives its whole text with newlines kept. Empty parts are dropped
     * so no separators are doubled: a row with "31", a hidden label and "07:15 AM" becomes "31 |
     * 07:15 AM".
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                joined.append(joined.length() > 0 ? " | " : "").append(text);
            }
        }
        return joined.toString();
    }

    /** The drawable resource a star shows. */
    static int star(View view) {
        // Reads, through Robolectric's shadow, which drawable resource the view's background was
        // created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** A GET to the stand-in server, the way the app's own requests go. */
    static String server(String path) throws Exception {
        // The server's base URL comes from the smart.portal.url system property.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("smart.portal.url") + path).openConnection();
        // A non-200 reply is read from the error stream, so a refusal returns its body as text
        // instead of throwing.
        try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String favourites(String what, String accessCode) throws Exception {
        // Callers append further query parameters after the access code, e.g. COMMUTER +
        // "&routeid=22".
        return server("/desktopmodules/smart-servicebulletins/service/" + what + ".ashx?userid=" + accessCode);
    }

    static JSONArray schedule(String route, String day, String direction) throws Exception {
        // Parameters are joined without encoding; callers pass plain codes such as "31", "SU",
        // "Northbound".
        return new JSONArray(server("/DesktopModules/SMART.Schedules/ScheduleService.ashx?route=" + route
                + "&scheduleday=" + day + "&direction=" + direction));
    }

    static String encode(String text) throws Exception {
        // Form encoding: a space becomes + and & becomes %26.
        return URLEncoder.encode(text, "UTF-8");
    }

    /** Back to the data file's favourites: none for the rider; route 22 and one stop for the commuter. */
    @After
    public void restoreFavourites() throws Exception {
        for (String code : new String[] {RIDER, COMMUTER}) {
            // Only the commuter keeps anything; every favourite the rider has is removed.
            boolean commuter = code.equals(COMMUTER);
            JSONArray routes = new JSONArray(favourites("FavoriteRoutes", code));
            for (int i = 0; i < routes.length(); i++) {
                String route = routes.getJSONObject(i).getString("RouteId");
                // Every route except the commuter's 22 is removed.
                if (!(commuter && route.equals("22"))) {
                    favourites("RemoveFavoriteRoute", code + "&routeid=" + route);
                }
            }
            JSONArray stops = new JSONArray(favourites("GetFavoriteStops", code));
            for (int i = 0; i < stops.length(); i++) {
                // Rebuilds the remove query from the server's own fields, RouterNumber spelled as
                // the server sends it, in the same order as COMMUTER_STOP_QUERY so the comparison
                // below matches the baseline stop.
                String stop = "&routenumber=" + stops.getJSONObject(i).getString("RouterNumber")
                        + "&scheduleday=" + stops.getJSONObject(i).getString("ScheduleDay")
                        + "&direction=" + stops.getJSONObject(i).getString("Direction")
                        + "&stopName=" + encode(stops.getJSONObject(i).getString("StopName"));
                if (!(commuter && stop.equals(COMMUTER_STOP_QUERY))) {
                    favourites("RemoveFavoriteStop", code + stop);
                }
            }
        }
        // A test may have removed the baseline favourites, so they are saved again; the check
        // searches the raw response text for the quoted id.
        if (!favourites("FavoriteRoutes", COMMUTER).contains("\"22\"")) {
            favourites("SaveFavoriteRoute", COMMUTER + "&routeid=22");
        }
        if (!favourites("GetFavoriteStops", COMMUTER).contains(COMMUTER_STOP)) {
            favourites("SaveFavoriteStop", COMMUTER + COMMUTER_STOP_QUERY);
        }
    }
}
