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
 * IntentService that loads, saves and expands the shared playlist one request at a time on its
 * worker thread, and reports each result as a local broadcast. Only CANCEL is acted on from the
 * main thread.
 */
public class Radio257490_PlaylistManager extends IntentService {
    /**
     * Prefix for all action strings. These strings, the extra keys and PREFS_NAME must match what
     * senders, receivers and stored preferences use; changing one breaks the other side. Extra
     * keys use a different prefix without the Radio257490 part.
     */
    private static final String PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257490" + ".PlaylistManager.";

    /**
     * Prefix of the intent extras.
     */
    private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager";

    /**
     * Broadcast action: This is broadcast when the loading of a playlist
     * successfully ends. The
     * {@link #EXTRA_PLAYLIST_ID} and {@link #EXTRA_FILENAME} fields contain
     * the playlist ID and the filename of the loaded playlist.
     */
    private final static String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX
        + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: This is broadcast when no playlist could be loaded
     * from the local file. The {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}
     * fields contain the status and the filename.
     */
    private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
        + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: This is broadcast when the saving of a playlist
     * successfully ends. The
     * {@link #EXTRA_FILENAME} field contains the filename of the saved playlist.
     */
    private final static String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: This is broadcast when the expansion of a playlist
     * successfully ends. The
     * {@link #EXTRA_PLAYLIST_ID} field contains the ID of the expanded playlist.
     */
    private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX
        + "broadcast.PLAYLIST_EXPANDED";

    /**
     * <p>
     * Broadcast action: This is broadcast if there's an error when loading,
     * saving, or expanding a playlist, or if an ongoing playlist operation is
     * cancelled.
     * </p>
     * <p>
     * The {@link #EXTRA_FILENAME} field may or may not be present. If present,
     * it holds
     * the filename of the playlist.
     * </p>
     * <p>
     * The {@link #EXTRA_STATUS} field holds the playlist status.
     * </p>
     * <p>
     * The {@link #EXTRA_PLAYLIST_ID} field may or may not be present. If
     * present, it holds
     * the ID of the existing playlist that caused the error.
     * </p>
     */
    private final static String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Intent action: This is the action used when the service must load
     * a playlist from the local file. The loaded playlist is substitued to
     * the one that is returned when {@link #getCurrentPlaylist()} is called.
     */
    final static String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Intent action: This is the action used when the service must save
     * the
     * current playlist to the local file.
     */
    final static String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Intent action: This is the action used when the service must
     * build an expanded playlist from the current playlist and the
     * string-array resources given in the extras.
     */
    final static String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Intent action: This is the action used when the service must
     * cancel the current operation.
     */
    final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra to hold a file name
     */
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra to hold a playlist ID
     */
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra to hold the maximum age of a playlist before it's considered
     * stale
     */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Extra to hold a playlist status
     */
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra for the resource id of a string array of track files
     */
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra for the resource id of a string array of track titles
     */
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra for the resource id of a string array of track descriptions
     */
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for the resource id of a string array of track types
     */
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra to hold the flag that the service must save the playlist to
     * the local file after expanding it
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The playlist that this service maintains.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader created by this service
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander created by this service
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The latest status of any ongoing process that creates or modifies the
     * playlist
     * like loading, saving, or expanding a playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag to show that the user has cancelled an ongoing process that creates
     * or modifies the playlist
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which always runs before onHandleIntent, so the broadcast helpers use it
     * without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Calls the IntentService constructor with a name for the worker
     * thread.
     */
    public Radio257490_PlaylistManager() {
        super("Radio257490_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context The context to use
     * @param filename The filename
     * @return The created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio257490_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A zero maximum age disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * <p>
     * This task runs on a background thread when the service receives an
     * intent.
     * </p>
     * <p>
     * <code><b>PlaylistManager.ACTION_LOAD</b></code>
     * starts loading the playlist from the local file.
     * </p>
     * <p>
     * <code><b>PlaylistManager.ACTION_SAVE</b></code>
     * starts saving the playlist to the local file.
     * </p>
     * <p>
     * <code><b>PlaylistManager.ACTION_EXPAND</b></code>
     * starts expanding the playlist.
     * </p>
     *
     * @param intent The intent passed to Context.startService(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when the
                // extra is absent. createLoadIntent always sends 0, which turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                } else {
                    final Playlist expandedPlaylist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Any of the cancel flag, the loader state or the expander state set from
                    // onStartCommand counts as a cancel. The cancel replaces any status
                    // loadPlaylist set, and the loaded playlist is never made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    } else {
                        if (expandedPlaylist != null) {
                            if (expandedPlaylist != null) {
                                broadcastPlaylistLoaded(expandedPlaylist, filename);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancel.
                            // EXTRA_STATUS tells STALE, NOT_FOUND and ERROR_LOADING apart. If the
                            // loader reported a failure, the status is ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist; // Atomic read.
                String playlistId = null; // Unknown yet
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String)null);
                } else {
                    playlistId = playlist.id;
                    // All four resource ids are required. A missing extra gives 0, which
                    // getStringArray cannot resolve, so it throws Resources.NotFoundException.
                    final int resIdURLs = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field, not a local, so onStartCommand and onDestroy can
                            // cancel it from the main thread while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                // Copy the metadata of the current playlist to the expander.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.addTracks(
                                    resources.getStringArray(resIdURLs),
                                    resources.getStringArray(resIdTitles),
                                    resources.getStringArray(resIdDescriptions),
                                    resources.getStringArray(resIdTrackTypes)).build();
                            }
                        }
                    }

                    // A cancel that arrives during build is caught here. The expanded playlist is
                    // then never made current, even if build returned one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The playlist has been expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Runs before broadcastPlaylistExpanded replaces currentPlaylist, and gets
                        // the playlist read at the start, not expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }

                        // Save the expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // Runs after the broadcast, so currentPlaylist already holds the
                            // expanded playlist. The stored EXPANDED status is then overwritten
                            // with SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = currentPlaylist; // Atomic read.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for every start request. CANCEL is acted on here because
     * onHandleIntent takes intents one at a time, so a queued CANCEL would only run after the work
     * it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy then stops any loader or expander that is still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so a CANCEL can mark it cancelled while open or read runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns null, setting ERROR_LOADING on failure. The caller decides what to report.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // If the playlist is stale, it is not loaded.
                // Negative ages are considered stale.
                final long ageMilliSecs = now - loader.timestamp;
                // && binds tighter than ||, so any maxAgeMillisecs <= 0 loads regardless of age.
                // Example: timestamp 10,000, now 15,000, max 3,000 gives age 5,000, so STALE. A
                // timestamp later than now gives a negative age, which is also STALE.
                if (maxAgeMillisecs <= 0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillisecs) {
                    final Playlist playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is set and AudioService is told before the caller's cancel check. A
                    // cancel seen after this still changes the status to CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A stale file is opened but not read. Execution falls through to return null.
                setStatus(PlaylistStatus.STALE);
            } catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                // The local file is not found.
                return null;
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Gets the latest status of loading, saving, or expanding a playlist.
     *
     * @param wrapper The context to use
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Returns UNKNOWN until setStatus has run once. The stored value is not reset when the
        // service is created, so it holds the last status written, even from an earlier run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", status.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant breaks values already stored.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Every action string, whether command or broadcast, starts with this prefix.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Sets the playlist that is available when {@link #getCurrentPlaylist()} is
     * called.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // EXPAND and SAVE read this once when they start, so a later call does not affect a
        // request already running.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected. The error broadcast carries
        // the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during the save targets this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    // The loader has been created with a playlist. Now the loader
                    // will save the playlist.
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers calling getStatus see it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String)null);
                }
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the service expanding?
     *
     * @param wrapper The context to use
     * @return true If it is expanding, else false
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the service loading or expanding?
     *
     * @param wrapper The context to use
     * @return true If it is loading or expanding, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the service saving or expanding?
     *
     * @param wrapper The context to use
     * @return true If it is saving or expanding, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Create the LocalBroadcastManager
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread. status is volatile so the SAVING check sees the worker's latest
     * write.
     */
    @Override
    public void onDestroy() {
        // Cancel the unfinished work of the loader, unless it is saving,
        // and the unfinished work of the expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before. Every caller must call setStatus first, or receivers
        // get the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the current playlist before broadcasting, so the receivers
        // see it in getCurrentPlaylist().
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the current playlist before broadcasting, so the receivers
        // see it in getCurrentPlaylist().
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field feeds this instance's broadcasts. The preference copy serves the static getters,
     * which have no service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs("STATUS", status);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the value is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }
}
