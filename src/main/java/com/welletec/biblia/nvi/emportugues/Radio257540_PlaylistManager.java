/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught on the main thread in onStartCommand and flagged through volatile
 * fields, which the worker checks after each long step. Each step records a PlaylistStatus both in
 * the status field and in shared preferences, so other components can query progress through the
 * static readStatus helpers without the service instance. The resulting playlist is kept in the
 * static currentPlaylist: an expand reads it as input, and load and expand replace it before
 * broadcasting. Outcomes go out as local broadcasts, and the error and not-loaded ones carry the
 * current status name, so setStatus must run before them.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257540_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so getActionPrefix does
     * not cover them.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
        = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME =
        "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager";

    /**
     * Used as the complete preference key: one status value is stored there and overwritten by
     * every setStatus call.
     */
    private static final String PREFS_PLAYLIST_STATUS_SUFFIX = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance and is shared with callers through
     * get/setCurrentPlaylist; load and expand replace it, expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; broadcasts read it for their status extra, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;

    /**
     * Holds the loader of the current load, or the loader wrapping the playlist during a save;
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Builder of the current expansion, cancelled from the main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set by a cancel request and not reset anywhere in this class, so any later load or expand on
     * this instance reports as cancelled; saves ignore it.
     */
    private volatile boolean cancelled;

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a playlist requested this way
     * loads however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored; it works
     * from any component's context because the value lives in preferences rather than in the
     * service.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS_SUFFIX)) {
            rv = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS_SUFFIX,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return rv;
    }

    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads preferences once and compares that single snapshot against both states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus pm_status = readStatus(caller);
        return pm_status == PlaylistStatus.LOADING || pm_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus pm_status = readStatus(caller);
        return pm_status == PlaylistStatus.SAVING || pm_status == PlaylistStatus.EXPANDING;
    }

    public Radio257540_PlaylistManager() {
        super("Radio257540_PlaylistManager");
        // Set in memory only; nothing is written to preferences until the first setStatus, so
        // readStatus keeps returning whatever an earlier instance stored.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The send methods depend on this, so they only work once onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because the worker takes intents one at a time, and a cancel
        // queued behind a running load or expand would only be seen after it finished. Marking the
        // loader and builder lets them stop early, and the flag covers a task that has not been
        // created yet.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save, loadTask holds the saving loader, so it is not marked cancelled; the
        // expand builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a cached playlist older than one day counts as stale;
                // createLoadIntent passes 0 to disable the check.
                final long MAX_AGE_MILLISECS_DEFAULT = AlarmManager.INTERVAL_DAY;
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                            MAX_AGE_MILLISECS_DEFAULT);
                Playlist playlist = null;
                String playlistId = null;
                // A missing or empty filename fails at once without creating a loader; playlistId
                // stays null in every error broadcast of this branch.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, playlistId);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // Checked after the load, because loadPlaylist returns null and leaves the
                    // status at LOADING when its loader was cancelled; this replaces that status
                    // with CANCELLED_LOADING.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, playlistId);
                    } else {
                        if (playlist != null) {
                            sendLoadedBroadcast(filename, playlist);
                        } else {
                            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            sendNotLoadedBroadcast(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int files_res_id = 0, titles_res_id = 0,
                    descriptions_res_id = 0, track_types_res_id = 0;
                boolean save_after_expanding = false;
                // Works on the playlist left by an earlier load or by setCurrentPlaylist; with
                // none, the request ends as ERROR_EXPANDING and the broadcast carries no filename
                // or id.
                Playlist original_playlist = currentPlaylist;
                Playlist expanded_playlist = null;
                if (original_playlist != null) {
                    String playlistId = original_playlist.id;
                    // Any resource-id extra that is missing stays 0.
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, files_res_id);
                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, titles_res_id);
                    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                descriptions_res_id);
                    track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                                track_types_res_id);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so the save flag is read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                        false);
                    }
                    // A cancel that arrived before expansion starts skips building entirely and
                    // returns early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null && original_playlist != null) {
                            // The builder copies the original's id, title, description, artwork,
                            // author and link, then adds tracks from the four resource string
                            // arrays in one call.
                            expandTask = new Playlist.PlaylistExpander(original_playlist.id,
                                                                original_playlist.title);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expandTask.description = original_playlist.description;
                                expandTask.artwork = original_playlist.artwork;
                                expandTask.author = original_playlist.author;
                                expandTask.link = original_playlist.link;
                                expanded_playlist = expandTask
                                        .addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is detected here through the builder's
                    // own flag.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (expanded_playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the original playlist before currentPlaylist
                            // is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(original_playlist);
                            if (expanded_playlist != null) {
                                currentPlaylist = expanded_playlist;
                                sendExpandedBroadcast(currentPlaylist);
                            }
                            // The save runs after the expanded broadcast, so the final stored
                            // status becomes SAVED or ERROR_SAVING instead of EXPANDED.
                            if (save_after_expanding) {
                                savePlaylist(expanded_playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the cache is
     * fresh enough. Every other path returns null, with status STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before the load, so the age is measured from the moment the load started.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long load_age_millisecs = (now - loadTask.timestamp);
                    // With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms before
                    // now gives an age above the limit and yields STALE. A timestamp later than
                    // now gives a negative age, also STALE. A limit of 0 or less skips the test.
                    if (max_age_millisecs > 0l
                            && (load_age_millisecs < 0l || load_age_millisecs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loadTask.hasFailed()) {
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
     * Reuses loadTask for a loader wrapping the playlist, which is why onDestroy leaves it alone
     * while the status is SAVING. Success broadcasts SAVED; an IOException broadcasts ERROR_SAVING
     * with no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Updates memory and preferences together; broadcasts read the in-memory value, so the status
     * has to be set before a send.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_PLAYLIST_STATUS_SUFFIX, status);
    }

    private void writeStatus(String suffix, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(suffix, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Sending also makes the playlist current; a null playlist sends nothing and leaves
     * currentPlaylist unchanged.
     */
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason here is the status loadPlaylist left behind.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Also stores the playlist as current before the broadcast goes out.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when non-null, so receivers must expect either
        // to be absent; the status extra is always present.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
