/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, driven by the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus in
 * the instance field and in private shared preferences, so static helpers such as isExpanding can
 * report progress to other components without binding to the service. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. Loaded and expanded
 * playlists are kept in the static currentPlaylist, which EXPAND and SAVE then work on, so a
 * successful LOAD or a setCurrentPlaylist call has to come first. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Radio257483_PlaylistManager extends IntentService {

    /**
     * Extra keys shared by the request intents and the result broadcasts, so senders and receivers
     * read the same constants.
     */
    private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra."; //$NON-NLS-1$
    private static final String BROADCAST_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast."; //$NON-NLS-1$

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$

    private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager."; //$NON-NLS-1$

    /**
     * Static, so it outlives a single service instance within the process; written by
     * setCurrentPlaylist and by the loaded and expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set it stays true for this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcaster;
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$

    private static final String PREFERENCES_NAME = "com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager"; //$NON-NLS-1$

    
    public Radio257483_PlaylistManager() {
        super("Radio257483_PlaylistManager"); //$NON-NLS-1$
    }

    
    /**
     * A max age of 0 makes loadPlaylist skip the age check and accept a saved file of any age,
     * whereas a LOAD intent without this extra gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio257483_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
    }
    
    /**
     * Returns the playlist only when loading succeeded and the data is fresh enough; otherwise it
     * returns null and leaves the reason in status. The loader is stored in the field so a CANCEL
     * or onDestroy can reach it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
	    playlistLoader = new Playlist.PlaylistLoader();
	    if (playlistLoader != null) {
	    	try {
		    	// Captured before load, so the age is measured from when the request started.
		    	long now = System.currentTimeMillis();
		    	playlistLoader.load(this, filename);
		    	// On cancellation this returns null and leaves the status unchanged; on a loader
		    	// error it returns null with ERROR_LOADING.
		    	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		    		long ageMilliseconds = now - playlistLoader.timestamp;
		    		// A maxAgeMillis of 0 or less accepts any age. Otherwise the age must fall
		    		// between 0 and the limit: with the 24-hour default of 86,400,000 ms, a file
		    		// stamped one hour earlier (age 3,600,000) is FRESH, while an age of
		    		// 90,000,000 or a negative age (timestamp later than now) is STALE.
		    		if (maxAgeMillis <= 0 || ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMillis) {
				    	playlist = playlistLoader.read(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	// AudioService is told about the playlist before the caller broadcasts it.
				    	AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else {
		    			playlist = null;
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	}
		    	else if (playlistLoader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
	    	}
	    	catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
    	return playlist;
    }

	/**
	 * Reads the status from shared preferences, so any component can call it whether or not the
	 * service is running; it falls back to UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains("STATUS")) { //$NON-NLS-1$
    			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
    		}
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
     * Keeps the field and the stored copy in step; the stored copy is what the static is… helpers
     * read.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
   		putStatus("STATUS", status); //$NON-NLS-1$
    }
    
	/**
	 * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist sees the
	 * new playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Carries the status name so receivers can tell why nothing was loaded, for example STALE
	 * against NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	   	intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
	}
	

	private void broadcastPlaylistExpanded(Playlist playlist) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name is always included; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(intent);
	}


	/**
	 * Returns the playlist currently loaded or expanded, or null if there is none.
	 * 
	 * @return The currently loaded or expanded Playlist instance
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if this service is currently expanding.
	 * 
	 * @param contextWrapper To get shared preferences
	 * @return true if playlist expansion is in progress when this method is called.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if this service is currently loading or expanding.
	 * 
	 * @param contextWrapper To get shared preferences
	 * @return true if playlist loading or expansion is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if this service is currently saving or expanding.
	 * 
	 * @param contextWrapper To get shared preferences
	 * @return true if playlist expansion or saving is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before any intent is handled, since every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is spared while SAVING because savePlaylist reuses the same loader field for
	 * saving; the expander is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy() {
		// Signal cancellation to the loader and/or expander if they are still busy.
		if (status == PlaylistStatus.SAVING) {
			// Don't cancel a playlist that is being saved: allow it to finish
		}
		else {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap within one service
	 * instance.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so even a rejected request ends in an error
				// status rather than leaving the previous one.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when the intent carries no
				// max-age extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24); // Default max age is 24 hrs
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null result, because loadPlaylist returns null on
					// cancellation without changing the status; without this check a cancelled
					// load would be broadcast as not loaded.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so a setCurrentPlaylist call during expansion does not change the
				// playlist being expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both a non-empty filename and the flag; a null filename passes this
					// test, and savePlaylist then answers it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); //$NON-NLS-1$
					// Handles a CANCEL that arrived before expansion started; the method returns
					// with no further broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it;
							// it carries over the id, title and the metadata copied below.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlistToExpand.description;
								expander.info = playlistToExpand.info;
								expander.creator = playlistToExpand.creator;
								expander.version = playlistToExpand.version;
								// The four string arrays are read from the resource ids in the
								// intent and passed to addTracks in this order.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation wins over any result, even if build produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist that was expanded, while the broadcast
						// sends the newly built one, which also becomes currentPlaylist.
						AudioService.onPlaylistExpanded(playlistToExpand);
						broadcastPlaylistExpanded(playlist);
						// Saving runs on the same worker thread right away, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader held in the playlistLoader field; because status is
	 * SAVING while save runs, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after setStatus sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
	    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString(key, status.name());
	    		editor.commit();
	    	}
	    }
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind the intent being handled; the intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Signal cancellation to the loader and/or expander.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancellation
				// checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
