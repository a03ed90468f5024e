/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, SAVE goes through savePlaylist, and EXPAND builds a new playlist from four
 * string-array resources with a PlaylistExpander, then may call savePlaylist. The playlist sits in
 * a static field, so EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or setPlaylist left
 * there. Each status change is written to SharedPreferences, so the static status helpers can read
 * it from any ContextWrapper even after the service has stopped. CANCEL is handled in
 * onStartCommand on the main thread, which marks the loader and expander so the running worker can
 * notice.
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

public class Radio257545_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager";

    /**
     * 86400000 ms is 24 hours. It applies only when a LOAD intent lacks the max-age extra;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
    private static final String ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Static, so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty, and this field and the saved preferences are what carry over.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and the NOT_LOADED broadcast read this in-memory
     * copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker after a load or before an
     * expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio257545_PlaylistManager() {
        super("Radio257545_PlaylistManager");
    }

    /**
     * Keeps the in-memory status and the persisted copy in step, so setStatus must come before any
     * broadcast that reports the status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    /**
     * Mode 0 is MODE_PRIVATE. commit writes synchronously, so the status is already stored when
     * the next broadcast goes out; if the preferences or the editor are missing the write is
     * skipped silently.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet; otherwise Enum.valueOf maps the
     * stored name back, and it throws IllegalArgumentException if the name is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. A cancelled header read leaves the status unchanged; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before load runs so that onStartCommand or onDestroy can mark this
        // loader CANCELLED while the read is in progress.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistLoader = this.loader;
        Playlist playlist = null;
        if (playlistLoader == null) {
            return null;
        }
        PlaylistStatus errorStatus;
        try {
            // The time is taken before load, and the age is measured against it from the timestamp
            // the loader reads.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // After a cancel without a failure the caller finds loader.isCancelled() true and
            // reports CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = currentTimeMillis - this.loader.timestamp;
            // Example: with maxAgeMillis 86400000 and a file stamped 25 hours ago, age is
            // 90000000, which is greater than the limit, so the result is STALE. A timestamp in
            // the future gives a negative age and is also STALE. A maxAgeMillis of 0 or less skips
            // the check.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The body is read only after the age check passes; FRESH is set and AudioService is
            // notified before the playlist is returned.
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // tell NOT_FOUND apart from ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and writes it. On success it sets SAVED and sends
     * PLAYLIST_SAVED with the file name; otherwise it sets ERROR_SAVING and sends ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name is rejected before any I/O; broadcastError adds
        // the file name extra only when it is non-null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves this loader alone, so a write in progress
        // is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            String action = BROADCAST_PLAYLIST_SAVED;
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
            // broadcastManager is set in onCreate, which runs before any intent is handled.
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The ERROR broadcast always carries the current status name, which tells receivers which step
     * failed. The file name and playlist id are added only when non-null. Callers set the status
     * first.
     */
    private void broadcastError(String fileName, String playlistId) {
        String action = BROADCAST_ERROR;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they report the
     * last status written by any instance, including one that has already stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 means the saved file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257545_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The action and broadcast strings above all begin with this prefix.
     */
    public static String getPrefix() {
        return "com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is pending or running and no save is under
        // way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier intent is still being handled on the worker. It is then queued
        // anyway, and its branch in onHandleIntent does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the request is validated, so even an invalid request
                // leaves a status behind.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load and wins over a loaded playlist, which is
                // then dropped. A cancelled expander left in this instance by an earlier EXPAND
                // also counts.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        String loadedAction = BROADCAST_PLAYLIST_LOADED;
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(loadedAction);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedBroadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
                        loadedBroadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                    return;
                } else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    action = BROADCAST_PLAYLIST_NOT_LOADED;
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(action);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist. Without one it falls through to ERROR_EXPANDING
                // with neither id nor file name.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    Resources resources;
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when the extra is missing;
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A missing (null) name passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null && (resources = getResources()) != null) {
                        // The expander is stored in the field before tracks are added so that a
                        // CANCEL arriving meanwhile can reach it.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = source.description;
                            this.expander.imageUrl = source.imageUrl;
                            this.expander.author = source.author;
                            this.expander.category = source.category;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked after build and wins over a built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (expanded != null) {
                            String expandedAction = BROADCAST_PLAYLIST_EXPANDED;
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(expandedAction);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the EXPANDED
                            // broadcast is sent.
                            currentPlaylist = expanded;
                            expandedBroadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
                // the name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME"));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            } else {
                return;
            }
        }
    }
}
