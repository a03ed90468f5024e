/*
 * A plain mutable holder whose public fields the cache map reads and sets directly; empty() gives
 * the default entry.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * One entry of an AudioCacheMap: the state shown for a track, the name of its file in the cache
 * directory, and whether that file is held as downloaded.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED,
        READY,
        DOWNLOADING,
        CANCELLED,
        ERROR
    }

    /**
     * These defaults are what empty() returns: state NONE, an empty file name, no flag and a size
     * of 0.
     */
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean flagged;
    public int size;

    /**
     * A new item with no file, state NONE and no flag; stands for a track the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
