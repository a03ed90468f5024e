/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread. The latest result is kept in the static currentPlaylist for the rest of the app, and
 * each outcome is announced by a local broadcast. Every step records a PlaylistStatus twice: in
 * the volatile field, and in private SharedPreferences under "STATUS". The static helpers such as
 * isLoading read that persisted copy from any Context. Cancel requests are handled in
 * onStartCommand on the main thread, so they reach loader and expander work already running.
 * Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come first, and it can
 * chain a save.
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

public class Radio257471_PlaylistManager extends IntentService {
	/**
	 * Action strings are built from getActionPrefix() during static initialisation; ACTION_LOAD,
	 * ACTION_EXPAND and ACTION_SAVE are queued to onHandleIntent, while ACTION_CANCEL takes effect
	 * in onStartCommand.
	 */
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process can see them;
	 * each carries the extras defined below.
	 */
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the private preferences file that holds the persisted status read by readStatus.
	 */
	private final static String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager";
	private final static String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; this class writes it only after a successful
	 * load or expand, and setCurrentPlaylist can also replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by loading and saving, since savePlaylist replaces it with a loader built around the
	 * playlist to write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status; the static helpers read the SharedPreferences copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;

	public Radio257471_PlaylistManager() {
		super("Radio257471_PlaylistManager");
	}
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus storedStatus = readStatus(ctxWrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved file is read
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio257471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saver, so it is left alone; in any other state
		// the loader is marked cancelled. The expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			// Let a running save complete.
			if (loader != null && (loader.isRunning() || loader.isPending())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent broadcastIntent;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist from file.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlistLoaded = null;
				// A null or empty name fails at once with ERROR_LOADING, and no loader is created.
				if (fileName == null || "".equals(fileName)) {
					// The file name is invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlistLoaded = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is tested before the result, so a cancel that arrives mid-load
					// reports CANCELLED_LOADING even if a playlist was read. The expander left
					// from an earlier expand in this same instance is included in the test.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // Loading of playlist was interrupted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlistLoaded != null) {
						if (playlistLoaded != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previous playlist.
							currentPlaylist = playlistLoaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status name so receivers can tell STALE from NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String fileName;
				int resIds_array;
				boolean saveAfterExpanding;

				Resources res;
				int nResIds_Files, nResIds_Titles, nResIds_Descriptions, nResIds_TrackTypes;

				Playlist expandedPlaylist = null;
				Playlist playlistToExpand = null;
				String playlistIdToExpand = null;

				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is current; if none has been loaded or set, the else
				// branch reports ERROR_EXPANDING with neither file name nor id.
				playlistToExpand = currentPlaylist;

				// Expand the current playlist.
				if (playlistToExpand != null) {
					playlistIdToExpand = playlistToExpand.id;
					// Retrieve the resource ids of the static arrays of the expanded playlist
					// items from the intent message.
					nResIds_Files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each id defaults to 0 when its extra is absent, so callers must supply all
					// four array ids.
					nResIds_Titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					nResIds_Descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					nResIds_TrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Retrieve the file name where to save the playlist and
					// whether the playlist should be saved to file after
					// expanding.
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name forces the flag to false. A null name is passed on, and
					// savePlaylist then reports ERROR_SAVING if saving was requested.
					saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion starts returns here, before any resources
					// are read.
					if (cancelled) {
						// If notified to cancel, return a null playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						res = getResources();
						// Instantiate a worker to expand the playlist.
						if (res != null) {
							// The expander receives only id and title; description, category,
							// author and language are copied onto it below so the built playlist
							// keeps them.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								// Retrieve the static arrays of resource
								// values of the expanded playlist items.
								resIds_array = nResIds_Files;
								// The four arrays go to addTracks in this order: files, titles,
								// descriptions, track types.
								String[] files = res.getStringArray(resIds_array);
								resIds_array = nResIds_Titles;
								String[] titles = res.getStringArray(resIds_array);
								resIds_array = nResIds_Descriptions;
								String[] descriptions = res.getStringArray(resIds_array);
								resIds_array = nResIds_TrackTypes;
								String[] trackTypes = res.getStringArray(resIds_array);
								// Populate the expansion worker
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;
								expander.author = playlistToExpand.author;
								expander.language = playlistToExpand.language;
								// All set. Let's expand.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander stays null only when getResources returned null, which leads to
					// ERROR_EXPANDING. If onStartCommand cancels it during addTracks, the result
					// is CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before
							// currentPlaylist is swapped for the expanded one.
							AudioService.onPlaylistExpanded(playlistToExpand);
							if (expandedPlaylist != null) {
								// Local broadcast a message to inform all
								// listeners.
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) { savePlaylist(expandedPlaylist, fileName); }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdToExpand);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist to file.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null playlist or file name and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread when the intent arrives, so it can stop work that
			// onHandleIntent is running. super.onStartCommand still queues the intent, where it
			// does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// No code in this class clears the flag, so later load and expand intents handled
				// by this same instance report cancellation.
				cancelled = true;
				final Playlist.PlaylistLoader pendingLoader = loader;
				if (pendingLoader != null) {
					// If the loader is running =>
					// Tell it to terminate
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If the expander is running =>
				// Tell it to terminate.
				if (expander != null) { expander.cancel(); }
				// When the service is destroyed, onDestroy cancels any loader or expander that is
				// still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet. Only enum names are ever written, so
	 * valueOf can parse what saveStatus stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * The action constants are built from this value when the class loads, so changing it changes
	 * every action and broadcast name.
	 */
	public static String getActionPrefix() {
		return "com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.";
	}
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Replaces the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * status as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Updates the field first, so broadcastError and the not-loaded broadcast report the value
	 * just set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	/**
	 * The clock is read before load, so load time does not add to the file's age. For example,
	 * with a maxAge of 86400000 and a file timestamp two days old, the age is 172800000, which
	 * exceeds the maximum, so the status becomes STALE and null is returned. A timestamp in the
	 * future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		long fileAgeMilliSecs, currentMilliSecs;
		Playlist playlistLoaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				currentMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileAgeMilliSecs = currentMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlistLoaded = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlistLoaded);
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
		return playlistLoaded;
	}
	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the file name.
	 * Invalid input or an IOException sets ERROR_SAVING and sends BROADCAST_ERROR with the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;
		if (playlist == null || fileName == null || "".equals(fileName)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	/**
	 * File name and playlist id extras are added only when non-null, so receivers must allow for
	 * either one being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells which operation failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) { broadcastIntent.putExtra(EXTRA_FILENAME, fileName); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcastIntent);
	}
};
