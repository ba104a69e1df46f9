/*
 * Lists every route held by the hosting RoutesActivity and opens a route's stops when a row is
 * tapped. On resume it takes the activity's shared RouteSelectModelArray and fills the list at
 * once if that array is not fetching. Otherwise it waits for a local "TASK_RESULT" broadcast with
 * SOURCE "ALL_ROUTES" and fills the list then. Tapping a row stores that route on the activity and
 * replaces the content frame with a RoutesStopsFragment on the back stack.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.model.RouteSelectModel;
import com.gw.smart.model.RouteSelectModelArray;

import java.util.ArrayList;
import java.util.HashSet;

public class RoutesAllFragment extends Fragment {

    private ListView listView;
    private View listHeader;
    private RouteSelectModelArray routes;

    /**
     * Broadcast IDs already handled during the current resumed period; null while paused.
     */
    private HashSet<String> receivedIntents;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notificationIdentifier = intent.getStringExtra("NOTIFICATION_ID");
            String intentSource = intent.getStringExtra("SOURCE");
            // The null check on receivedIntents drops any broadcast that arrives after onPause has
            // cleared the set. A repeated NOTIFICATION_ID is skipped, so one fetch result rebuilds
            // the list only once.
            if (intentSource != null && receivedIntents != null && !receivedIntents.contains(notificationIdentifier)) {
                receivedIntents.add(notificationIdentifier);

                String intentMessage = intent.getStringExtra("MESSAGE");
                // Only the all-routes result rebuilds the list; other sources are recorded as
                // handled and otherwise ignored.
                if (intentSource.equals("ALL_ROUTES")) {
                    populateListView();
                }
            }
        }
    };

    public RoutesAllFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_routes_all, container, false);

        listView = (ListView)rootView.findViewById(R.id.fragment_routes_list);
        // The header is inflated once per view, so populateListView can remove and re-add this
        // same instance.
        listHeader = inflater.inflate(R.layout.header_all_routes_list, null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        // A fresh set per resume means an ID seen before a pause is handled again if it is
        // broadcast after the resume.
        receivedIntents = new HashSet<>();

        //get the all routes array from the activity
        RoutesActivity activity = (RoutesActivity)getActivity();
        // The route array belongs to the activity, so it outlives this fragment and is shared with
        // other screens; the cast requires the host to be a RoutesActivity.
        routes = activity.getRoutesSelect();

        //if the array is not refreshing, populate the list
        if (!routes.isFetchingData()) {
            // If a fetch is still running, the list is left as it is and the "ALL_ROUTES"
            // broadcast fills it later.
            populateListView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // Must follow the unregister so that a late delivery sees null and is ignored by the check
        // in onReceive.
        receivedIntents = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void populateListView() {
        // Removing before adding keeps exactly one header when this runs more than once, for
        // example on each resume and again on a broadcast.
        listView.removeHeaderView(listHeader);

        listView.addHeaderView(listHeader);

        ArrayList<RouteSelectModel> modelsList;
        // A missing array or list gives an empty adapter, so the list shows only its header and no
        // rows.
        if (routes != null && routes.getRouteSelectList() != null) {
            modelsList = routes.getRouteSelectList();
        } else {
            modelsList = new ArrayList<>();
        }
        // A new adapter is built on every call, so each refresh rereads the activity's current
        // route list.
        listView.setAdapter(new ListAdapterAllRoutes(getActivity(), R.layout.list_cell_all_routes, modelsList));
    }

    private class ListAdapterAllRoutes extends ArrayAdapter<RouteSelectModel> {
        private Context activityContext;
        private int layoutResourceId;
        private ArrayList<RouteSelectModel> routeSelectModels;

        public ListAdapterAllRoutes(Context activityContext, int layoutResourceId, ArrayList<RouteSelectModel> routeSelectModels) {
            super(activityContext, layoutResourceId, routeSelectModels);
            this.activityContext = activityContext;
            this.layoutResourceId = layoutResourceId;
            this.routeSelectModels = routeSelectModels;
        }

        public boolean isEmpty() {
            return (routeSelectModels.size() == 0);
        }

        public int getCount() {
            // Unlike isEmpty, this tolerates a null list and reports zero rows.
            return routeSelectModels != null ? routeSelectModels.size() : 0;
        }

        public RouteSelectModel getItem(int position) {
            return routeSelectModels.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AllRoutesCell cell;
            final RouteSelectModel route = getItem(position);

            if(convertView == null) {
                // The stored context must be an Activity for its inflater; populateListView passes
                // getActivity().
                LayoutInflater inflater = ((Activity)activityContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                cell = new AllRoutesCell();
                cell.text = (TextView)row.findViewById(R.id.route_cell_text);
                cell.backgroundView = row.findViewById(R.id.cell_background_view);
                row.setTag(cell);
            } else {
                cell = (AllRoutesCell)row.getTag();
            }

            cell.text.setText(route.getRouteText());
            // The listener is set again on every bind because recycled rows keep their old
            // listener, which would otherwise open the route the row showed before. Taps are taken
            // on the background view, so the header's shift of list positions does not matter.
            cell.backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //set the selected route for the activity to the selected route
                    RoutesActivity activity = (RoutesActivity) getActivity();
                    // The stops screen gets its route from the activity, so it must be set before
                    // the transaction below.
                    activity.setCurrentlySelectedRoute(route);

                    FragmentManager fragmentManager = getFragmentManager();
                    RoutesStopsFragment routesStopsFragment = new RoutesStopsFragment();
                    // Added to the back stack, so Back returns to this list; onResume then runs
                    // again and refills it.
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, routesStopsFragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
            return row;
        }

        /**
         * Holds a row's views in its tag so recycled rows skip findViewById.
         */
        private class AllRoutesCell
        {
            TextView text;
            View backgroundView;
        }
    }
}
