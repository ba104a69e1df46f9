package com.gw.smart.model.interfaces;

/**
 * Indicates the object can receive requests to post data and return the results using a
 * LocalBroadcastManager
 */
public interface PostBroadcaster extends AsyncBroadcaster{
    /**
     * Returns nothing; the outcome arrives later as a local broadcast.
     */
    void postData();
}
