/*
 * A background service that loads a playlist from a named file, expands the current playlist with
 * tracks from string-array resources, and saves a playlist, handling queued intents one at a time
 * on a worker thread. Each step records its status both in a field and in SharedPreferences under
 * the key "STATUS", so the static helpers can read it from any context. Results go out as local
 * broadcasts that carry the filename, the playlist id and the status name. The last loaded or
 * expanded playlist is held in a static field, and expanding reads it, so a load or
 * setCurrentPlaylist must come first.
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

public class Radio257480_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name here begins with PREFIX, but the extra keys below do not,
     * because they lack the Radio257480 segment.
     */
    private static final String ACTION_LOAD         = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND       = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE         = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL       = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_LOADED    = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED    = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED      = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED             = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR             = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.ERROR";

    private static final String PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.";
    /**
     * storeStatus writes to this preferences file and readStatus reads it, so the status outlives
     * the service instance that set it.
     */
    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager";

    /**
     * This is 86,400,000 ms, which fits in an int. It is the max age used only when a load intent
     * has no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    // Parameters used or returned by the PlaylistManager.
    private static final String EXTRA_FILENAME                   = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID               = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS          = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";

    // Playlist last loaded or expanded by this service.
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new expander or loader is created for each operation, and the main-thread callbacks read
     * these fields to cancel whichever one is current.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /* -------------------------------------------------- */
    /* --- Constructor and overriden lifecycle methods -- */
    /* -------------------------------------------------- */

    public Radio257480_PlaylistManager() {
        super("Radio257480_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as soon as the intent arrives, ahead of queued work, so a cancel can reach a
        // load or expand that is already running. The loader is cancelled by setting its state
        // directly, the expander through cancel().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on to the queue, and there onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not cut short. Only a load that
        // is pending or running gets marked as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending()
                || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /* -------------------------------------------- */
    /* --- Static methods to construct Intents ---- */
    /* -------------------------------------------- */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the stale check in loadPlaylist, so a saved file is accepted
        // whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257480_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* ------------------------------------------------------ */
    /* --- Static methods to access the Playlist and status -- */
    /* ------------------------------------------------------ */

    static Playlist getCurrentPlaylist() {
        // This is null until a load, an expand or setCurrentPlaylist has stored a playlist.
        return currentPlaylist;
    }

    /**
     * It returns UNKNOWN when nothing is stored. storeStatus writes value.name(), so valueOf turns
     * that string back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    /**
     * This relies on the stored status, not the live field, so any component can ask without being
     * bound to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * A playlist set here becomes the source for the next expand and the target of the next save.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio257480_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /* ----------------------------------------------------------------------- */
    /* --- Overriden IntentService.onHandleIntent() and private helpers ---- */
    /* ----------------------------------------------------------------------- */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent, and createLoadIntent
            // always sets it to 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                       ONE_DAY_MILLISECS);

            // For an empty name, broadcastError still adds the empty string as the filename extra;
            // a null name is left out.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // If this has been cancelled, do not broadcast any results.
            if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist means loadPlaylist stopped on a failure, stale age or missing file
            // and has already stored the matching status, so the not-loaded broadcast reports it.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot is taken so that setCurrentPlaylist running elsewhere cannot swap
            // the source partway through the expand.
            Playlist sourcePlaylist = currentPlaylist;
            String playlistId = (sourcePlaylist != null ? sourcePlaylist.id : null);

            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off here. A null one keeps the flag as sent, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Resources resources = null;
            Playlist playlist = null;
            // A cancel that arrived before expanding starts ends the work without reading any
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                // The expander copies the source's id, title and metadata so that the built
                // playlist keeps them and differs only in its tracks.
                expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                           sourcePlaylist.title);
                if (expander != null) {
    
                    // Each resource id names a string array, and the four arrays go to addTracks
                    // together.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = sourcePlaylist.description;
                    expander.baseUrl = sourcePlaylist.baseUrl;
                    expander.author = sourcePlaylist.author;
                    expander.version = sourcePlaylist.version;
                    Playlist.PlaylistExpander playlistExpander = expander.addTracks(files,
                                                                                         titles,
                                                                                         descriptions,
                                                                                         trackTypes);
                    playlist = playlistExpander.build();
                }
            }

            // If this has been cancelled, do not broadcast any results.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the source playlist. The broadcast that follows then replaces
                // currentPlaylist with the expanded one, and the save uses that same expanded
                // playlist.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever the static field holds at this moment; if it is null,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * It returns null when the load is cancelled, fails, is stale, the file is missing or an
     * IOException occurs. It sets a status in each case except cancellation, which onHandleIntent
     * reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so time spent loading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            
            // Check playlist age.
            long age = now - loader.timestamp;
            // Example: with a max age of 86,400,000 and a file saved two days ago, the age is
            // 172,800,000, so the result is STALE. A negative age, from a timestamp in the future,
            // is stale too. A max age of 0 skips the check.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // Do not process this playlist if it is stale.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The playlist is read only after the age check passes, and a FRESH result is what
            // notifies AudioService.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first to get its
            // own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * This validates its input before anything else and reports ERROR_SAVING for a null playlist
     * or a null or empty name. It saves through a loader built around the playlist and stored in
     * the loader field, which onDestroy leaves running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // The status is stored before the broadcast, so a receiver calling readStatus sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because the broadcasts read status.name(), and it is then saved to
     * preferences for the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    /* -------------------------------------------- */
    /* --- Broadcasting and SharedPreferences  ---- */
    /* -------------------------------------------- */

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated before sending so that a receiver calling getCurrentPlaylist
        // gets the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with expanding, the static is set before sending so that receivers see the loaded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present, but the filename and playlist id extras are added only
     * when they are non-null, so receivers must allow for either being missing.
     */
    private void broadcastError(String filenameOrNull, String playlistIdOrNull) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameOrNull != null) {
            intent.putExtra(EXTRA_FILENAME, filenameOrNull);
        }
        if (playlistIdOrNull != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
        }
        broadcastManager.sendBroadcast(intent);
    }


    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit() writes synchronously before it returns, so a readStatus right after sees the
        // new value. Blocking is acceptable here because callers run on the worker thread.
        editor.commit();
    }

}
