/*
 * Wraps one private SharedPreferences file with static getters and setters for login details, GCM
 * registration state, display toggles and the last tracker selection. Every method opens the same
 * file through getSharedPreferences. Writers use apply(), so later reads in the process see
 * changes at once while the disk write happens asynchronously. The GCM registration ID is stored
 * together with the app version code so that getGcmRegistrationId can discard it after an upgrade.
 * Getters return fixed defaults when a key was never written.
 */
package com.gw.smart.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Stores user preferences and user-entered values
 */
public class PreferencesUtil {
    private static final String PREF_PACKAGE = "com.gw.smart";
    /**
     * The file name is built from the package string as com.gw.smart.SHARED_PREFERENCES, and
     * changing it would leave every stored value behind in the old file.
     */
    private static final String PREF_FILE_KEY = PREF_PACKAGE + ".SHARED_PREFERENCES";

    private static final String LOGIN_STATUS = "LOGIN_STATUS";
    private static final String ACCESS_CODE = "ACCESS_CODE";
    private static final String USER_NAME = "USER_NAME";
    private static final String REGISTRATION_ID = "REGISTRATION_ID";
    private static final String APP_VERSION = "APP_VERSION";
    private static final String REGISTERED_ON_BACKEND = "REGISTERED_ON_BACKEND";

    private static final String SHOW_LOCATION = "SHOW_LOCATION_ON_MAP";
    private static final String SHOW_INTRO = "SHOW_INTRO_SCREEN";
    private static final String PUSH_NOTIFICATION = "RECEIVE_PUSH_NOTIFICATIONS";

    private static final String SAVED_ROUTE_INDEX = "ROUTE_INDEX";
    private static final String SAVED_DIRECTION_INDEX = "DIRECTION_INDEX";
    private static final String SAVED_STOP_INDEX = "STOP_INDEX";
    private static final String SAVED_SPINNERS_SET = "SPINNERS_SET";
    private static final String SAVED_ENTERED_STOP = "ENTERED_STOP";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);
    }

    public static boolean getLoginStatus(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(LOGIN_STATUS, false);
    }

    public static String getAccessCode(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Returns an empty string, never a null default, when no code was stored or after
        // removeLoggedUserValues.
        return prefs.getString(ACCESS_CODE, "");
    }

    public static boolean isRegisteredInBackend(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(REGISTERED_ON_BACKEND, false);
    }

    public static String getGcmRegistrationId(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String registrationId = preferences.getString(REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            Log.d("SMART", "Registration not found.");
            return "";
        }
        // An ID stored under a different app version is treated as missing.
        int registeredVersion = preferences.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // The MIN_VALUE default means an ID stored without a version never matches a real
        // versionCode; for example, an ID saved at version 3 read under version 4 returns empty,
        // as if no ID existed.
        if (registeredVersion != currentVersion) {
            Log.d("SMART", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Unlike getGcmRegistrationId, this returns the stored ID without the version check, so the ID
     * can come from an older app version.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(REGISTRATION_ID, "");
    }

    /**
     * Stores the registration ID and the app versionCode in the shared
     * preferences.
     */
    public static void storeGcmRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(context);
        int appVersion = getAppVersion(context);
        Log.d("SMART", "Saving registration id on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID, regId);
        // The ID and its version go in one edit, so they are applied together.
        editor.putInt(APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * @return Application's version code from the manifest.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the manifest integer that getGcmRegistrationId compares with the
            // stored APP_VERSION.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SMART", "could not get package name: ", e);
            // The checked lookup failure is rethrown unchecked, so it propagates out of both
            // storeGcmRegistrationId and getGcmRegistrationId.
            throw new RuntimeException("Count not get package name: " + e);
        }
    }

    public static void setRegisteredOnBackend(Context context, boolean value) {
        final SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(REGISTERED_ON_BACKEND, value);
        editor.apply();
    }

    public static void logUserValues(Context context, String userName, String accessCode) {
        final SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_NAME, userName);
        editor.putString(ACCESS_CODE, accessCode);
        // The login flag is written in the same edit as the name and code, so all three change
        // together.
        editor.putBoolean(LOGIN_STATUS, true);
        editor.apply();
    }

    public static void removeLoggedUserValues(Context context) {
        final SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The keys are removed rather than blanked, so getAccessCode falls back to its empty
        // default; LOGIN_STATUS is set false, which reads the same as its missing-key default.
        editor.remove(USER_NAME);
        editor.remove(ACCESS_CODE);
        editor.putBoolean(LOGIN_STATUS, false);
        editor.apply();
    }

    public static void setShowLocationPreference(Context context, boolean value) {
        final SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_LOCATION, value);
        editor.apply();
    }

    public static boolean getShowLocationPreference(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Defaults to true, so location is shown until the user turns it off.
        return prefs.getBoolean(SHOW_LOCATION, true);
    }

    public static void setShowIntroPreference(Context context, boolean value) {
        final SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_INTRO, value);
        editor.apply();
    }

    public static boolean getShowIntroPreference(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Also defaults to true, so the intro shows until it is explicitly set false.
        return prefs.getBoolean(SHOW_INTRO, true);
    }

    public static void setSavedTrackerPreferences(Context context, int routeIndex,
                                                  int directionIndex, int stopIndex,
                                                  boolean spinnersSet, String enteredStop) {
        final SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // All five tracker fields share one edit, so they are applied as a set; when nothing was
        // saved, the index getters return 0, spinnersSet returns false and the entered stop
        // returns an empty string.
        editor.putInt(SAVED_ROUTE_INDEX, routeIndex);
        editor.putInt(SAVED_DIRECTION_INDEX, directionIndex);
        editor.putInt(SAVED_STOP_INDEX, stopIndex);
        editor.putBoolean(SAVED_SPINNERS_SET, spinnersSet);
        editor.putString(SAVED_ENTERED_STOP, enteredStop);
        editor.apply();
    }

    public static int getSavedRouteIndex(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(SAVED_ROUTE_INDEX, 0);
    }

    public static int getSavedDirectionIndex(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(SAVED_DIRECTION_INDEX, 0);
    }

    public static int getSavedStopIndex(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(SAVED_STOP_INDEX, 0);
    }

    public static boolean getSavedSpinnersSet(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(SAVED_SPINNERS_SET, false);
    }

    public static String getSavedEnteredStop(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(SAVED_ENTERED_STOP, "");
    }

    public static void setPushNotificationPreference(Context context, boolean value) {
        final SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PUSH_NOTIFICATION, value);
        editor.apply();
    }

    public static boolean getPushNotificationPreference(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Push notifications default to off, unlike the location and intro toggles.
        return prefs.getBoolean(PUSH_NOTIFICATION, false);
    }
}
