/*
 * Shows a date picker opened on today's date. When the user sets a date, it sends the year, month
 * and day as a local broadcast on DATE_PICKED_FILTER for whatever receiver the host registered.
 */
package com.gw.smart.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.UUID;

public class DialogDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	 public static String DATE_PICKED_FILTER = "DATE_PICKED";

	 public static String YEAR_TAG = "YEAR_TAG";
	 public static String MONTH_TAG = "MONTH_TAG";
	 public static String DAY_TAG = "DAY_TAG";
	 public static String NOTIFICATION_ID = "NOTIFICATION_ID";
	 
	 public DialogDatePickerFragment() {}
	 
	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
	    final Calendar c = Calendar.getInstance();
	    int year = c.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based, so January is 0, and the same zero-based value comes back
	    // in onDateSet and goes into MONTH_TAG.
	    int month = c.get(Calendar.MONTH);
	    int day = c.get(Calendar.DAY_OF_MONTH);

	    return new DatePickerDialog(getActivity(), this, year, month, day);
	 }

	 @Override
	 public void onDateSet(DatePicker view, int year, int month, int day) {
		//When we finish select our date,place it in intent to send back to calling activity
		Intent intent = new Intent(DATE_PICKED_FILTER);
		// Each broadcast carries a new random id, so two picks of the same date still differ in
		// this extra.
		intent.putExtra(NOTIFICATION_ID,UUID.randomUUID().toString());
		intent.putExtra(DialogDatePickerFragment.YEAR_TAG, year);
		intent.putExtra(DialogDatePickerFragment.MONTH_TAG, month);
		intent.putExtra(DialogDatePickerFragment.DAY_TAG,day);
	
		LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
	 }
}
