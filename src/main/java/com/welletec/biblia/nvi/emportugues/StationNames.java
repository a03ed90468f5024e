/*
 * Holds only the static getName, which reads the application's label through the package manager
 * and ignores the station id. The private constructor keeps the class from being instantiated.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;

/**
 * Names the station for the share text ("listening to ..."), used when no track gives one.
 */
public final class StationNames
{
    private StationNames()
    {
    }

    /** The app holds one station, itself: every id, -1 (none) included, names the app. */
    public static String getName(Context context, int stationId)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
