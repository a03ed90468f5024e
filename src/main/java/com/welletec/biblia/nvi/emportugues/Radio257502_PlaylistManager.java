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
 * This class implements a service that manages loading, expanding and saving of playlists. 
 */
public class Radio257502_PlaylistManager extends IntentService {

    public Radio257502_PlaylistManager() {
        super("Radio257502_PlaylistManager");
    }
	
	public static String getActionPrefix() {
		return "com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.";
	}
	
	/**
	 * Cancellation is handled here, not in onHandleIntent, because this runs on the main thread as
	 * soon as the intent arrives. onHandleIntent works through its queue one intent at a time, so
	 * a CANCEL queued behind a long load would only be seen after that load finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This will stop processing of any actions on the queue.
				cancelled = true;
				if (loader != null) {
					// Cancel any loading in progress.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Cancel any expanding in progress.
					expander.cancel();
				}
				// Finally stop the service.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}


	/* Implementation of Service methods. */

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get access to local Service messages.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the loader that savePlaylist created for the save,
		// so it is left alone rather than marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				// We were in the middle of loading something. Cancel it.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// We were in the middle of expanding a playlist. Cancel it.
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	/* Implementation of IntentService methods. */

	/**
	 * This is the single place to publicize external actions for use by this service.
	 */
	
	// Action that causes the service to load a playlist.
	// The name of the file with the playlist to load must be included as an extra.
	static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	
	// Action that causes the service to expand a playlist.
	// The playlist must at first already be loaded in memory.
	// Extras given below specify which resources the expander should use.
	static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	
	// Action that causes the service to cancel any running tasks.
	static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";
	
	// Action that causes the service to save a playlist to a file.
	static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";
	
	
	// Extras for building intents to control the manager service. 
	
	// A filename extra containing the name of the file to be loaded or saved.
	static final String EXTRA_FILENAME = 
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	
	// A "max age" extra, which specifies how many milliseconds can elapse before 
	// a loaded playlist is considered stale. This extra must specify a long value.
	// Note: A value of zero means that any age is ok, so no check will be made.
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// After a playlist expands, this status value indicates whether the playlist 
	// should be immediately saved to a file.
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// An error extra is provided to indicate what type of error happened, where the
	// extra must have a value equal to some PlaylistStatus enum name value.
	static final String EXTRA_STATUS = 
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	
	// An ID extra is provided to identify which playlist had the problem.
	static final String EXTRA_PLAYLIST_ID = 
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	
	// The following extras will be used to pass in the resource IDs of resources
	// that will be used to resolve file paths and playlist descriptions.
	// These are used only with the action ACTION_EXPAND.
	
	// String-array resource ID from which to extract the filenames.
	static final String EXTRA_FILES_RES_ID = 
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	
	// String-array resource ID from which to extract titles.
	static final String EXTRA_TITLES_RES_ID = 
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	
	// String-array resource ID from which to extract descriptions.
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// String-array resource ID from which to extract track types.
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * This is the single place to publicize outgoing actions broadcast by this service.
	 */
	// Action by which the manager service broadcasts notice that a playlist 
	// has been saved correctly to a file.
	static final String BROADCAST_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Action by which the manager service broadcasts notice that a playlist 
	// has been loaded correctly from a file.
	static final String BROADCAST_PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	// Action by which the manager service broadcasts notice that a playlist 
	// has been expanded correctly.
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// Action by which the manager service broadcasts notice that a playlist 
	// has NOT been loaded correctly from a file.
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Action to broadcast or receive a playlist error message from the PlaylistManager.
	static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";
	
	// Since this class extends IntentService, it has to implement this method.
	// This code serially executes the queue of intents sent to this service.
	// Therefore only one playlist request will be processed at a time.
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String dataString = workIntent.getAction();
			if (ACTION_LOAD.equals(dataString)) {
				// This is a request to load a playlist from storage.
				// Start by trying to load the playlist, then check the age of the loaded playlist.
				// Update the PlaylistManager's status.
				setStatus(PlaylistStatus.LOADING);
				// Get the filename to look for.
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Get the longest allowed age of the playlist we're trying to load 
				// (defaults to 24 hours).
				long maxAgeMillisecs = workIntent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null or empty filename goes straight to ERROR_LOADING. When the max-age extra
				// is absent, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits
				// in int arithmetic.
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from the given file.
					Playlist stream = loadPlaylist(filename, maxAgeMillisecs);
					
					// If the playlist was not cancelled, send a PLAYLIST_LOADED broadcast 
					// message to indicate a successful load.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A load that is not cancelled counts as success only when loadPlaylist
						// returned a playlist.
						if (stream != null) {
							sendPlaylistLoaded(stream, filename);
						} else {
							// Let listeners know that the playlist could not be loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Any cancellation flag, on the manager, the loader or the expander, turns
						// the result into CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Update the PlaylistManager's status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(dataString)) {
				// Set the status to EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// This is a request to expand the current playlist.
				Playlist playlist = null;
				Resources resources;
				// The static field is read once here, so the rest of the expansion works on one
				// playlist even if setCurrentPlaylist replaces it meanwhile.
				Playlist workingPlaylist = Radio257502_PlaylistManager.currentPlaylist;
				// Make sure there is a playlist to expand.
				if (workingPlaylist != null) {
					String workingPlaylistId = workingPlaylist.id;
					// Get the resources from which we need to pull information.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = (
							!"".equals(filename) 
							&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled) {
						resources = getResources();
						if (workingPlaylist != null && resources != null) {
							expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
							if (expander != null) {
								// Read the string arrays from the given resources.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.info = workingPlaylist.info;
								expander.category = workingPlaylist.category;
								expander.description = workingPlaylist.description;
								expander.link = workingPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						return;
					}
					
					// If the expander has been cancelled, ...quit.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylistId);
						return;
					}
					
					// If the expander has been successful, update the currentPlaylist 
					// field and notify any listeners.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(workingPlaylist);
						
						// Don't bother notifying Playlist listeners if the playlist is null.
						if (playlist != null) {
							// Send a message to the UI indicating expanded status.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded playlist.
							Radio257502_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Launch the broadcast notifying interested parties that 
							// playlist expanding is complete.
							broadcastManager.sendBroadcast(broadcast);
						}
						// If saveAfterExpanding is set to true, call savePlaylist() 
						// to store the newly updated playlist.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, workingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(dataString)) {
				// Set the status to SAVING.
				setStatus(PlaylistStatus.SAVING);
				// This is a request to save the current playlist to a file directly.
				Playlist playlist = Radio257502_PlaylistManager.currentPlaylist;
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(dataString)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * This method loads the given Playlist on the current thread.
	 * Returns null if the playlist could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the playlist's age.
				long currentMillisecs = System.currentTimeMillis();
				
				// Attempt to load the playlist.
				loader.load(this, filename);
				
				// Don't do anything more if the load was cancelled.
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed load reports ERROR_LOADING; a cancelled one leaves the status to the
					// caller.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Check to see if the playlist is stale.
				long age = currentMillisecs - loader.timestamp;
				// A max age of 0 disables the check. A negative age, where the stored timestamp is
				// later than now, also counts as stale. Example: with a max of 86,400,000 ms, a
				// playlist saved 90,000,000 ms ago is STALE and null is returned.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// Update the PlaylistManager's status.
					setStatus(PlaylistStatus.STALE);
				} else {
					// Get the playlist from its loader.
					playlist = loader.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// The file we were looking for wasn't found.
				// Update the PlaylistManager's status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Update the PlaylistManager's status.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update the PlaylistManager's status.
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
          ioe.printStackTrace();
				}
			}
		} 
		// If we get to this point, then something is wrong, and the 
		// playlist was not saved. Update the PlaylistManager's status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus progressStatus) {
		status = progressStatus;
		// The status is persisted so that other components can read it through the static
		// readStatus helpers. commit() writes synchronously on this worker thread.
		saveStatusPref(KEY_STATUS, status);
	}
	
	// Keys for storing preferences used by PlaylistManager objects.
	static final String KEY_PREFS_MANAGER = 
		"com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager";
	static final String KEY_STATUS = 
		"STATUS";
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS_MANAGER, MODE_PRIVATE);
		// Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException
		// if the stored name is not a PlaylistStatus constant.
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusName);
		}
		return retval;
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(KEY_PREFS_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// Commit the change so that the preference value is stored.
				editor.commit();
			}
		}
	}
	
	
	/* Methods that can be used to check the status of the Manager. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * This field is static so the playlist outlives individual service instances; LOAD and EXPAND
	 * set it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Radio257502_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means any age is accepted, so this load never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Set the playlist to be saved to file when the ACTION_SAVE Intent is received.
	 * @param newPlaylist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Send a message to the UI indicating playlist saving is complete.
	 * @param filename Expected to be non-null and valid, so no checking will be done.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Launch the broadcast notifying interested parties that 
		// playlist saving is complete.
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Send a message to the UI indicating playlist loading is complete.
	 * @param playlist Must be non-null and valid.
	 * @param filename
	 */
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so listeners see the loaded playlist.
			Radio257502_PlaylistManager.currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			// Launch the broadcast notifying interested parties that 
			// playlist loading is complete.
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Send error messages to any listeners in the UI that wish to know about problems 
	 * with the playlist.
	 * @param filename This parameter should be expecting to be set only if the intent 
	 * received by the PlaylistManager was a LOAD or SAVE intent.
	 * @param playlistId This parameter should be expecting to be set only if the intent 
	 * received by the PlaylistManager was an EXPAND intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can rebuild the enum with PlaylistStatus.valueOf on this name.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Launch the broadcast notifying interested parties that 
		// an error occurred.
		broadcastManager.sendBroadcast(broadcast);
	}

}
