/*
 * Runs playlist load, expand and save requests one at a time on the worker thread that
 * IntentService provides, choosing the branch by the intent action in onHandleIntent. Each step
 * records a PlaylistStatus both in the volatile field and in private SharedPreferences, so the
 * static helpers such as readStatus and isLoadingOrExpanding can query progress from any component
 * without a reference to the service. The loaded or expanded playlist is held in a static field
 * shared by all instances, and expand and save work on that playlist, so a load or setPlaylist
 * must come first. Results go out as local broadcasts, while a cancel intent takes effect in
 * onStartCommand on the main thread instead of waiting in the queue behind the running request.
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

public class Radio257462_PlaylistManager extends IntentService {
    
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a cancel intent and never reset, so every later load or expand handled by this
     * instance ends as cancelled; a new instance starts with it false.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, and every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives this service instance; set after a successful load or expand or by
     * setPlaylist, and read by the expand and save actions and by getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Replaced on every load and every save; the main thread marks it CANCELLED from
     * onStartCommand or onDestroy while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created by each expand request and cancelled from the main thread in the same way as the
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
    
    public Radio257462_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio257462_PlaylistManager");
    }

    /*
     * Creates an Intent that loads the playlist saved under the given filename,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String videoUrl) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio257462_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, videoUrl);
        // A max age of 0 skips the freshness check in loadPlaylist; leaving the extra out would
        // apply the one-day default in onHandleIntent instead.
        long maxAge = (long)0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return result;
    }
    
    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough; otherwise
     * returns null after recording STALE, NOT_FOUND or ERROR_LOADING. A load that ends cancelled
     * returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String videoUrl, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) { // shouldn't ever be null, but just in case...
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // request started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, videoUrl);
                if (!loader.isCancelled()) {
            		if (!loader.hasFailed()) {
	                    // Example: with maxAgeMillis 86,400,000 (one day), a timestamp 90,000,000
	                    // ms old gives STALE; a timestamp in the future gives a negative age,
	                    // which is STALE too.
	                    long fileAgeMillis = currentTimeMillis - loader.timestamp;
	                    // A maxAgeMillis of 0 disables the age check:
	                    if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
	                        setStatus(PlaylistStatus.STALE); 
	                    } else {
	            			// loader.read is called only once the age check has passed.
	            			result = loader.read(this);
	                        setStatus(PlaylistStatus.FRESH); 
	                        // AudioService is told of each playlist that reaches FRESH before
	                        // onHandleIntent stores or broadcasts it.
	                        AudioService.onPlaylistLoaded(result);
	            		}
            		} else {
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for a missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND); 
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads what the worker last committed, so it works from other components. Returns UNKNOWN
     * when nothing has been saved; valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) { // might not be there if never saved!
	            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, 
	            		PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    public static String getActionPrefix() {
		// ACTION_LOAD spells out this same text in full, so a change here has to be mirrored
		// there.
		return "com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.";
	}

    /**
     * Lets a caller supply the playlist that later expand or save requests work on, without a
     * load.
     */
    static void setPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    /**
     * Static initialisers run in textual order, so this must stay above every constant built from
     * it.
     */
    final static String ACTION_PREFIX = getActionPrefix();
    
    final static String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extras use a different prefix than the actions:
    final static String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Carries a PlaylistStatus name, which receivers can turn back with PlaylistStatus.valueOf.
     */
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast, and the early return keeps the
     * success path away from those lines.
     */
    private void savePlaylist(Playlist playlist, String newFilename) {
        if (playlist != null && newFilename != null && !"".equals(newFilename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
	        // Also stored in the loader field; onDestroy leaves it alone while the status is
	        // SAVING, but a cancel intent marks it CANCELLED regardless.
	        Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);
	        if (saver != null) {	        
		        try {
		            saver.save(this, newFilename); // throws if the write fails
		    		// SAVED is committed before the broadcast, so a receiver that calls readStatus
		    		// already sees it.
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(newFilename);
		    		return;
		        } catch (IOException e) {
		    		e.printStackTrace();
		        }
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(newFilename, null);
    }

    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Each call commits to SharedPreferences, a synchronous disk write on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

	private static final String 
		ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * LocalBroadcastManager delivers only to receivers in this process.
	 */
	private void broadcastPlaylistSaved(String newFilename) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stores the enum name, the form readStatus turns back with valueOf.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit(); // synchronous write
			}
		}
	}
	
    /**
     * One ERROR action covers cancelled and failed loads, expands and saves; the status name tells
     * them apart, and filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String videosRootUrl) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (videosRootUrl != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, videosRootUrl);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Null until a load, expand or setPlaylist stores one; a failed load leaves the previous
     * playlist in place.
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * These checks read the persisted status, so a status left by a request that never finished
     * stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A load is cancelled by setting its state directly, while the expander has cancel(); the
	 * loader is skipped while SAVING because savePlaylist keeps its saver in the same field.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still in progress:
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
	}
	   
    /**
     * Each branch sets its starting status first, so readStatus reports work in progress while the
     * branch runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
                final String videoUrl = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		24 * 60 * 60 * 1000L);
                // A missing or empty filename falls through to ERROR_LOADING below.
                if (videoUrl != null && !"".equals(videoUrl)) {
                    Playlist playlist = loadPlaylist(videoUrl, maxAgeMillis);
                    // A cancel through either the flag or the loader turns the result into
                    // CANCELLED_LOADING, even when a playlist was loaded in full.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	                    if (playlist != null) {
		                    if (playlist != null) {
		                        Intent broadcastIntent = new Intent();
		                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        // Stored before the broadcast so receivers calling
		                        // getLoadedPlaylist get this playlist.
		                        loadedPlaylist = playlist;
		                        broadcastIntent.putExtra(EXTRA_FILENAME, videoUrl);
		                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                        broadcastManager.sendBroadcast(broadcastIntent);
		                    }
	                	    return;
	                    }
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, videoUrl);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(videoUrl, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(videoUrl, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
                
            	// With no playlist held, the request ends at once with ERROR_EXPANDING and an
            	// error broadcast that carries no id.
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null) {
            	    String previousVideosRootUrl = playlist.id;
            	
                    // Resource ids default to 0 when missing:
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int durationsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
            	    final String videosRootUrlToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so it is savePlaylist that
                    // rejects it.
                    final boolean doSaveAfterExpanding = !"".equals(videosRootUrlToSaveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
            	    // A cancel received before this point ends the request before any expander is
            	    // built.
            	    if (cancelled) { 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
	                    if (playlist != null) {
		        		    Resources resources = this.getResources();
		        		    if (resources != null) {
		        			    // The expander starts from the loaded playlist's id, title and
		        			    // metadata; addTracks then takes the four string arrays, and build
		        			    // yields the expanded playlist.
		        			    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		        			    if (expander != null) {
			            		    expander.description = playlist.description;
			            		    expander.annotation = playlist.annotation;
			            		    expander.author = playlist.author;
			            		    expander.language = playlist.language;
			                	    // Resources.getStringArray throws NotFoundException for an id
			                	    // with no array, so all four resource extras need valid ids.
			                	    expandedPlaylist = expander.addTracks(
		            				    resources.getStringArray(filesResId), 
		            				    resources.getStringArray(titlesResId), 
		            				    resources.getStringArray(descsResId), 
		            				    resources.getStringArray(durationsResId)
			            		    ).build();
			                    }
                            }
	                    }
                    }
                    // A cancel that lands during addTracks or build is caught here and wins over
                    // any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousVideosRootUrl);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist the expansion started from.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the loaded one:
	                        loadedPlaylist = expandedPlaylist;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // When a save was asked for, EXPANDED is followed by SAVING and then SAVED
                        // or ERROR_SAVING, after the expanded broadcast has gone out.
                        if (doSaveAfterExpanding) {
                		    savePlaylist(expandedPlaylist, videosRootUrlToSaveTo);
                		    return;
                        }
            	    } else {
                        // Reached when no expanded playlist was produced, for instance when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousVideosRootUrl);
            	    }
	                return;
            	}
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
             	final String filename = intent.getStringExtra(EXTRA_FILENAME);
             	// With no playlist held, savePlaylist reports ERROR_SAVING.
             	savePlaylist(loadedPlaylist, filename);
    			return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches the loader or expander the worker thread is busy with. The cancel intent is still
     * passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent broadcastedIntent, int startFlags, int startId) {
        if (broadcastedIntent != null && ACTION_CANCEL.equals(broadcastedIntent.getAction())) {
        	cancelled = true;
            if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(broadcastedIntent, startFlags, startId);
    }
}
