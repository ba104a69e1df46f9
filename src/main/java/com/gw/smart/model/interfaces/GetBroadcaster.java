package com.gw.smart.model.interfaces;

/**
 * Indicates the object can receive requests to reload the data and return the results using a
 * LocalBroadcastManager
 */
public interface GetBroadcaster extends AsyncBroadcaster {
    /**
     * Results come back later as a local broadcast, not as a return value.
     */
    void requestData();

    void requestNewData();

}
