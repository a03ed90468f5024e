/*
 * Marks a finished download in a cache file. On a worker thread, it updates the item for KEY in
 * whichever map it finds first: the one AudioCacheService holds for the file, else one read from
 * disk, else a fresh one. It then writes that map back. The service runs in the foreground with
 * the notification AudioCacheSaver builds, and it reports by a local broadcast that carries every
 * extra of the request.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, saved at PATH) in the cache file AUDIO_CACHE_FILENAME it was
 * started under: in the map registered under that name, else in the one on disk, and saves it.
 * Answers with SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started by startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent with any other action is ignored, with no broadcast.
        if ((intent == null) || !"com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.KEY");
        final String path = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.PATH");
        String action = "com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The map held in memory comes first, so the changes made to it since the last save
            // reach the file.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map of the default size is started; a map read or
                    // made here is written but not registered with AudioCacheService.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            // The state goes last because setState is the step that tells statusListener; by then
            // the path and the downloaded flag are already set.
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent outgoing = new Intent(action);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets the receiver see KEY, PATH and the autoplay extras even on
        // ERROR.
        outgoing.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }
}
