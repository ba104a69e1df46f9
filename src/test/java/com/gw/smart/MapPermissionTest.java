package com.gw.smart;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.gw.smart.utility.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 29 on the tracker's map: asking for the location permission and the my-location layer. */
@RunWith(RobolectricTestRunner.class)
public class MapPermissionTest extends TrackerHarness {
    @Test
    public void mapAsksThroughItsScreenAndShowsMyLocationOnlyWhenAllowed() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        viewTimes("104");
        row(0).findViewById(R.id.button1).performClick();
        settle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_location_permission), shadowOf(rationale).getTitle().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(map().isMyLocationEnabled());

        // Opened again it asks at once; the answer comes before the map is ready and goes to the
        // map screen, which then shows the layer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        back();
        row(0).findViewById(R.id.button1).performClick();
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(map().isMyLocationEnabled());

        // Allowed while the map is open: the layer comes on at once.
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        reopenMap();
        assertFalse(map().isMyLocationEnabled());
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(map().isMyLocationEnabled());

        // No layer with the "show location" preference off, or with the device's location off.
        PreferencesUtil.setShowLocationPreference(activity, false);
        reopenMap();
        assertFalse(map().isMyLocationEnabled());
        PreferencesUtil.setShowLocationPreference(activity, true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        reopenMap();
        assertFalse(map().isMyLocationEnabled());
    }

    private void reopenMap() {
        back();
        row(0).findViewById(R.id.button1).performClick();
        settle();
    }
}
