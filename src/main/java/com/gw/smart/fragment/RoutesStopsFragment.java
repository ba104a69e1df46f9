/*
 * Shows the stops of the route chosen in the hosting RoutesActivity, with spinners for direction
 * and service day and a star for marking the route as a favorite. Each onResume builds fresh
 * direction, service-day and schedule models, registers a local receiver for "TASK_RESULT"
 * broadcasts and asks for directions and days. Replies fill the spinners, then the schedule
 * request is made, and the schedule reply fills the list. Tapping a stop opens its stop times on
 * the back stack, and spinner positions are kept in fields so they are selected again when the
 * view is rebuilt after Back.
 */
package com.gw.smart.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.model.FavoriteRoutesModelArray;
import com.gw.smart.model.RouteDirectionsModel;
import com.gw.smart.model.RouteScheduleModel;
import com.gw.smart.model.RouteScheduleModelArray;
import com.gw.smart.model.RouteSelectModel;
import com.gw.smart.model.RouteServiceDaysModel;
import com.gw.smart.task.SetFavoriteTask;
import com.gw.smart.utility.PopupUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Acts as the item-selected listener for both spinners; onItemSelected tells them apart by view
 * id.
 */
public class RoutesStopsFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private TextView routeNameText;
    private Spinner directionSpinner;
    private Spinner serviceDaySpinner;
    private ListView listView;
    private View headerView;
    private ProgressBar favoriteProgress;

    private RouteSelectModel currentlySelected;
    private RouteDirectionsModel routeDirections;
    private RouteServiceDaysModel routeDays;
    private RouteScheduleModelArray scheduleModelArray;
    private ImageView favoriteImage;
    private FavoriteRoutesModelArray favoriteRoutesModelArray;
    /**
     * Notification ids already handled; it is recreated in onResume and set to null in onPause,
     * and the receiver ignores every broadcast while it is null.
     */
    private HashSet<String> receivedIntents;

    /**
     * Positions into routeDays and routeDirections; they start at 0, the first entry, and live on
     * the fragment rather than the view, so they outlast onCreateView.
     */
    private int selectedDayIndex = 0;
    private int selectedDirectionIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_routes_stops, container, false);

        Button mapViewButton = (Button) view.findViewById(R.id.map_view_button);
        mapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                RoutesMapFragment fragment = new RoutesMapFragment();
                fragment.setFromStops(true);
                // The map fragment replaces this one without being added to the back stack.
                fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        });

        favoriteImage = (ImageView) view.findViewById(R.id.favorite_image);
        favoriteProgress = (ProgressBar) view.findViewById(R.id.favorite_progress);
        routeNameText = (TextView) view.findViewById(R.id.route_name_text);
        serviceDaySpinner = (Spinner) view.findViewById(R.id.service_day_spinner);
        directionSpinner = (Spinner) view.findViewById(R.id.direction_spinner);
        listView = (ListView) view.findViewById(R.id.stops_list_view);

        // Inflated without a parent, because populateListView attaches it to the list as a header
        // row.
        headerView = inflater.inflate(R.layout.header_routes_stops, null);
        TextView text = (TextView) headerView.findViewById(R.id.main_text);
        text.setText(getResources().getString(R.string.label_stop_name));
        text = (TextView) headerView.findViewById(R.id.stop_time_text);
        // The stop list has no time column, so the header's time label is left blank.
        text.setText("");

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a chosen route the drawer switches to its first item and no receiver, models or
        // requests are set up.
        currentlySelected = ((RoutesActivity) getActivity()).getCurrentlySelectedRoute();
        if (currentlySelected == null) {
            ((DrawerActivity) getActivity()).selectItem(0, false);
            return;
        }

        favoriteRoutesModelArray = ((RoutesActivity) getActivity()).getFavoriteRoutes();
        // A favorite reply that came while paused was dropped, so the star is shown again.
        favoriteImage.setVisibility(View.VISIBLE);
        favoriteProgress.setVisibility(View.GONE);
        // While the activity is still loading favorites the star stays disabled; the
        // FAVORITE_ROUTES broadcast later enables it and runs checkFavorite.
        if (!favoriteRoutesModelArray.isFetchingData()) {
            checkFavorite();
        } else {
            favoriteImage.setEnabled(false);
        }

        routeNameText.setText(currentlySelected.getRouteText());

        // Registered before the requests below are made, so replies to them can be caught.
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        receivedIntents = new HashSet<String>();

        // New models on every resume, so each visit fetches afresh; their replies arrive as the
        // SOURCE values the receiver handles.
        routeDirections = new RouteDirectionsModel(getActivity());
        routeDays = new RouteServiceDaysModel(getActivity());
        scheduleModelArray = new RouteScheduleModelArray(getActivity());
 
        // Binds the list to the new schedule model's list so the header shows before the schedule
        // arrives.
        populateListView();
        // Both requests run together; getSchedule waits until neither is fetching, so only the
        // later of the two replies starts the schedule request.
        routeDirections.requestDataWithRouteId(currentlySelected.getRouteValue());
        routeDays.requestDataWithRouteId(currentlySelected.getRouteValue());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((RoutesActivity) getActivity()).setScheduleModelArray(scheduleModelArray);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // Any broadcast arriving after this point is dropped by the null check in the receiver.
        receivedIntents = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Updates both the id list and the id set, pushes them back to the activity and redraws the
     * star, whose tap action then becomes remove.
     */
    public void addToFavoriteRoutes(String routeId) {
        favoriteRoutesModelArray.getFavoriteRouteIds().add(routeId);
        favoriteRoutesModelArray.getFavoriteRouteSet().add(routeId);
        ((RoutesActivity) getActivity()).setFavoriteRoutes(favoriteRoutesModelArray);
        checkFavorite();
    }

    public void removeFromFavoriteRoutes(String routeId) {
        favoriteRoutesModelArray.getFavoriteRouteIds().remove(routeId);
        favoriteRoutesModelArray.getFavoriteRouteSet().remove(routeId);
        ((RoutesActivity) getActivity()).setFavoriteRoutes(favoriteRoutesModelArray);
        checkFavorite();
    }

    /**
     * Three cases: signed out gives a black star that only shows a sign-in alert; signed in gives
     * a filled star that removes or a black star that adds; signed in with no favorites array
     * leaves the star as it was.
     */
    public void checkFavorite() {
        if (!PreferencesUtil.getLoginStatus(getActivity())) {
            favoriteImage.setBackgroundResource(R.drawable.star_black);

            favoriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupUtil.buildAlert(getActivity(), R.string.alert_favorite_sign_in_required_title,
                            R.string.alert_favorite_route_sign_in_required_message);
                }
            });

        } else if (favoriteRoutesModelArray != null) {

            if (favoriteRoutesModelArray.isRouteFavorite(currentlySelected.getRouteValue())) {
                favoriteImage.setBackgroundResource(R.drawable.star);

                favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The star is hidden and disabled, with the spinner shown, until a
                        // SET_FAVORITE_TASK broadcast restores it.
                        favoriteImage.setVisibility(View.INVISIBLE);
                        favoriteImage.setEnabled(false);
                        favoriteProgress.setVisibility(View.VISIBLE);
                        String routeId = currentlySelected.getRouteValue();
                        SetFavoriteTask task = new SetFavoriteTask();
                        task.removeFavoriteRoute(getActivity(),
                                PreferencesUtil.getAccessCode(getActivity()), routeId);
                        // The local change is made at once, before the server replies; a failure
                        // broadcast reverses it.
                        removeFromFavoriteRoutes(routeId);
                    }
                });

            } else {
                favoriteImage.setBackgroundResource(R.drawable.star_black);

                favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        favoriteImage.setVisibility(View.INVISIBLE);
                        favoriteImage.setEnabled(false);
                        favoriteProgress.setVisibility(View.VISIBLE);
                        String routeId = currentlySelected.getRouteValue();
                        SetFavoriteTask task = new SetFavoriteTask();
                        task.setFavoriteRoute(getActivity(),
                                PreferencesUtil.getAccessCode(getActivity()), routeId);
                        addToFavoriteRoutes(routeId);
                    }
                });

            }
        }

    }

    /**
     * The adapter is attached before its items are added, and the kept index is selected after
     * they are; a resulting selection event only reaches getSchedule, which skips the request
     * while anything is still fetching.
     */
    public void populateDirectionsSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(adapter);
        directionSpinner.setOnItemSelectedListener(this);

        for (int i = 0; i < routeDirections.getCount(); i++) {
            adapter.add(routeDirections.getRouteDirectionTextAtIndex(i));
        }
        // Show the kept choice, which the schedule is asked for, when the view is rebuilt after Back.
        directionSpinner.setSelection(selectedDirectionIndex);

    }

    public void populateServiceDaySpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceDaySpinner.setAdapter(adapter);
        serviceDaySpinner.setOnItemSelectedListener(this);

        for (int i = 0; i < routeDays.getCount(); i++) {
            adapter.add(routeDays.getDayTextForIndex(i));
        }
        // Selects the day kept from before, or the first day on a new visit.
        serviceDaySpinner.setSelection(selectedDayIndex);

    }

    private void populateListView() {
        // Removing first stops the header from being added again each time a schedule reply
        // rebuilds the list.
        listView.removeHeaderView(headerView);
        listView.addHeaderView(headerView);
        ListAdapterStops adapter = new ListAdapterStops(getActivity(),
                R.layout.list_cell_routes_stops, scheduleModelArray.getRouteSchedules());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The ListView's own adapter counts the header row, so position 1 gives the first
                // schedule and position 0 gives the header.
                RouteScheduleModel schedule = (RouteScheduleModel) listView.getAdapter().getItem(position);
                // The header row has no schedule behind it.
                if (schedule == null) {
                    return;
                }
                ((RoutesActivity) getActivity()).setCurrentlySelectedSchedule(schedule);

                Bundle bundle = new Bundle();
                bundle.putString("RouteID", currentlySelected.getRouteValue());
                // The day is passed as its value and the direction as its text, the same pair
                // getSchedule sends with the route id.
                bundle.putString("DayID", routeDays.getDayValueForIndex(selectedDayIndex));
                bundle.putString("Direction",
                        routeDirections.getRouteDirectionTextAtIndex(selectedDirectionIndex));

                RoutesStopTimesFragment fragment = new RoutesStopTimesFragment();
                fragment.setArguments(bundle);
                // Put on the back stack so Back returns here; onResume then refetches and the kept
                // indices are reselected.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

        // An id matching neither spinner changes no index, but getSchedule still runs.
        switch (adapterView.getId()) {
            case R.id.service_day_spinner:
                selectedDayIndex = position;
                break;

            case R.id.direction_spinner:
                selectedDirectionIndex = position;
                break;

        }

        getSchedule();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Sends a request only when directions, days and schedule are all idle, so a selection made
     * while the schedule is loading starts no new request. Example: the directions reply arrives
     * while days are still loading and is skipped; the days reply then finds all three idle and
     * requests the schedule.
     */
    public void getSchedule() {
        if (!routeDays.isFetchingData() && !routeDirections.isFetchingData() &&
                !scheduleModelArray.isFetchingData()) {
            scheduleModelArray.requestDataForRouteDayAndDirection(currentlySelected.getRouteValue(),
                    routeDays.getDayValueForIndex(selectedDayIndex),
                    routeDirections.getRouteDirectionTextAtIndex(selectedDirectionIndex));
        }

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is used to handle each notification once, and SOURCE selects which task
            // replied.
            String id = intent.getStringExtra("NOTIFICATION_ID");
            String source = intent.getStringExtra("SOURCE");

            // Each notification is handled only once
            if (source != null && receivedIntents != null && !receivedIntents.contains(id)) {
                receivedIntents.add(id);
                String message = intent.getStringExtra("MESSAGE");

                // "RESULTS" is success; any other message goes to the failure branch, which acts
                // only on favorite calls.
                if (message.equals("RESULTS")) {

                    if (source.equals("ROUTE_DIRECTIONS")) {
                        // Fills the spinner first, so getSchedule can read the chosen direction
                        // text.
                        populateDirectionsSpinner();
                        getSchedule();

                    } else if (source.equals("ROUTE_SERVICE_DAYS")) {
                        populateServiceDaySpinner();
                        getSchedule();

                    } else if (source.equals("ROUTE_SCHEDULE")) {
                        // Rebuilds the list over the schedule model's list after it has been
                        // filled.
                        populateListView();

                    } else if (source.equals("SET_FAVORITE_TASK")) {
                        // Only the star's look is restored here; the icon and tap action were
                        // already switched when it was tapped.
                        favoriteImage.setVisibility(View.VISIBLE);
                        favoriteImage.setEnabled(true);
                        favoriteProgress.setVisibility(View.GONE);

                    } else if (source.equals("FAVORITE_ROUTES")) {
                        // Favorites finished loading in the activity, so the fresh copy is read
                        // before the star is redrawn.
                        favoriteRoutesModelArray =
                                ((RoutesActivity) getActivity()).getFavoriteRoutes();
                        favoriteImage.setEnabled(true);
                        checkFavorite();
                    }

                } else {

                    if (source.equals("SET_FAVORITE_TASK")) {
                        // On a failed favorite call, undo the local change, which puts back the
                        // icon and tap action from before the tap: a failed add goes back to the
                        // black star and a failed remove goes back to the filled star. The extra
                        // defaults to treating the call as an add.
                        boolean addingFavorite = intent.getBooleanExtra(
                                "ADDING_FAVORITE", true);
                        favoriteImage.setVisibility(View.VISIBLE);
                        favoriteImage.setEnabled(true);
                        favoriteProgress.setVisibility(View.GONE);

                        if (addingFavorite) {
                            removeFromFavoriteRoutes(currentlySelected.getRouteValue());
                        } else {
                            addToFavoriteRoutes(currentlySelected.getRouteValue());
                        }

                    } 
                }

            }

        }
    };

    /**
     * Serves rows straight from the schedule list it is given, the same list the superclass holds.
     */
    private class ListAdapterStops extends ArrayAdapter<RouteScheduleModel> {

        private Context activityContext;
        private int layoutResourceId;
        private ArrayList<RouteScheduleModel> routeScheduleModels;

        public ListAdapterStops(Context activityContext,
                int layoutResourceId, ArrayList<RouteScheduleModel> routeScheduleModels) {

            super(activityContext, layoutResourceId, routeScheduleModels);
            this.activityContext = activityContext;
            this.layoutResourceId = layoutResourceId;
            this.routeScheduleModels = routeScheduleModels;
        }

        public boolean isEmpty() {
            return routeScheduleModels.size() == 0;
        }

        public int getCount() {
            return routeScheduleModels.size();
        }

        public RouteScheduleModel getItem(int position) {
            return routeScheduleModels.get(position);
        }

        public long getItemId(int position) {
            // Each row gets id 0; the click handler goes by position, not id.
            return 0;
        }

        /**
         * Reuses recycled rows, keeping their views in a ScheduleCell tag so each row's children
         * are looked up only once.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            RouteScheduleModel routeScheduleModel = getItem(position);
            ScheduleCell scheduleCell;

            if (convertView == null) {
                // The context must be an Activity to get its inflater; this fragment passes
                // getActivity().
                LayoutInflater inflater = ((Activity) activityContext).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                scheduleCell = new ScheduleCell();
                scheduleCell.text = (TextView) convertView.findViewById(R.id.main_text);
                scheduleCell.arrow = (ImageView) convertView.findViewById(R.id.arrow_image);

                convertView.setTag(scheduleCell);
            } else {
                scheduleCell = (ScheduleCell) convertView.getTag();
            }

            // Set on every bind, because a recycled row may come from any earlier position.
            scheduleCell.arrow.setVisibility(View.VISIBLE);
            scheduleCell.text.setText(routeScheduleModel.getName());

            return convertView;
        }

        /**
         * Holder for one row's views, stored as the row's tag.
         */
        private class ScheduleCell {

            TextView text;
            ImageView arrow;
        }
    }

}
