/*
 * IntentService that handles each request intent on its worker thread. It reads the item, folder
 * and sound-type extras and copies the audio into the public folder for that type. It then
 * registers the copy in the MediaStore, or finds the row already there, and makes it the default
 * sound of that type. Success and every IOException both reach the same local broadcast, and an
 * error carries the exception message under EXTRA_ERROR_MESSAGE.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) to the shared ringtone,
 * notification or alarm folder and makes it the device's default sound of that type. Answers
 * with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extra keys and answer actions. A caller must register for both broadcast actions to
     * hear every outcome.
     */
    static final String
            EXTRA_AUDIO_ITEM = "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
            BROADCAST_RINGTONE_SET = "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR",
            EXTRA_ERROR_MESSAGE = "com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name is used for the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent();
        // LocalBroadcastManager matches every category of the intent against a receiver's filter,
        // so receivers must list CATEGORY_DEFAULT to get the answer.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Notification and alarm map to their folders, and any other value, ringtone included,
            // goes to the ringtones folder.
            final File dir = Environment.getExternalStoragePublicDirectory(
                    ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                            ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                                    Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is ignored. If the folder is missing, opening the output file
            // throws an IOException, which ends in the error broadcast.
            dir.mkdirs();
            // The copy is named after the last segment of the item's address, so a uri of
            // "songs/hymn.mp3" gives "hymn.mp3". An existing file with that name is overwritten.
            final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // For assets, folder "hymns" and uri "a.mp3" open "hymns/a.mp3", while a null or empty
            // folder opens the uri alone. Other items are read from the network address.
            copy(item.isAsset() ?
                    getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri) :
                    new URL(item.uri).openStream(), file);

            // The MIME type is guessed from the file name's extension, with audio/mpeg used when
            // no guess is found.
            final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of the three sound flags is true for a given type, and the file is
            // marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Picks the MediaStore table, internal or external, that matches the file's path.
            final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            Uri uri = getContentResolver().insert(contentUri, values);
            // If insert gives no URI, the row is looked up by its DATA path so that a file
            // registered earlier is reused.
            if (uri == null) {
                final String[] args = {file.getAbsolutePath()};
                final Cursor cursor = getContentResolver().query(contentUri,
                        new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", args, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // The row id is appended to the table URI, so id 42 gives the table
                            // URI followed by /42.
                            uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            if (uri == null) {
                // Thrown inside the try block so that a failed registration sends the same error
                // broadcast as a failed copy.
                throw new IOException("Could not add the track to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            result.setAction(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Only receivers registered with LocalBroadcastManager in this process get the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Both streams are closed even when copying fails. The input is closed in the outer finally,
     * so it is released even if the output file cannot be opened.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try {
            final OutputStream out = new FileOutputStream(to);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // read may fill only part of the buffer, so only count bytes are written. A
                    // return of -1 marks the end of the input.
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
