/*
 * Writes the given event text to logcat at info level under the tag EventLogger.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventLogger {

    public static void logEvent(String event) {
        Log.i("EventLogger", event);
    }
}
