package com.dalrovia.bestsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks, using the application context handed in by AudioCacheService.onCreate.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
