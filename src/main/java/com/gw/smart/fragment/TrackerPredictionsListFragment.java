/*
 * Shows the arrival predictions held by the shared TrackerModel as a list, optionally narrowed to
 * one route, and re-requests fresh data every 30 seconds while the fragment is resumed. onResume
 * registers a local broadcast receiver, draws the current predictions and starts the timer;
 * onPause undoes all three. The timer only asks TrackerModel for new data. The list is redrawn
 * when a broadcast with source TRACKER_MODEL arrives, through the same setupPageInformation path.
 * Tapping a row's button stores that prediction's route, direction and stop in TrackerModel, then
 * replaces this fragment with the map fragment.
 */
package com.gw.smart.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.model.StopPredictionModel;
import com.gw.smart.model.TrackerModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class TrackerPredictionsListFragment extends Fragment{

    private View rootView;
    private ListView predictionsListView;
    private TextView stopAndDirectionText;

    /**
     * Route to filter predictions by, taken from TrackerModel on each resume; null means every
     * route is shown.
     */
    private String routeId;
    private ArrayList<StopPredictionModel> listOfPredictions;

    /**
     * Bound to the looper of the thread that builds the fragment, so timer ticks run their request
     * there rather than on the Timer's own thread.
     */
    private final Handler handler = new Handler();
    private Timer timer;
    private TimerTask scanTask;
    /**
     * Notification ids already handled since the last resume; null while paused, which makes the
     * receiver ignore broadcasts.
     */
    private HashSet<String> receivedIntents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tracker_prediction_list, container, false);
        getViewReferences();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);

        // Read before the first draw below, which filters by it.
        routeId = TrackerModel.getInstance().getRouteId();

        //update the ui only when no data fetch is in progress
        if(!TrackerModel.getInstance().isFetchingData()){
            setupPageInformation();
        }

        // A fresh set per resume, so ids seen before a pause do not block broadcasts after it.
        receivedIntents = new HashSet<>();
        updatePage();
    }

    public void updatePage(){

        // Each call creates a new Timer and task; onPause cancels them, so calls must stay paired
        // with a pause or a second timer keeps firing.
        scanTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        TrackerModel.getInstance().requestNewData();
                    }
                });
            }
        };

        timer = new Timer();
        // First request 30 seconds after resume, then every 30 seconds; nothing is fetched at time
        // zero, the first draw uses data already in TrackerModel.
        timer.schedule(scanTask, 30000,30000);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // Nulling the set also makes any broadcast delivered after this point a no-op in the
        // receiver.
        receivedIntents = null;

        if(scanTask!=null){
            scanTask.cancel();
            timer.cancel();
        }
        scanTask =null;
        timer=null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Cancels only if onPause has not already cancelled and cleared the task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(scanTask!=null){
            scanTask.cancel();
            timer.cancel();
        }
    }

    public void getViewReferences(){
        stopAndDirectionText = (TextView) rootView.findViewById(R.id.stop_and_direction_text);
        predictionsListView = (ListView) rootView.findViewById(R.id.predictions_list_view);
    }

    /**
     * Clears the list, then shows either the stop name and direction with rows, or the "No
     * Predictions Found" text when the count is zero, the list is null, or no prediction matches
     * routeId.
     */
    public void setupPageInformation(){

        // Rows of an earlier refresh are dropped; populateListView sets the new ones.
        predictionsListView.setAdapter(null);
        if(TrackerModel.getInstance().getNumberOfPredictions()==0){
            stopAndDirectionText.setText("No Predictions Found");
        }else{

            listOfPredictions = TrackerModel.getInstance().getListOfStopPredictions();
            if(listOfPredictions==null){
                stopAndDirectionText.setText("No Predictions Found");
                return;
            }



            // Works on a copy so the loop can remove from one list while indexing the other; for
            // routes 10, 12, 10 and routeId 10, the result keeps the two route 10 entries in
            // order.
            if(routeId!=null) {
                ArrayList<StopPredictionModel> temp = new ArrayList<>();
                temp.addAll(listOfPredictions);

                for(int i=0;i<listOfPredictions.size();i++){

                    StopPredictionModel predictionModel =  listOfPredictions.get(i);

                    if(!predictionModel.getRoute().equals(routeId)){
                        temp.remove(predictionModel);
                    }
                }

                // A new list replaces the field, so the filtering never alters the list object
                // taken from TrackerModel.
                listOfPredictions = new ArrayList<>();
                listOfPredictions.addAll(temp);
            }

            // After filtering, the list can be empty even though TrackerModel reported
            // predictions, so the count is checked again.
            if(listOfPredictions.size()>0){

                stopAndDirectionText.setText(TrackerModel.getInstance().getStopName()+"   ( "+
                        TrackerModel.getInstance().getRouteDirection()+" ) ");
                populateListView();
            }else{
                stopAndDirectionText.setText("No Predictions Found");
            }
        }
    }

    private void populateListView(){

        // The adapter reads this list directly, so it must not be changed later without calling
        // setupPageInformation again.
        predictionsListView.setAdapter(new ListAdapterMapPredictions(getActivity(), R.layout.list_cell_map_prediction, listOfPredictions));
    }


    /**
     * Recycles rows through a holder stored in each row's tag; count, emptiness and items all come
     * from the list given to the constructor.
     */
    private class ListAdapterMapPredictions extends ArrayAdapter<StopPredictionModel> {

        private Context activityContext;
        private int layoutResourceId;
        private ArrayList<StopPredictionModel> predictions;

        public ListAdapterMapPredictions(Context c, int layoutResourceId, ArrayList<StopPredictionModel> objects) {
            super(c, layoutResourceId, objects);
            this.activityContext = c;
            this.layoutResourceId = layoutResourceId;
            predictions = objects;
        }

        public boolean isEmpty() {
            return predictions.size() == 0;
        }

        public int getCount() {
            return predictions.size();
        }

        public StopPredictionModel getItem(int position) {
            return predictions.get(position);
        }

        /**
         * Every row reports the same id, so ids cannot tell rows apart.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            final StopPredictionModel predictionModel = getItem(position);
            PredictionCell cell;

            // Inflating and looking up child views only for new rows; recycled rows reuse the
            // holder from their tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) activityContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                cell = new PredictionCell();

                cell.routeNumber = (TextView) row.findViewById(R.id.route_number_text);
                cell.timeText = (TextView) row.findViewById(R.id.time_text);
                cell.placeToPlaceText = (TextView) row.findViewById(R.id.to_to_location_text);

                cell.mapit = (Button) row.findViewById(R.id.button1);
                row.setTag(cell);

            } else {
                cell = (PredictionCell) row.getTag();
            }

            cell.routeNumber.setText(predictionModel.getRoute());
            cell.placeToPlaceText.setText(predictionModel.getDestination());

            long timeRemaining = predictionModel.calculateRemainingTime();

            // Remaining times under 2 show as "APPROACHING"; for example 1 gives "APPROACHING" and
            // 7 gives "7 Mins".
            if(timeRemaining<2){
                cell.timeText.setText("APPROACHING");
            }else{
                cell.timeText.setText(timeRemaining+" Mins");
            }

            // Set on every bind so a recycled row's button acts on the prediction now shown, not
            // the one it showed before.
            cell.setNavigationListeners(predictionModel);

            return row;
        }

        private class PredictionCell{

            TextView routeNumber;
            TextView placeToPlaceText;
            TextView timeText;

            Button mapit;

            public void setNavigationListeners(final StopPredictionModel predictionModel){

                mapit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // All TrackerModel state for the chosen prediction is set before the map
                        // fragment is created and shown.
                        TrackerModel.getInstance().getRouteStops().requestDataWithIdAndDirection(predictionModel.getRoute(), predictionModel.getRouteDirection());
                        TrackerModel.getInstance().setMapRoute(TrackerModel.getInstance().getAllRoutes().getRouteForId(predictionModel.getRoute()));
                        TrackerModel.getInstance().setDirection(predictionModel.getRouteDirection());
                        TrackerModel.getInstance().setStopPredictionModel(predictionModel);
                        viewTrackerMap();

                    }
                });
            }
        }
    }

    protected void viewTrackerMap(){

        FragmentManager fragmentManager = getFragmentManager();
        TrackerMapFragment fragment =  new TrackerMapFragment();
        // Added to the back stack so Back returns to this list.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //check if we already processed the result from the same intent
            String notificationId = intent.getStringExtra("NOTIFICATION_ID");

            // A null notification id is stored like any other, so only the first null-id broadcast
            // per resume is handled.
            if(receivedIntents!=null && !receivedIntents.contains(notificationId)){
                receivedIntents.add(notificationId);

                String source = intent.getStringExtra("SOURCE");

                if(source==null){
                    return;
                }

                // Only results from TRACKER_MODEL redraw the list; other sources are marked as
                // seen and dropped.
                if(source.equals("TRACKER_MODEL")) {

                    setupPageInformation();
                }
            }
        }
    };

}
