/*
 * A static helper whose isOnline reads the active network through the static context, which must
 * be set before the first call. It reports false when no network is active or the active one is
 * not connected.
 */
package com.vallanor.songforbabysleep;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity. AudioCacheService hands it the application context in onCreate.
 */
public class NetworkStatus {

    static Context context;

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
