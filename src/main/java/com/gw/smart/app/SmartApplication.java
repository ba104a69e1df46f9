/*
 * Declares the app's Application subclass, which adds no behavior of its own.
 */
package com.gw.smart.app;

import android.app.Application;

public class SmartApplication extends Application {
}
