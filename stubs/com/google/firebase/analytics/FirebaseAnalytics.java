// Stand-in for Firebase Analytics: reports to no server; keeps the current screen name and logs it.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private String currentScreen;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * A null class override stands for the activity's own class name.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        Log.i("FirebaseAnalytics", "current screen: " + currentScreen + " (" + screenClass + ")");
    }
}
