/*
 * Runs playlist jobs (load, expand, save) on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps the status in a volatile field and also writes it to private
 * SharedPreferences, so the static helpers such as readStatus and isExpanding can check it from
 * other components without a service instance. The last loaded or expanded playlist lives in a
 * static field: expand and save both act on it, so a load or setCurrentPlaylist must come first.
 * Cancel intents are acted on in onStartCommand on the main thread, which sets the cancelled flag
 * and marks the running loader or expander.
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

public class Radio257486_PlaylistManager extends IntentService {
	
	// Actions
    private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";   
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    
    // Receivers
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    
    // Preferences
    private static final String PREF_PREFIX = 
			"com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager";
    /**
     * Key within the preferences file named PREF_PREFIX. Its value is a PlaylistStatus name,
     * written by saveStatus and parsed back by readStatus.
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
    
    // Extras
    private static final String EXTRA_PREFIX = 
			"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and mark them
	 * cancelled while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * This is 86,400,000 ms. It is the default maximum age for a LOAD intent that lacks the extra;
	 * the int is widened to long by getLongExtra.
	 */
	private static final int ONE_DAY_MILLISECS = (24 * 60 * 60 * 1000);

	private LocalBroadcastManager broadcastManager;
	/**
	 * The field is static, so it outlives each service instance for as long as the process runs.
	 * Receivers read it through getCurrentPlaylist after a loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Only a CANCEL intent sets this. It is an instance field, so a service instance created after
	 * stopSelf starts out as false.
	 */
	private volatile boolean cancelled;	
	
    public Radio257486_PlaylistManager() {
        super("Radio257486_PlaylistManager");
    }
	
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file with any
	 * timestamp is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio257486_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}
	
    /**
     * The method returns a playlist only on the FRESH path, and only then is AudioService
     * notified; every other path returns null and leaves its reason in the status. Example with a
     * maxAgeMillis of 86,400,000: a file written 25 hours ago gives an age of 90,000,000, which is
     * over the limit, so the status becomes STALE and the file is never read. A file timestamp in
     * the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	    	
    	if (loader != null) {
    	    try {      		
	       		// The time is taken before the load, so the time spent loading does not count
	       		// toward the file's age.
	       		long now = System.currentTimeMillis();
	       		loader.load(this, filename);
		    	long filetime = loader.timestamp;
	    		
	    		// A cancelled load leaves the status as the caller set it and returns null. A
	    		// failed load returns null with ERROR_LOADING.
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	       			long age = now - filetime;
	       			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	       				setStatus(PlaylistStatus.STALE);
	       			} else {
	       				playlist = loader.read(this);
	    		    	setStatus(PlaylistStatus.FRESH);
	    		    	
	    		    	// AudioService hears about the new playlist before onHandleIntent stores
	    		    	// it in currentPlaylist and broadcasts.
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
     * The method returns UNKNOWN when no status was ever stored. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a constant; saveStatus only ever writes
     * status.name(), so a stored value maps back to a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. On success the method returns early after the SAVED broadcast, and an IOException
     * falls through to the error path. The method replaces the loader field, so a later cancel or
     * onDestroy sees this save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	loader  = new Playlist.PlaylistLoader(playlist);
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
     * SharedPreferences.Editor.commit writes synchronously, so by the time this returns,
     * readStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_PLAYLIST_STATUS, status);
    }
    
	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_SAVED_ACTION);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent); 
	}
    
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra carries the current status name, so receivers can tell which failure happened. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_ERROR_ACTION);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);  			    		
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);    	    		
    	}
    	broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored preference, not the instance field, so they work from any
	 * component and still show the last status after the service is gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While SAVING, the loader is left alone so the save loader is not marked cancelled; a running
     * or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (LOAD_ACTION.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
		    	// A LOAD intent without this extra gets one day; createLoadIntent always puts 0,
		    	// which turns off the age check.
		    	long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
		    	
		    	if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The expander test uses whatever expander an earlier EXPAND intent left on
					// this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
					} else if (playlist != null) {
				    	if (playlist != null) {
				    		Intent sendIntent = new Intent();
							sendIntent.setAction(PLAYLIST_LOADED_ACTION);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		sendIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);    	    		
				    		sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    	    		
				    		broadcastManager.sendBroadcast(sendIntent); 
				    	}
					} else {		    	
			    		// When this broadcast is sent, the status is the one loadPlaylist left:
			    		// STALE, NOT_FOUND or ERROR_LOADING.
			    		Intent sendIntent = new Intent();
						sendIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		sendIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
			    		sendIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);    		
						broadcastManager.sendBroadcast(sendIntent); 
					}	    	
		    	} else {
		    		// Report bad filename
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    } else if (EXPAND_ACTION.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	// Make sure we have a current playlist to expand 
		    	Playlist playlist = null;
		    	String filename = null;
		    	// This is a local snapshot of the static field, so a setCurrentPlaylist call
		    	// during expansion does not change which playlist is expanded.
		    	Playlist playlistToExpand = currentPlaylist;
		    	if (playlistToExpand != null) {	
		    		String currentPlaylistId = playlistToExpand.id;
			    	int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);				    	
			    	int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);				    	
			    	int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);				    	
			    	int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);				    	
			    	filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			    	// An empty filename disables saving. A null filename passes this test, and
			    	// savePlaylist then rejects it with ERROR_SAVING.
			    	final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

		    		if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistToExpand.id);
				    	return;
		    		} else if (playlistToExpand != null) {
				    	Resources resources = getResources();
				    	if (resources != null) {
					    	// The new expander copies the id and title here and the other metadata
					    	// just below, then appends tracks taken from four parallel resource
					    	// arrays.
					    	expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					    	if (expander != null) {
					    		String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
						    	
						    	expander.description = playlistToExpand.description;
						    	expander.author = playlistToExpand.author;
						    	expander.genre = playlistToExpand.genre;
						    	expander.link = playlistToExpand.link;
						    	
						    	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					    	}
				    	}
		    		}	
	
			    	// This check runs after build, so a cancel that arrives during addTracks is
			    	// reported as CANCELLED_EXPANDING and currentPlaylist keeps its old value.
			    	if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, currentPlaylistId);
			    	} else if (playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService receives playlistToExpand, the object from before
				    	// expansion; currentPlaylist is replaced with the built playlist just
				    	// below.
				    	AudioService.onPlaylistExpanded(playlistToExpand);
				    	if (playlist != null) {
				    		Intent sendIntent = new Intent();
							sendIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    	    		
				    		broadcastManager.sendBroadcast(sendIntent); 
				    	}
				    	
			    		// Save the expanded playlist, if told to do so
			    		if (saveAfterExpanding) {
			    			// The save runs after the EXPANDED broadcast, so the status goes from
			    			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			    			savePlaylist(playlist, filename);
			    		}
			    	} else {		    	
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, currentPlaylistId);
			    	}
		    	} else {
		    		// No current playlist to expand
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);		    		
		    	}
		    } else if (SAVE_ACTION.equals(action)) {
		    	// savePlaylist sets SAVING again when its inputs are valid; when they are not, it
		    	// goes straight to ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
		    } else if (CANCEL_ACTION.equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    }
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
		    final String action = intent.getAction();
		    if (CANCEL_ACTION.equals(action)) {
		    	cancelled = true;
		    	
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		    		
		    	if (expander != null) {
	    			expander.cancel();
		    	}

	    	    // stopSelf leads to onDestroy, which checks the loader and expander again before
	    	    // the service ends.
	    	    stopSelf();
		    }
    	}
    	// Every intent, a cancel included, is still handed to the superclass and queued;
    	// onHandleIntent does nothing for CANCEL_ACTION.
    	return super.onStartCommand(intent, flags, startId);
    }

}
