/*
 * Adds or removes a favorite stop or route by issuing one uncached GET built by ServiceUtil, then
 * reports the outcome as a local broadcast. Each public method stores the context and whether it
 * is adding, then starts the inherited request. The callbacks read those fields later on the UI
 * thread. Both callbacks send the shared TASK_RESULT action with this task's source tag, a fresh
 * id and the adding flag; they differ only in the status value. As with the base task, one
 * instance handles one call.
 */
package com.gw.smart.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.model.interfaces.AsyncBroadcaster;
import com.gw.smart.utility.ServiceUtil;

import java.util.UUID;

public class SetFavoriteTask extends AbstractGetTask {
    /**
     * Receivers compare this source value to pick out this task's broadcasts from others on
     * TASK_RESULT.
     */
    public static final String FAVORITE_TASK_TAG = "SET_FAVORITE_TASK";
    /**
     * Null until one of the four public methods runs; both callbacks need it to reach
     * LocalBroadcastManager.
     */
    private Context context;
    /**
     * Echoed in the broadcast under "ADDING_FAVORITE" so a receiver can tell an add from a remove.
     */
    private boolean addingFavorite = true;

    public SetFavoriteTask() {
        //Default constructor does nothing
    }

    public void setFavoriteStop(Context context, String userId, String routeName, String scheduleDay, String direction, String stopName){
        this.context = context;
        this.addingFavorite = true;
        String url = ServiceUtil.getSetFavoriteStopUrl(userId,routeName,scheduleDay,direction,stopName);
        // execute can run only once per instance, so calling a second method on the same task
        // throws IllegalStateException.
        super.getNoCache(url);
    }

    public void removeFavoriteStop(Context context, String userId, String routeName, String scheduleDay, String direction, String stopName){
        this.context = context;
        this.addingFavorite = false;
        String url = ServiceUtil.getRemoveFavoriteStopUrl(userId,routeName,scheduleDay,direction,stopName);
        super.getNoCache(url);
    }

    public void setFavoriteRoute(Context context, String userId, String routeId){
        this.context = context;
        this.addingFavorite = true;
        String url = ServiceUtil.getSetFavoriteRouteUrl(userId,routeId);
        super.getNoCache(url);
    }

    public void removeFavoriteRoute(Context context, String userId, String routeId){
        this.context = context;
        this.addingFavorite = false;
        String url = ServiceUtil.getRemoveFavoriteRouteUrl(userId,routeId);
        super.getNoCache(url);
    }


    @Override
    public void resultsReturned(String result) {
        // Any non-empty body counts as success; it is logged, not parsed.
        Log.e("SMART", "favorite success result: " + result);
        Intent broadcastIntent = new Intent(AsyncBroadcaster.RESULT_INTENT_FILTER);
        broadcastIntent.putExtra(AsyncBroadcaster.STATUS_TAG, AsyncBroadcaster.RESULT_RETURNED);
        String notificationId = UUID.randomUUID().toString();
        broadcastIntent.putExtra(AsyncBroadcaster.NOTIFICATION_ID, notificationId);
        broadcastIntent.putExtra(AsyncBroadcaster.SOURCE_TAG, SetFavoriteTask.FAVORITE_TASK_TAG);
        broadcastIntent.putExtra("ADDING_FAVORITE",this.addingFavorite);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    public void noResults() {
        Intent broadcastIntent = new Intent(AsyncBroadcaster.RESULT_INTENT_FILTER);
        broadcastIntent.putExtra(AsyncBroadcaster.STATUS_TAG, AsyncBroadcaster.NO_RESULT_RETURNED);
        String notificationId = UUID.randomUUID().toString();
        broadcastIntent.putExtra(AsyncBroadcaster.NOTIFICATION_ID, notificationId);
        broadcastIntent.putExtra(AsyncBroadcaster.SOURCE_TAG, SetFavoriteTask.FAVORITE_TASK_TAG);
        // The flag is sent on failure too, so the receiver knows which operation did not complete.
        broadcastIntent.putExtra("ADDING_FAVORITE",this.addingFavorite);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
