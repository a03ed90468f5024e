/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * step by the intent action in onHandleIntent. Each step records a PlaylistStatus both in the
 * volatile status field and, by name, in private SharedPreferences, so static helpers such as
 * readStatus and isExpanding can check progress from any ContextWrapper without a service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * A successful load or expand stores the playlist in the static currentPlaylist, which the expand
 * and save actions then read, reporting an error when it is null. Cancel requests are handled in
 * onStartCommand, which sets flags that the worker checks after each step.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Radio257552_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; written through setCurrentPlaylist, which
	 * the loaded and expanded broadcast helpers call before they send.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand runs on the main thread and marks cancelled the loader or
     * expander that the worker thread created.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class, so any load or expand this instance
     * processes afterwards reports a cancelled status.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
	/**
	 * The name given to the superclass names the IntentService worker thread.
	 */
	public Radio257552_PlaylistManager() {
		super("Radio257552_PlaylistManager");
	}
	
	/**
     * Return an Intent to pass to startService(), setup to load a stored
     * playlist
     *
     * @param context The context
     * @param playlistFilename The playlist XML filename
     * @return The configured intent
     */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent
			= new Intent(ACTION_LOAD, null, context, Radio257552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is read
		// however old it is; a load intent without this extra uses the 24-hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	    /**
	     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
	     * leaves the status unchanged; a failure sets ERROR_LOADING.
	     */
	    private Playlist loadPlaylist(String playlistFilename,
            long maxAgeMilliSecs) {
		Playlist plist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so elapsed measures from the loader's
				// timestamp to the start of this request.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the 86400000 ms default: a timestamp 90000000 ms before now
					// gives elapsed 90000000, which exceeds the limit, so the result is STALE and
					// null; a negative elapsed, from a timestamp in the future, also counts as
					// stale.
					long elapsed = now - loader.timestamp;
					if (maxAgeMilliSecs > 0
							&& (elapsed < 0 || elapsed > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						plist = null;
					} else {
						plist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before the caller sends any broadcast for
						// this load.
						AudioService.onPlaylistLoaded(plist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return plist;
	}
	
	/**
	 * Reads the name that putStatus stored and returns UNKNOWN when no status has been written
	 * yet; valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = defaultStatus;
		final String prefsName = PREFS_NAME;
    	SharedPreferences prefs = 
				context.getSharedPreferences(
        		prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, 
						defaultStatus.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
        return result;
	}
	
	    static boolean isExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
	        return status == PlaylistStatus.EXPANDING;
	    }
	
	    /**
	     * Like the other is* helpers, this reads the persisted status, so it reflects the last
	     * step any instance recorded, even after the service has stopped.
	     */
	    static boolean isLoadingOrExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
	    	return status == PlaylistStatus.LOADING
	    			|| status == PlaylistStatus.EXPANDING;
	    }
	
	    static boolean isSavingOrExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
	    	return status == PlaylistStatus.SAVING
	    			|| status == PlaylistStatus.EXPANDING;
	    }
	
	    /**
	     * The broadcastError and broadcastPlaylistNotLoaded helpers put the status field into
	     * their intents, so the status must be set before they are called.
	     */
	    private void setStatus(PlaylistStatus value)
	    {
	        status = value;
	        putStatus(PREF_STATUS, status);
	    }
	
	    public static String getActionPrefix()
	    {
	        return ACTION_PREFIX;
	    }
	
	    /**
	     * All action and broadcast names below begin with this prefix, while the extra keys use a
	     * different one.
	     */
	    static final String ACTION_PREFIX
	    		= "com.welletec.biblia.nvi.emportugues.Radio257552.PlaylistManager.";
	    private static final String PREFS_NAME
	    		= "com.welletec.biblia.nvi.emportugues.Radio257552.PlaylistManager";
	    private static final String PREF_STATUS = "STATUS";
	    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	    private static final String EXTRA_FILENAME
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	    private static final String EXTRA_STATUS
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	    static final String EXTRA_PLAYLIST_ID
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	    private static final String EXTRA_FILES_RES_ID
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	    private static final String EXTRA_TITLES_RES_ID
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	    private static final String EXTRA_DESCRIPTIONS_RES_ID
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	    private static final String EXTRA_TRACK_TYPES_RES_ID
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    static final String EXTRA_SAVE_AFTER_EXPANDING
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    private static final String EXTRA_MAX_AGE_MILLISECS
	    		= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	    private static final String ACTION_LOAD
	    		= ACTION_PREFIX + "action.LOAD";
	    static final String BROADCAST_PLAYLIST_LOADED
	    		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	    static final String BROADCAST_PLAYLIST_NOT_LOADED
	    		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	            
	    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000; // 24 hours
	
	    static Playlist getCurrentPlaylist() {
	    	return currentPlaylist;
	    }
	
	    static void setCurrentPlaylist(Playlist newPlaylist) {
	    	currentPlaylist = newPlaylist;
	    }
	
	    /**
	     * Sets LOADING first so readStatus reports progress while the file is read. A null or
	     * empty filename ends in ERROR_LOADING without creating a loader. After loading, any
	     * cancel flag takes precedence over the result, so a playlist read just before a cancel is
	     * not broadcast as loaded. A null playlist without a cancel, covering stale, missing and
	     * failed files, is sent as PLAYLIST_NOT_LOADED with the status name so receivers can tell
	     * those cases apart.
	     */
	    private void loadPlaylist(Intent intent) {
	    	setStatus(PlaylistStatus.LOADING);
	        Playlist plist = null;
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        long maxAgeMilliSecs = intent.getLongExtra(
	                EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS); 
	        if (filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	            return;
	        }                           
	        plist = loadPlaylist(filename, maxAgeMilliSecs);
	        if (cancelled || (loader != null && loader.isCancelled())
	                || (expander != null && expander.isCancelled())) {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(filename, null);
	            return;
	        }
	        if (plist != null) {
	            String playlistId = plist.id;
	            broadcastPlaylistLoaded(filename, playlistId, plist);
	        } else {
	            broadcastPlaylistNotLoaded(filename);
	        }
	    }
	
	    /**
	     * A null playlist or a null or empty filename ends in ERROR_SAVING before anything is
	     * written.
	     */
	    private void savePlaylist(Playlist plist, String filename) {
	        if (plist == null || filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	            return;
	        }           
	        setStatus(PlaylistStatus.SAVING);
	        // The save replaces the loader field, so a later cancel or onDestroy acts on this save
	        // rather than on an earlier load.
	        loader = new Playlist.PlaylistLoader(plist);
	        if (loader == null) {
	            return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	        } catch (IOException ioex) {
	            ioex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
	    }
	
	    private void broadcastPlaylistSaved(String filename) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(intent);
	    }
	
	    /**
	     * The filename and playlist id extras are added only when non-null; the status extra tells
	     * receivers which stage failed.
	     */
	    private void broadcastError(String filename, String playlistId) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_STATUS, status.name());
	        if (filename != null) {
		        intent.putExtra(EXTRA_FILENAME, filename);
	        }
	        if (playlistId != null) {
		        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
	        broadcastManager.sendBroadcast(intent);
	    }
	
	    private void broadcastPlaylistLoaded(String filename, String playlistId,
	    		Playlist plist) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The static playlist is replaced before sending, so a receiver that calls
	        // getCurrentPlaylist gets the newly loaded one.
	        setCurrentPlaylist(plist);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        broadcastManager.sendBroadcast(intent);
	    }
	
	    private void broadcastPlaylistNotLoaded(String filename) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_STATUS, status.name());
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(intent);
	    }
	
	    private void broadcastPlaylistExpanded(String playlistId, Playlist plist) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        setCurrentPlaylist(plist);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        broadcastManager.sendBroadcast(intent);
	    }

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows and a receiver calling readStatus sees it.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		String prefsName = PREFS_NAME;
		SharedPreferences prefs = 
				getSharedPreferences(
        		prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		        editor.putString(key,value.name());
		        editor.commit();		                
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and intents are handled only after onCreate,
		// so it is set before any of them runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// A loader that is saving is left running so the write can finish; otherwise a pending or
    	// running loader is marked cancelled. The expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null) {
	            if (loader.isPending()
	                    || loader.isRunning()) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	        }
    	}
        if (expander != null) {
            if (expander.isPending()
                || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	loadPlaylist(intent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is recorded before the null check; with no current playlist it becomes
            	// ERROR_EXPANDING and the error broadcast has neither filename nor id.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist != null) {
            		Playlist expandedPlaylist = null;
            		String playlistId = currentPlaylist.id;
    	            // Each id names a string-array resource read by getStringArray below; a
    	            // missing extra reads as 0.
    	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
    	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
    	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
    	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
    	            String filename = intent.getStringExtra(EXTRA_FILENAME);
    	            // Saving needs the flag and a filename other than the empty string; a null
    	            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
    	            boolean saveAfterExpanding = (!"".equals(filename)
    	            		&& intent.getBooleanExtra(
    	            				EXTRA_SAVE_AFTER_EXPANDING, false));
    	            if (cancelled) {
    	                // this is a cancel operation
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	broadcastError(null, currentPlaylist.id);
    	            	return;
    	            } else if (currentPlaylist != null) {
    	                Resources res = getResources(); 
    	                if (res != null) {
        	            	// Kept in a field so a cancel arriving through onStartCommand can stop
        	            	// it while addTracks runs; the id and title given here and the
        	            	// metadata copied below carry over to the built playlist.
        	            	this.expander
        	            		= new Playlist.PlaylistExpander(
    	            					currentPlaylist.id,
    	            					currentPlaylist.title
    	                                );
	    	                if (this.expander != null) {
	    	                	String[] files
	    	                		= res.getStringArray(filesResId);
	    	                	String[] titles
	    	                		= res.getStringArray(titlesResId);
	    	                	String[] descriptions
	    	                		= res.getStringArray(descriptionsResId);
	    	                	String[] trackTypes
	    	                		= res.getStringArray(trackTypesResId);
	                            expander.description = currentPlaylist.description;
	                            expander.imageUrl = currentPlaylist.imageUrl;
	                            expander.author = currentPlaylist.author;
	                            expander.link = currentPlaylist.link;
	    	                    expandedPlaylist
	    	                       = expander.addTracks(
	    	                       	files, titles,
	    	                    	descriptions, trackTypes
	    	                           ).build();
	    	                }
    	                }
    	            }
                    // Checked after building, so a cancel during addTracks discards any result and
                    // reports CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null,playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist.id, expandedPlaylist);
                        // The save runs in the same worker pass, after the expanded broadcast,
                        // using the filename from the expand intent.
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
            	// SAVING is set here and again inside savePlaylist, which replaces it with
            	// ERROR_SAVING when there is no current playlist or filename.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                		getCurrentPlaylist(), 
        	            intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

	    /**
	     * Handles cancel requests as soon as they arrive, before they are
	     * queued behind running work.
	     */
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	    	// Runs on the main thread as each intent arrives, even while onHandleIntent is busy
	    	// with earlier work. A cancel sets the shared flag, marks the active loader and
	    	// expander cancelled and calls stopSelf; the intent is still handed to the superclass
	    	// afterwards.
	    	if (intent != null) {
	    		String action = intent.getAction();
	            if (ACTION_CANCEL.equals(action)) {
	            	this.cancelled = true;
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
