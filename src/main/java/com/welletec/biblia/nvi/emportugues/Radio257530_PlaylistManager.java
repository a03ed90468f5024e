/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. A load reads a file and checks its age
 * against a maximum, then publishes the result in the static sPlaylist. An expand builds a new
 * playlist from resource string arrays on top of sPlaylist and can chain into a save, while a save
 * writes sPlaylist to a file. Every status change goes through setStatus, which keeps it in
 * mStatus and in shared preferences so other components can query it through the static readStatus
 * helpers. A cancel intent is acted on in onStartCommand on the main thread, so it takes effect
 * while earlier work is still running on the worker.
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

public class Radio257530_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name; with its trailing dot removed it also names the
     * shared-preferences file that holds the status.
     */
    public static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257530.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix rather than ACTION_PREFIX, so senders and receivers must use
     * these constants instead of rebuilding the names.
     */
    public static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by ACTION_EXPAND; when true, the expanded playlist is also written to the file
     * named by EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Drops the last character of ACTION_PREFIX, its trailing dot.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops once its
     * queue is empty; load and expand replace it, and save reads it.
     */
    private static Playlist sPlaylist;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile; it
     * is only ever set to true, so it stays set for the rest of this instance.
     */
    private volatile boolean mCancelled;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach and cancel the work the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit; an intent without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257530_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough. Every other
     * outcome returns null and leaves the reason in mStatus, which onHandleIntent then copies into
     * its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {

            try {
                // The time is taken before load, so age is measured from when the request started.
                final long nowMillis = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);

                // A cancelled load sets no status here, so the status stays LOADING and null is
                // returned. A failed load returns null with ERROR_LOADING.
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
                    // For example, now 100,000 and timestamp 40,000 give an age of 60,000,
                    // which is fresh for any max age of 60,000 or more. A negative age (file dated
                    // in the future) counts as stale.
                    long ageMillis = nowMillis - mPlaylistLoader.timestamp;
                    // A max age of zero or less disables the staleness check
                    if (maxAgeMillis <= 0 ||
                        ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {

                        // read is called only after the age check passes, so no playlist is built
                        // from a stale file.
                        playlist = mPlaylistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in sPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (mPlaylistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the last status that any instance wrote, so it works whether or not the service is
     * running. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, the same file and mode that writeSharedPref uses.
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(SHARED_PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Missing input or an IOException ends in
     * ERROR_SAVING plus an error broadcast; success ends in SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        boolean saved = false;
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in mPlaylistLoader exposes it to a cancel intent, but onDestroy
            // leaves it alone while the status is SAVING.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader != null) {
                try {
                    mPlaylistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it at once, so readStatus in another component
     * sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        writeSharedPref(SHARED_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void writeSharedPref(String key,
                                 PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the value is stored. Every caller of setStatus runs on the
                // worker thread, so the main thread does not wait.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current mStatus, so callers must set the failing status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status rather than mStatus, so they give
     * the same answer from any component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The broadcast manager must exist before any intent is handled, because every outcome is
     * reported through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not flagged as cancelled while the status is SAVING, so destroying the
        // service does not mark a write in progress as cancelled.
        if (mStatus != PlaylistStatus.SAVING) {
            if ((mPlaylistLoader != null) && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((mPlaylistExpander != null) && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public Radio257530_PlaylistManager() {
        super("Radio257530_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before any check, so status queries see the load straight away.
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age defaults to one day (86,400,000 ms);
                // createLoadIntent always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel flag, or a cancelled loader or expander, turns any result into
                // CANCELLED_LOADING, even when a playlist was read.
                if (!mCancelled &&
                    ((mPlaylistLoader == null) || !mPlaylistLoader.isCancelled()) &&
                    ((mPlaylistExpander == null) || !mPlaylistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // sPlaylist is replaced only when a fresh playlist loaded; NOT_FOUND,
                            // STALE and errors keep the previous one.
                            sPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mLocalBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here mStatus is NOT_FOUND, STALE or ERROR_LOADING, telling receivers
                        // why nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        mLocalBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in sPlaylist, set by a load or by
                // setCurrentPlaylist. With none, it ends in ERROR_EXPANDING and an error broadcast
                // without a playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sPlaylist, expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // supply all four ids.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows the expansion only when it was requested and the filename is
                    // not the empty string.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                              playlist.title);
                            if (mPlaylistExpander != null) {
                                // All four arrays are read first. The playlist's title, image URL,
                                // description and category are then copied onto the expander
                                // before the tracks are added and the result is built.
                                final String[] files = resources.getStringArray(files_res_id),
                                               titles = resources.getStringArray(titles_res_id),
                                               descriptions = resources.getStringArray(descriptions_res_id),
                                               trackTypes = resources.getStringArray(track_types_res_id);
                                mPlaylistExpander.title = playlist.title;
                                mPlaylistExpander.imageUrl = playlist.imageUrl;
                                mPlaylistExpander.description = playlist.description;
                                mPlaylistExpander.category = playlist.category;
                                expandedPlaylist = mPlaylistExpander.addTracks(files, titles, descriptions, trackTypes)
                                                                    .build();
                            }
                        }
                    }

                    // A cancel that reaches the expander during addTracks or build wins over a
                    // built result.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces sPlaylist before the broadcast, so
                            // receivers calling getCurrentPlaylist see it.
                            sPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mLocalBroadcastManager.sendBroadcast(broadcast);
                        }

                        // The save moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when the inputs are valid; with invalid inputs
                // the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The cancel is handled here on the main thread instead of waiting in the queue behind
            // the load or expand it should stop. The intent is still queued, and onHandleIntent
            // then does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }

                // When the service is destroyed, onDestroy repeats the cancellation for any loader
                // or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
