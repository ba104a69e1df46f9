/*
 * Shows the departure times at one stop for a chosen route, day and direction, highlights the next
 * upcoming time, and lets a signed-in user add or remove the stop as a favourite. On each resume
 * it reads the selection from RoutesActivity. When the activity holds only a favourite stop, it
 * starts a schedule request for that stop's route, day and direction and fills the list when the
 * result arrives. Results from the schedule, favourite-list and favourite-change tasks come back
 * as local "TASK_RESULT" broadcasts, which are handled only between onResume and onPause.
 * Favourite taps update the activity's list at once and undo that change if the task reports
 * failure.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.model.FavoriteStopModel;
import com.gw.smart.model.FavoriteStopsModelArray;
import com.gw.smart.model.RouteScheduleModel;
import com.gw.smart.model.RouteScheduleModelArray;
import com.gw.smart.model.RouteScheduleTimeModel;
import com.gw.smart.model.RouteSelectModelArray;
import com.gw.smart.task.SetFavoriteTask;
import com.gw.smart.utility.PopupUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class RoutesStopTimesFragment extends Fragment
{

    private ListView listView;

    /**
     * Header row, inflated once in onCreateView and attached again on each populateListView.
     */
    private View headerView;
    /**
     * routeID, dayID and direction come from the arguments, the schedule array or a favourite
     * stop, and are handed to RouteFullListFragment when a time is tapped.
     */
    private String  routeID;
    private String  dayID;
    private String  direction;

    /**
     * Set only when the activity has no selected schedule; while non-null, filterSchedule picks
     * the schedule whose name matches this stop.
     */
    private FavoriteStopModel       currentlySelectedStop;
    /**
     * Schedule whose times are listed; its name is also the stop name used for favourite checks
     * and requests.
     */
    private RouteScheduleModel      currentlySelectedSchedule;
    /**
     * Shared with the activity; its route, day and direction are what favourite add and remove
     * requests send.
     */
    private RouteScheduleModelArray scheduleModelArray;
    private ImageView               favoriteImage;
    private ProgressBar             favoriteProgress;
    /**
     * Route value put at the start of the highlighted row's text; "" when the activity has no
     * selected route.
     */
    private String                  currentlySelectedRouteNumber;
    private TextView                stopNameText;
    // The stop of the favourite change last sent, put back if the server refuses it.
    private FavoriteStopModel       changedFavoriteStop;

    /**
     * NOTIFICATION_ID values already handled during this resume, so a repeated broadcast acts
     * once; null while paused, which makes the receiver ignore everything.
     */
    private HashSet<String> receivedIntents;

    /**
     * Dispatches TASK_RESULT broadcasts on their SOURCE extra; broadcasts without an id or source
     * are dropped.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String id = intent.getStringExtra("NOTIFICATION_ID");
            String source = intent.getStringExtra("SOURCE");

            if (id != null && source != null && receivedIntents != null && !receivedIntents.contains(id))
            {
                receivedIntents.add(id);

                if (intent.getStringExtra("MESSAGE").equals("RESULTS"))
                {
                    if (source.equals("ROUTE_SCHEDULE"))
                    {
                        // Schedule data arrived for the request started in onResume.
                        filterSchedule();
                    }
                    else if (source.equals("SET_FAVORITE_TASK"))
                    {
                        // A confirmed change needs no list update, since the tap already changed
                        // the local favourites; only the star comes back.
                        favoriteImage.setVisibility(View.VISIBLE);
                        favoriteImage.setEnabled(true);
                        favoriteProgress.setVisibility(View.GONE);
                    }
                    else if (source.equals("FAVORITE_STOPS"))
                    {
                        // The favourites list finished loading, so the star's icon and tap action
                        // are worked out again.
                        checkFavorite();
                    }
                }
                else
                {
                    // Any message other than RESULTS counts as failure. For a favourite toggle
                    // sent from this screen, the local change is undone, so the icon and tap
                    // action go back to how they were before the tap.
                    if (source.equals("SET_FAVORITE_TASK") && changedFavoriteStop != null)
                    {

                        // A missing extra is treated as a failed add, so the stop is taken out of
                        // the favourites again.
                        boolean addingFavorite = intent.getBooleanExtra("ADDING_FAVORITE", true);
                        favoriteImage.setVisibility(View.VISIBLE);
                        favoriteImage.setEnabled(true);
                        favoriteProgress.setVisibility(View.GONE);

                        // Each branch reverses what the tap did, and both call checkFavorite, so
                        // the star's icon and listener flip back as well.
                        if (addingFavorite)
                        {
                            removeFromFavoriteStops(changedFavoriteStop);
                        }
                        else
                        {
                            addToFavoriteStops(changedFavoriteStop);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_routes_stop_times, container, false);

        // With no arguments at all, the three fields stay null until onResume fills them from the
        // schedule array or a favourite stop.
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            // Missing keys become ""; opened from a favourite stop, onResume takes them from it.
            routeID = bundle.getString("RouteID", "");
            dayID = bundle.getString("DayID", "");
            direction = bundle.getString("Direction", "");
        }

        Button mapViewButton = (Button) v.findViewById(R.id.map_view_button);
        // Replaces the content without a back stack entry, so Back does not return to this list.
        mapViewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FragmentManager fm = getFragmentManager();
                RoutesMapFragment mapFrag = new RoutesMapFragment();
                mapFrag.setFromStops(false);
                fm.beginTransaction().replace(R.id.content_frame, mapFrag).commit();
            }
        });


        // The returned favourites are not used here; checkFavorite reads them through the same
        // getter.
        RoutesActivity activity = (RoutesActivity) getActivity();
        activity.getFavoriteStops();

        favoriteImage = (ImageView) v.findViewById(R.id.favorite_image);
        favoriteProgress = (ProgressBar) v.findViewById(R.id.favorite_progress);
        stopNameText = (TextView) v.findViewById(R.id.stop_name_text);
        listView = (ListView) v.findViewById(R.id.times_list_view);

        // Inflated with no parent so it can be passed to addHeaderView; its full-width divider is
        // hidden.
        headerView = inflater.inflate(R.layout.header_routes_stops, null);
        View divider = headerView.findViewById(R.id.full_divider);
        divider.setVisibility(View.GONE);


        return v;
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
        // State is read again from the activity on every resume, because the activity keeps the
        // selection while fragments are swapped in and out.
        RoutesActivity activity = (RoutesActivity) this.getActivity();
        RouteSelectModelArray routeSelectModelArray = activity.getRoutesSelect();

        currentlySelectedSchedule = activity.getCurrentlySelectedSchedule();
        // A favourite reply that came while paused was dropped, so the star is shown again.
        favoriteImage.setVisibility(View.VISIBLE);
        favoriteProgress.setVisibility(View.GONE);
        currentlySelectedRouteNumber = activity.getCurrentlySelectedRoute() == null ? "" : activity.getCurrentlySelectedRoute().getRouteValue();
        scheduleModelArray = activity.getScheduleModelArray();

        // If no current schedule create from stop
        if (currentlySelectedSchedule != null)
        {
            stopNameText.setText(currentlySelectedSchedule.getName());
            if (getArguments() == null)
            {
                // Opened by Schedule View on the route map: the schedule on screen names them.
                routeID = scheduleModelArray.getRouteId();
                dayID = scheduleModelArray.getDay();
                direction = scheduleModelArray.getDirection();
            }
            checkFavorite();
        }
        else
        {
            // Opened from a favourite stop with no schedule chosen yet: the list stays empty until
            // the ROUTE_SCHEDULE broadcast leads to filterSchedule.
            currentlySelectedStop = activity.getCurrentlySelectedStop();
            if (currentlySelectedStop != null)
            {
                stopNameText.setText(currentlySelectedStop.getStopName());
                routeID = currentlySelectedStop.getRouteNumber();
                dayID = currentlySelectedStop.getScheduleDay();
                direction = currentlySelectedStop.getDirection();
                scheduleModelArray = new RouteScheduleModelArray(getActivity());
                // The new array is stored on the activity before the request, so later screens see
                // the same array the results fill.
                activity.setScheduleModelArray(scheduleModelArray);
                scheduleModelArray.requestDataForRouteDayAndDirection(currentlySelectedStop.getRouteNumber(), currentlySelectedStop.getScheduleDay(), currentlySelectedStop.getDirection());
                currentlySelectedRouteNumber = currentlySelectedStop.getRouteNumber();
                // The route is looked up by the stop's route number so the activity's selected
                // route matches the stop.
                activity.setCurrentlySelectedRoute(routeSelectModelArray.getRouteForId(currentlySelectedRouteNumber));
            }
        }

        // Register receiver
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);

        // A fresh set each resume; ids handled before the last pause can be handled again.
        receivedIntents = new HashSet<>();

        // With no schedule yet this shows an empty list under the header.
        populateListView();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the registration in onResume; with receivedIntents null, anything still
        // delivered is dropped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        receivedIntents = null;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

    }

    /**
     * Adds to both the list and the name-keyed map, so a second stop with the same name replaces
     * the map entry but adds another list entry; checkFavorite then redraws the star.
     */
    public void addToFavoriteStops(FavoriteStopModel favoriteStop)
    {
        FavoriteStopsModelArray array = ((RoutesActivity) getActivity()).getFavoriteStops();
        array.getFavoriteStops().add(favoriteStop);
        array.getFavoriteMap().put(favoriteStop.getStopName(), favoriteStop);
        ((RoutesActivity) getActivity()).setFavoriteStops(array);

        checkFavorite();
    }

    /**
     * Writes the array back to the activity and redraws the star through checkFavorite.
     */
    public void removeFromFavoriteStops(FavoriteStopModel favoriteStop)
    {
        FavoriteStopsModelArray array = ((RoutesActivity) getActivity()).getFavoriteStops();
        array.removeFavoriteStop(favoriteStop);
        ((RoutesActivity) getActivity()).setFavoriteStops(array);

        checkFavorite();
    }

    /**
     * Sets the star's icon, enabled state and tap action from the login status, whether the
     * favourites list is still loading, and whether the current schedule's stop name is a
     * favourite. It runs again after every local favourite change, so each tap swaps in the
     * opposite listener.
     */
    public void checkFavorite()
    {


        final FavoriteStopsModelArray modelArray = ((RoutesActivity) getActivity()).getFavoriteStops();

        if (modelArray.isFetchingData())
        {
            favoriteImage.setEnabled(false);
        }
        else
        {
            favoriteImage.setEnabled(true);
        }

        // Disable if not logged in
        if (!PreferencesUtil.getLoginStatus(getActivity()))
        {
            favoriteImage.setBackgroundResource(R.drawable.star_black);
            favoriteImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PopupUtil.buildAlert(getActivity(), R.string.alert_favorite_sign_in_required_title, R.string.alert_favorite_stop_sign_in_required_message);
                }
            });
        }
        else if (modelArray != null)
        {
            String stopName = "";
            if (currentlySelectedSchedule != null && currentlySelectedSchedule.getName() != null)
            {
                stopName = currentlySelectedSchedule.getName();
            }

            // With no stop name the star is disabled; the favourite check below still runs and
            // sets a listener, but a disabled view does not take the tap.
            if (stopName.isEmpty())
            {
                favoriteImage.setBackgroundResource(R.drawable.star_black);
                favoriteImage.setEnabled(false);
            }

            if (modelArray.isFavoriteStop(stopName))
            {
                favoriteImage.setBackgroundResource(R.drawable.star);
                favoriteImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The star is hidden and the spinner shown until the SET_FAVORITE_TASK
                        // broadcast arrives or the fragment resumes again.
                        favoriteImage.setVisibility(View.INVISIBLE);
                        favoriteImage.setEnabled(false);
                        favoriteProgress.setVisibility(View.VISIBLE);
                        FavoriteStopModel stopModel = new FavoriteStopModel();
                        stopModel.setStopName(currentlySelectedSchedule.getName());
                        stopModel.setDirection(scheduleModelArray.getDirection());
                        stopModel.setScheduleDay(scheduleModelArray.getDay());
                        stopModel.setRouteNumber(scheduleModelArray.getRouteId());
                        stopModel.setUserId(PreferencesUtil.getAccessCode(getActivity()));
                        SetFavoriteTask task = new SetFavoriteTask();
                        task.removeFavoriteStop(getActivity(), stopModel.getUserId(), scheduleModelArray.getRouteId(), scheduleModelArray.getDay(), scheduleModelArray.getDirection(), currentlySelectedSchedule.getName());

                        // Remembered so a failure broadcast can put this stop back; removing it
                        // locally now redraws the star as black with the add listener.
                        changedFavoriteStop = stopModel;
                        removeFromFavoriteStops(stopModel);

                    }
                });
            }
            else
            {
                favoriteImage.setBackgroundResource(R.drawable.star_black);
                favoriteImage.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        favoriteImage.setVisibility(View.INVISIBLE);
                        favoriteImage.setEnabled(false);
                        favoriteProgress.setVisibility(View.VISIBLE);

                        FavoriteStopModel stopModel = new FavoriteStopModel();
                        stopModel.setStopName(currentlySelectedSchedule.getName());
                        stopModel.setDirection(scheduleModelArray.getDirection());
                        stopModel.setScheduleDay(scheduleModelArray.getDay());
                        stopModel.setRouteNumber(scheduleModelArray.getRouteId());
                        stopModel.setUserId(PreferencesUtil.getAccessCode(getActivity()));
                        SetFavoriteTask task = new SetFavoriteTask();
                        task.setFavoriteStop(getActivity(), stopModel.getUserId(), scheduleModelArray.getRouteId(), scheduleModelArray.getDay(), scheduleModelArray.getDirection(), currentlySelectedSchedule.getName());

                        // Remembered so a failure broadcast can take this stop out again; adding
                        // it locally now redraws the star as gold with the remove listener.
                        changedFavoriteStop = stopModel;
                        addToFavoriteStops(stopModel);

                    }
                });
            }
        }
    }

    /**
     * Called from broadcasts too, so it does nothing once the fragment is detached from its
     * activity.
     */
    public void populateListView()
    {
        if (getActivity() != null && isAdded())
        {
            // Removing first keeps repeated calls from stacking a second copy of the header.
            listView.removeHeaderView(headerView);
            listView.addHeaderView(headerView);

            listView.setAdapter(new ListAdapterStopTimes(getActivity(), R.layout.list_cell_routes_stops, currentlySelectedSchedule != null ? currentlySelectedSchedule.getTimes() : new ArrayList<RouteScheduleTimeModel>()));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
                {
                    // The adapter here is the list's header wrapper, so positions are counted with
                    // the header: position 0 is the header and position 1 is the first time.
                    RouteScheduleTimeModel timeModel = (RouteScheduleTimeModel) adapterView.getAdapter().getItem(position);

                    // The header row has no item behind it
                    if (timeModel == null)
                    {
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("RouteID", routeID);
                    bundle.putString("DayID", dayID);
                    bundle.putString("Direction", direction);
                    bundle.putString("Time", timeModel.getTime());
                    bundle.putString("StopName", currentlySelectedSchedule.getName());
                    RouteFullListFragment fullListFragment = new RouteFullListFragment();
                    fullListFragment.setArguments(bundle);
                    // Added to the back stack, so Back returns here and onResume rebuilds the
                    // screen.
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, fullListFragment).addToBackStack(null).commit();
                }
            });
        }
    }

    /**
     * Only a screen opened from a favourite stop takes the schedule from the broadcast result; if
     * no schedule has that stop's name, the previous one stays. The list is rebuilt in every case.
     */
    public void filterSchedule()
    {
        if (currentlySelectedStop != null)
        {
            currentlySelectedSchedule = scheduleModelArray.getScheduleWithName(currentlySelectedStop.getStopName());
            if (currentlySelectedSchedule != null)
            {
                RoutesActivity activity = (RoutesActivity) getActivity();
                activity.setCurrentlySelectedSchedule(currentlySelectedSchedule);
                checkFavorite();
            }
        }

        populateListView();
    }

    /**
     * Lists the times and highlights the first upcoming one in green with the next-bus label, and
     * draws every other row in white.
     */
    private class ListAdapterStopTimes extends ArrayAdapter<RouteScheduleTimeModel>
    {
        private ArrayList<RouteScheduleTimeModel> times;
        private Context                           activityContext;
        private int                               layoutResourceId;
        /**
         * nextFound and nextStop hold the first upcoming time drawn until that time has passed, so
         * only it gets highlighted. A recycled row showing that same time is highlighted again, and
         * so is any row with an identical time string.
         */
        private boolean                           nextFound = false;
        private String nextStop;

        public ListAdapterStopTimes(Context context, int layoutResourceId, ArrayList<RouteScheduleTimeModel> times)
        {
            super(context, layoutResourceId, times);
            this.activityContext = context;
            this.layoutResourceId = layoutResourceId;
            this.times = times;
            nextStop = "";
        }

        @Override
        public boolean isEmpty()
        {
            return times.size() == 0;
        }

        @Override
        public int getCount()
        {
            return times.size();
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public RouteScheduleTimeModel getItem(int i)
        {
            return times.get(i);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            RouteScheduleTimeModel model = getItem(position);

            ScheduleCell cell = null;

            // New rows get a ScheduleCell holder in their tag; recycled rows reuse it, so both
            // colours are set on every pass.
            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity) activityContext).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
                cell = new ScheduleCell();
                cell.text = (TextView) convertView.findViewById(R.id.main_text);
                cell.time = (TextView) convertView.findViewById(R.id.time_text);
                convertView.setTag(cell);
            }
            else
            {
                cell = (ScheduleCell) convertView.getTag();
            }

            // The route number is the default text, replaced only on the highlighted row.
            cell.text.setText(model.getRouteNumber());
            cell.time.setText(model.getTime());

            // Once the highlighted time has passed, the next upcoming time is looked for again.
            if (nextFound && getDate(nextStop).before(Calendar.getInstance().getTime()))
            {
                nextFound = false;
            }
            // afterToday is true when the time, set on today's date, is now or later. With the
            // current time at 03:10PM and rows 02:50PM, 03:15PM and 03:40PM drawn in order,
            // 02:50PM stays white, 03:15PM turns green, and 03:40PM stays white because nextFound
            // is already set.
            Date rawDate = getDate(model.getTime());
            boolean afterToday = !rawDate.before(Calendar.getInstance().getTime());
            if (afterToday && (!nextFound || model.getTime().equals(nextStop)))
            {
                nextFound = true;
                nextStop = model.getTime();
                // The route number and the label are separated by five spaces.
                cell.text.setText(currentlySelectedRouteNumber + "     " + getContext().getResources().getString(R.string.label_next_bus_arriving));
                cell.text.setTextColor(getContext().getResources().getColor(R.color.divider_light_green));
                cell.time.setTextColor(getContext().getResources().getColor(R.color.divider_light_green));
            }
            else
            {
                cell.text.setTextColor(getContext().getResources().getColor(R.color.white));
                cell.time.setTextColor(getContext().getResources().getColor(R.color.white));
            }


            return convertView;
        }

        /**
         * Turns a listed time into a Date for today; if parsing fails, it logs under the tag
         * "SMART" and returns the current moment.
         */
        private Date getDate(String strTime)
        {
            try
            {
                // The pattern is 12-hour with an AM/PM marker and no space, such as "07:45PM". The
                // marker text is the English one, whatever the device's default locale.
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mma", Locale.US);

                Date time = formatter.parse(strTime);

                Calendar now = Calendar.getInstance();

                Calendar cal = Calendar.getInstance();
                cal.setTime(time);

                // Only the hour and minute come from the parsed value, so today's year, month and
                // day are copied in; "07:45PM" becomes 19:45 today.
                cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                return cal.getTime();
            }
            catch (Exception e)
            {
                Log.e("SMART", "", e);
            }

            return new Date();

        }

        /**
         * Holder for a row's two text views, kept in the row's tag so recycled rows skip
         * findViewById.
         */
        private class ScheduleCell
        {
            TextView text;
            TextView time;
        }
    }
}
