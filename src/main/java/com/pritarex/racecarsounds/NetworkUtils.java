package com.pritarex.racecarsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, for the audio cache's downloads. init gives it the context it asks
 * the system through; before that there is no network.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = connectivity();
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Queued downloads start only on a network that is not metered.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }
}
