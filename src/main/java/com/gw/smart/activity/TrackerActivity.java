/*
 * Hosts the tracker map. A fresh start adds one TrackerFragment to the content frame, and each
 * resume selects drawer entry 1, sets its header title, and rebuilds the favorite-route model
 * array before requesting its data.
 */
package com.gw.smart.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gw.smart.R;
import com.gw.smart.fragment.TrackerFragment;
import com.gw.smart.model.FavoriteRoutesModelArray;

/**
 * The {@link android.app.Activity} used to hold tracker map.
 */
public class TrackerActivity extends DrawerActivity {

    /**
     * Assigned only on a fresh start, so after the activity is restored from saved state this
     * stays null, even though the fragment manager holds the restored fragment.
     */
    private TrackerFragment trackerFragment;
    private FavoriteRoutesModelArray favoriteRoutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Restored with the activity, the fragment manager already holds the tracker screens.
        if (savedInstanceState == null) {
            trackerFragment = new TrackerFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, trackerFragment);
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setCurrentScreen(this, "Tracker", null /* class override */);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume(1);
        String drawerTitle = getResources().getStringArray(R.array.navigation_drawer_header_array)[1];
        headerFragment.setTitle(drawerTitle);
        // A new array each resume means the getter returns null before the first resume and a
        // freshly requested array afterward, unless setFavoriteRoutes has replaced it since.
        favoriteRoutes = new FavoriteRoutesModelArray(this);
        favoriteRoutes.requestData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public FavoriteRoutesModelArray getFavoriteRoutes() {
        return favoriteRoutes;
    }

    public void setFavoriteRoutes(FavoriteRoutesModelArray favoriteRoutes) {
        this.favoriteRoutes = favoriteRoutes;
    }
}
