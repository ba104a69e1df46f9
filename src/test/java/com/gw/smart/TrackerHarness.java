package com.gw.smart;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.gw.smart.activity.TrackerActivity;
import com.gw.smart.model.StopPredictionModel;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.TimerTask;

/**
 * Opens the Tracker screen as the drawer does and acts on it as a user: spinners, the stop number
 * field, the View Times button, a prediction row's map button, Back.
 */
public abstract class TrackerHarness extends AppHarness {
    protected ActivityController<TrackerActivity> controller;
    protected TrackerActivity activity;

    @Before
    public void openTracker() {
        controller = open(TrackerActivity.class, null);
        activity = controller.get();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    protected void choose(int spinnerId, int position) {
        spinner(spinnerId).setSelection(position);
        settle();
    }

    protected void viewTimes(String stopNumber) {
        ((EditText) activity.findViewById(R.id.entered_stop_edit_text)).setText(stopNumber);
        activity.findViewById(R.id.view_times_button).performClick();
        settle();
    }

    protected void back() {
        activity.onBackPressed();
        settle();
    }

    protected ListView predictionList() {
        return activity.findViewById(R.id.predictions_list_view);
    }

    /** A prediction row as the list draws it: route, destination, minutes and its map button. */
    protected View row(int position) {
        return predictionList().getAdapter().getView(position, null, predictionList());
    }

    protected String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    protected StopPredictionModel prediction(int position) {
        return (StopPredictionModel) predictionList().getAdapter().getItem(position);
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected GoogleMap map() {
        return map((MapView) activity.findViewById(R.id.tracker_map));
    }

    /**
     * Runs what the screen's refresh timer runs every 30 s (a java.util.Timer keeps wall-clock
     * time, which the looper's clock does not move), then lets the replies arrive.
     */
    protected void refresh(String timerTaskField) throws Exception {
        Field field = screen().getClass().getDeclaredField(timerTaskField);
        field.setAccessible(true);
        ((TimerTask) field.get(screen())).run();
        settle();
    }
}
