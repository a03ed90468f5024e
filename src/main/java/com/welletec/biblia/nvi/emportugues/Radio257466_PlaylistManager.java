/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves playlists, all on the IntentService worker thread, one queued intent at a
 * time. Each step records a PlaylistStatus in a field and in private SharedPreferences, which the
 * static helpers read back. Each outcome is also reported through local broadcasts. A successful
 * load or expansion replaces the static current playlist, which expand and save work on, so a load
 * or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the service and cancels the active loader or expander that the worker checks
 * after its long steps.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistExpander;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in a background thread.
 * @see PlaylistExpander
 * @see Playlist
 */
public class Radio257466_PlaylistManager extends IntentService {
    /**
     * Written only in onStartCommand on the main thread and read on the worker thread, hence
     * volatile. Nothing in this class clears it, so once set it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by every load and save, and read from onStartCommand and onDestroy on the main
     * thread to cancel the work in progress.
     */
    private volatile PlaylistLoader loader;
    /**
     * Stays set after an expansion finishes, so a later load on the same instance also checks
     * whether this expander was cancelled.
     */
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the stored status. broadcastError and broadcastPlaylistNotLoaded put its name in
     * their extras, and onDestroy reads it to spare a loader during SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio257466_PlaylistManager() {
        super("Radio257466_PlaylistManager");
    }

    /**
     * Matches every ACTION_ and BROADCAST_ constant below but not the EXTRA_ keys, which lack the
     * Radio257466 segment.
     */
    public static String getActionPrefix() { return "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager."; }

    /**
     * Used as the SharedPreferences file name; the status itself is kept under the key STATUS.
     */
    private static final String STATUS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager";

    private static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.ERROR";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default applies
     * only to load intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257466_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every branch except cancel ends by setting a status and sending at least one local broadcast
     * that reports the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        24 * 60 * 60 * 1000); // 24 hrs
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // The expander is checked too, because a field left over from an earlier
                    // expansion on this instance may have been cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING. It is also reached
                            // when a cancelled open leaves the status at LOADING, and the status
                            // name travels in the broadcast.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist. If none is set, the else branch
                // reports ERROR_EXPANDING with no filename or id.
                Playlist thisPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                String filename = null;
                if (thisPlaylist != null) {
                    playlistId = thisPlaylist.id;
                    // Each of the four ids must name a string-array resource, and the default 0 is
                    // not a valid resource id.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename forces false. With a null filename the extra is still
                    // read, and a true value then reaches savePlaylist, which reports ERROR_SAVING
                    // for the null name.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    } else {
                        if (thisPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The current playlist's metadata is copied onto the expander so
                                // that the built playlist keeps its description, author, genre and
                                // artwork.
                                expander = new PlaylistExpander(thisPlaylist.id,
                                                                thisPlaylist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesId);
                                    final String[] titles = res.getStringArray(titlesId);
                                    final String[] descriptions = res.getStringArray(descriptionsId);
                                    final String[] trackTypes = res.getStringArray(trackTypesId);
                                    expander.description = thisPlaylist.description;
                                    expander.author = thisPlaylist.author;
                                    expander.genre = thisPlaylist.genre;
                                    expander.artwork = thisPlaylist.artwork;
                                    // A cancel that arrives on the main thread while the tracks
                                    // are added or the playlist is built is seen through
                                    // expander.isCancelled just below.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion.
                        // currentPlaylist becomes the expanded one only inside
                        // broadcastPlaylistExpanded, which runs next.
                        AudioService.onPlaylistExpanded(thisPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds. A null playlist or a null or
                // empty filename ends in ERROR_SAVING.
                final Playlist thisPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(thisPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name; setStatus writes
     * only such names.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        final PlaylistStatus undefinedStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = undefinedStatus;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final String statusKey = "STATUS";
            if (prefs.contains(statusKey)) {
                status = PlaylistStatus.valueOf(prefs.getString(statusKey, undefinedStatus.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the persisted status rather than the field, so any context can ask without
     * holding a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and the preferences together, so broadcast extras and the static readers
     * report the same stage.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Lets other classes install a playlist for later expand or save intents without going through
     * a load.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * commit writes synchronously on the calling thread, so a getStoredStatus call right after
     * sees the new value.
     */
    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(STATUS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * currentPlaylist is assigned before sending, so a receiver that calls getCurrentPlaylist gets
     * the loaded playlist.
     */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * As with loading, the expanded playlist becomes current before receivers are notified.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when they are non-null, so receivers must expect
     * either to be absent. The status extra names the stage that failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still handed to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After the stop request, onDestroy cancels again any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so that a save in progress is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file opens without being cancelled or failing and is fresh.
     * Every other outcome returns null, with the status recording why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent in load does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null without an exception and leaves the status at
                // LOADING. A failed open returns null and sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp after now, also counts as stale.
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age of 90,000,000 exceeds the limit, so the status becomes STALE and
                    // null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // Not stale
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O failures as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED. On a bad argument or an IOException it sets
     * ERROR_SAVING and sends an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the save loader, so a cancel intent during saving targets
            // it, though onDestroy skips it while the status is SAVING.
            loader = new PlaylistLoader(playlistToSave);
            if (loader != null) {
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
