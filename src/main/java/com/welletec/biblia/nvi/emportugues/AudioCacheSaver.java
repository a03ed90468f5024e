/*
 * Saves a cache map that AudioCacheService holds in memory. The request names a file, the map
 * registered under that name is written as JSON by AudioCacheMap.write, and a local broadcast
 * reports the outcome together with the file name. While the service works it runs in the
 * foreground with a quiet notification, which it removes when destroyed. buildNotification is
 * shared with AudioCacheUpdater, so both workers show the same notice.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, and answers with
 * SAVED, CANCELLED (nothing registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification that a cache worker shows while it runs in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context)
    {
        // setOnlyAlertOnce and the missing timestamp keep repeated starts from sounding again or
        // changing the notice.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started by startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        // The intent still goes into the IntentService queue, which hands it to onHandleIntent on
        // a worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The notification goes once the queue has emptied and the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = "com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.SAVED";
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Nothing is registered under the name, so no file is touched.
        if (cacheMap == null) {
            action = "com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // write works from a copy of the items, so the map stays usable while the file is
                // written.
                cacheMap.write(this, filename);
            } catch (IOException | JSONException e) {
                action = "com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent outgoing = new Intent(action);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }
}
