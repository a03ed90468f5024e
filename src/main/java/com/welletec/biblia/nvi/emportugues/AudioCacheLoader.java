/*
 * Loads a saved cache map on a worker thread and publishes it. The map read from the private file
 * is registered with AudioCacheService under its file name, and a local broadcast reports the
 * outcome. The broadcast also carries the file name and the request's MERGE_AND_DELETE flag,
 * untouched, so the receiver can decide what to do with the loaded map.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME, registers it with AudioCacheService under that name, and
 * answers with LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.welletec.biblia.nvi.emportugues.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries nothing to load, so no answer is broadcast.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = "com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.ERROR";
        }
        Intent outgoing = new Intent(action);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(EXTRA_FILENAME, filename);
        outgoing.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }
}
