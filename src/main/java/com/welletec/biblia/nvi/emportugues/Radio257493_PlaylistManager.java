/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step sets a PlaylistStatus that is kept both in a
 * volatile field and in SharedPreferences, so the static getStatus and is* helpers can read
 * progress from other components. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND uses as its source and SAVE writes out; an EXPAND request can also
 * save its own result. Cancel intents are caught in onStartCommand on the main thread, which marks
 * the running loader or expander cancelled while onHandleIntent is still busy.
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

public class Radio257493_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX +"broadcast.";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +"PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX +"ERROR";
	
	private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";

	private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS, so setStatus
	 * must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is shared by the LOAD, EXPAND
	 * and SAVE paths and the static accessors.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Radio257493_PlaylistManager() {
		super("Radio257493_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
	 * read.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257493_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled from the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null. A cancel leaves the status at whatever the caller set, and a
				// failure sets ERROR_LOADING.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return null;

				// A positive max age marks the file STALE if it is older than that age or if its
				// timestamp lies in the future: timestamp 1000, now 5000 gives age 4000, which is
				// STALE when the max is 3000; a timestamp of 6000 gives age -1000, which is also
				// STALE.
				long age = now - playlistLoader.timestamp;
				if (maxCacheAgeMillis > 0 && (age < 0 || age > maxCacheAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					// On success AudioService is told of the new playlist here, but
					// currentPlaylist is only replaced later by onHandleIntent.
					playlist = playlistLoader.read(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * Returns the PlaylistStatus preserved in SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		// Values are written by saveStatus as enum names, which valueOf turns back into constants;
		// with no stored key the result is UNKNOWN.
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS))
			retVal = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return retVal;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Stores the current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio257493_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy change its state from the main thread while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast, as does an IOException from save.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				// keeps the IOException handler valid for the compiler
				if (false)
					throw (IOException) null;
				playlistLoader.save(this, playlistFilename);
				// Only a save that completes reaches SAVED, the saved broadcast and the early
				// return.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// commit writes the preference synchronously, so a getStatus call made right after this
		// sees the new value.
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Needs broadcaster, which onCreate sets before any intent is handled.
		broadcaster.sendBroadcast(intent);	// Broadcasts the Intent to receivers in this app.
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(statusKey, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Broadcast an error back to the requestor
	 * 
	 * @param playlistFilename
	 * @param playlistId
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so callers can tell a cancel from a load,
		// expand or save error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);	// Broadcasts the Intent to receivers in this app.
	}

	private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines whether the current/imminent process is expanding a Playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status, not the instance field, so they work without a
		// reference to the service.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the current/imminent process is loading or expanding a Playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the current/imminent process is saving or expanding a Playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so only receivers inside this app get
		// the results.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use by a save is not marked cancelled; otherwise a pending or running loader
		// is stopped, and a live expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers of the preference
				// see the request begin even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the cache may be one day old; createLoadIntent always sends 0,
				// which disables the check.
				long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, maxCacheAgeMillis);
					// Cancellation is checked after the load returns because onStartCommand can
					// mark the loader cancelled mid-load; a cancelled expander left from an
					// earlier EXPAND also counts here.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);	// Broadcasts the Intent to receivers in this app.
						}
					}
					else {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(newIntent);	// Broadcasts the Intent to receivers in this app.
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist, so a later change to currentPlaylist does not
				// affect this expansion.
				Playlist sourcePlaylist = currentPlaylist;
				String parentPlaylistId = null;
				if (sourcePlaylist != null)
					parentPlaylistId = sourcePlaylist.id;
				
				// Absent extras give 0, which is not a valid resource id, so getStringArray would
				// throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check when the flag is true; savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean expandedPlaylistMustBeSaved = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
				else {
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
						return;
					}
					else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while addTracks is running.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander keeps the source playlist's details. addTracks
								// then supplies the arrays read from resources.
								playlistExpander.link = sourcePlaylist.link;
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.category = sourcePlaylist.category;
								expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because a cancel can arrive from the main thread during
					// addTracks.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(newIntent);	// Broadcasts the Intent to receivers in this app.
						}

						// Saving runs after the expanded broadcast, so receivers learn of the
						// expansion before the saved or error broadcast.
						if (expandedPlaylistMustBeSaved)
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before the queued
	 * intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Also seen by onHandleIntent, and it stays true for the rest of this service
				// instance.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
