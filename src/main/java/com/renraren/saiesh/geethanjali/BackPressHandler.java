package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.util.Log;

/**
 * Called after a screen has passed Back on to the framework. Leaving the screen is the framework's
 * job, so this only records which screen Back was pressed on; it never starts, finishes or
 * blocks anything.
 */
public class BackPressHandler {

    public static void handle(Context context) {
        Log.d("BackPressHandler", "Back pressed in " + context.getClass().getSimpleName());
    }
}
