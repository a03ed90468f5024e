/*
 * Background service that loads a saved playlist from a file, expands the in-memory playlist with
 * tracks taken from string-array resources, and saves it back, reporting each outcome through
 * local broadcasts. Intents are handled one at a time by onHandleIntent on the IntentService
 * worker thread, while onStartCommand runs on the main thread and can flag a cancel before queued
 * work finishes. Each step's status is kept both in a volatile field and in shared preferences, so
 * the static helpers such as readStatus and isLoadingOrExpanding can query it from any context. A
 * successful load or expand stores its result in the static loadedPlaylist, which a later expand
 * or save reads.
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

public class Radio257550_PlaylistManager extends IntentService {
    static final String BROADCAST_PLAYLIST_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.ERROR";
    static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.action.CANCEL";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
    static final String PREF_NAME = "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, used when a load intent carries no
     * max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance, which an
     * IntentService stops once its queue is empty; expand and save both read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and the main thread cancels the current loader or
     * expander through these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value that setStatus writes to preferences; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio257550_PlaylistManager() {
        super("Radio257550_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service with a max age of 0, and loadPlaylist checks
     * staleness only when the max age is above 0, so a load from this intent accepts a file of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257550_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the parsed playlist only when the file's timestamp is within maxAgeMillisecs or the
     * check is off, setting FRESH and notifying AudioService; otherwise it returns null and leaves
     * the reason in status as STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled
     * without failing, status is left unchanged and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a cancel from onStartCommand or onDestroy
        // can mark this loader as cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The start time is taken before load, so time spent loading does not count
                    // toward the age. For example, a file saved 25 h ago gives an age of 90000000
                    // ms, which is over the 86400000 default and counts as STALE.
                    long age = loadStart - loader.timestamp;
                    // A negative age means the saved timestamp is later than the load start, and
                    // that is treated as stale too.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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
     * Returns the last status written by saveStatus, or UNKNOWN when none was stored; Enum.valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of the BROADCAST_, ACTION_ and PREF_NAME strings above, but not the EXTRA_
     * keys, which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to filename through a new loader and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING plus an error broadcast carrying filename, which may itself be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see this loader, but onDestroy does not mark it
            // cancelled while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(filename);
                	return;
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the same value, so the static is...() helpers, which read
     * only preferences, see the change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus made right after this call sees the
                // new status.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name; filename and id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return  readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A pending or running load is cancelled by setting the loader state directly, except
    	// while saving, so a save's loader is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
	}

	/**
	 * LOAD, EXPAND and SAVE each set a starting status first, so the static query helpers report
	 * work in progress. CANCEL does nothing here because onStartCommand already acted on it.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if the service-wide cancel flag, the loader or the
                    // expander reports cancellation, which falls through to CANCELLED_LOADING and
                    // an error broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
	                            Intent notifyIntent = new Intent();
	                            notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The static playlist is replaced only by a successful,
	                            // uncancelled load.
	                            loadedPlaylist = playlist;
	                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        	                    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcastManager.sendBroadcast(notifyIntent);
                            }
                            return;
	                    } else {
        	                // A null playlist here carries the status loadPlaylist set, such as
        	                // STALE or NOT_FOUND, out with the broadcast.
        	                Intent notifyIntent = new Intent();
        	                notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                notifyIntent.putExtra(EXTRA_STATUS, status.name());
        	                notifyIntent.putExtra(EXTRA_FILENAME, filename);
        	                broadcastManager.sendBroadcast(notifyIntent);
                            return;
                        } 
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                }
            	// Reached for an empty or missing filename (status ERROR_LOADING) and for a
            	// cancelled load (status CANCELLED_LOADING); both send the filename.
            	broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds a new playlist from the one currently loaded; with no loaded
                // playlist it fails at once with ERROR_EXPANDING and no id.
                Playlist basePlaylist = loadedPlaylist;
                boolean save = false;
                if (basePlaylist != null) {
                	String originalId = basePlaylist.id;
                    // The four resource-id extras default to 0 when absent, and each is passed to
                    // getStringArray below, so they must name string arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the flag set and a filename that is not empty;
                    // a null filename still passes this test and is then rejected by savePlaylist
                    // with ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts skips the work and reports the
                    // base playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        playlist = null;
                        return;
                    } else if (basePlaylist != null) {
                    	Resources resources = getResources(); 
                    	if (resources != null) {
                    		// The expander keeps the base id and title and copies creator, info,
                    		// annotation and image; it is held in the field so a cancel from the
                    		// main thread can reach it during addTracks or build.
                    		expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    		if (expander != null) {
        		                String[] files = resources.getStringArray(filesResId);
        		                String[] titles = resources.getStringArray(titlesResId);
        		                String[] descriptions = resources.getStringArray(descriptionsResId);
        		                String[] types = resources.getStringArray(typesResId);
        		                expander.creator = basePlaylist.creator;
        		                expander.info = basePlaylist.info;
        		                expander.annotation = basePlaylist.annotation;
        		                expander.image = basePlaylist.image;
        		                playlist = expander.addTracks(files, titles,
        		                		descriptions, types).build();
                    		} else {
                    			playlist = null;
                    		}
                    	} else {
                    		playlist = null;
                    	}
                    } else {
                    	playlist = null;
                    }
                    // A cancel during expansion wins over any result, even a non-null playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the base playlist, not the new one, and is called
                        // before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        // Without saving, the method ends with status EXPANDED; with saving,
                        // savePlaylist moves it on to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        } else {
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    // Saves whatever was last loaded or expanded; savePlaylist sets SAVING again
                    // and reports a null playlist or filename as ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
	                savePlaylist(loadedPlaylist,
	                		intent.getStringExtra(EXTRA_FILENAME));
                } else {
                	if (ACTION_CANCEL.equals(action)) return;
                }
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL takes
     * effect while earlier work is still in onHandleIntent. The cancel flag is never reset, so any
     * intent this instance still handles sees it as set; the CANCEL intent itself is still passed
     * on to super.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
