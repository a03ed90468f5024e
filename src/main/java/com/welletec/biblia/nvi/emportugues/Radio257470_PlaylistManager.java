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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL takes
 * effect in onStartCommand instead. Every status change is also written to SharedPreferences, so
 * other components can read it through readStatus without binding.
 */
public class Radio257470_PlaylistManager extends IntentService {

    /** Most recently loaded or expanded playlist; also the one written by a
     *  SAVE action. */
    private static Playlist currentPlaylist;

    /** Object to handle loading and saving of playlist files on local disk */
    private volatile Playlist.PlaylistLoader loader;

    /** Object to handle expansion of loaded playlists */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate, which runs before any onHandleIntent, so every broadcast below can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    /** Current status of this service's work */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** True once a CANCEL action has been received */
    private volatile boolean cancelled;

    public Radio257470_PlaylistManager() {
        // The name given to super is the name of the IntentService worker thread.
        super("Radio257470_PlaylistManager");
    }

    /**
     * Create the Intent used to start loading a Playlist file from local
     * disk.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Prepare an Intent with an action and tell it which
        // String (filename) to convert into a Playlist object.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.LOAD",
                null, context, Radio257470_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra
        // gets the 24-hour default in onHandleIntent instead.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    /**
     * Load a playlist from local disk and parse it. If a maxAgeMillis value
     * greater than zero is provided, the method will only actually parse the
     * file if it's been modified within that number of milliseconds. If it's
     * older, the method will simply return null.
     *
     * @param filename File name of playlist to load
     * @param maxAgeMillis Max age time in milliseconds
     * @return The parsed playlist, or null if it could not be loaded or the
     *         file was found to be older than the allowed max age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Create our object to handle loading the file. The object's init
        // work is NOT done in another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Save a timestamp for understanding elapsed time below.
                long startTime = System.currentTimeMillis();

                // Call our class to load a local playlist file.
                loader.load(this, filename);

                // "Was I cancelled While reading the file?"
                // This method runs on a separate thread, so it must check
                // periodically whether it should end prematurely.

                if (loader.isCancelled()) {
                    // Return the null "playlist" to indicate to
                    // the caller that although it did not throw
                    // an exception, it was terminated prematurely.
                    return playlist;
                }

                if (loader.hasFailed()) {
                    // Same situation as above - null is returned.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Compute file age: subtract the file's last modified time
                // from the time loading started.
                long fileAge = startTime - loader.timestamp;

                // Too old?
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // Yes - return code: file exists but is too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The file is parsed only after the age check passes, so a stale file is never
                // parsed.
                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the AudioService.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfex) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass of it and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the current state of this IntentService operation.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = null;
        // The preferences file name is the action prefix without its trailing dot. saveStatus
        // derives the same name, and the two must stay in step.
        prefs = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored text is not a constant name. Values are written with
            // name(), so renaming a PlaylistStatus constant breaks values already stored.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, sets ERROR_SAVING and sends an error
     * broadcast. Any IOException during the save leads to the same result.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        Playlist playlist = playlistToSave;
        boolean saved = false;

        // Validate required parameters:
        if (playlist == null || filename == null || "".equals(filename)) {
            // Write error state info to SharedPreferences
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Inform the caller of the error condition and bail.
            broadcastError(filename, null);
            return; // early exit
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Inform the caller of the error condition and return.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Write a PlaylistStatus value to SharedPreferences, to maintain a record
     * of this IntentService's current activity/status.
     * @param code
     */
    private void setStatus(PlaylistStatus code) {
        status = code;
        // Both the field and the preferences are updated. broadcastError reads the field, so
        // callers set the status before broadcasting.
        saveStatus("STATUS", code);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Write a PlaylistStatus value to SharedPreferences, to maintain a record
     * of this IntentService's current activity/status.
     * @param prefsName
     * @param status
     */
    private void saveStatus(String prefsName, PlaylistStatus status) {
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;

        prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsName, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished work.
        if (status != PlaylistStatus.SAVING
                && loader != null
                    && ((loader.isPending())
                        || (loader.isRunning()))) {
            // A loader that is saving is left alone, so destroying the service does not interrupt
            // a save in progress.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending()
                    || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, and there is nothing to do with one.
        if (intent == null) return;

        String action = intent.getAction();

        if ("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist = null;
            String filename = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the default is 86,400,000 ms (24 × 60 × 60 × 1000), that
            // is 24 hours.
            long maxAgeMillis = intent.getLongExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

            boolean loaded = true;

            // A null or empty filename leads to ERROR_LOADING without touching the disk.
            if (filename == null || "".equals(filename)) {
                // No filename provided!
                loaded = false;
            } else {
                // Call our method to try to load a local playlist file.
                playlist = loadPlaylist(filename, maxAgeMillis);
            }

            if (!loaded) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return; // early exit
            }

            // "Was I cancelled While reading the file?"
            // This method runs on a separate thread, so it must check
            // periodically whether it should end prematurely.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Inform the caller that the file's been loaded, successfully, or not!
            if (playlist != null) {
                Intent newIntent = new Intent();
                newIntent.setAction(
                        "com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist changes only on a successful load. After a failed load, EXPAND
                // and SAVE still use the previous playlist.
                currentPlaylist = playlist;
                newIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                        filename);
                if (playlist != null) {
                    newIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }

                broadcastManager.sendBroadcast(newIntent);
            } else {
                Intent newIntent = new Intent();
                newIntent.setAction(
                        "com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                newIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS",
                        status.name());
                newIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                        filename);

                broadcastManager.sendBroadcast(newIntent);
            }
        } else if ("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The playlist is copied to a local variable, so later changes to currentPlaylist do
            // not affect this expansion. A LOAD or setCurrentPlaylist must come first.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return; // early exit
            }

            String playlistId = sourcePlaylist.id;

            // All four resource IDs are required. getStringArray throws
            // Resources.NotFoundException for an id that does not exist, such as the default 0.
            int filesResId = intent.getIntExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Only an empty filename forces the flag off. With a null filename the flag is still
            // read, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(
                        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        saveAfterExpanding);
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.title);

                    if (expander != null) {
                        // Call our class to expand the loaded playlist into an
                        // in-memory list of ALL files, instead of just segments.
                        String[] fileUrls = resources
                                .getStringArray(filesResId);
                        String[] titles = resources
                                .getStringArray(titlesResId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesResId);

                        // The expander is built from the id and name only, so the remaining
                        // metadata is copied over here.
                        expander.link = sourcePlaylist.link;
                        expander.author = sourcePlaylist.author;
                        expander.info = sourcePlaylist.info;
                        expander.version = sourcePlaylist.version;

                        playlist = expander.addTracks(fileUrls, titles,
                                descriptions,
                                trackTypes).build();
                    }
                }
            }

            // "Was I cancelled while expanding?"
            // This method runs on a separate thread, so it must check
            // periodically whether it should end prematurely.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return; // early exit
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Hand the source playlist to the AudioService.
                AudioService.onPlaylistExpanded(sourcePlaylist);

                // Inform the caller that the playlist has been expanded.
                if (playlist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(
                            "com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, SAVE and any later EXPAND work on the expanded playlist.
                    currentPlaylist = playlist;
                    newIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                    broadcastManager.sendBroadcast(newIntent);
                }
                if (saveAfterExpanding) {
                    // savePlaylist overwrites the stored status, so EXPANDED is replaced by SAVED
                    // or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");

            // Saves whichever playlist is current. If none is current, the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // CANCEL is acted on here, on the main thread. Work queued for onHandleIntent runs one
            // item at a time, so a CANCEL placed in that queue would wait until the current job
            // had finished.
            if ("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.CANCEL".equals(action)) {
                // Set the flag that another thread can check.
                cancelled = true;

                // Cancel any activity that might be running.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // super still queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
