package com.mivato.taskhub.utils;

import android.content.Context;
import android.util.Log;

/**
 * Event tracking entry point; MyApp starts it first, before anything else is set up.
 */
public class EventTrackerUtil {

    public static void init(Context context) {
        Log.i("Daji", "EventTracker init: " + context.getPackageName());
    }
}
