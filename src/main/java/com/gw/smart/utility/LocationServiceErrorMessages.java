package com.gw.smart.utility;

import android.content.Context;
import android.content.res.Resources;

import com.gw.smart.R;

/**
 * Get a user-readable string from a error code
 */
public class LocationServiceErrorMessages {

    /**
     * Only static helpers, so instances are blocked.
     */
    private LocationServiceErrorMessages() {
    }

    /**
     * Always returns a string from the given context's resources, never null.
     */
    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        String errorString;
        // Codes 1 to 11 each have their own message. Any other value, including 0 or a negative
        // number, falls to the unknown-error string.
        switch (errorCode) {

            case 10:
                errorString = mResources.getString(R.string.connection_error_misconfigured);
                break;
            case 8:
                errorString = mResources.getString(R.string.connection_error_internal);
                break;
            case 5:
                errorString = mResources.getString(R.string.connection_error_invalid_account);
                break;
            case 11:
                errorString = mResources.getString(R.string.connection_error_license_check_failed);
                break;
            case 7:
                errorString = mResources.getString(R.string.connection_error_network);
                break;
            case 6:
                errorString = mResources.getString(R.string.connection_error_needs_resolution);
                break;
            case 3:
                errorString = mResources.getString(R.string.connection_error_disabled);
                break;
            case 9:
                errorString = mResources.getString(R.string.connection_error_invalid);
                break;
            case 1:
                errorString = mResources.getString(R.string.connection_error_missing);
                break;
            case 2:
                errorString = mResources.getString(R.string.connection_error_outdated);
                break;
            case 4:
                errorString = mResources.getString(R.string.connection_error_sign_in_required);
                break;
            default:
                errorString = mResources.getString(R.string.connection_error_unknown);
                break;
        }
        return errorString;
    }

}
