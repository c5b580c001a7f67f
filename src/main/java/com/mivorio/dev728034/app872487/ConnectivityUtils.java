package com.mivorio.dev728034.app872487;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the audio cache. The checks take no Context, so the services hand over the
 * application context once, from their onCreate.
 */
public class ConnectivityUtils {

    private static Context context;

    public static void setContext(Context context) {
        ConnectivityUtils.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isOnline() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
