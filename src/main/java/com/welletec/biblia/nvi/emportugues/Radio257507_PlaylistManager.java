/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * read helpers can query progress from other components. The working playlist lives in a static
 * field: a successful load or expand sets it, and expand and save both read it, so a load normally
 * has to succeed before either of them. Cancel intents are acted on at once in onStartCommand on
 * the main thread, which sets a flag and cancels the current loader or expander while the worker
 * is still running.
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

public class Radio257507_PlaylistManager extends IntentService {

    private static final String TAG = "Radio257507_PlaylistManager";

    private static final String ACTIONPREFIX =
            "com.welletec.biblia.nvi.emportugues.Radio257507.PlaylistManager.";

    private static final String EXTRAPREFIX =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.";

    public static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";

    public static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX +
            "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX +
            "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX +
            "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX +
            "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX +
            "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String STATUS_KEY = "STATUS";

    /**
     * Drops the trailing dot, so the preferences file is named
     * "com.welletec.biblia.nvi.emportugues.Radio257507.PlaylistManager".
     */
    private static final String PREFS_FILENAME = ACTIONPREFIX.substring(0,
            ACTIONPREFIX.length() - 1);

    /**
     * Broadcasts read this field for EXTRA_STATUS, so it must hold the value of the last setStatus
     * call. It is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and checked by the worker between steps. Nothing in this class clears
     * it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader from the most recent load or save, so that a cancel or onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty. It is replaced by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio257507_PlaylistManager() {
        super(TAG);
    }

    /**
     * Sets max age 0, which makes loadPlaylist read any saved copy however old it is.
     */
    static Intent createLoadIntent(Context parentContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, parentContext,
                Radio257507_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    /**
     * These helpers read the preferences file rather than the instance field, so they work when
     * the service is not running. The value may be left over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper parentContext) {
        return readStatus(parentContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parentContext) {
        PlaylistStatus st = readStatus(parentContext);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parentContext) {
        PlaylistStatus st = readStatus(parentContext);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper parentContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parentContext.getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the save in progress, so it is left alone.
        // Otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled right away instead of waiting in the work queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels whatever loader or expander is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent still goes to super and so enters the queue. onHandleIntent matches
        // none of its branches for ACTION_CANCEL, so it does nothing there.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports it at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename leaves EXTRA_FILENAME off the error broadcast. An empty one
                    // is sent as "".
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of three signals counts as a cancel: the flag, the loader's own state,
                    // or an expander cancelled earlier.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING if
                        // the loader reported failure without throwing. Receivers tell
                        // these apart by EXTRA_STATUS.
                        if (playlist == null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before sending, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                // The static field is read once into a local, so the whole expansion works on one
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist currPlaylist = currentPlaylist;
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currPlaylist.id;
                    // A missing extra gives id 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not "". A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else if (currPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id and title from the current playlist.
                            // Description, image, author and category are copied onto it below.
                            expander = new Playlist.PlaylistExpander(currPlaylist.id,
                                    currPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypeStrings = res.getStringArray(
                                        trackTypesResId);
                                expander.description = currPlaylist.description;
                                expander.image = currPlaylist.image;
                                expander.author = currPlaylist.author;
                                expander.category = currPlaylist.category;
                                // The four resource arrays are passed as they are, and build()
                                // returns the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypeStrings).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, while
                            // currentPlaylist becomes the expanded one just below.
                            AudioService.onPlaylistExpanded(currPlaylist);
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            // The save uses the expanded playlist. It moves the status on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, after the
                            // expanded broadcast has been sent.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename gives ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when its status is set to FRESH. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled without failing, the
     * status stays LOADING, and onHandleIntent then turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local, so a cancel on the main thread can reach the
        // load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so time spent opening does not count toward the age.
                // Example: timestamp 1,000 and now 86,401,000 give an age of 86,400,000. That
                // equals the default limit, so the playlist is FRESH. A timestamp in the future
                // gives a negative age, which is STALE unless maxAge <= 0.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive maxAge disables the age check.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        // Set only after read() returns; if read() throws, the status becomes
                        // ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        // Called on the worker thread, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success the status becomes SAVED, a saved broadcast goes out and the method returns.
     * Every other path, including a null playlist, a null or empty filename, or an IOException,
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save acts on this loader and
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is written before the preferences, and both before any broadcast. Broadcasts take
     * EXTRA_STATUS from the field, so a caller must set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes to disk synchronously before returning, so readStatus called
                // afterwards from another component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers have to allow
     * for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

}
