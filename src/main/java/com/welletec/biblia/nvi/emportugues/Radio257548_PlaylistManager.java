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

public class Radio257548_PlaylistManager extends IntentService {
	private final static String PREFS = "com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager";
	private final static String ACTION = "com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.";
	private final static String EXTRA = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION + "broadcast.ERROR";
	private static final String EXTRA_FILENAME  = EXTRA + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID  = EXTRA + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID  = EXTRA + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID  = EXTRA + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA + "extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio257548_PlaylistManager() {
		super("Radio257548_PlaylistManager");
	}

	/**
	 * Creates an Intent that will cause PlaylistManager to load the
	 * playlist stored in the specified filename.
	 *
	 * @param filename the filename of the playlist to be loaded.
	 * @return an Intent (with the action ACTION_LOAD) that is used
	 * to tell PlaylistManager to load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257548_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0. It
		// also replaces the 24-hour default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist stored in the specified filename.
	 *
	 * @param filename the filename of the playlist to be loaded.
	 * @param maxAge the maxAge of the playlist: if the playlist loaded from the specified
	 * file is older than this value, it will not be used. If the playlist
	 * is not used, NULL will be returned. In this case, check the "Status"
	 * in order to see if the playlist was not found (does not exist), was
	 * found but it's too old (STALE), or was found but an error occurred
	 * when loading it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when loading began, not from when
				// the file finished reading.
				long now = System.currentTimeMillis();

				// Read the specified file.
				loader.load(this, filename);
				// Returns null, setting ERROR_LOADING only on a failure. The caller then checks the
				// cancel flags and chooses what to broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(errorStatus);
					}
					return playlist;
				}

				// Build the playlist only if it's not too old.
				long age = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: maxAge
				// 86,400,000 and a timestamp 25 hours old give an age of 90,000,000, so the status
				// is STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached only through an exception: a missing file gives NOT_FOUND, any other
			// IOException gives ERROR_LOADING.
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Reads the status of the Loader service in order to
	 * find out if it's running.
	 *
	 * @return the last status saved by the PlaylistManager, or UNKNOWN if there is none.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences(PREFS, 0);
		if (prefs != null && prefs.contains(("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the prefix used by the PlaylistManager's actions and broadcast messages.
	 */
	public static String getActionPrefix() {
		return ACTION;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* 
	 * Saves the specified playlist into the specified file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				// Successful open and write operations
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Invalid arguments or error writing the file.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Callers set the status before broadcasting, because broadcastError and
	 * broadcastPlaylistNotLoaded send this field.
	 */
	private void setStatus(PlaylistStatus status) {
		// Keeps track of the status
		this.status = status;

		// Save the status in the shared preferences so that
		// it can be read by readStatus().
		saveStatus("STATUS", status);
	}

	// Broadcasts a message to report the successful save of the specified playlist
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	// Broadcasts a message to report an error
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status of the PlaylistManager in order to find out if
	 * it's expanding.
	 *
	 * @return true if the PlaylistManager is expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status of the PlaylistManager in order to find out if
	 * it's loading or expanding.
	 *
	 * @return true if the PlaylistManager is loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status of the PlaylistManager in order to find out if
	 * it's saving or expanding.
	 *
	 * @return true if the PlaylistManager is saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is missing.
				// createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, because a CANCEL handled on the main thread can set
					// these flags while the load runs.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist last set by a load, an expansion or
				// setCurrentPlaylist. Without one it reports ERROR_EXPANDING.
				Playlist expandedPlaylist, playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int  fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int  titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int  descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int  trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveExpandedCurrentPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// Make the expanded playlist the current one and announce it.
						broadcastPlaylistExpanded(expandedPlaylist);

						// Save the expanded current playlist?
						if (saveExpandedCurrentPlaylist) {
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
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist replaces this status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	// Broadcasts a message to report the successful expansion of the specified playlist
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers that call getCurrentPlaylist get the expanded
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// Broadcasts a message to report the failure to load the specified playlist
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example NOT_FOUND, STALE or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcasts a message to report the successful loading of the specified playlist
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers that call getCurrentPlaylist get the loaded
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for the CANCEL request and update the loader and expander if necessary
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// These flags are read by the job running on the worker thread, which is why
				// CANCEL is handled here and not queued behind that job.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stop the startup request, in case there's a pending one.
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
