/*
 * One-method callback through which a task hands back a recorded track's tags, or null when they
 * could not be read.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Receives the tags of a recorded track from AssetTrackInfoTask or RemoteTrackInfoTask, on the
 * main thread. trackInfo is null when the tags could not be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
