/*
 * Hosts the routes screen. On a fresh start it adds one RoutesFavoriteFragment to the content
 * frame. On each resume it rebuilds the route, favorite-route and favorite-stop model arrays and
 * asks two of them for data. Favorite routes are requested instead from the local "TASK_RESULT"
 * receiver, which is registered only between onResume and onPause and skips any notification ID it
 * has already seen in that span. The selection fields and the schedule array are shared state, and
 * nothing in this class assigns them except their setters.
 */
package com.gw.smart.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gw.smart.R;
import com.gw.smart.fragment.RoutesFavoriteFragment;
import com.gw.smart.model.FavoriteRoutesModelArray;
import com.gw.smart.model.FavoriteStopModel;
import com.gw.smart.model.FavoriteStopsModelArray;
import com.gw.smart.model.RouteScheduleModel;
import com.gw.smart.model.RouteScheduleModelArray;
import com.gw.smart.model.RouteSelectModel;
import com.gw.smart.model.RouteSelectModelArray;
import com.gw.smart.utility.PopupUtil;
import com.gw.smart.utility.PreferencesUtil;

import java.util.HashSet;

public class RoutesActivity extends DrawerActivity {

    private RouteSelectModelArray routesSelect;
    private FavoriteRoutesModelArray favoriteRoutes;
    private FavoriteStopsModelArray favoriteStops;
    /**
     * The selection state below starts null and changes only through the matching setters.
     */
    private RouteSelectModel currentlySelectedRoute;
    private FavoriteStopModel currentlySelectedStop;
    private RouteScheduleModel currentlySelectedSchedule;
    private RouteScheduleModelArray scheduleModelArray;
    /**
     * Holds the IDs of broadcasts already handled. It is non-null only between onResume and
     * onPause, so an ID is deduplicated only within one resumed span.
     */
    private HashSet<String> receivedIntents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Intent intentFromLogin = getIntent();
        // The alert appears only when the launching intent carries LOGIN_COMPLETE set to true, and
        // a missing extra counts as false.
        if(intentFromLogin.getBooleanExtra("LOGIN_COMPLETE", false)) {
            PopupUtil.buildAlert(this, R.string.alert_login_title, R.string.alert_login_success_message);
        }

        // Restored with the activity, the fragment manager already holds its screens.
        if (savedInstanceState == null) {
            RoutesFavoriteFragment routesFavoriteFragment = new RoutesFavoriteFragment();
            // The tutorial shows only if the intent did not mark the intro as shown and the stored
            // preference still asks for it; for example, an intent with INTRO_SHOWN true skips it
            // whatever the preference says.
            boolean showTutorial = !getIntent().getBooleanExtra("INTRO_SHOWN", false) && PreferencesUtil.getShowIntroPreference(this);
            routesFavoriteFragment.setShowIntro(showTutorial);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, routesFavoriteFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setCurrentScreen(this, "Routes", null /* class override */);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // The index 0 passed here matches the drawer header title read from index 0 on the next
        // line.
        super.onResume(0);
        String drawerTitle = getResources().getStringArray(R.array.navigation_drawer_header_array)[0];
        headerFragment.setTitle(drawerTitle);

        IntentFilter intentFilter = new IntentFilter("TASK_RESULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilter);
        // A new set each resume forgets IDs from earlier resumes. The arrays are also recreated,
        // so every return to the screen fetches fresh data, and their getters return null until
        // the first onResume.
        receivedIntents = new HashSet<String>();
        routesSelect = new RouteSelectModelArray(this);
        favoriteRoutes = new FavoriteRoutesModelArray(this);
        favoriteStops = new FavoriteStopsModelArray(this);
        // Only routes and favorite stops are requested here, while favorite routes are requested
        // only when an "ALL_ROUTES" result reaches the receiver.
        routesSelect.requestData();
        favoriteStops.requestData();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Nulling the set makes the receiver's null check drop any broadcast that arrives after
        // unregistering.
        receivedIntents = null;
    }

    /**
     * Opens NearestStopsActivity on top of this one without finishing it.
     */
    public void toNearestStops(){
        Intent nearestStopIntent = new Intent(this, NearestStopsActivity.class);
        startActivity(nearestStopIntent);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedNotificationId = intent.getStringExtra("NOTIFICATION_ID");
            String source = intent.getStringExtra("SOURCE");

            // All four conditions must hold: both extras are present, the activity is resumed, and
            // the ID has not been seen yet; otherwise the broadcast is ignored.
            if (receivedNotificationId != null && source != null && receivedIntents != null && !receivedIntents.contains(receivedNotificationId)) {
                // This check prevents the same intent from being handled twice.
                receivedIntents.add(receivedNotificationId);
                // Results from other sources are recorded as seen but trigger nothing else.
                if(source.equals("ALL_ROUTES")){
                    favoriteRoutes.requestNewData();
                }
            }
        }
    };

    /**
     * Returns whatever the last onResume built, or null before the first resume, unless replaced
     * through a setter; favoriteRoutes and favoriteStops behave the same way.
     */
    public RouteSelectModelArray getRoutesSelect() {
        return routesSelect;
    }

    public FavoriteRoutesModelArray getFavoriteRoutes() {
        return favoriteRoutes;
    }

    public RouteSelectModel getCurrentlySelectedRoute() {
        return currentlySelectedRoute;
    }

    public void setCurrentlySelectedRoute(RouteSelectModel currentlySelectedRoute) {
        this.currentlySelectedRoute = currentlySelectedRoute;
    }

    public RouteScheduleModel getCurrentlySelectedSchedule() {
        return currentlySelectedSchedule;
    }

    public void setCurrentlySelectedSchedule(RouteScheduleModel currentlySelectedSchedule) {
        this.currentlySelectedSchedule = currentlySelectedSchedule;
    }

    public FavoriteStopsModelArray getFavoriteStops() {
        return favoriteStops;
    }

    public void setFavoriteRoutes(FavoriteRoutesModelArray favoriteRoutes) {
        this.favoriteRoutes = favoriteRoutes;
    }

    public void setFavoriteStops(FavoriteStopsModelArray favoriteStops) {
        this.favoriteStops = favoriteStops;
    }

    public FavoriteStopModel getCurrentlySelectedStop() {
        return currentlySelectedStop;
    }

    public void setCurrentlySelectedStop(FavoriteStopModel currentlySelectedStop) {
        this.currentlySelectedStop = currentlySelectedStop;
    }

    public RouteScheduleModelArray getScheduleModelArray() {
        return scheduleModelArray;
    }

    public void setScheduleModelArray(RouteScheduleModelArray scheduleModelArray) {
        this.scheduleModelArray = scheduleModelArray;
    }
}
