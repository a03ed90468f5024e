/*
 * A single static lookup with no instance state; any Context reaches the same default preferences.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * Returns the stored player type, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf needs an exact PlayerType constant name, so a stored string that matches none
        // throws IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
