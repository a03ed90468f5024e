/*
 * Holds the nested callback type that reports a path's new cache state.
 */
package com.welletec.biblia.nvi.emportugues;

public interface CacheListener
{
    /**
     * Told by AudioCacheMap when the state of the item under path changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String path, CacheItem.CacheState newCacheState);
    }
}
