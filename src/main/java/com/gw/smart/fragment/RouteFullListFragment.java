package com.gw.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gw.smart.R;
import com.gw.smart.model.RouteFullListViewModel;
import com.gw.smart.model.RouteScheduleModel;
import com.gw.smart.model.RouteScheduleModelArray;
import com.gw.smart.model.RouteScheduleTimeModel;
import com.gw.smart.model.interfaces.GetScheduleListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the full bus schedule for a route in a ListView.
 * The parameters are read from the fragment's arguments bundle under these keys:
 *
 * RouteID: the route ID
 * DayID: the day ID
 * Direction: the route direction
 * Time: the time from which to list the following route stops
 * StopName: the name of the stop the time belongs to
 */
public class RouteFullListFragment extends Fragment {

    private View headerView;//the header view
    private RouteScheduleModelArray scheduleModelArray;//the array model

    private String time;
    private String stopName;
    private ListView listView;

    public RouteFullListFragment() {}

    @Override
    /*
     * Called when view is created
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_routes_full_list, container, false);

        //if no arguments were passed, show an error message
        if (getArguments() == null) {
            // Without arguments the fragment pops itself, but the rest of this method still runs
            // with an empty bundle. A schedule request is still made with empty RouteID, DayID and
            // Direction.
            Toast.makeText(
                    getActivity(),
                    "Route could not be found.",
                    Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();
        }

        //create a dummy bundle if getArguments() returns null
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        //find out what time the list should start at
        time = arguments.getString("Time", "");
        stopName = arguments.getString("StopName", "");

        //get the data for the route
        scheduleModelArray = new RouteScheduleModelArray(getActivity());
        // The list is built only when the listener reports success. On failure the list stays
        // empty and no message is shown.
        scheduleModelArray.requestDataForRouteDayAndDirection(
                arguments.getString("RouteID", ""),
                arguments.getString("DayID", ""),
                arguments.getString("Direction", ""),
                new GetScheduleListener() {

                    @Override
                    /*
                     * Notifies the fragment when the data has been retrieved. Then builds the schedule list
                     */
                    public void notify(boolean success) {
                        if (success) {
                            populateListView();
                        }
                    }
                });

        //setup listview and its header
        listView = (ListView)rootView.findViewById(R.id.list_view);
        // The header is inflated without a parent because the ListView adds it later in
        // populateListView.
        headerView = inflater.inflate(R.layout.header_full_route_schedule, null);
        headerView.findViewById(R.id.full_divider).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * Populates the listview from the scheduleModelArray given to the fragment
     */
    private void populateListView() {
        //get the index of the start time
        int scheduleIndex = scheduleModelArray.getScheduleWithName(stopName).getIndexOfTime(time);

        // The start index is the position of `time` in the schedule of the stop named stopName.
        // The same index is read from every stop, so each row shows that one trip at a different
        // stop.
        ArrayList<RouteFullListViewModel> indexedTimes = new ArrayList<>();
        //go through every stop on the route and find the time associated with the starting index
        for (RouteScheduleModel scheduleModel : scheduleModelArray.getRouteSchedules()) {
            RouteScheduleTimeModel scheduleTimeModel = scheduleModel.getTimeForIndex(scheduleIndex);
            // Stops with no time at this index (null or empty) are left out of the list.
            if (scheduleTimeModel != null && scheduleTimeModel.getTime().length() > 0) {
                //add the time to the list
                RouteFullListViewModel fullListViewModel = new RouteFullListViewModel();
                fullListViewModel.setStopName(scheduleModel.getName());
                fullListViewModel.setStopTime(scheduleTimeModel.getTime());
                fullListViewModel.setRouteNumber(scheduleTimeModel.getRouteNumber());

                indexedTimes.add(fullListViewModel);
            }
        }

        //if the layout is still attached to the activity
        if (getActivity() != null && isAdded()) {
            // Data may arrive after the fragment is detached, and the check above skips the UI
            // update then. The header is removed before it is added, so repeated loads keep
            // exactly one header.
            listView.removeHeaderView(headerView);
            listView.addHeaderView(headerView);
            listView.setAdapter(new ListAdapterFullSchedule(getActivity(), R.layout.list_cell_routes_stops, indexedTimes));
        }
    }

    private class ListAdapterFullSchedule extends ArrayAdapter<RouteFullListViewModel> {
        private int layoutResourceId;
        private ArrayList<RouteFullListViewModel> times;
        /**
         * The first row drawn whose time is not yet past becomes the next bus. After that, only
         * rows with that same time string are highlighted, until that time has passed. This state
         * depends on the order rows are first drawn.
         */
        private boolean nextFound = false;
        private String nextStop;

        public ListAdapterFullSchedule(Context context, int layoutResourceId, ArrayList<RouteFullListViewModel> times) {
            super(context, layoutResourceId, times);
            this.layoutResourceId = layoutResourceId;
            this.times = times;
            nextStop = "";
        }

        /*
         * Determine if the array is empty
         */
        public boolean isEmpty() {
            return times.size() == 0;
        }

        /*
         * Gets count of times
         */
        public int getCount() {
            return times.size();
        }

        /*
         * Get the selected list item
         */
        public RouteFullListViewModel getItem(int position) {
            return times.get(position);
        }

        /*
         * Item ids are not used
         */
        public long getItemId(int position) {
            return 0;
        }

        /*
         * Builds the cell view for a stop time
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ScheduleCell cell;
            RouteFullListViewModel currentTime = getItem(position);

            if(convertView == null) {
                // The context must be an Activity because its layout inflater is used here.
                LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                cell = new ScheduleCell();
                cell.text = (TextView)row.findViewById(R.id.main_text);
                cell.time = (TextView)row.findViewById(R.id.time_text);
                row.setTag(cell);
            } else {
                cell = (ScheduleCell)row.getTag();
            }

            String timeText = currentTime.getStopTime();

            // Text and colours are set on every call because rows are recycled. This stops an old
            // "next bus" label or colour staying on a reused row.
            cell.text.setText(currentTime.getStopName());
            cell.time.setText(timeText);

            Date currentDate = Calendar.getInstance().getTime();
            // Once the highlighted time has passed, the next upcoming time is looked for again.
            if (nextFound && getDate(nextStop).before(currentDate)) {
                nextFound = false;
            }

            //sets the text color to indicate that this next stop is the closest one from the current time
            if (getDate(currentTime.getStopTime()).before(currentDate) || (nextFound && !currentTime.getStopTime().equals(nextStop))) {
                cell.text.setTextColor(getContext().getResources().getColor(R.color.white));
                cell.time.setTextColor(getContext().getResources().getColor(R.color.white));
            } else {
                nextFound = true;
                nextStop = currentTime.getStopTime();
                cell.text.setText(getContext().getResources().getString(R.string.label_next_bus_arriving) + "\n" + currentTime.getStopName());
                cell.text.setTextColor(getContext().getResources().getColor(R.color.divider_light_green));
                cell.time.setTextColor(getContext().getResources().getColor(R.color.divider_light_green));

            }
            return row;
        }

        /*
         * Cells for efficient listview
         */
        private class ScheduleCell
        {
            TextView text;
            TextView time;
        }

        /*
         * Takes a String in the format "hh:mma" and converts it to a Date object for the current day at that time
         */
        private Date getDate(String timeString) {
            Date date;
            try {
                // Parsing "02:35PM" gives only a time of day on the epoch date. The calendar step
                // below moves it onto today's date and keeps 14:35.
                date = new SimpleDateFormat("hh:mma", Locale.US).parse(timeString);
                //set the current date on the date given
                Calendar cal = Calendar.getInstance();
                Calendar currentCal = Calendar.getInstance();
                cal.setTime(date);
                cal.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DATE));
                date = cal.getTime();
            } catch (Exception e) {
                Log.e("SMART", "", e);
                // An unparsable time falls back to "now". It is created after currentDate, so that
                // row never counts as past and can be marked as the next bus.
                date = new Date();
            }
            return date;
        }
    }
}
