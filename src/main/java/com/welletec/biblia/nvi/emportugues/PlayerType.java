/*
 * With one constant, STREAM is the only player type there is.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * How the audio screens play their tracks; read from the preferences by PodcastPreferences.
 */
public enum PlayerType {
    STREAM
}
