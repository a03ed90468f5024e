/*
 * Runs playlist work in the background, one queued intent at a time: it loads a playlist from a
 * file, expands the current playlist with tracks taken from string-array resources, or saves it to
 * a file. Each step records a PlaylistStatus in a volatile field and also in private
 * SharedPreferences under "STATUS", and the static isLoadingOrExpanding-style queries read the
 * stored copy. Outcomes go out as local broadcasts carrying the filename, the playlist id or the
 * status name. A successful load or expand replaces the static currentPlaylist, which later expand
 * and save intents read. Cancel intents are caught in onStartCommand so they take effect before
 * the queue reaches them.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in the background.
 */
public class Radio257504_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches incoming actions against these prefix-based strings, so a sender must
     * use the exact same text.
     */
    private static final String ACTION_LOAD_PLAYLIST = Radio257504_PlaylistManager.getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = Radio257504_PlaylistManager.getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = Radio257504_PlaylistManager.getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = Radio257504_PlaylistManager.getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is used only when a load
     * intent has no max-age extra.
     */
    private static final int MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24;

    /**
     * Receivers distinguish outcomes by these actions; error and not-loaded broadcasts also carry
     * EXTRA_STATUS with the enum name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            Radio257504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            Radio257504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            Radio257504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Radio257504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = Radio257504_PlaylistManager.getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives each service instance and is what getPlaylist and
     * setPlaylist expose to other code.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the service's worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; the load path checks it after loading and the expand path
     * checks it before building.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Radio257504_PlaylistManager() {
        super("Radio257504_PlaylistManager");
    }

    /**
     * Passes 0 as the max age, so loadPlaylist skips the staleness check and accepts a saved file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio257504_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, failed or cancelled,
     * with the reason left in status. On success it notifies AudioService before onHandleIntent
     * publishes the result.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist nextPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() == false && loader.hasFailed() == false) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, so the status becomes STALE and null is returned. A negative
                    // age, meaning a timestamp in the future, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        nextPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(nextPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return nextPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a service
     * instance. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not
     * an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Radio257504_PlaylistManager.getPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusAsString =
                        prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.welletec.biblia.nvi.emportugues.Radio257504.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input reports ERROR_SAVING without touching the loader. Otherwise the playlist
     * is wrapped in a new loader, which onDestroy spares while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds the status extras in broadcasts, and the stored copy feeds the static status
     * queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                Radio257504_PlaylistManager.getPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status query made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null; the status name is always
     * included so receivers can tell which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers see only the last status written to preferences, not the live in-memory field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is not cancelled, which lets the write finish. The
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day only when the extra is absent. createLoadIntent always
            // supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MAX_AGE_DEFAULT);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist nextPlaylist = loadPlaylist(filename, maxAge);

            // Cancellation outranks any result. The expander is checked too because a cancel
            // intent marks both the loader and the expander.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // A null result is reported as not loaded, with the status loadPlaylist left
                // behind: STALE, NOT_FOUND or ERROR_LOADING.
                if (nextPlaylist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                } else if (nextPlaylist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced only on a successful, uncancelled load.
                    currentPlaylist = nextPlaylist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist nextPlaylist = null;
            // work on one snapshot of the current playlist
            final Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null) {
                final String playlistId = sourcePlaylist.id;
                // Missing resource ids default to 0, which getStringArray cannot resolve, so
                // callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean shouldSaveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A pending cancel stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source's base URL, description, link
                            // and info, and gains the tracks from the four parallel arrays.
                            expander.baseUrl = sourcePlaylist.baseUrl;
                            expander.description = sourcePlaylist.description;
                            expander.link = sourcePlaylist.link;
                            expander.info = sourcePlaylist.info;

                            nextPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }

                }

                // Cancellation is checked again after building, because a cancel can arrive while
                // addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (nextPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion snapshot, while currentPlaylist
                    // below takes the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (nextPlaylist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is swapped in before the broadcast, so receivers calling
                        // getPlaylist see the expanded playlist.
                        currentPlaylist = nextPlaylist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    // The save runs after the expanded broadcast and then reports its own saved or
                    // error broadcast.
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(nextPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist, expansion cannot start, so the error carries neither a
                // filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at the moment this intent is handled;
            // savePlaylist sets SAVING again itself.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it. The
     * cancel intent is still queued by super, and onHandleIntent ignores it. stopSelf leads to
     * onDestroy, which cancels any remaining work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests take effect immediately instead of waiting in the queue
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
