/*
 * Maps a Google Play services ConnectionResult error code to a localized, user-readable message
 * from the app's string resources. The single static method looks the code up in a switch and
 * returns the matching resource string. Any code not listed falls back to a generic unknown-error
 * string. The private constructor keeps the class static-only.
 */
package com.gw.smart.utility;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.gw.smart.R;

/**
 * Get a user-readable string from a error code
 */
public class LocationServiceErrorMessages {

    private LocationServiceErrorMessages() {
    }

    /**
     * Needs the Context only to reach Resources, so messages follow the device locale; for example
     * NETWORK_ERROR yields the connection_error_network text.
     */
    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        String errorString;
        switch (errorCode) {

            case ConnectionResult.DEVELOPER_ERROR:
                errorString = mResources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                errorString = mResources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                errorString = mResources.getString(R.string.connection_error_invalid_account);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                errorString = mResources.getString(R.string.connection_error_license_check_failed);
                break;
            case ConnectionResult.NETWORK_ERROR:
                errorString = mResources.getString(R.string.connection_error_network);
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_needs_resolution);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                errorString = mResources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SERVICE_INVALID:
                errorString = mResources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.SERVICE_MISSING:
                errorString = mResources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_sign_in_required);
                break;
            // Any code outside the eleven listed cases, SUCCESS included, gets the generic
            // unknown-error text rather than an exception.
            default:
                errorString = mResources.getString(R.string.connection_error_unknown);
                break;
        }
        return errorString;
    }

}
