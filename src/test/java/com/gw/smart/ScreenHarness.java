package com.gw.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.gw.smart.activity.DrawerActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearest-stops and trip-planner tests' device: location on and allowed, a Geocoder that
 * answers what a test sets; screens opened as the user opens them and closed after each test.
 */
@Config(shadows = ShadowAnsweringGeocoder.class)
public abstract class ScreenHarness extends AppHarness {
    private final List<ActivityController<? extends DrawerActivity>> screens = new ArrayList<>();

    @Before
    public void deviceWithLocationOn() {
        ShadowAnsweringGeocoder.byName.clear();
        ShadowAnsweringGeocoder.byLocation.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Closes the screens, so that their receivers hear no later test's replies. */
    @After
    public void closeScreens() {
        for (ActivityController<? extends DrawerActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    protected <T extends DrawerActivity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup().windowFocusChanged(true);
        screens.add(controller);
        settle();
        return controller.get();
    }

    /** The map the screen's MapView shows. */
    protected GoogleMap map(Activity screen) {
        List<GoogleMap> map = new ArrayList<>();
        ((MapView) screen.findViewById(R.id.mapview)).getMapAsync(map::add);
        settle();
        return map.get(0);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the alert on screen, which is then closed. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
