/*
 * Loads, expands and saves playlists as an IntentService. Each LOAD, EXPAND or SAVE intent is
 * handled in turn on a worker thread by onHandleIntent, while CANCEL is caught on the main thread
 * in onStartCommand, which sets the volatile flag, loader and builder that the worker checks. Each
 * step records its progress through setStatus, which writes the status to a private
 * SharedPreferences file so that the static isLoading, isSaving and isExpanding queries work from
 * any component. Results go out as local broadcasts, and a loaded or expanded playlist is kept in
 * the static currentPlaylist that EXPAND and SAVE read.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257551_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and by callers of getCurrentPlaylist; a successful LOAD or EXPAND
     * and setCurrentPlaylist write it, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so the specific status must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * onStartCommand and onDestroy write loader, builder and cancelled on the main thread while
     * onHandleIntent reads them on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Never reset once set, so every LOAD or EXPAND this instance handles after a CANCEL reports
     * as cancelled.
     */
    private volatile boolean cancelled;

    public Radio257551_PlaylistManager() {
        // The name given to super is used for the worker thread that runs onHandleIntent.
        super("Radio257551_PlaylistManager");
    }

    /**
     * Common prefix for action and broadcast names; with its trailing dot removed it also names
     * the SharedPreferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.";
    }

    /**
     * Sets a max age of 0, which makes loadPlaylist accept the file however old it is; the one-day
     * default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257551_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count as loading, just as isSaving counts SAVING and EXPANDING,
     * so both queries report true during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key has never been written; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = defaultStatus;
        // The regex strips only the final dot, matching the file name that saveStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Carries the current status, so callers set the specific failure status first; the filename
     * and playlist id are attached only when non-null.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.STATUS", status.name());
        if (path != null)
            intent.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILENAME", path);
        if (playlistId != null)
            intent.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the file opens, neither cancels nor fails, and passes the age
     * check; otherwise it returns null, and the status it leaves explains why.
     */
    private Playlist loadPlaylist(String path, long maxAgeMilliseconds) {

        /*
         * 'maxAgeMilliseconds' parameter refers to how much time is allowed to have passed since
         * the last modification
         * date of an EXISTING playlist in order to consider it valid. If you want to load an
         * existing playlist
         * NO MATTER HOW OLD IT IS, pass 0 (or a negative number) for this parameter.
         */

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // now is sampled before load runs, and the age is measured from it back to
                // loader.timestamp.
                long now = System.currentTimeMillis();
                loader.load(this, path);
                // A cancelled open leaves the status at LOADING and returns null; a failed one
                // returns null with ERROR_LOADING.
                // onHandleIntent then reports this as cancelled or not loaded.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a file two days old, age is 172800000, above the
                    // limit, so the status becomes STALE and null is returned; with maxAge 0 the
                    // whole check is skipped and a file of any age is read.
                    if (!(maxAgeMilliseconds > 0 && (age < 0 /* that is, 'now' comes BEFORE
                                                              * lastModified! */
                            || age > maxAgeMilliseconds))) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before currentPlaylist is updated later in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // before the general one for a missing file to map to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result;
    }

    /**
     * Rejects a null playlist or a null or empty path with ERROR_SAVING and an error broadcast;
     * otherwise it writes through a new loader and ends in SAVED with a PLAYLIST_SAVED broadcast,
     * or in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a later CANCEL marks this save loader, while onDestroy leaves
            // it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        this.status = value;
        saveStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress, leaving a
        // save's loader untouched; an active builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Stored first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails at once, without creating a loader.
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
                else {
                    Playlist playlist = loadPlaylist(path, maxAge);
                    // Cancellation wins over any result: the flag from onStartCommand, a cancelled
                    // loader or a cancelled builder each give CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on success, so a failed or cancelled load keeps
                                // the previous playlist.
                                currentPlaylist = playlist;
                                result.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILENAME", path);
                                result.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                        else {
                            Intent result = new Intent();
                            result.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            result.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.STATUS", status.name());
                            result.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILENAME", path);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Builds a new playlist from currentPlaylist plus tracks listed in four
                // string-array resources whose ids arrive as extras.
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist source = currentPlaylist;
                if (source != null) {
                    playlistId = source.id;
                    // An absent id defaults to 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String path = intent.getStringExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off but a null one does not: with
                    // SAVE_AFTER_EXPANDING true and no filename, savePlaylist fails with
                    // ERROR_SAVING after the EXPANDED broadcast.
                    boolean finalToSave = "".equals(path) ? false
                            : intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the source's id and title, and the
                            // following lines copy its other metadata.
                            builder = new Playlist.PlaylistExpander(source.id, source.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = source.description;
                                builder.language = source.language;
                                builder.author = source.author;
                                builder.category = source.category;
                                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build gives CANCELLED_EXPANDING even
                    // if a result came back.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; only afterwards is
                        // currentPlaylist replaced with the expanded result.
                        AudioService.onPlaylistExpanded(source);
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            i.putExtra("com.welletec.biblia.nvi.emportugues." + "PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving after the broadcast moves the status on from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (finalToSave)
                            savePlaylist(result, path);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes currentPlaylist to the given filename; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.welletec.biblia.nvi.emportugues."
                                + "PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread for each intent before it is queued, so a CANCEL reaches a
        // job already running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // onHandleIntent tests the flag after loading and before expanding.
                this.cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and it reaches onHandleIntent as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
