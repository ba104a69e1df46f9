/*
 * Feeds hand-built JSON replies straight into the tracker models and checks what they parse and
 * compute. Because the class extends TrackerHarness, the Tracker screen is already open before
 * each test, which supplies a Context and lets the list test reach the predictions fragment. The
 * models under test are singletons (TrackerModel, RealTimeVehiclesModel) or fresh instances
 * (StopPredictionModelMap), and the broadcast test counts TASK_RESULT broadcasts sent over
 * LocalBroadcastManager.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gw.smart.fragment.TrackerPredictionsListFragment;
import com.gw.smart.model.RealTimeVehiclesModel;
import com.gw.smart.model.StopPredictionModelMap;
import com.gw.smart.model.TrackerModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The tracker's parsers and its minutes arithmetic, on fixed replies. */
@RunWith(RobolectricTestRunner.class)
public class TrackerModelsTest extends TrackerHarness {
    /**
     * An error reply with no prd or vehicle key, used to check that "no data" empties or leaves
     * out entries.
     */
    private static final String NO_DATA = "{\"bustime-response\":{\"error\":[{\"msg\":\"No data found for parameter\"}]}}";

    /**
     * Builds one prediction object. Stop id, route, direction and destination are fixed; only the
     * vehicle, stop name, timestamp and predicted time vary, and the scheduled time equals the
     * predicted time.
     */
    private static String prd(String vid, String stop, String stamp, String time) {
        return "{\"tmstmp\":\"" + stamp + "\",\"typ\":\"A\",\"stpnm\":\"" + stop + "\",\"stpid\":\"104\",\"vid\":\"" + vid
                + "\",\"rt\":\"10\",\"rtdir\":\"Northbound\",\"des\":\"High St & Hudson St\",\"prdtm\":\"" + time
                + "\",\"schdtm\":\"" + time + "\"}";
    }

    private static String reply(String key, String value) {
        return "{\"bustime-response\":{\"" + key + "\":" + value + "}}";
    }

    @Test
    public void listShowsTheWholeMinutesToEachBusAndApproachingUnderTwo() {
        // Viewing times first switches the content frame to the predictions list, so the cast of
        // screen() below holds. The model is then overwritten with the reply before the page is
        // rebuilt.
        viewTimes("999");
        // Minutes run from each prediction's timestamp to its predicted time. A stamp of 23:30
        // with an arrival of 00:45 the next day gives 75, and 10:00 to 11:01 gives 61. Going 10:00
        // to 10:02 gives 2, which stays "2 Mins". A result of 1, a result of -3, and an entry with
        // an empty timestamp all read "APPROACHING".
        TrackerModel.getInstance().deserializeJSON(reply("prd", "["
                + prd("1", "A", "20240105 23:30", "20240106 00:45") + ","
                + prd("2", "A", "20240105 10:00", "20240105 11:01") + ","
                + prd("3", "A", "20240105 10:00", "20240105 10:02") + ","
                + prd("4", "A", "20240105 10:00", "20240105 10:01") + ","
                + prd("5", "A", "20240105 10:00", "20240105 09:57") + ","
                + prd("6", "A", "", "20240105 10:05") + "]"));
        ((TrackerPredictionsListFragment) screen()).setupPageInformation();
        List<String> minutes = new ArrayList<>();
        for (int i = 0; i < predictionList().getAdapter().getCount(); i++) {
            minutes.add(rowText(i, R.id.time_text));
        }
        assertEquals(Arrays.asList("75 Mins", "61 Mins", "2 Mins", "APPROACHING", "APPROACHING", "APPROACHING"), minutes);
    }

    @Test
    public void stopPredictionsMayComeAsOneObject() {
        TrackerModel model = TrackerModel.getInstance();
        model.deserializeJSON(reply("prd", prd("1086", "Broad St & High St", "20240105 10:00", "20240105 10:07")));
        assertEquals(1, model.getNumberOfPredictions());
        assertEquals("Broad St & High St", model.getStopName());
        assertEquals("Northbound", model.getRouteDirection());
        assertEquals("1086", model.getListOfStopPredictions().get(0).getVehicleId());
    }

    @Test
    public void busPredictionsAreKeptPerBusFromOneObjectOrAListAndNoneWithoutPrd() {
        StopPredictionModelMap buses = new StopPredictionModelMap(activity);
        // Three replies go into the same map: one object for bus 1086, a four-item array for bus
        // 2201, then the no-data reply. The no-data reply must add nothing, leaving two buses.
        buses.deserializeJSON(reply("prd", prd("1086", "High St & Hudson St", "20240105 21:52", "20240105 21:55")));
        buses.deserializeJSON(reply("prd", "[" + prd("2201", "A", "20240105 21:52", "20240105 21:54") + ","
                + prd("2201", "B", "20240105 21:52", "20240105 21:57") + ","
                + prd("2201", "C", "20240105 21:52", "20240105 22:01") + ","
                + prd("2201", "D", "20240105 21:52", "20240105 22:04") + "]"));
        buses.deserializeJSON(NO_DATA);
        assertEquals(2, buses.getMapOfPredictions().size());
        assertEquals(1, buses.getNumberOfPredictionsForBusId("1086"));
        // Each info window line is the predicted time in 12-hour form followed by the stop name.
        // 21:55 becomes "09:55 PM".
        assertEquals("09:55 PM High St & Hudson St\n", buses.getInfoWindowBodyTextForBusId("1086"));
        assertEquals(4, buses.getNumberOfPredictionsForBusId("2201"));
        // Bus 2201 keeps all four predictions, but its info window lists only the first three.
        assertEquals("09:54 PM A\n09:57 PM B\n10:01 PM C\n", buses.getInfoWindowBodyTextForBusId("2201"));
    }

    @Test
    public void busPredictionsAreAllAskedForAgainOnRefresh() {
        List<String> results = new ArrayList<>();
        // Records every TASK_RESULT broadcast as "SOURCE MESSAGE" so the requests made below can
        // be counted.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("SOURCE") + " " + intent.getStringExtra("MESSAGE"));
            }
        }, new IntentFilter("TASK_RESULT"));
        StopPredictionModelMap buses = new StopPredictionModelMap(activity);
        buses.requestDataForBusIds(Arrays.asList("1000", "1200"));
        settle();
        buses.requestNewData();
        settle();
        // Across the first request for two buses and the refresh, exactly two broadcasts come from
        // PREDICTION_MODEL_MAP with RESULTS.
        assertEquals(2, Collections.frequency(results, "PREDICTION_MODEL_MAP RESULTS"));
    }

    @Test
    public void vehiclesMayComeAsOneObjectAndNoneReplacesThem() {
        RealTimeVehiclesModel vehicles = RealTimeVehiclesModel.getInstance();
        // A single vehicle object, not an array, yields one bus, with lat and lon parsed from
        // strings into the LatLng.
        vehicles.deserializeJSON(reply("vehicle", "{\"vid\":\"1086\",\"tmstmp\":\"20240105 21:52\",\"lat\":\"40.003889\","
                + "\"lon\":\"-83.000000\",\"rt\":\"10\",\"des\":\"High St & Hudson St\"}"));
        assertEquals(1, vehicles.getNumberOfBuses());
        assertEquals("1086", vehicles.getBusAtIndex(0).getVehicleID());
        assertEquals(40.003889, vehicles.getBusAtIndex(0).getLatLng().latitude, 1e-9);
        assertEquals(-83.0, vehicles.getBusAtIndex(0).getLatLng().longitude, 1e-9);
        // A vehicle with no lat or lon replaces the previous one, and its position falls back to
        // latitude 0.0.
        vehicles.deserializeJSON(reply("vehicle", "{\"vid\":\"1087\",\"tmstmp\":\"20240105 21:52\"}"));
        assertEquals(0.0, vehicles.getBusAtIndex(0).getLatLng().latitude, 0);
        // The no-data reply leaves no buses at all, rather than keeping the last ones.
        vehicles.deserializeJSON(NO_DATA);
        assertEquals(0, vehicles.getNumberOfBuses());
    }
}
