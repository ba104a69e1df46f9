/*
 * Shows a list of the user's favorite routes and favorite stops, each section framed by a header
 * and a "view all" footer, and moves to the next screen when a row is tapped. The hosting activity
 * supplies the route, favorite-route and favorite-stop models in onResume, and prepareListView
 * flattens them into one mixed list of markers and models. The adapter picks a cell layout by the
 * exact class of each item. A local broadcast receiver, registered from onResume to onPause,
 * rebuilds the list when a background task reports that favorite routes or stops have changed.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.activity.DrawerActivity;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.model.FavoriteRoutesModelArray;
import com.gw.smart.model.FavoriteStopModel;
import com.gw.smart.model.FavoriteStopsModelArray;
import com.gw.smart.model.RouteSelectModel;
import com.gw.smart.model.RouteSelectModelArray;

import java.util.ArrayList;
import java.util.HashSet;

public class RoutesFavoriteFragment extends Fragment {

    /**
     * Route lookup, favorite-route and favorite-stop models, taken from RoutesActivity on every
     * onResume; prepareListView reads all three, so it must not run before the first onResume.
     */
    private RouteSelectModelArray routes;
    private FavoriteRoutesModelArray favoriteRoutes;
    private FavoriteStopsModelArray favoriteStops;

    private ListView listView;

    /**
     * Read only in onCreate, so setShowIntro must be called before the fragment is created to have
     * any effect.
     */
    private boolean showIntro = false;

    // Intent receiver
    private BroadcastReceiver broadcastReceiver;
    /**
     * Ids of broadcasts already handled; a fresh set is made on each resume and it is null while
     * paused, which makes the receiver ignore everything.
     */
    private HashSet<String> receivedIntents;

    public RoutesFavoriteFragment() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is used to skip repeated deliveries; a null id is stored like any other
                // value, so after one intent without an id, later ones without an id are skipped
                // too.
                String intentUUID = intent.getStringExtra("NOTIFICATION_ID");
                String intentType = intent.getStringExtra("SOURCE");

                if ((intentType != null)
                        && (receivedIntents != null)
                        && !receivedIntents.contains(intentUUID)) {
                    receivedIntents.add(intentUUID);
                    String message = intent.getStringExtra("MESSAGE");

                    // Either kind of change rebuilds the whole list, because both sections are
                    // rebuilt together in prepareListView.
                    if (intentType.equals("FAVORITE_ROUTES")) {
                        prepareListView();

                    } else if (intentType.equals("FAVORITE_STOPS")) {
                        prepareListView();

                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display quick-intro dialog when requested
        if (showIntro) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The host is cast to DrawerActivity here, while onResume casts it to RoutesActivity,
            // so the host must be both.
            IntroDialogFragment idf =
                    IntroDialogFragment.newInstance((DrawerActivity)getActivity());
            idf.show(ft, "Intro");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_routes_favorite, container, false);

        // Kept so prepareListView can swap in a new adapter each time the data changes.
        listView = (ListView) rootView.findViewById(R.id.fragment_routes_list);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Intents
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        // Only "TASK_RESULT" actions reach the receiver; other filtering happens on the SOURCE
        // extra in onReceive.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        receivedIntents = new HashSet<String>();

        // The models are fetched again on each resume, so the list reflects whatever instances the
        // activity holds now.
        routes = ((RoutesActivity) getActivity()).getRoutesSelect();
        favoriteRoutes = ((RoutesActivity) getActivity()).getFavoriteRoutes();
        favoriteStops = ((RoutesActivity) getActivity()).getFavoriteStops();

        prepareListView();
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

        // Intents
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // Nulling the set both frees it and acts as the paused flag checked in onReceive.
        receivedIntents = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    // Sub-Fragment Navigation

    public void toAllRoutes() {
        FragmentManager fm = getFragmentManager();
        RoutesAllFragment nextFragment = new RoutesAllFragment();
        // Added to the back stack so Back returns to this favorites list.
        fm.beginTransaction().replace(R.id.content_frame, nextFragment).addToBackStack(null).commit();
    }

    public void toAllStops() {
        ((RoutesActivity)getActivity()).toNearestStops();
    }


    // List View

    public void prepareListView() {
        // Builds the flat item list: header, routes, footer, header, stops, footer. With two
        // favorite routes and one favorite stop loaded this gives 7 items; while data is loading,
        // a section shows only its header and footer.
        ArrayList<Object> objects = new ArrayList<Object>();

        // Favorite Routes Section
        objects.add(new HeaderFootMarker(MarkerType.HEADER, SectionType.ROUTES));

        // Routes are listed only when both the route lookup and the favorite ids are loaded, since
        // each favorite id is resolved through routes.getRouteForId.
        if (!routes.isFetchingData() && !favoriteRoutes.isFetchingData()) {
            for (int i = 0; i < favoriteRoutes.getFavoriteRouteIds().size(); i++) {
                objects.add(routes.getRouteForId(favoriteRoutes.getFavoriteRouteForIndex(i)));
            }
        }

        objects.add(new HeaderFootMarker(MarkerType.FOOTER, SectionType.ROUTES));

        // Favorite Stops Section
        objects.add(new HeaderFootMarker(MarkerType.HEADER, SectionType.STOPS));

        if (!favoriteStops.isFetchingData()) {
            for (int i = 0; i < favoriteStops.getFavoriteStops().size(); i++) {
                objects.add(favoriteStops.getFavoriteStopForIndex(i));
            }
        }

        objects.add(new HeaderFootMarker(MarkerType.FOOTER, SectionType.STOPS));

        // Update adapter object
        listView.setAdapter(new ListAdapterFavoriteRoutes(getActivity(), R.layout.list_cell_favorite_routes, objects));
    }

    public void setShowIntro(boolean value) {
        showIntro = value;
    }


    // Marks sections and list markers

    public static enum SectionType {
        ROUTES,
        STOPS
    }

    public static enum MarkerType {
        HEADER,
        FOOTER
    }

    // Marks a section header or footer entry in the list

    private class HeaderFootMarker {
        private MarkerType marker;
        private SectionType section;

        public HeaderFootMarker(MarkerType marker, SectionType section) {
            this.marker = marker;
            this.section = section;
        }

        public MarkerType getMarker() {
            return marker;
        }

        public SectionType getSection() {
            return section;
        }
    }


    // List view Adapter

    private class ListAdapterFavoriteRoutes extends ArrayAdapter<Object> {

        private Context context;
        private int layoutResourceId;
        private ArrayList<Object> models;

        public ListAdapterFavoriteRoutes(Context context, int layoutResourceId, ArrayList<Object> models) {
            super(context, layoutResourceId, models);

            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.models = models;
        }

        @Override
        public boolean isEmpty() {
            // As built by prepareListView the list always holds the four section markers, so this
            // is never true there.
            return (models.size() == 0);
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int id) {
            return models.get(id);
        }

        @Override
        public long getItemId(int id) {
            // Every row reports the same id; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = this.getItem(position);

            View v = convertView;

            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            // Exact class comparison, not instanceof, decides which cell type to build; an item of
            // any other class falls through and the recycled view is returned as is.
            if (o.getClass() == HeaderFootMarker.class) {
                HeaderFootMarker marker = (HeaderFootMarker) o;

                if (marker.getMarker() == MarkerType.HEADER) {

                    FavoriteHeader header;

                    // Reuse view or initialize header cell view
                    if (v != null && v.getTag().getClass() == FavoriteHeader.class) {
                        header = (FavoriteHeader) v.getTag();
                    } else {
                        v = inflater.inflate(R.layout.header_cell_favorite_routes, parent, false);

                        header = new FavoriteHeader();
                        header.text = (TextView) v.findViewById(R.id.header_text);
                        header.dividerBlue = (ImageView) v.findViewById(R.id.header_image_blue);
                        header.dividerGreen = (ImageView) v.findViewById(R.id.header_image_green);
                    }

                    // Routes headers show the green divider and stops headers the blue one; both
                    // visibilities are set each time because a recycled header may come from the
                    // other section.
                    if (marker.getSection() == SectionType.ROUTES) {
                        header.dividerGreen.setVisibility(View.VISIBLE);
                        header.dividerBlue.setVisibility(View.INVISIBLE);
                        header.text.setText(R.string.label_favorite_routes);
                    } else if (marker.getSection() == SectionType.STOPS) {
                        header.dividerGreen.setVisibility(View.INVISIBLE);
                        header.dividerBlue.setVisibility(View.VISIBLE);
                        header.text.setText(R.string.label_favorite_stops);
                    }

                    v.setTag(header);
                } else if (marker.getMarker() == MarkerType.FOOTER) {
                    FavoriteFooter footer;

                    // Reuse view or initialize footer cell view
                    if (v != null && v.getTag().getClass() == FavoriteFooter.class) {
                        footer = (FavoriteFooter) v.getTag();
                    } else {
                        v = inflater.inflate(R.layout.footer_cell_favorite_routes, parent, false);

                        footer = new FavoriteFooter();
                        footer.text = (TextView) v.findViewById(R.id.route_cell_text);
                        footer.backgroundView = v.findViewById(R.id.cell_background_view);
                    }

                    if (marker.getSection() == SectionType.ROUTES) {
                        footer.text.setText(R.string.label_view_routes);
                        footer.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.divider_green));
                        // The click listener is reset on every bind so a recycled footer always
                        // leads to the section it now shows.
                        footer.backgroundView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                toAllRoutes();
                            }
                        });
                    } else if (marker.getSection() == SectionType.STOPS) {
                        footer.text.setText(R.string.label_view_stops);
                        footer.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.divider_blue));
                        footer.backgroundView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                toAllStops();
                            }
                        });
                    }

                    v.setTag(footer);
                }
            }
            else if (o.getClass() == RouteSelectModel.class) {
                final RouteSelectModel selectModel = (RouteSelectModel) o;

                FavoriteCell cell;

                // Reuse view or initialize route cell view
                if (v != null && v.getTag().getClass() == FavoriteCell.class) {
                    cell = (FavoriteCell) v.getTag();
                } else {
                    // Route and stop rows share the same layout and holder, so a recycled row of
                    // either kind can be reused for the other.
                    v = inflater.inflate(layoutResourceId, parent, false);

                    cell = new FavoriteCell();
                    cell.text = (TextView) v.findViewById(R.id.route_cell_text);
                    cell.backgroundView = v.findViewById(R.id.cell_background_view);
                }

                cell.text.setText(selectModel.getRouteText());

                cell.backgroundView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((RoutesActivity) getActivity()).setCurrentlySelectedRoute(selectModel);

                        FragmentManager fm = getFragmentManager();
                        RoutesStopsFragment nextFragment = new RoutesStopsFragment();
                        fm.beginTransaction().replace(R.id.content_frame, nextFragment).addToBackStack(null).commit();
                    }
                });

                v.setTag(cell);
            }
            else if (o.getClass() == FavoriteStopModel.class) {
                final FavoriteStopModel favoriteStopModel = (FavoriteStopModel) o;

                FavoriteCell cell;

                // Reuse view or initialize stop cell view
                if (v != null && v.getTag().getClass() == FavoriteCell.class) {
                    cell = (FavoriteCell) v.getTag();
                } else {
                    v = inflater.inflate(layoutResourceId, parent, false);

                    cell = new FavoriteCell();
                    cell.text = (TextView) v.findViewById(R.id.route_cell_text);
                    cell.backgroundView = v.findViewById(R.id.cell_background_view);
                }

                cell.text.setText(favoriteStopModel.getStopName());

                cell.backgroundView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((RoutesActivity) getActivity()).setCurrentlySelectedStop(favoriteStopModel);
                        ((RoutesActivity) getActivity()).setCurrentlySelectedSchedule(null);

                        FragmentManager fm = getFragmentManager();
                        RoutesStopTimesFragment nextFragment = new RoutesStopTimesFragment();
                        fm.beginTransaction().replace(R.id.content_frame, nextFragment).addToBackStack(null).commit();
                    }
                });

                v.setTag(cell);
            }

            return v;
        }

        /**
         * View holder kept in the header view's tag so a recycled header skips the findViewById
         * lookups.
         */
        private class FavoriteHeader {
            TextView text;
            ImageView dividerBlue, dividerGreen;
        }

        /**
         * View holder shared by route and stop rows; its class is what the reuse checks in getView
         * compare against.
         */
        private class FavoriteCell {
            TextView text;
            View backgroundView;
        }

        /**
         * View holder for footer rows; a separate class from FavoriteCell so footers and data rows
         * never reuse each other's views.
         */
        private class FavoriteFooter {
            TextView text;
            View backgroundView;
        }

    }


}
