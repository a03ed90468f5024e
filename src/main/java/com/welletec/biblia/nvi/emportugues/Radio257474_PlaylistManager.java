/*
 * Background service that handles three kinds of intent, one at a time, on the IntentService
 * worker thread: it loads a playlist file, expands the current playlist with tracks from four
 * string-array resources, and saves a playlist to a file. Every step goes through setStatus, which
 * keeps the status in a field and in shared preferences, so other components can poll it through
 * the static readers while results go out as local broadcasts. The loaded or expanded playlist is
 * kept in a static field shared by all instances, and both expand and save work on it, so a load
 * or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander.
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

public class Radio257474_PlaylistManager extends IntentService {
    /**
     * Exposed only through getActionPrefix; each action and broadcast constant below is this
     * prefix plus an action or broadcast suffix.
     */
    private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.";
    private static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.ERROR";
    /**
     * Extras use a shorter prefix than the actions, and the broadcasts reuse EXTRA_FILENAME,
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID, so receivers read the same keys that requests use.
     */
    private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; this is the max age used when a load intent carries no
     * max-age extra.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status for this instance. It is volatile because onHandleIntent writes
     * it on the worker thread while onDestroy reads it on the main thread. broadcastError and
     * broadcastPlaylistNotLoaded send it as the reported status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader and builder hold the job in flight, so onStartCommand and onDestroy can cancel it
     * from the main thread; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * It is only ever set to true, so once cancelled, this instance reports every later load or
     * expand it handles as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. broadcastPlaylist,
     * broadcastExpandedPlaylist and setCurrentPlaylist write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Radio257474_PlaylistManager() {
        super("Radio257474_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Radio257474_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet; otherwise valueOf turns the name stored
     * by writeStatus back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistState != null && playlistState.contains(PREF_STATUS)) {
            returnStatus = PlaylistStatus.valueOf(
                    playlistState.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return returnStatus;
    }
    
    /**
     * These three helpers read storage rather than the status field, so they can be called from
     * outside the service with any ContextWrapper, such as an activity.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Order matters for callers: the broadcast helpers read this.status, so setStatus must run
     * before broadcastError or broadcastPlaylistNotLoaded.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }
    
    private void writeStatus(final String preference, final PlaylistStatus status) {
        SharedPreferences playlistState = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistState != null) {
            SharedPreferences.Editor settingsEditor = playlistState.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(preference, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows it.
                settingsEditor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this broadcaster, so it must exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish: while the status is SAVING, the loader (which
        // savePlaylist reuses for saving) is not flagged as cancelled, though an expander still
        // is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; newLoadIntent always passes 0, which
                // disables the limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; a null filename also
                // leaves the filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }
                // Cancellation wins over any result: even if a playlist was read, a cancel flag on
                // the service, loader or builder turns the outcome into CANCELLED_LOADING.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist is reported with whatever status loadPlaylist left: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    if (playlist != null) {
                        broadcastPlaylist(playlist, filename);
                    } else {
                        // Playlist we asked for wasn't returned
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id defaults to 0 when absent. The four string arrays are passed side by
                // side to addTracks, so callers must supply all four ids.
                final int pairFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int bookReferenceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int displayTextId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename means no save. A null filename falls through to the extra, and
                // if that asks for a save, savePlaylist reports ERROR_SAVING.
                boolean saveAfterExpanding = 
                        "".equals(filename) ? false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist factoryPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        final Resources application = getResources();
                        if (application != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its info, version, annotation and source, so the expanded
                            // playlist keeps that metadata and gains the resource tracks.
                            builder = new Playlist.PlaylistExpander(currentPlaylist.id, 
                                    currentPlaylist.title);
                            if (builder != null) {
                                builder.info = currentPlaylist.info;
                                builder.version = currentPlaylist.version;
                                builder.annotation = currentPlaylist.annotation;
                                builder.source = currentPlaylist.source;
                                factoryPlaylist = 
                                        builder.addTracks(application.getStringArray(pairFilesId), 
                                                  application.getStringArray(bookReferenceId), 
                                                  application.getStringArray(displayTextId), 
                                                  application.getStringArray(trackTypesId))
                                        .build();
                            }
                        }
                    }
                }
                // Checked after build, so a cancel that arrives from the main thread during
                // addTracks still turns the result into CANCELLED_EXPANDING.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    if (factoryPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This runs before broadcastExpandedPlaylist replaces currentPlaylist, so
                        // AudioService receives the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastExpandedPlaylist(factoryPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(factoryPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only reach it
            // after the running job ends; flagging the loader and builder lets that job see the
            // cancel.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the cancel intent, but onHandleIntent has no branch for it, so it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // now is taken before load, so the time spent loading does not count toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load without a failure returns null and leaves the status at LOADING;
            // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds maxAge and the result is STALE. A timestamp after now gives a negative age
            // and is also STALE.
            final long age = now - loader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                // Only a fresh file is read, and AudioService is told about it before
                // onHandleIntent broadcasts it.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException exception) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null 
                || filename == null 
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, so onStartCommand and onDestroy
            // reach this loader during the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent local = new Intent();
            local.setAction(BROADCAST_PLAYLIST_LOADED);
            local.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // sees the new playlist.
            currentPlaylist = playlist;
            local.putExtra(EXTRA_FILENAME, filename);
            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(local);
        }
    }
    
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent local = new Intent();
            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
            local.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one, so a later save or expand works on
            // it.
            currentPlaylist = playlist;
            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(local);
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction(BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure only through this status name, for example NOT_FOUND
        // or CANCELLED_EXPANDING. The filename and playlist id are added only when they are
        // non-null.
        local.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            local.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(local);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_SAVED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(local);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, so receivers can tell stale, missing and
        // failed loads apart.
        local.putExtra(EXTRA_STATUS, status.name());
        local.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(local);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
