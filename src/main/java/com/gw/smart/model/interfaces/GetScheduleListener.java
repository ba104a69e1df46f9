/*
 * Callback interface with a single notify method that receives a repeat flag.
 */
package com.gw.smart.model.interfaces;

public interface GetScheduleListener {
    void notify(boolean repeat);
}
