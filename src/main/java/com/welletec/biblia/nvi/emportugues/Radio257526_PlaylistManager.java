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
 * Used for managing the loading, expanding and saving of playlists. The status
 * of the operations this service performs can be monitored via broadcasted
 * intents as well as static methods that read the status kept in the shared
 * preferences. Cancelling operations is done by starting the service with
 * {@link #ACTION_CANCEL}.
 * 
 * @see IntentService
 * 
 */
public class Radio257526_PlaylistManager extends IntentService {

    /**
     * The action prefix for playlist service actions.
     */
    private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager";

    /**
     * The prefix for the extras of playlist service intents.
     */
    private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager";

    /**
     * The name of the shared preferences holding the status.
     */
    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager";

    /**
     * Broadcast action that is issued when a playlist is loaded by
     * {@link Radio257526_PlaylistManager} if {@link #ACTION_LOAD} is specified in
     * the Intent. The broadcaster will specify a {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action that is issued when a playlist is to be loaded by
     * {@link Radio257526_PlaylistManager} if {@link #ACTION_LOAD} is specified in
     * the Intent but no playlist could be loaded.
     * The broadcaster will specify a {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_STATUS}.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action that is issued when a playlist is expanded by
     * {@link Radio257526_PlaylistManager} if {@link #ACTION_EXPAND} is specified
     * in the Intent. The broadcaster will specify a {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action that is issued when a playlist is saved by
     * {@link Radio257526_PlaylistManager}. The broadcaster will specify a
     * {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    /**
     * Action which loads a playlist. Intent result extras will contain either an
     * error or the name of the file in
     * {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    /** Action which expands a playlist. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    /** Saves the current playlist. */
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    /**
     * Broadcasted action indicating that an error occurred while loading,
     * expanding, or saving a playlist in
     * {@link Radio257526_PlaylistManager}.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Stops processing the current task.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /** The number of milliseconds in a day. */
    private static final long MILLIS_IN_DAY = 86400000;

    /**
     * Extra specifying a filename associated with requested actions. These extras
     * are associated with actions like
     * {@link #ACTION_LOAD} and {@link #ACTION_SAVE}.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * Indicates the playlist associated with some action or broadcast. The type
     * is String.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * The resource ID for the array of files used by the
     * {@link Radio257526_PlaylistManager}. Type is int.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    /**
     * The resource ID for the array of titles used by the
     * {@link Radio257526_PlaylistManager}. Type is int.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    /**
     * The resource ID for the array of descriptions used by the
     * {@link Radio257526_PlaylistManager}. Type is int.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ID for the array of track types used by the
     * {@link Radio257526_PlaylistManager}. Type is int.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + ".extra.TRACK_TYPES_RES_ID";

    /**
     * If a playlist is supposed to be saved after expanding it, this extra will
     * be present and true (boolean) in the intent
     * for expanding it. The filename of where to save the file will be submitted
     * in {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Contains the name of the PlaylistStatus associated with a broadcast.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Maximum age in milliseconds for a cached playlist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + ".extra.MAX_AGE_MILLISECS";

    /** The current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Broadcasts intents to receivers. */
    private LocalBroadcastManager broadcastManager;

    /** Used for loading and saving the playlist. */
    private volatile Playlist.PlaylistLoader loader;

    /** Used for expanding a playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /** The singleton playlist which is kept in memory. */
    private static Playlist currentPlaylist;

    /** Set to true if processing should be cancelled. */
    private volatile boolean cancelled;

    /**
     * Constructor for {@link Radio257526_PlaylistManager}.
     */
    public Radio257526_PlaylistManager() {
        super("Radio257526_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} that loads a playlist from a file, whatever the
     * playlist's age.
     * 
     * @param filename The filename of where to load the playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit component intent, so only this service receives the load request, whatever
        // receivers exist for the action string.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio257526_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp; without
        // this extra the load would use the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the current status of the playlist.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the status that setStatus writes, so other components can query it without binding
        // to the service.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // The stored value is always written with PlaylistStatus.name() in putStatus, so it
            // maps back through valueOf; a missing key leaves UNKNOWN.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                        .name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix for all actions sent by Intents to a
     * {@link Radio257526_PlaylistManager}.
     * 
     * @return The prefix for all intent actions.
     */
    public static String getActionPrefix() {
        // Broadcast actions and request actions both start with this prefix, so matching on it
        // covers both kinds.
        return ACTION_PREFIX + ".";
    }

    /**
     * The {@link #currentPlaylist} will be explicitly set.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the latest instance of the {@link #currentPlaylist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if this service is expanding a playlist.
     * 
     * @param contextWrapper The {@link ContextWrapper} of the caller.
     * 
     * @return True if we're expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this service is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        final PlaylistStatus state = readStatus(contextWrapper);
        loadingOrExpanding = state == PlaylistStatus.LOADING
                || state == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    /**
     * Returns true if saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        final PlaylistStatus state = readStatus(contextWrapper);
        savingOrExpanding = state == PlaylistStatus.SAVING
                || state == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    /**
     * Gets the manager used for broadcasting the results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops the loader and the expander if they are still at work. The loader is
     * left alone while saving.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save already in progress may finish
        // writing its file.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently from other
     * application logic. So, if this code takes a long
     * time, it will hold up other requests to the same IntentService, but it will
     * not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     * 
     * This runs as a separate thread so as to not block the calling thread.
     */
    @Override
    protected void onHandleIntent(final Intent workIntent) {
        String action;
        Intent resultIntent;
        if (workIntent != null) {
            action = workIntent.getAction();
            // This literal must stay equal to ACTION_LOAD (ACTION_PREFIX + ".action.LOAD"), or
            // load requests fall through every branch and do nothing.
            if ("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                // Requests without the max-age extra accept playlists up to one day old: 24 * 60 *
                // 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLIS_IN_DAY);
                // Both a null and an empty name end as ERROR_LOADING without touching the loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation can arrive from onStartCommand on another thread while loading,
                    // so it is checked after the load and before any result is published.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, fileName);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcast that the playlist was loaded.
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static playlist, so later replacements of currentPlaylist do
                // not affect this expansion.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalPlaylistName = originalPlaylist.id;
                    // All four resource ids must be supplied; a missing extra gives 0, and
                    // Resources.getStringArray throws NotFoundException for an id it cannot find.
                    final int filesResId = workIntent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    if (saveAfterExpanding) {
                        saveAfterExpanding = workIntent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion began is reported with the playlist
                    // id and skips reading the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original playlist's descriptive
                                // fields; only the tracks come from the resource arrays.
                                expander.
                                        description = originalPlaylist.description;
                                expander.
                                        image = originalPlaylist.image;
                                expander.
                                        author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during addTracks or build is checked before success, so a
                    // cancelled expansion is never published.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistName);
                    } else {
                        // The playlist has been successfully expanded.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Let the audio service know.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            if (expandedPlaylist != null) {
                                resultIntent = new Intent();
                                resultIntent
                                        .setAction(ACTION_PLAYLIST_EXPANDED);
                                resultIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, currentPlaylist is replaced before the
                                // broadcast so receivers read the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                resultIntent
                                        .putExtra(EXTRA_PLAYLIST_ID,
                                                expandedPlaylist.id);

                                // Broadcast that the playlist was expanded.
                                broadcastManager.sendBroadcast(resultIntent);
                            }

                            // Save the playlist if desired. We're still going
                            // to be in this thread so this is thread-safe.
                            if (saveAfterExpanding) {
                                // Saving runs on this same worker thread after the broadcast, so
                                // the EXPANDED status is then overwritten by SAVING and SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist under the given filename.
                final String fileName = workIntent
                        .getStringExtra(EXTRA_FILENAME);
                // If no playlist is in memory yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Saves the available playlist to its filename.
     * 
     * @param playlist The playlist to save.
     * 
     * @param filename The filename of where to save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        Intent resultIntent;
        // A null playlist, a null name or an empty name are all rejected before any loader is
        // made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saving loader; onDestroy checks the SAVING status so it
            // does not cancel this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                // Save failures are reported through the status and an error broadcast only;
                // nothing is thrown to the caller.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Loads the playlist from the given filename. Sets the status to
     * {@link PlaylistStatus#NOT_FOUND} if the filename wasn't found.
     * 
     * @param filename The file name to load the playlist from.
     * 
     * @param maxAgeMillis The maximum age of the playlist in milliseconds. If the
     *            playlist is older, it is not returned and the status becomes
     *            {@link PlaylistStatus#STALE}. If this value is zero, the
     *            playlist is taken whatever its age.
     * 
     * @return The playlist that was loaded, if it was successful, otherwise null
     *         if it didn't exist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Starts from the current status, so if the loader was cancelled, the status is left as it
        // was on entry.
        PlaylistStatus results = status;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check its age. A maximum age of zero accepts a playlist
                    // of any age.
                    final long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // the one-day limit, a file saved 25 hours ago has age 90,000,000 > 86,400,000
                    // and is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        results = PlaylistStatus.STALE;
                        playlist = null;
                    } else {
                        playlist = loader.read(this);
                        results = PlaylistStatus.FRESH;
                        // The audio service is told only about fresh playlists, never stale or
                        // failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    results = PlaylistStatus.ERROR_LOADING;
                }
            } catch (final FileNotFoundException e) {
                results = PlaylistStatus.NOT_FOUND;
                playlist = null;
            } catch (final IOException e) {
                e.printStackTrace();
                results = PlaylistStatus.ERROR_LOADING;
                playlist = null;
            }

            setStatus(results);
        }

        return playlist;
    }

    /**
     * Sets and saves the current status.
     * 
     * @param status The name of the status.
     */
    private void setStatus(final PlaylistStatus status) {
        // Kept both in the field, read by this instance, and in preferences, read by the static
        // helpers.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Broadcasts an error along with the current status.
     * 
     * @param filename The file that encountered the error, or null.
     * 
     * @param playlistName The ID of the playlist concerned, or null.
     */
    private void broadcastError(final String filename, final String playlistName) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments add no extra, so receivers should check for the extra before reading it.
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistName != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Broadcasts an intent that the provided filename was saved.
     * 
     * @param filename The file that was saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Puts a value to preferences and commits immediately.
     * 
     * @param name The field name.
     * 
     * @param value The value.
     */
    private void putStatus(final String name, final PlaylistStatus value) {
        // commit() writes synchronously, so a readStatus call made after setStatus returns sees
        // the new value.
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Handles {@link #ACTION_CANCEL} right away, without waiting for queued
     * work; all intents are then passed on to the {@link IntentService}.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so any later load or expansion in this service
                // instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued after this, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
