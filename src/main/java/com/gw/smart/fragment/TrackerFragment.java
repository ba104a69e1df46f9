/*
 * Lets the user pick a route, direction and stop from three chained spinners, or type a stop id,
 * and then opens a predictions list for that stop. Loading is asynchronous: onResume requests only
 * the routes, and results arrive as "TASK_RESULT" local broadcasts whose SOURCE extra names the
 * finished level, so the receiver fills that spinner, restores the selection and requests the next
 * level. The order is routes, then directions, then stops. The selected indexes count model items
 * without the empty placeholder at spinner position 0. The flags spinnersSet and resumeComplete
 * decide whether selection and focus events may overwrite those indexes.
 */
package com.gw.smart.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.model.RouteDirectionsModel;
import com.gw.smart.model.RouteSelectModelArray;
import com.gw.smart.model.RouteStopModelArray;
import com.gw.smart.model.TrackerModel;
import com.gw.smart.utility.PopupUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.util.HashSet;

public class TrackerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private View rootView;
    private Spinner routeSpinner;
    private Spinner directionSpinner;
    private Spinner stopSpinner;
    private ProgressBar routeProgressBar;
    private ProgressBar directionProgressBar;
    private ProgressBar stopProgressBar;
    private EditText enteredStop;
    private Button viewTimesBtn;
    private RouteSelectModelArray allRoutes;
    private RouteDirectionsModel routeDirections;
    private RouteStopModelArray routeStops;
    /**
     * Indexes into the model lists, not spinner positions; spinner position is index + 1 because
     * of the placeholder.
     */
    private int selectedRouteIndex = 0;
    private int selectedDirectionIndex = 0;
    private int selectedStopIndex = 0;
    /**
     * Direction text, not an index; the stops request is keyed on it together with the route
     * value.
     */
    private String selectedRouteDirection = "";
    /**
     * True while the indexes were restored from saved preferences; onItemSelected then keeps them
     * instead of overwriting them, so the receiver's setSelection calls don't clobber the restored
     * choice.
     */
    private boolean spinnersSet = false;
    /**
     * Reset on each resume and set only after the stops level is populated; both focus listeners
     * ignore focus changes until then.
     */
    private boolean resumeComplete = false;
    // Notification ids already handled, so duplicate broadcasts are ignored
    private HashSet<String> receivedIntents;

    public TrackerFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_tracker, container,false);

        routeSpinner = (Spinner)rootView.findViewById(R.id.route_spinner);
        // Focusable in touch mode means the first tap gives the spinner focus, which
        // spinnerFocusListener handles and then turns into a click.
        routeSpinner.setFocusableInTouchMode(true);
        routeSpinner.setOnFocusChangeListener(spinnerFocusListener);
        directionSpinner = (Spinner)rootView.findViewById(R.id.direction_spinner);
        directionSpinner.setFocusableInTouchMode(true);
        directionSpinner.setOnFocusChangeListener(spinnerFocusListener);
        stopSpinner = (Spinner)rootView.findViewById(R.id.stop_spinner);
        stopSpinner.setFocusableInTouchMode(true);
        stopSpinner.setOnFocusChangeListener(spinnerFocusListener);
        routeProgressBar = (ProgressBar)rootView.findViewById(R.id.route_progress_bar);
        directionProgressBar = (ProgressBar)rootView.findViewById(R.id.direction_progress_bar);
        stopProgressBar = (ProgressBar)rootView.findViewById(R.id.stop_progress_bar);

        enteredStop = (EditText)rootView.findViewById(R.id.entered_stop_edit_text);
        enteredStop.setOnFocusChangeListener(textViewFocusListener);

        viewTimesBtn = (Button)rootView.findViewById((R.id.view_times_button));
        viewTimesBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Focus listeners stay inactive until the whole route, direction and stop chain has loaded
        // again.
        resumeComplete = false;
        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);

        // Either the saved spinner indexes or the saved typed stop are restored, never both,
        // because saving in onClick clears one when it stores the other.
        spinnersSet = PreferencesUtil.getSavedSpinnersSet(getActivity());
        if (spinnersSet)
        {
            selectedRouteIndex = PreferencesUtil.getSavedRouteIndex(getActivity());
            selectedDirectionIndex = PreferencesUtil.getSavedDirectionIndex(getActivity());
            selectedStopIndex = PreferencesUtil.getSavedStopIndex(getActivity());
        }
        else
        {
            enteredStop.setText(PreferencesUtil.getSavedEnteredStop(getActivity()));
        }

        // A fresh set on each resume; onPause sets it to null, and the receiver drops every
        // broadcast while it is null.
        receivedIntents = new HashSet<>();

        // Models are rebuilt on every resume; only the routes request starts here, and the
        // receiver starts the directions and stops requests as each earlier level arrives.
        allRoutes = new RouteSelectModelArray(getActivity());
        routeDirections = new RouteDirectionsModel(getActivity());
        routeStops = new RouteStopModelArray(getActivity());
        allRoutes.requestData();
        // Each spinner stays disabled, with its progress bar shown, until the receiver handles
        // that level's results.
        routeSpinner.setEnabled(false);
        directionSpinner.setEnabled(false);
        stopSpinner.setEnabled(false);
        routeProgressBar.setVisibility(View.VISIBLE);
        directionProgressBar.setVisibility(View.VISIBLE);
        stopProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so no results are handled while the fragment
        // is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        receivedIntents = null;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void showErrorDialog()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("There was an error retrieving tracker data.")
                .setNegativeButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create()
                .show();
    }

    /**
     * The new adapter already holds the placeholder, so route i lands at spinner position i + 1;
     * the other two populate methods follow the same pattern.
     */
    public void populateRouteSpinner()
    {
        EmptyFirstAdapter adapter = new EmptyFirstAdapter(getActivity());
        routeSpinner.setAdapter(adapter);
        routeSpinner.setOnItemSelectedListener(this);

        final int len = allRoutes.getCount();
        for (int i = 0; i < len; i++)
        {
            adapter.add(allRoutes.getRouteTextAtIndex(i));
        }
    }

    public void populateDirectionsSpinner()
    {
        EmptyFirstAdapter adapter = new EmptyFirstAdapter(getActivity());
        directionSpinner.setAdapter(adapter);
        directionSpinner.setOnItemSelectedListener(this);

        final int len = routeDirections.getCount();
        for (int i = 0; i < len; i++)
        {
            adapter.add(routeDirections.getRouteDirectionTextAtIndex(i));
        }
    }

    public void populateStopsSpinner()
    {
        EmptyFirstAdapter adapter = new EmptyFirstAdapter(getActivity());
        stopSpinner.setAdapter(adapter);
        stopSpinner.setOnItemSelectedListener(this);

        int len = routeStops.getCount();
        for (int i = 0; i < len; i++)
        {
            adapter.add(routeStops.getStopsNameAtIndex(i));
        }
    }

    // Adapter with an empty placeholder as first item, hidden in the drop-down list
    public class EmptyFirstAdapter extends ArrayAdapter<String>
    {
        /**
         * The empty string is added before any real item, so it is always position 0; onClick
         * treats an empty selected text as nothing chosen.
         */
        public EmptyFirstAdapter(Context context)
        {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            super.add("");
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View v;
            // The placeholder gets a zero-height, GONE view so it is hidden in the drop-down list
            // but can still be selected through setSelection(0).
            if (position == 0)
            {
                TextView tv = new TextView(getContext());
                v = tv;
                tv.setHeight(0);
                tv.setVisibility(View.GONE);
            }
            else
            {
                // convertView is passed as null so the stub view made for position 0 is never
                // reused for a real item.
                v = super.getDropDownView(position, null, parent);
            }

            parent.setVerticalScrollBarEnabled(false);
            return v;
        }
    }

    /**
     * Position 0 is the placeholder. For example, position 3 gives index 2, the third model item.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Position 0 is the empty placeholder item
        int index = position - 1;
        if (parent != null)
        {
            // Clearing focus lets the next tap on a spinner gain focus again, so the focus
            // listener fires on every later interaction.
            parent.clearFocus();
            switch (parent.getId())
            {
                case R.id.route_spinner:
                    if (!spinnersSet)
                    {
                        selectedRouteIndex = index;
                        // A new route invalidates the old direction and stop, so both fall back to
                        // their first item.
                        selectedDirectionIndex = 0;
                        selectedStopIndex = 0;
                    }

                    // Requests directions for the route at selectedRouteIndex, which is the saved
                    // index while spinnersSet is true and the chosen one otherwise.
                    routeDirections.requestDataWithRouteId(allRoutes.getRouteValueAtIndex(selectedRouteIndex));
                    break;
                case R.id.direction_spinner:
                    if (!spinnersSet)
                    {
                        selectedDirectionIndex = index;
                        selectedStopIndex = 0;
                    }

                    // The direction text is looked up again here so the stops request matches the
                    // direction now in effect.
                    selectedRouteDirection = routeDirections.getRouteDirectionTextAtIndex(selectedDirectionIndex);
                    routeStops.requestDataWithIdAndDirection(allRoutes.getRouteValueAtIndex(selectedRouteIndex), selectedRouteDirection);
                    break;
                case R.id.stop_spinner:
                    if (!spinnersSet)
                    {
                        selectedStopIndex = index;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the tracker request from either the typed stop or the three spinners, saves that
     * choice, and shows the predictions list.
     */
    @Override
    public void onClick(View v)
    {
        String enteredTxt = enteredStop.getText().toString();
        String routeSelected = "";
        String directionSelected = "";
        String stopsSelected = "";

        // A spinner left on the placeholder yields "", so an empty string here means nothing was
        // chosen.
        Object selectedItem = routeSpinner.getSelectedItem();
        if (selectedItem != null)
        {
            routeSelected = selectedItem.toString();
        }
        selectedItem = directionSpinner.getSelectedItem();
        if (selectedItem != null)
        {
            directionSelected = selectedItem.toString();
        }
        selectedItem = stopSpinner.getSelectedItem();
        if (selectedItem != null)
        {
            stopsSelected = selectedItem.toString();
        }

        // The alert appears only when no stop was typed and at least one spinner is still on the
        // placeholder; typed text wins whenever it is present.
        if (enteredTxt.isEmpty() &&
            (routeSelected.isEmpty() || directionSelected.isEmpty() || stopsSelected.isEmpty()))
        {
            PopupUtil.buildAlert(getActivity(), R.string.alert_tracker_title, R.string.alert_tracker_no_selection_message);
            return;
        }

        if (enteredTxt.isEmpty())
        {
            // Spinner path: the indexes are saved with the flag true, and the stop id of the
            // chosen stop replaces the empty typed text.
            TrackerModel.getInstance().setRouteId(allRoutes.getRouteValueAtIndex(selectedRouteIndex));
            PreferencesUtil.setSavedTrackerPreferences(getActivity(), selectedRouteIndex, selectedDirectionIndex, selectedStopIndex, true, "");
            enteredTxt = routeStops.getStopAtIndex(selectedStopIndex).getStopId();
        }
        else
        {
            TrackerModel.getInstance().setRouteId(null);
            // Typed path: zero indexes and a false flag are saved, so the next resume restores the
            // text instead of the spinners.
            PreferencesUtil.setSavedTrackerPreferences(getActivity(), 0, 0, 0, false, enteredTxt);
        }
        // Map state is cleared and the current models are handed over before requesting data, so
        // the predictions screen starts from this choice.
        TrackerModel.getInstance().setMapStop(null);
        TrackerModel.getInstance().setMapRoute(null);
        TrackerModel.getInstance().setAllRoutes(allRoutes);
        TrackerModel.getInstance().setRouteStops(routeStops);
        TrackerModel.getInstance().setStopId(enteredTxt);
        TrackerModel.getInstance().setContext(getActivity());
        TrackerModel.getInstance().requestNewData();

        FragmentManager fragmentManager = getFragmentManager();
        TrackerPredictionsListFragment trackerPredictionsListFragment = new TrackerPredictionsListFragment();

        // Added to the back stack so pressing back returns to this selection screen.
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame,trackerPredictionsListFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are handled at most once per NOTIFICATION_ID; those without an id, or
            // arriving while paused, are dropped.
            String notificationId = intent.getStringExtra("NOTIFICATION_ID");
            if (notificationId != null &&
                    receivedIntents != null &&
                    !receivedIntents.contains(notificationId))
            {
                // The id is recorded before SOURCE is checked, so a repeat of an id is ignored
                // even when the first copy had no source.
                receivedIntents.add(notificationId);
                String result = intent.getStringExtra("MESSAGE");
                String source = intent.getStringExtra("SOURCE");
                if (source == null)
                {
                    return;
                }
                if (source.equals("ALL_ROUTES"))
                {
                    // Only a "RESULTS" message fills the spinner; any other message leaves it
                    // disabled with its progress bar still visible.
                    if (result.equals("RESULTS"))
                    {
                        populateRouteSpinner();
                        // The saved index is stored without the placeholder, so 1 is added when
                        // restoring. For example, saved index 2 selects position 3 if the route
                        // count is greater than 2. Otherwise the placeholder is selected.
                        if (selectedRouteIndex < allRoutes.getCount())
                        {
                            routeSpinner.setSelection(selectedRouteIndex + (spinnersSet ? 1 : 0));
                        }
                        else
                        {
                            // A saved index beyond the route list is reset to 0 and the
                            // placeholder shown.
                            selectedRouteIndex = 0;
                            routeSpinner.setSelection(0);
                        }

                        // An empty route list still enables the spinner, and the error dialog
                        // tells the user why it is empty.
                        if (allRoutes.getCount() == 0)
                        {
                            showErrorDialog();
                        }
                        // The receiver, not the user, starts the directions request, so restoring
                        // after a resume needs no taps.
                        routeDirections.requestDataWithRouteId(allRoutes.getRouteValueAtIndex(selectedRouteIndex));
                        routeSpinner.setEnabled(true);
                        routeProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
                else if (source.equals("ROUTE_DIRECTIONS"))
                {
                    if (result.equals("RESULTS"))
                    {
                        // Read with the saved or current index before the spinner is filled,
                        // because the stops request below needs the text.
                        selectedRouteDirection = routeDirections.getRouteDirectionTextAtIndex(selectedDirectionIndex);
                        populateDirectionsSpinner();
                        if (selectedDirectionIndex < routeDirections.getCount())
                        {
                            // Same placeholder offset as the routes level: saved index 1 selects
                            // position 2 when spinnersSet is true.
                            directionSpinner.setSelection(selectedDirectionIndex + (spinnersSet ? 1 : 0));
                        }
                        else
                        {
                            selectedDirectionIndex = 0;
                            directionSpinner.setSelection(0);
                        }

                        if (routeDirections.getCount() == 0)
                        {
                            showErrorDialog();
                        }
                        // Chains to the stops level using the route index and the direction text
                        // resolved above.
                        routeStops.requestDataWithIdAndDirection(allRoutes.getRouteValueAtIndex(selectedRouteIndex), selectedRouteDirection);
                        directionSpinner.setEnabled(true);
                        directionProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
                else if (source.equals("ROUTE_STOPS"))
                {
                    if (result.equals("RESULTS"))
                    {
                        populateStopsSpinner();
                        // Same bounds check as the other levels: an out-of-range saved stop falls
                        // back to index 0 and the placeholder.
                        if (selectedStopIndex < routeStops.getCount())
                        {
                            stopSpinner.setSelection(selectedStopIndex + (spinnersSet ? 1 : 0));
                        }
                        else
                        {
                            selectedStopIndex = 0;
                            stopSpinner.setSelection(0);
                        }

                        if (routeStops.getCount() == 0)
                        {
                            showErrorDialog();
                        }
                        stopSpinner.setEnabled(true);
                        stopProgressBar.setVisibility(View.INVISIBLE);
                        // Set only here, at the last level of the chain, which turns on the focus
                        // listeners.
                        resumeComplete = true;
                    }
                }
                else if (source.equals("TRACKER_MODEL"))
                {
                    // The tracker model gets the current activity and the route at
                    // selectedRouteIndex for its map.
                    TrackerModel.getInstance().setContext(getActivity());
                    TrackerModel.getInstance().setMapRoute(allRoutes.getRouteAtIndex(selectedRouteIndex));
                }
            }
        }
    };

    private View.OnFocusChangeListener spinnerFocusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Once loading is done, touching a spinner drops the typed stop and leaves saved mode,
            // so later selections update the indexes; performClick opens the drop-down, which the
            // focusing tap would not.
            if (hasFocus && resumeComplete)
            {
                enteredStop.setText("");
                spinnersSet = false;
                v.performClick();
            }
        }
    };

    private View.OnFocusChangeListener textViewFocusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Focusing the text field resets all three spinners to the placeholder, so the typed
            // stop becomes the only input.
            if (hasFocus && resumeComplete)
            {
                routeSpinner.setSelection(0);
                directionSpinner.setSelection(0);
                stopSpinner.setSelection(0);
                spinnersSet = false;
            }
        }
    };
}
