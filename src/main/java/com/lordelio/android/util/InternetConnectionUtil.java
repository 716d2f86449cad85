/*
 * Reports whether the device has an active network that is connected or still connecting, and logs
 * the answer under a fixed tag.
 */
package com.lordelio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetConnectionUtil {
    private final static String TAG = "InternetConnectionUtil";

    public static boolean isOnline(Context c){
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means there is no connection, so it counts as offline.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            result = true;
            Log.d(TAG, "return true");
        } else {
            result = false;
            Log.d(TAG, "return false");
        }
        return result;
    }
}
