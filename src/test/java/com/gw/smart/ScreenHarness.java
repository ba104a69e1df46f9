package com.gw.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.gw.smart.activity.DrawerActivity;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The nearest-stops and trip-planner tests' device: location on and allowed, a Geocoder that
 * answers what a test sets; screens opened as the user opens them and closed after each test.
 */
@Config(shadows = ShadowAnsweringGeocoder.class)
public abstract class ScreenHarness extends AppHarness {
    @Before
    public void deviceWithLocationOn() {
        ShadowAnsweringGeocoder.byName.clear();
        ShadowAnsweringGeocoder.byLocation.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected <T extends DrawerActivity> T open(Class<T> screen) {
        return open(screen, null).windowFocusChanged(true).get();
    }

    /** The map the screen's MapView shows. */
    protected GoogleMap map(Activity screen) {
        return map((MapView) screen.findViewById(R.id.mapview));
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

    /** The device's last known location is the Ohio Statehouse, and the Geocoder knows its address. */
    protected static void standAtTheStatehouse() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9612);
        here.setLongitude(-82.999);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ShadowAnsweringGeocoder.byLocation.add(
                ShadowAnsweringGeocoder.address(39.9612, -82.999, "Columbus", "Ohio Statehouse", "1 Capitol Square"));
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
