package com.gw.smart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * Shared set-up of the app's tests and of the start: the stand-in server on 127.0.0.1, the
 * settings that point the app at it, and a way to let the app's requests and replies run.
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
}
