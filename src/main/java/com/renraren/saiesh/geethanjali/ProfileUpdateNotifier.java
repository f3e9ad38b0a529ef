package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the rest of the app that the user's profile changed, e.g. a new profile picture was
 * saved. It sends a local broadcast with ACTION_PROFILE_UPDATED; screens that show the profile can
 * listen for it.
 */
public class ProfileUpdateNotifier {
    public static final String ACTION_PROFILE_UPDATED = "com.renraren.saiesh.geethanjali.PROFILE_UPDATED";

    public static void notifyUpdated(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PROFILE_UPDATED));
    }
}
