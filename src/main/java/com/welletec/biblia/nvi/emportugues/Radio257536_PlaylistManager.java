/*
 * Runs playlist loading, expanding and saving as queued background work, keeps one shared current
 * playlist in a static field, and reports each outcome as a local broadcast. Every status change
 * goes through setStatus, which stores it in a field and in private SharedPreferences, so the
 * static query helpers can read progress from any context without a service instance. LOAD reads a
 * file into the current playlist. EXPAND builds a larger playlist from the current one plus
 * string-array resources and may save it. SAVE writes the current playlist to a file, and CANCEL
 * is caught in onStartCommand, ahead of the work queue, so it can stop a running loader or
 * expander.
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

public class Radio257536_PlaylistManager extends IntentService {

    /**
     * Preferences file shared by setStatus and readStatus; the status is kept in it under the key
     * STATUS.
     */
    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager";
    /**
     * Static so it outlives a service instance: EXPAND and SAVE work on whatever LOAD, EXPAND or
     * setCurrentPlaylist last stored here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status set by this instance; every broadcast copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces and uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and never cleared, so later LOAD and EXPAND requests in this instance that
     * reach their cancel checks report cancellation.
     */
    private volatile boolean cancelled;

    public Radio257536_PlaylistManager() {
        super("Radio257536_PlaylistManager");
    }

    /**
     * The intent names this class explicitly, so it is delivered here, and its zero maximum age
     * means the file is read however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.action.LOAD",
                null, context, Radio257536_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // 0 disables the age check
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
     * IOException occurs. Status is set for stale, missing, failed and IO errors. After a cancel
     * it is left unchanged, and the caller reports that.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return playlist;
        }
        try {
            // Taken before load, so time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long playlistAge = now - loader.timestamp;
            // Example: with maxAgeMillis 86400000 (24 hours) and a timestamp 90000000 ms before
            // now, the age exceeds the limit and the load ends STALE; a timestamp later than now
            // gives a negative age, also STALE.
            if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Reached only when the loader neither failed nor was cancelled and the age check
            // passed; AudioService hears of the new playlist before onHandleIntent broadcasts it.
            playlist = loader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none has been stored yet.
     * The stored text must be a PlaylistStatus constant name for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Overwrites the shared loader field; onDestroy leaves it alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after this
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * EXPANDING counts as busy both here and in isBusySaving.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastPlaylistSaved(String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (null != prefsEditor) {
            prefsEditor.putString(key, status.name());
            prefsEditor.commit();
        }
    }

    /**
     * The STATUS extra carries the status set just before the call. FILENAME and PLAYLIST_ID are
     * added only when non-null, so load and save errors carry the filename while expand errors
     * carry the base playlist id or nothing.
     */
    private void broadcastError(String playlistId, String baseplaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", this.status.name());
        if (null != playlistId) {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", playlistId);
        }
        if (null != baseplaylistId) {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", baseplaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist result = null;
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                result = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over whatever status loadPlaylist set, whether it returned a
                // playlist or null.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (null == result) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (null != result) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = result;
                    loadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already loaded or set; without one it fails at once, and
                // the error carries no filename or id.
                Playlist basePlaylist = currentPlaylist;
                if (null == basePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                Playlist result = null;
                int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String outputFile = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                // Saving is off for an empty name; a missing name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(outputFile) ? false : intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (null != res) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (null != expander) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // The expanded playlist keeps the base playlist's id, title,
                            // description, category, author and artwork.
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.category = basePlaylist.category;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.artwork = basePlaylist.artwork;
                            result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because CANCEL, running on the main thread, can cancel the
                // expander while addTracks is in progress.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (null == result) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the base playlist, and is called before currentPlaylist is
                // replaced by the expanded result.
                AudioService.onPlaylistExpanded(basePlaylist);
                if (null != result) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    expandedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
                // to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(result, outputFile);
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or filename turns this SAVING status into ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME"));
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // We can't stop a save process that is in progress
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is pending or running.
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257536.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy cancels whatever loader or expander is still pending
                // or running; the super call still queues the CANCEL intent, which onHandleIntent
                // passes over.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
