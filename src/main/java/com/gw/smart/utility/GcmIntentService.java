/*
 * Holds one constant, notification ID 1, and has no behavior.
 */
package com.gw.smart.utility;

public class GcmIntentService {
    public static final int NOTIFICATION_ID = 1;
}
