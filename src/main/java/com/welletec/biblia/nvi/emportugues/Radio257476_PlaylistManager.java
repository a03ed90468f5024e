package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistExpander;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257476_PlaylistManager extends IntentService {
	// Action to take
	public static final String ACTION = "com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.action";
	// Action constants
	// Action to load a playlist.
	public static final String ACTION_LOAD = ACTION + ".LOAD";
	// Action to expand a playlist.
	public static final String ACTION_EXPAND = ACTION + ".EXPAND";
	// Action to save a playlist.
	public static final String ACTION_SAVE = ACTION + ".SAVE";
	// Action to cancel any pending load or expand operation.
	public static final String ACTION_CANCEL = ACTION + ".CANCEL";
	// Extra parameters. Bundle key constants to pass parameters to the
	// PlaylistManager.
	// The name of the file from which to load the playlist. Used for ACTION_LOAD,
	// ACTION_EXPAND, and ACTION_SAVE.
	public static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	// The age in milliseconds of the oldest playlist that is not considered stale.
	// Used for ACTION_LOAD.
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The resource id of the list of files to be added to the expanded playlist.
	// Used for ACTION_EXPAND.
	public static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	// The resource id of the list of file titles. Must correspond to the file list.
	// Used for ACTION_EXPAND.
	public static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	// The resource id of the list of file descriptions. Must correspond to the file list.
	// Used for ACTION_EXPAND.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// The resource id of the list of track types.
	// Used for ACTION_EXPAND.
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Whether to save the playlist after expanding it.
	// Used for ACTION_EXPAND.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Broadcast to notify registered receivers about actions taken by the PlaylistManager.
	public static final String BROADCAST_ACTION = "com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast";
	// Broadcast constants.
	// Broadcast after successfully loading a playlist.
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION + ".PLAYLIST_LOADED";
	// Broadcast when loading a playlist fails.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
	// Broadcast after successfully saving a playlist to a file.
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION + ".PLAYLIST_SAVED";
	// Broadcast after successfully expanding a playlist.
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
	// Broadcast after an error has occurred when performing an action.
	public static final String BROADCAST_ERROR = BROADCAST_ACTION + ".ERROR";
	// Extra parameters. Bundle keys to pass values from the PlaylistManager.
	// Status of the PlaylistManager. See PlaylistStatus enum.
	public static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	// The ID of the playlist being processed.
	public static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";

	// Current status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Sends the PlaylistManager's broadcasts to the receivers registered in this process.
	private LocalBroadcastManager broadcastManager;
	// The playlist loader.
	private volatile PlaylistLoader loader;
	// The playlist expander.
	private volatile PlaylistExpander expander;
	// If the PlaylistManager was cancelled.
	private volatile boolean cancelled;
	// The most recent playlist loaded or expanded by this PlaylistManager
	private static Playlist currentPlaylist;

	/**
	 * Returns ACTION's text without its final "action" segment, keeping the trailing dot. Keep the
	 * two strings in step.
	 */
	public static String getActionPrefix() {
		return "com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.";
	}

	/**
	 * Sets the most recent active playlist.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives each service instance; an IntentService stops itself
		// once its queue is empty. Written from the worker thread without synchronization.
		currentPlaylist = playlist;
	}

	/**
	 * Gets the recent active playlist.
	 * @return The playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Generates a load playlist intent with no maximum age.
	 * @param context the context.
	 * @param filename the playlist's filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so only this service receives it.
		Intent loadIntent = new Intent(ACTION_LOAD,
				null,
				context,
				Radio257476_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so a saved file loads however old it is.
		// Leaving the extra out instead gives the one-day default in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads a playlist.
	 *
	 * @param filename the filename.
	 * @param maxAgeMillis the maximum age in milliseconds of the playlist to be loaded.
	 * @return The playlist or null if it cannot be set up.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from the moment the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// maxAgeMillis 86400000, a file written 90000000 ms ago is STALE and is not
					// read.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after read returns. An IOException from read gives
						// ERROR_LOADING instead.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is told apart from
				// a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status from PlaylistManager's shared preferences.
	 *
	 * @param context the context.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must be the same file name as in writeStatus, or readers only ever see UNKNOWN.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			// With no stored value the result stays UNKNOWN. valueOf throws
			// IllegalArgumentException if the stored string names no constant.
			if (sharedPrefs.contains(STATUS)) {
				// Retrieves the stored status.
				status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Is the PlaylistManager expanding the CurrentPlaylist?
	 *
	 * @param context
	 * @return true if the PlaylistManager is expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads shared preferences rather than the field, so other components see the last status
		// any instance wrote.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the PlaylistManager loading or expanding a playlist?
	 *
	 * @param context
	 * @return true if the PlaylistManager is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the PlaylistManager saving or expanding a playlist?
	 *
	 * @param context
	 * @return true if the PlaylistManager is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Radio257476_PlaylistManager() {
		super("Radio257476_PlaylistManager");
	}

	/**
	 * Executed when the PlaylistManager is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Gets the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads, expands or saves a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loads a playlist from the file passed as an extra parameter in the intent.
				// When the playlist has been successfully loaded, posts a BROADCAST_PLAYLIST_LOADED.
				// If the playlist has not been loaded, posts a BROADCAST_PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.LOADING);
				// If the max-age extra is absent, it defaults to 86400000 ms (24 × 60 × 60 ×
				// 1000). createLoadIntent passes 0 to disable the check.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports an
					// error even when a playlist was read.
					if (cancelled || loader != null && loader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else
					if (playlist != null) {
						if (playlist != null) {
							// Broadcasts that the playlist has been loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load. Every failure
							// path keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcasts that the playlist has not been loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status, for example STALE or NOT_FOUND, lets receivers tell why
						// nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the current playlist with items from resources passed as extra parameters
				// in the intent. If the playlist has not been expanded, posts a BROADCAST_ERROR.
				// If the playlist has been successfully expanded, notifies the AudioService and
				// posts a BROADCAST_PLAYLIST_EXPANDED.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist held in the static field, so a load or expansion
				// must already have succeeded in this process.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four ids must be supplied. A missing one defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string clears the flag. A null filename leaves it set, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						expandedPlaylist = null;
						return;
					} else
					if (playlist != null) {
						// Expands the playlist with resources from the application local package.
						Resources res = getResources();
						if (res != null) {
							// Each expansion gets a new expander holding the id and title. The
							// fields copied below carry over the rest of the playlist's header.
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// A cancel that arrives during addTracks is caught here, even when
					// expandedPlaylist is non-null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notifies the AudioService about the playlist that has been expanded.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// Broadcasts that the playlist has been expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before saving, so the saved file and currentPlaylist hold
							// the same expanded list.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so receivers may see the
							// expansion before the file is written.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					// No playlist is loaded, so neither the filename nor the id is reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Save the playlist.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to write to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING with the given filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	/**
	 * Cancels pending loading and expanding when the PlaylistManager is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancels the loader unless a playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancels expansion in progress.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancels the expansion.
			expander.cancel();
		}
		// Runs last, after the loader and expander are flagged; it stops the worker thread's
		// looper, so intents still queued are dropped.
		super.onDestroy();
	}

	/**
	 * Handles a cancel request at once, before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread.
		// Handling cancel here reaches a running job instead of waiting behind it in the queue,
		// which is why the shared fields are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Marks the PlaylistManager as being cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the PlaylistManager.
				stopSelf();
				// The cancel intent is still queued, and onHandleIntent ignores it when it
				// arrives.
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Key of the status in the PlaylistManager's shared preferences.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Writes a status to the PlaylistManager's shared preferences.
	 * @param key
	 * @param status
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Sets the status and stores it in the shared preferences.
	 * @param status The status of PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance's broadcasts; the preferences serve readers outside it.
		this.status = status;
		writeStatus(STATUS, status);
	}

	/**
	 * Notifies other components that the playlist has been saved.
	 * @param filename the name of the file that stored the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Broadcasts the name of the saved file.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts that an error has occurred.
	 * @param filename the playlist file, or null.
	 * @param playlistId the identifier of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcasts this PlaylistManager's status with the file name and playlist id.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers must test whether the key is present.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
