/*
 * Every check asks ConnectivityManager for the active network at call time, with nothing cached.
 * It reads whether that network is connected and, for isWifi, its type. A null anywhere along the
 * way, whether application, manager or network, makes every check return false.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download cache, read from the system's connectivity service. The callers
 * pass no Context, so the application's own is used.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    /** True while a network is connected. */
    public static boolean isAvailable()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Same check as isAvailable. */
    public static boolean isConnected()
    {
        return isAvailable();
    }

    /** True while the connected network is Wi-Fi. */
    public static boolean isWifi()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork()
    {
        // This can be null, and every check then reports no network.
        Application application = ActivityThread.currentApplication();
        ConnectivityManager manager = application == null ? null
                : (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
