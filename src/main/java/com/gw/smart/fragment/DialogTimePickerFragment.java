/*
 * Shows a time picker opened on the current hour and minute. When the user sets a time, it sends
 * the hour and minute as a local broadcast on TIME_PICKED_FILTER for the host's receiver.
 */
package com.gw.smart.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.UUID;

public class DialogTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	 public static String TIME_PICKED_FILTER = "TIME_PICKED";

	 public static String HOUR_TAG = "HOUR_TAG";
	 public static String MINUTE_TAG = "MINUTE_TAG";
	 public static String NOTIFICATION_ID = "NOTIFICATION_ID";
	 public DialogTimePickerFragment() {
	 }

	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
	    final Calendar c = Calendar.getInstance();
	    // HOUR_OF_DAY runs 0 to 23, the form TimePickerDialog takes in either display mode; e.g. 3
	    // PM is 15.
	    int hour = c.get(Calendar.HOUR_OF_DAY);
	    int minute = c.get(Calendar.MINUTE);
	
	    // The 12- or 24-hour display follows the device setting, but onTimeSet still gets the 0 to
	    // 23 hour.
	    return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	 }

	 @Override
	 public void onTimeSet(TimePicker view, int hour, int min) {
		//When we finish select our time,place it in intent to send back to calling activity
		Intent intent = new Intent(TIME_PICKED_FILTER);
		intent.putExtra(NOTIFICATION_ID,UUID.randomUUID().toString());
		intent.putExtra(DialogTimePickerFragment.HOUR_TAG,hour);
		intent.putExtra(DialogTimePickerFragment.MINUTE_TAG, min);
		
		LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
	 }
}
