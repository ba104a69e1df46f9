// Stand-in for Google Play services' GooglePlayServicesUtil: the services stand-ins are built with
// the app, so they are always present; an error code still gets a plain dialog naming it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The errors a user can mend on the device: install, update, enable or reinstall the services.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /**
     * Null for SUCCESS, which is no error.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
