/*
 * Shared intent action and extra keys for local broadcasts; RESULT_RETURNED and NO_RESULT_RETURNED
 * are the two status values.
 */
package com.gw.smart.model.interfaces;

/**
 * Contains constants for generating asynchronous notifications with LocalBroadcastManager
 */
public interface AsyncBroadcaster {
    String NOTIFICATION_ID = "NOTIFICATION_ID";
    String RESULT_INTENT_FILTER = "TASK_RESULT";
    String SOURCE_TAG = "SOURCE";
    String STATUS_TAG = "MESSAGE";
    String RESULT_TAG = "RESULT";
    String NO_RESULT_RETURNED = "NO_RESULTS";
    String RESULT_RETURNED = "RESULTS";
}
