package com.gw.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Shared set-up of the app's tests and of the start: the stand-in server on 127.0.0.1, the
 * settings that point the app at it, a way to let the app's requests and replies run, and the
 * screens a test opens, closed after it so that their receivers and timers hear no later test.
 */
public abstract class AppHarness {
    static {
        if (System.getProperty("smart.portal.url") == null) {
            String url = "http://127.0.0.1:" + StandInServer.start(0).getPort();
            System.setProperty("smart.portal.url", url);
            System.setProperty("smart.google.url", url);
        }
    }

    private PausedExecutorService background;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void holdBackgroundWork() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the waiting AsyncTasks and the main looper until neither has work left. */
    protected void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** Opens a screen as the app starts it (a null intent: as the launcher does) and settles. */
    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    /** Leaves the screens as a user leaving the app does, which stops their receivers and timers. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** The system's permission screen answers the location permission request the screen made. */
    protected void answerPermission(Activity screen, int result) {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, names);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(screen.getApplication()).grantPermissions(names);
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        settle();
    }

    /** The map a MapView shows: the stand-in keeps what the app put on it. */
    protected GoogleMap map(MapView view) {
        List<GoogleMap> map = new ArrayList<>();
        view.getMapAsync(map::add);
        settle();
        return map.get(0);
    }
}
