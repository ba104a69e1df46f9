/*
 * Shows a modal alert dialog with a single confirm button, built with AlertDialog.Builder. The
 * three overloads differ only in whether the title and message are resource IDs or strings. Each
 * dialog is non-cancelable, so back presses and outside taps don't dismiss it and the user must
 * press the button.
 */
package com.gw.smart.utility;

import android.app.AlertDialog;
import android.content.Context;

import com.gw.smart.R;

/**
 * Utility for displaying AlertDialog
 */
public class PopupUtil {
    public static void buildAlert(Context context, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Without this, the back button could close the alert before it is acknowledged.
        builder.setCancelable(false);
        builder.setMessage(message).setTitle(title);
        // A null listener leaves the button with its default action of closing the dialog.
        builder.setNeutralButton(R.string.alert_confirm, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void buildAlert(Context context, int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(message).setTitle(title);
        builder.setNeutralButton(R.string.alert_confirm, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void buildAlert(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(message).setTitle(title);
        builder.setNeutralButton(R.string.alert_confirm, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
