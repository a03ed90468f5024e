/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Static helpers let callers build a load request and read
 * progress. Every status change goes both to a field and to private shared preferences, so the
 * static getters can read it without a service instance. Loading and expanding publish their
 * result by replacing the static current playlist before broadcasting, and saving writes whatever
 * that static holds. A cancel request is handled on the main thread in onStartCommand and reaches
 * the worker through volatile fields on the loader and expander.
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

public class Radio257544_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast action string below begins with this prefix, and getActionPrefix
     * returns it.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.";
    /**
     * Private preferences file whose only key written here is STATUS, holding a PlaylistStatus
     * name.
     */
    private static final String Radio257544_PLAYLIST_MANAGER_PREFERENCES = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Max age used when a load intent lacks the extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
     * day.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private static final String Radio257544_ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.action.LOAD";
    private static final String Radio257544_ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.action.EXPAND";
    private static final String Radio257544_ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.action.SAVE";
    private static final String Radio257544_ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it is shared by every instance and by callers through the get and set helpers,
     * and it outlives the service.
     */
    static private Playlist currentPlaylist = null;
    /**
     * Volatile because handlers on the worker thread assign these, while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Sets max age 0, which loadPlaylist treats as accepting a saved playlist of any age; the
     * one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio257544_ACTION_LOAD, null, context, Radio257544_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return(intent);
    }
    
    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException for
     * a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(Radio257544_PLAYLIST_MANAGER_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS)) {
            String statusName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return(status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * An expand request with the save extra ends by saving, so EXPANDING counts here as well.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Radio257544_PlaylistManager() {
        super("Radio257544_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast helpers can count on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is not marked cancelled, so an unfinished save is
        // left alone; a loading loader is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers each queued intent here on its single worker thread, in order of
        // arrival.
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio257544_ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && ( ! "".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that was read
                    // before the cancel still ends as CANCELLED_LOADING rather than loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // The status extra carries what loadPlaylist left behind: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio257544_ACTION_EXPAND.equals(action)) {
                // Status is set first so that isExpanding reports the work while it runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = getCurrentPlaylist();
                String originalPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    // Missing extras default to 0, so callers must pass all four string-array
                    // resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename leaves it on and reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        save = false;
                    }
                    
                    // A cancel that arrived before this point returns early, before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks so that a cancel on the main
                            // thread can reach it during expansion.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.link = originalPlaylist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    
                    // A cancel during addTracks or build outranks a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded broadcast goes out before any save, so receivers get
                        // PLAYLIST_EXPANDED ahead of the saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastExpanded(originalPlaylist, expandedPlaylist);
                        }
                        
                        if (save) {
                            // broadcastExpanded has already made this the current playlist, so the
                            // saved file matches what getCurrentPlaylist returns.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio257544_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (Radio257544_ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand; the queued copy of the intent arrives here
                // later and does nothing.
                ; // Intentionally blank
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio257544_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

               if (expander != null) {
                   expander.cancel();
               }

               // Once the service stops, onDestroy cancels any loader or expander that is still
               // pending or running.
               stopSelf();
            }
        }
        
        // Every intent, a cancel included, is still passed on, and the superclass queues it for
        // onHandleIntent.
        return(super.onStartCommand(intent, flags, startId));
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        // A fresh loader for each call, kept in the field so that a cancel can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ( ! loader.isCancelled() && ! loader.hasFailed()) {
                    long loadTime = loader.timestamp;
                    // With maxAge 86,400,000, a playlist saved 2 h before startTime has age
                    // 7,200,000 and is FRESH. One saved 25 h before has age 90,000,000 and is
                    // STALE, so null is returned. A timestamp later than startTime gives a
                    // negative age, which is also STALE unless maxAge is zero or less.
                    long age = startTime - loadTime;
                    // A max age of zero or less accepts a saved playlist of any age
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist that was actually read.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return(playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true and is cleared only after save returns without an exception. Null input, an
        // empty filename or an IOException all end in ERROR_SAVING.
        boolean saveError = true;
        if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; while status is SAVING,
            // onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveError = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences are updated together, so the static getters match what this
     * instance broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The status name comes from the field, so it carries the failure that the caller just set;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        // The static is replaced before sending, so a receiver that calls getCurrentPlaylist gets
        // the loaded playlist.
        currentPlaylist = playlist;
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastExpanded(Playlist origPlaylist, Playlist expandedPlaylist) {
        // Same ordering as for loading; this broadcast carries only the expanded id, with no
        // filename.
        currentPlaylist = expandedPlaylist;
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void saveStatus(String name, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(Radio257544_PLAYLIST_MANAGER_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows setStatus.
                editor.commit();
            }
        }
    }
    
    public static String getActionPrefix() {
    	return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

}
