/*
 * A background service that loads, expands and saves one playlist and reports each outcome through
 * local broadcasts. As an IntentService it takes queued intents one at a time on a worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Every step
 * stores a PlaylistStatus in a volatile field and also in private SharedPreferences, so the static
 * readStatus and is... helpers can check progress without a service instance. The loaded or
 * expanded playlist sits in a static field shared by the whole process. EXPAND builds on that
 * field and SAVE writes it out, so both need an earlier LOAD, EXPAND or setCurrentPlaylist.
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

public class Radio257460_PlaylistManager extends IntentService {
	
	// Broadcast actions
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Every broadcast and request action is built from the same prefix, so changing
	 * getActionPrefix renames all of them at once. The static initializers call it while the class
	 * loads.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Actions you can ask the service to perform
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Defaults
	private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;

	// Extras
	private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A max age of 0 or below turns off the staleness check in loadPlaylist. When the extra is
	 * absent, the default is 1000*60*60*24 = 86,400,000 ms, which is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	
	// Sharedpreferences
	private static final String SHARED_PREF_PACKAGE = "com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager";
 	/**
 	 * setStatus stores the enum name under this key and readStatus parses it back with valueOf. A
 	 * stored name that no longer matches a PlaylistStatus constant makes valueOf throw
 	 * IllegalArgumentException.
 	 */
 	private static final String PREF_STATUS = "STATUS";
	
 	// Volatile members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand writes this on the main thread and onHandleIntent reads it on the worker
	 * thread. Nothing resets it, so once it is set, every later LOAD and EXPAND this instance
	 * handles reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Our playlists
	private static Playlist currentPlaylist;
	
	// Expansion and loading
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader and expander hold the job in progress so that onStartCommand and onDestroy can cancel
	 * it from another thread. Each new load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	
    //===============================================================
	
    /*package*/ static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio257460_PlaylistManager.ACTION_LOAD, null, context, Radio257460_PlaylistManager.class);
		intent.putExtra(Radio257460_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load started with this intent accepts
		// a file of any age.
		intent.putExtra(Radio257460_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as the caller set it, and on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleMillisecs) {
		Playlist playlist = null;
		
		// The loader is stored in the field before load starts, so a cancel arriving during the
		// read can mark it CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load
				// and not from its end.
				long now = System.currentTimeMillis();
				loader.load(Radio257460_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the one-day limit of 86,400,000 ms, a file stamped 90,000,000
					// ms before now is STALE. A timestamp in the future gives a negative age,
					// which is also STALE, but only when the limit is above 0.
					long age = now - loader.timestamp;
					if (maxStaleMillisecs > 0 && (age < 0 || age > maxStaleMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only this branch reads the playlist and tells AudioService about it. A
						// stale file is detected from its timestamp and is never read.
						playlist = loader.read(Radio257460_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch clause must
				// come first. The other order would not compile.
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/*package*/ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been stored yet. It reads only SharedPreferences, so
		// any component with a context can call it without the service running.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREF_PACKAGE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
    	}
		return status;
	}
	
    //===============================================================

	public static String getActionPrefix() {
    	return "com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.";
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Installs the playlist that a later SAVE writes out or that EXPAND uses as its base.
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist happens when SAVE runs before anything has been loaded. A null or empty
		// name is also rejected. Both cases end in ERROR_SAVING, and the error broadcast carries
		// only the filename, if there is one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// onDestroy checks for SAVING and leaves the loader running while it is set.
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist to write, which replaces any loader left
			// over from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Radio257460_PlaylistManager.this, filename);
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
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field is used for this instance's broadcasts. The preference copy is what the static
		// helpers read.
		writeStatus(PREF_STATUS, newStatus);
	}
	
	private void writeStatus(String prefKey, PlaylistStatus newStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_PACKAGE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString(prefKey, newStatus.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// status before the next step runs.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast sends the status that is already set, so every caller runs setStatus
		// just before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Optional extras
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	//===============================================================
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		// LOADING and EXPANDING count as busy here. Stored statuses such as FRESH or STALE do not.
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	//===============================================================
	
	public Radio257460_PlaylistManager() {
		super("Radio257460_PlaylistManager");
    }
	
	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this manager. It is built from the service's context,
		// which is attached by the time onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A save in progress is not interrupted. Only when the status is not SAVING is a running
		// or pending loader marked CANCELLED. The expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Radio257460_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
				
				// A null or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive from onStartCommand while loadPlaylist runs. If any of
					// the three flags is set, the result is replaced by CANCELLED_LOADING, even
					// when a playlist was read, and currentPlaylist is left unchanged.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								
								// Broadcast load
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Store loaded playlist in internal Java member variable - there'll only be one
								// playlist loaded at a time.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								// Receivers get the filename and the playlist id. They reach the
								// playlist object itself through getCurrentPlaylist.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Broadcast not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// User cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on whatever is in the static field. If the field is empty, it ends
				// in ERROR_EXPANDING with no filename or id in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					Resources resources = null;

					// Read intent extras
					// Resources 
					int fileUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Save?
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Check cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							
							// Read current playlist and expand it
							resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before tracks are added, so
								// onStartCommand or onDestroy can cancel it while it builds.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] fileUrls = resources.getStringArray(fileUrlsResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descsResId);
									String[] types = resources.getStringArray(typesResId);
									
									// Carry the current playlist's attributes over to the expanded one
									expander.description = playlist.description;
									expander.annotation = playlist.annotation;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									
									expandedPlaylist =
										expander.addTracks(fileUrls, titles, descriptions, types).build();
								}
							}
						}
					}
					
					// Broadcast expanded
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is notified before currentPlaylist is replaced, so at
							// this point getCurrentPlaylist still returns the unexpanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store expanded playlist in internal Java member variable - there'll only be one
							// playlist loaded at a time.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
						// Save, if required
						if (expandedPlaylist != null && saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes the static current playlist. If none is set, savePlaylist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
		
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent would only see it after the running
			// job finished, since the worker takes intents one at a time.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stop the service; the queued cancel intent itself does nothing
				stopSelf();
			}			
		}
		// This is also how LOAD, EXPAND and SAVE reach the worker queue.
		return super.onStartCommand(intent, flags, startId);
	}
}
