/*
 * Runs playlist jobs on the worker thread of an IntentService: it loads a playlist file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file.
 * Results go out as local broadcasts. Each job records its progress through setStatus, which keeps
 * the status in a field and also writes it to shared preferences, so the static helpers can read
 * it without a service instance. The loaded or expanded playlist is held in a static field that
 * SAVE and EXPAND read. A CANCEL intent is caught in onStartCommand on the main thread, because
 * queued intents reach onHandleIntent only one at a time, and it flags the running loader or
 * expander through volatile fields.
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

public class Radio257484_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX, which lacks the
	 * Radio257484 part, so senders and receivers must use these constants rather than rebuild the
	 * strings.
	 */
	private final static String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.";
	private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";
	/**
	 * Name of the preferences file that stores the last status under the key STATUS, as a
	 * PlaylistStatus enum name.
	 */
	private final static String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager";
	
	/**
	 * Actions handled by PlaylistManager
	 */
	// Action LOAD: 
	//	Input: extra FILENAME, extra MAX_AGE_MILLISECS (optional, long, default 24 hours)
	//	Output: broadcast onAction PLAYLIST_LOADED, PLAYLIST_NOT_LOADED if not loaded, ERROR on error,
	//			 extra STATUS  (PlaylistStatus),
	//	         extra FILENAME (loaded playlist filename), extra PLAYLIST_ID (playlist id)
	//
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// Action EXPAND: 
	//	Input:	extra FILES_RES_ID, TITLES_RES_ID,
	//			extra DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, SAVE_AFTER_EXPANDING (optional, default false),
	//          extra FILENAME (playlist input/output is PlaylistManager.currentPlaylist)
	//	If SAVE_AFTER_EXPANDING=true, the playlist will be saved to FILENAME after expansion
	//	Output: broadcast onAction PLAYLIST_EXPANDED with extra PLAYLIST_ID, if error ERROR
	//		    with extra STATUS (PlaylistStatus)
	//
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// Action SAVE
	//	Input: extra FILENAME (playlist input is PlaylistManager.currentPlaylist)
	//	Output: broadcast onAction PLAYLIST_SAVED, if error ERROR
	//
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Cancels the job in progress; it takes effect in onStartCommand, not in onHandleIntent.
	 */
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Actions broadcasted by PlaylistManager */
	
	public final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// Extras
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These are the loader and expander of the current job; they are volatile because
	 * onStartCommand and onDestroy on the main thread flag them for cancel while the worker thread
	 * uses them. savePlaylist also puts its saver in fileLoader.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is set just before the loaded or expanded
	 * broadcast goes out.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio257484_PlaylistManager() {
		super("Radio257484_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio257484_PlaylistManager.ACTION_LOAD,
				null, context, Radio257484_PlaylistManager.class);
		intent.putExtra(Radio257484_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// read.
		intent.putExtra(Radio257484_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the status last written by saveStatus and returns UNKNOWN if nothing has been stored
	 * yet; any context can call it, with or without a running service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Radio257484_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio257484_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio257484_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect at once, even while
		// onHandleIntent is busy with an earlier intent on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still running or pending.
			stopSelf();
		}      
	    // The superclass still queues the CANCEL intent, which later reaches onHandleIntent and
	    // does nothing there.
	    return super.onStartCommand(intent, flags, startId);  
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, fileLoader holds the saver, and this method does not flag it
		// as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handle action in the provided background thread with the provided
	 * parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
				// passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day

				Playlist newPlaylist = null;
				
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel overrides the result: even a playlist that was read is then neither
					// broadcast nor made current, and receivers get an error with status
					// CANCELLED_LOADING.
					if ((fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())
							|| cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (newPlaylist != null) {
						broadcastPlaylistLoaded(newPlaylist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING, and no loader is
					// created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist that was already loaded or set as current; it serves
				// as the template for the id, title and metadata.
				final Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The template's id is kept so that error broadcasts can name the playlist when
				// expansion fails or is cancelled.
				String id = templatePlaylist.id;
				
				// Each of the four ids must name a string-array resource; a missing extra gives 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING; an
				// empty filename turns saving off.
				boolean saveAfter = !"".equals(newFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
					return;
				} else if (templatePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(templatePlaylist.id,
								templatePlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new playlist takes its author, info, description and image URL
							// from the template; its tracks come only from the four arrays.
							expander.author = templatePlaylist.author;
							expander.info = templatePlaylist.info;
							expander.description = templatePlaylist.description;
							expander.imageUrl = templatePlaylist.imageUrl;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}									

				// A CANCEL that arrives during addTracks or build is seen here, and the result is
				// dropped with status CANCELLED_EXPANDING.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the template playlist, while the broadcast below
						// makes the new playlist current.
						AudioService.onPlaylistExpanded(templatePlaylist);
						broadcastPlaylistExpanded(newPlaylist, null);
					}
				
					// Saving after expanding, if selected
					if (saveAfter) {
						// Saving comes after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						savePlaylist(newPlaylist, newFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current when the intent is handled; if there is
				// none, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh.
	 * Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING (also on failure),
	 * or unchanged after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Each call creates a new loader that replaces the one from any earlier job, so a cancel
		// reaches only the current load.
		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				// Load current time
				long currentTimeMillis = System.currentTimeMillis();

				fileLoader.load(Radio257484_PlaylistManager.this, filename);

				// Loading was cancelled or failed
				if (fileLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileLoader.isCancelled() || fileLoader.hasFailed())
					return null;

				// Playlists older than maxAgeMillisecs (or dated in the future) are stale
				long playlistAgeMillisecs = currentTimeMillis - fileLoader.timestamp;
				// With the default one-day limit, a file stamped 25 hours ago has an age of
				// 90000000 ms, which is above 86400000, so it is STALE and null is returned. A
				// timestamp later than now gives a negative age and is also STALE. The current
				// time is taken before load, so loading time does not count toward the age.
				if (maxAgeMillisecs > 0
						&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					Playlist newPlaylist = fileLoader.read(Radio257484_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
					return newPlaylist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver replaces fileLoader, so a later CANCEL or onDestroy checks this object,
			// not the earlier loader.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(Radio257484_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the playlist is null, the filename is null or empty, or save throws an
		// IOException; each of these cases sends an error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both the field and the preferences are updated: the broadcasts read the field, while
		// other components read the stored copy.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the caller
				// sends its broadcast.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is assigned before sending, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
		// which tells receivers why nothing was loaded.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so each caller sets the error status before
		// calling this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
