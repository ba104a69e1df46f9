/*
 * Lists a route's steps in a ListView under a header row and ends with a row for the destination.
 * onCreateView inflates the layout, wires the button that swaps back to the map fragment and
 * inflates the header on its own. Each onResume takes the route from the trip planner activity's
 * container, or hands control to the drawer activity when there is none. It then fills the header,
 * attaches it and sets a new adapter. The adapter reports one row more than there are steps and
 * uses that last row for the end address and arrival time.
 */
package com.gw.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.TripPlannerActivity;
import com.gw.smart.model.GoogleRouteModel;
import com.gw.smart.model.GoogleRouteModelContainer;
import com.gw.smart.model.GoogleRouteStepModel;

import java.util.ArrayList;

public class TripPlannerRouteViewFragment extends Fragment
{
    private ListView listView;
    private TextView headerText;
    private TextView subHeaderText;
    private View headerView;
    private GoogleRouteModel routeModel;

    public TripPlannerRouteViewFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_trip_planner_route_view, container, false);

        Button button = (Button)root.findViewById(R.id.map_view_button);
        button.setOnClickListener(mapViewClick);
        listView = (ListView)root.findViewById(R.id.route_list_view);

        // The header is inflated without a parent because the ListView takes it in onResume.
        headerView = inflater.inflate(R.layout.header_trip_planner_route_view, null);
        headerText = (TextView)headerView.findViewById(R.id.trip_planner_text);
        subHeaderText = (TextView)headerView.findViewById(R.id.trip_planner_sub_text);

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        GoogleRouteModelContainer container = getRouteModelContainer();
        routeModel = container.getRouteModel();

        // With no route, the drawer activity selects its item 2 and nothing is bound.
        if (routeModel == null) {
            DrawerActivity activity = (DrawerActivity)getActivity();
            activity.selectItem(2, false);
            return;
        }

        // For example, a duration of "35 mins" gives the header "About 35 mins".
        headerText.setText("About " + routeModel.getDuration());
        subHeaderText.setText(routeModel.getStartAddress());
        // Removing the header before adding it leaves one header after repeated resumes, and it is
        // attached before the adapter is set.
        listView.removeHeaderView(headerView);
        listView.addHeaderView(headerView);
        // A new adapter is built on every resume, so the list matches the route read above.
        listView.setAdapter(new ListAdapterRouteView(getActivity(), R.layout.list_cell_trip_planner_route_view, routeModel.getSteps()));
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

    }

    /**
     * Replaces the content frame with a new map fragment; the transaction is not added to the back
     * stack.
     */
    private View.OnClickListener mapViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            FragmentManager fragmentManager = getFragmentManager();
            TripPlannerMapViewFragment fragment = new TripPlannerMapViewFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    };

    public GoogleRouteModelContainer getRouteModelContainer()
    {
        TripPlannerActivity activity = (TripPlannerActivity)getActivity();
        return activity.getRouteModelContainer();
    }

    /**
     * Binds one row per step, and one last row for the destination, with cached views reused
     * through each row's tag.
     */
    private class ListAdapterRouteView extends ArrayAdapter<GoogleRouteStepModel>
    {
        private int layoutResourceId;
        private Context activityContext;
        /**
         * Used for the row count and for indexing; the final extra row has no entry here.
         */
        private ArrayList<GoogleRouteStepModel> stepModels;

        public ListAdapterRouteView(Context context, int resource, ArrayList<GoogleRouteStepModel> models)
        {
            super(context, resource, models);
            activityContext = context;
            layoutResourceId = resource;
            stepModels = models;
        }

        @Override
        public boolean isEmpty()
        {
            // With no steps this reports empty, even though getCount still gives one row, the
            // destination row.
            return stepModels.size() == 0;
        }

        // one extra row at the end shows the destination
        @Override
        public int getCount()
        {
            // For example, 3 steps give 4 rows: positions 0 to 2 are steps and position 3 is the
            // destination.
            return stepModels.size() + 1;
        }

        @Override
        public long getItemId(int i)
        {
            // Every row has the id 0.
            return 0;
        }

        @Override
        public GoogleRouteStepModel getItem(int i)
        {
            // Valid only below stepModels.size(); getView checks this before calling it for the
            // destination row.
            return stepModels.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            RouteCell holder = null;
            GoogleRouteStepModel stepModel = null;

            // The ListView wraps this adapter for the header row, so position 0 here is the first
            // step and not the header.
            if (position < stepModels.size())
                stepModel = getItem(position);

            // New rows are inflated and their three views are cached in a RouteCell; recycled rows
            // get their cache back from the tag.
            if (row == null) {
                // The context must be an Activity for this cast; the fragment passes
                // getActivity().
                LayoutInflater inflater = ((Activity)activityContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new RouteCell();
                holder.text = (TextView) row.findViewById(R.id.trip_planner_text);
                holder.subText = (TextView) row.findViewById(R.id.trip_planner_sub_text);
                holder.icon = (ImageView) row.findViewById(R.id.trip_planner_image_icon);
                row.setTag(holder);

            } else {
                holder = (RouteCell) row.getTag();
            }

            if (stepModel != null) {
                if (stepModel.getTravelMode() == GoogleRouteStepModel.TravelMode.WALKING) {
                    holder.icon.setBackgroundResource(R.drawable.walk);
                    holder.text.setText(stepModel.getInstructions());
                    holder.subText.setText(stepModel.getSubText());
                } else if (stepModel.getTravelMode() == GoogleRouteStepModel.TravelMode.TRANSIT) {
                    holder.icon.setBackgroundResource(R.drawable.bus_blue);
                    // Transit rows put the bus short name before the instructions; for example,
                    // "461" gives "461 " followed by the instructions.
                    holder.text.setText(stepModel.getBusShortName() + " " + stepModel.getInstructions() );
                    holder.subText.setText(stepModel.getSubText());
                }
            } else {
                // The destination row shows the marker icon, the end address and the arrival time.
                holder.icon.setBackgroundResource(R.drawable.marker);
                holder.text.setText(routeModel.getEndAddress());
                holder.subText.setText(routeModel.getArrivalTime());
            }

            return row;
        }

        /**
         * Holds the row's views so that recycled rows skip findViewById.
         */
        private class RouteCell
        {
            TextView text;
            TextView subText;
            ImageView icon;
        }
    }

}
