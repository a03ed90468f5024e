/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding the
 * current one with tracks from string-array resources, and saving it. The result is kept in a
 * static field that other code shares, and each outcome is announced through local broadcasts.
 * Every status change is kept in a field and also committed to private shared preferences, so
 * static helpers such as readStatus can query progress from any context. A CANCEL intent is caught
 * in onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still busy.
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

public class Radio257533_PlaylistManager extends IntentService {
	private static final String PREFIX =
			"com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.";
	private static final String PREFS_NAME =
			"com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager";
	private static final String EXTRA_PREFIX =
			"com.welletec.biblia.nvi.emportugues.PlaylistManager.";
	private static final String PREF_KEY_STATUS = "STATUS";

	static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
	static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";

	public static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";

	static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR =
			PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance; it is replaced by a successful load or expand
	 * or by setCurrentPlaylist, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = null;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private LocalBroadcastManager broadcastManager = null;

	public Radio257533_PlaylistManager() {
		super("Radio257533_PlaylistManager");
		// UNKNOWN is only set in memory here; preferences keep the last written status until the
		// next setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a file of any age, where onHandleIntent would
	 * otherwise default to one day.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio257533_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns a playlist only when it was read as FRESH. Otherwise it returns null and leaves
	 * STALE, NOT_FOUND or ERROR_LOADING in status, or leaves LOADING untouched when the read was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so age is measured from the start of the request.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, fileName);
			// A cancelled read returns null without a new status, leaving LOADING for
			// onHandleIntent to report. A failed read returns null with ERROR_LOADING.
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
				if (this.playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: with a maximum of 86400000 ms, a timestamp 90000000 ms old gives STALE and
			// null. A timestamp in the future gives a negative age, which is also stale unless the
			// maximum is non-positive.
			long age = now - this.playlistLoader.timestamp;
			// a non-positive maximum age accepts a playlist of any age
			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
				playlist = this.playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent decides between the loaded and
				// the cancelled broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException one, since FileNotFoundException is a
			// subclass and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing was stored yet. Enum.valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String readStatus = null;
		SharedPreferences prefs = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			readStatus = prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(readStatus);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio257533_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast,
		// without touching any file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		// SAVING is committed before writing, so isSavingOrExpanding reports it and onDestroy does
		// not flag the loader as cancelled.
		setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		try {
			this.playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * This is the single place status changes, which keeps the field and the stored preference in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.writeStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so a readStatus from elsewhere right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status as its reason, so callers must call setStatus
	 * first.
	 */
	private void broadcastError(String fileName, String playListId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playListId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return Radio257533_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this manager, so they work only after onCreate, which
		// Android runs before any onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; otherwise a pending or
		// running read is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null
					&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null &&
				(this.playlistExpander.isPending() ||
						this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is committed first so isLoadingOrExpanding reports true during the read.
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the maximum age defaults to one day (86400000 ms).
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (fileName != null && !"".equals(fileName)) {
				playlist = loadPlaylist(fileName, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
				return;
			}
			// A cancel wins even when a playlist was read: the status becomes CANCELLED_LOADING
			// and currentPlaylist is not replaced.
			if (this.cancelled || (this.playlistLoader != null &&
					this.playlistLoader.isCancelled()) ||
					(this.playlistExpander != null &&
							this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fileName, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					Radio257533_PlaylistManager.currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, fileName);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
				// nothing was loaded.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, this.status.name());
				i.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			boolean saveAfterExpanding = false;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist currentPlaylist = Radio257533_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				String playListId = currentPlaylist.id;
				// All four resource ids must be supplied, because getStringArray throws
				// Resources.NotFoundException for id 0 and nothing here catches it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off. A null name still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding =
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						this.playlistExpander =
								new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.title);
						if (this.playlistExpander != null) {
							String[] files =
									resources.getStringArray(filesResId);
							String[] titles =
									resources.getStringArray(titlesResId);
							String[] descriptions =
									resources.getStringArray(descriptionsResId);
							String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							// The metadata of the current playlist is copied, so the expanded
							// playlist keeps its info, description, author and annotation.
							this.playlistExpander.info =
									currentPlaylist.info;
							this.playlistExpander.description =
									currentPlaylist.description;
							this.playlistExpander.author =
									currentPlaylist.author;
							this.playlistExpander.annotation =
									currentPlaylist.annotation;
							playlist =
									this.playlistExpander
											.addTracks(files, titles, descriptions,
													trackTypes)
											.build();
						}
					}
				}
				// A cancel that reached the expander during build is checked before the built
				// playlist is used.
				if (this.playlistExpander != null &&
						this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playListId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist held in the local variable,
					// before the static field takes the expanded one.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Radio257533_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playListId);
					return;
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries no
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// If there is no current playlist, savePlaylist turns this SAVING into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(
					Radio257533_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can reach work already running in onHandleIntent;
		// stopSelf then ends the service, and onDestroy runs.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
