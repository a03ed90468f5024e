/*
 * Background service that loads, expands and saves the process-wide playlist and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents run one at a time on the
 * IntentService worker thread. LOAD reads a file through Playlist.PlaylistLoader, and when the
 * file is fresh it stores the result in the static sharedPlaylist. EXPAND builds a full playlist
 * from that compact one plus four string-array resources and puts the result back into
 * sharedPlaylist. SAVE writes sharedPlaylist to a file. Each status change is kept in a volatile
 * field and also committed to SharedPreferences, so other components can poll it through the
 * static helpers.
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

public class Radio257534_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcast events are built on this prefix, while extras use EXTRA_PREFIX, which
	 * lacks the Radio257534 segment.
	 */
	public static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257534" + ".PlaylistManager";
	public static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues" + ".PlaylistManager";
    public static final String EXTRA_FILENAME = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * SharedPreferences file where setStatus persists the current status under the key
     * SETTING_STATUS.
     */
    public static final String PREFS_NAME = ("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager");
    public static final String SETTING_STATUS = "STATUS";
    public static final String EXTRA_STATUS = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = Radio257534_PlaylistManager.EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String ACTION_LOAD = Radio257534_PlaylistManager.ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = Radio257534_PlaylistManager.ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = Radio257534_PlaylistManager.ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = Radio257534_PlaylistManager.ACTION_PREFIX + ".action.CANCEL";
    public static final String EVENT_PLAYLIST_LOADED = Radio257534_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String EVENT_PLAYLIST_NOT_LOADED = Radio257534_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String EVENT_PLAYLIST_EXPANDED = Radio257534_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String EVENT_PLAYLIST_SAVED = Radio257534_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String EVENT_ERROR = Radio257534_PlaylistManager.ACTION_PREFIX + ".broadcast.ERROR";
    
    /**
     * Returns the prefix for playlist manager intent actions, including the trailing dot.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX + ".";
    }
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
     * persisted copy is the one outside readers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this service instance
     * every LOAD and EXPAND ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander so that onStartCommand and onDestroy can cancel
     * work still in progress on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives service instances: LOAD and EXPAND replace it through their broadcast
     * helpers, and EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    public Radio257534_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio257534" + "_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio257534_PlaylistManager.ACTION_LOAD, null, context, Radio257534_PlaylistManager.class);
		intent.putExtra(Radio257534_PlaylistManager.EXTRA_FILENAME, filename);		
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
		// maxAgeMillisecs > 0, so a saved file of any age is accepted.
		intent.putExtra(Radio257534_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any broadcast helper runs; onCreate always precedes onHandleIntent.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
  
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (Radio257534_PlaylistManager.ACTION_LOAD.equals(action)){
    			this.setStatus(PlaylistStatus.LOADING);
    			Playlist playlist = null;
    			final String filename = intent.getStringExtra(Radio257534_PlaylistManager.EXTRA_FILENAME);
    			// When the extra is absent, a file older than 24 hours counts as stale;
    			// createLoadIntent always supplies 0 instead.
    			final long maxAgeMillisecs = intent.getLongExtra(Radio257534_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			// A null filename gives an error broadcast without a FILENAME extra, because
    			// broadcastError skips null values.
    			if (filename == null || "".equals(filename)) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				this.broadcastError(filename, null);
    				return;
    			}
    			
    			// Try to load playlist from local storage if it exists
    			playlist = this.loadPlaylist(filename, maxAgeMillisecs);
    			
    			// The expander tested here is whichever one an earlier EXPAND left in the field,
    			// so a cancelled expansion also makes this load report CANCELLED_LOADING.
    			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
    				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    				this.broadcastError(filename, null);
    				return;
    			}
    			
    			// Here loadPlaylist has left STALE, NOT_FOUND or ERROR_LOADING as the status, and
    			// the broadcast carries that name so receivers can tell the cases apart.
    			if (playlist == null) {
    				this.broadcastPlaylistNotLoaded(filename);
    				return;
    			}
    			
    			// Playlist was loaded successfully, broadcast results
    			if (playlist != null) {
    				// Besides notifying receivers, this makes the loaded playlist the shared one
    				// that EXPAND and SAVE work on.
    				this.broadcastPlaylistLoaded(filename, playlist);
    			}
    			
	    	} else if (Radio257534_PlaylistManager.ACTION_EXPAND.equals(action)){
	    		this.setStatus(PlaylistStatus.EXPANDING);
		        Playlist playlist = null;
		        
		        // The shared playlist is the compact/template/shorthand playlist. The "expanded"
		        // playlist is a version which has all the complete data.
		        Playlist compactPlaylist = Radio257534_PlaylistManager.sharedPlaylist;
		        // EXPAND depends on an earlier successful LOAD or a setSharedPlaylist call;
		        // without one, it sends an error with neither a filename nor an id.
		        if (compactPlaylist == null) {
		        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			        this.broadcastError(null, null);
		        	return;
		        }
		        
		        // Playlist data is encoded in string array resources.
	    		// Here we determine the resources that contain it.
		        final String compactPlaylistId = compactPlaylist.id;
		        
    			// Each of the four extras must name an existing string-array resource;
    			// getStringArray throws Resources.NotFoundException for an id it cannot resolve,
    			// including ID_NULL.
    			final int filesResId = intent.getIntExtra(Radio257534_PlaylistManager.EXTRA_FILES_RES_ID, Resources.ID_NULL);
		        
    			final int titlesResId = intent.getIntExtra(Radio257534_PlaylistManager.EXTRA_TITLES_RES_ID, Resources.ID_NULL);
		        
    			final int descriptionsResId = intent.getIntExtra(Radio257534_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
    			
    			final int trackTypesResId = intent.getIntExtra(Radio257534_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
    			
	    		String filename = intent.getStringExtra(Radio257534_PlaylistManager.EXTRA_FILENAME);
	    		// A null filename passes the empty-string test here (for example, the flag is true
	    		// and no filename is given), so savePlaylist later rejects it with ERROR_SAVING.
	    		boolean shouldSaveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Radio257534_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	    		
	    		// Tested before any resources are read, so a cancel already received skips the
	    		// expansion entirely.
	    		if (this.cancelled) {
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	this.broadcastError(null, compactPlaylistId);
	    			playlist = null;
	    			return;
	    		} else if (compactPlaylist != null) {
		    		Resources resources = this.getResources();
		    		if (resources == null) {
		    			playlist = null;
		    		} else {
			    		// Replacing the field lets a CANCEL arriving during addTracks reach this
			    		// expander; the compact playlist's metadata is copied over before the
			    		// tracks are added.
			    		this.expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
			    		
			    		if (this.expander != null) {
				    		// Expand playlist
					    	String [] files = resources.getStringArray(filesResId);
			    			String [] titles = resources.getStringArray(titlesResId);
			    			String [] descriptions = resources.getStringArray(descriptionsResId);
			    			String [] trackTypes = resources.getStringArray(trackTypesResId);
			    			this.expander.description = compactPlaylist.description;
			    			this.expander.baseUrl = compactPlaylist.baseUrl;
			    			this.expander.info = compactPlaylist.info;
			    			this.expander.link = compactPlaylist.link;
			    			playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			    		} else {
			    			playlist = null;
			    		}
		    		}
	    		} else {
	    			playlist = null;
	    		}
	    		// A cancel during addTracks discards the playlist even if build() returned one.
	    		if (this.expander != null && this.expander.isCancelled()) {
	    	    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			this.broadcastError(null, compactPlaylistId);
	    			return;
	    		}
	    		
	    		if (playlist != null) {
	    	    	this.setStatus(PlaylistStatus.EXPANDED);
	    			// AudioService receives the compact playlist here, not the expanded one just
	    			// built.
	    			AudioService.onPlaylistExpanded(compactPlaylist);
	    		} else {
	    	    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			this.broadcastError(null, compactPlaylistId);
	    			return;
	    		}
	    		
	    		// Playlist was expanded successfully, broadcast results
	    		if (playlist != null) {
	    			// This also makes the expanded playlist the shared one, so a later SAVE writes
	    			// the expanded version.
	    			this.broadcastPlaylistExpanded(playlist);
    			}
	    		
	    		if (shouldSaveAfterExpanding) {
	    			// When saving, the final status becomes SAVED or ERROR_SAVING instead of
	    			// EXPANDED, and a separate saved or error broadcast follows the expanded one.
	    			this.savePlaylist(playlist, filename);
	    		}
	    	} else if (Radio257534_PlaylistManager.ACTION_SAVE.equals(action)){
	    		this.setStatus(PlaylistStatus.SAVING);
		        // Writes whatever sharedPlaylist holds at this moment; if it is null, savePlaylist
		        // ends with ERROR_SAVING.
		        Playlist playlist = Radio257534_PlaylistManager.sharedPlaylist;
	    		final String filename = intent.getStringExtra(Radio257534_PlaylistManager.EXTRA_FILENAME);
	    		this.savePlaylist(playlist, filename);
    		} else if (Radio257534_PlaylistManager.ACTION_CANCEL.equals(action)){
    		}
    	}
    	return;
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still inside onHandleIntent; the queued CANCEL then
		// does nothing there.
		if (intent != null) {
			final String action = intent.getAction();
    		if (Radio257534_PlaylistManager.ACTION_CANCEL.equals(action)){
    			this.cancelled = true;
				if (this.loader != null) {
					// The loader is cancelled by setting its state directly, and the expander
					// through its own cancel method.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
    			this.stopSelf();
    		}
		}
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
        // A loader used by savePlaylist is left running while the status is SAVING, so a pending
        // write is not cancelled; the expander below is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
	        if (this.loader != null) {
	        	if (this.loader.isPending() || this.loader.isRunning()) {
	        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }
        }
	        
        if (this.expander != null) {
        	if (this.expander.isPending() || this.expander.isRunning()) {
        		this.expander.cancel();
        	}
        }
        super.onDestroy();
    }
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the read
	 * is cancelled without throwing, the status stays LOADING; if it failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward staleness.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
	    		if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long timestamp = this.loader.timestamp;
					final long staleness = (now - timestamp);
					// With a max age of 86400000 and a timestamp 25 hours old, staleness is
					// 90000000, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative staleness and is also stale.
					if (maxAgeMillisecs > 0 && (staleness < 0 || staleness > maxAgeMillisecs)) {
						// File is more than the specified number of milliseconds old.
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
	    			// Playlist was loaded successfully
	    			playlist = this.loader.read(this);
	    			this.setStatus(PlaylistStatus.FRESH);
	    			// AudioService is told before onHandleIntent checks for cancellation, so it
	    			// can receive a playlist that is never broadcast or shared.
	    			AudioService.onPlaylistLoaded(playlist);
	    		} else if (this.loader.hasFailed()) {
	    			this.setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
				// Playlist not found
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is caught first as NOT_FOUND, so only other I/O failures
				// reach this status.
				e.printStackTrace();
				// Playlist could not be loaded
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Any failure sends an error broadcast, so callers always get a SAVED or an ERROR event.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
	    	this.broadcastError(filename, null);
			return;
		}
        
        this.setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist being written; together with the SAVING status
		// this keeps onDestroy from cancelling it.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
		    	this.broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
		    	this.broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// inform the UI of results through local broadcasts
        Intent broadcast = new Intent();
        broadcast.setAction(Radio257534_PlaylistManager.EVENT_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Updating the shared playlist before sending means receivers already see the new playlist
        // when they get the event.
        Radio257534_PlaylistManager.sharedPlaylist = playlist;
        broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_FILENAME, filename);
        broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		// inform the UI of results through local broadcasts
        Intent broadcast = new Intent();
        broadcast.setAction(Radio257534_PlaylistManager.EVENT_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_STATUS, this.status.name());
        broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// inform the UI of results through local broadcasts
        Intent broadcast = new Intent();
        broadcast.setAction(Radio257534_PlaylistManager.EVENT_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Radio257534_PlaylistManager.sharedPlaylist = playlist;
        broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// inform the UI of results through local broadcasts
        Intent broadcast = new Intent();
        broadcast.setAction(Radio257534_PlaylistManager.EVENT_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// inform the UI of results through local broadcasts
        Intent broadcast = new Intent();
        broadcast.setAction(Radio257534_PlaylistManager.EVENT_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; the filename and playlist id are added only when
        // they are non-null.
        broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(Radio257534_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously on the worker thread, so the persisted status is current
		// before any broadcast that follows.
		this.persistStatus(Radio257534_PlaylistManager.SETTING_STATUS, newStatus);
	}
	
	private void persistStatus(String name, PlaylistStatus status) {
    	SharedPreferences preferences = this.getSharedPreferences(Radio257534_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
		    SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
				editor.putString(name, status.name());
			    editor.commit();  
		    }
    	}
	}
	
	static Playlist getSharedPlaylist() {
		return Radio257534_PlaylistManager.sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Radio257534_PlaylistManager.sharedPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(Radio257534_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		final String statusName = Radio257534_PlaylistManager.SETTING_STATUS;
    		if (preferences.contains(statusName)) {
    			// Without a stored value this returns UNKNOWN; a stored name that is not a
    			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    			status = PlaylistStatus.valueOf(preferences.getString(Radio257534_PlaylistManager.SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
	
	/**
	 * These helpers read the persisted status, not the live field, so they work from any context
	 * and show the last status written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio257534_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = Radio257534_PlaylistManager.readStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio257534_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
}
