/*
 * Reports whether the device has an active, connected network and logs the answer. It returns
 * false when the connectivity service cannot be obtained or no network is active.
 */
package com.melvedex.melvedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

class CheckNetwork {
    private static final String TAG = "CheckNetwork";

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no network is active.
        boolean connected = networkInfo != null && networkInfo.isConnected();

        Log.d(TAG, connected ? "Internet available" : "No internet");
        return connected;
    }
}
