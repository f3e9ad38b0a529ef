/*
 * Reports whether the device has an active, connected network, using the active network info from
 * ConnectivityManager.
 */
package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when no network is active, or when the active one is not connected.
        return connectivityManager != null && networkInfo != null && networkInfo.isConnected();
    }
}
