/*
 * Loads, expands and saves a playlist on the service's worker thread, one queued intent at a time,
 * and reports each outcome through local broadcasts. LOAD reads a file through a PlaylistLoader
 * and rejects it as stale when it is older than the allowed age. EXPAND builds a new playlist from
 * the current one plus tracks named in four string-array resources. SAVE writes the current
 * playlist to a file. The last loaded or expanded playlist sits in a static field that other
 * components read, and each status change is also written to shared preferences so static helpers
 * can check progress from any context.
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

public class Radio257503_PlaylistManager extends IntentService {
	/**
	 * Shared with callers through getCurrentPlaylist and setCurrentPlaylist;
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it just before they send.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; setStatus also persists it so readStatus can see it
	 * without a reference to this instance.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Also reused by savePlaylist to hold the saver, which is why onDestroy checks for SAVING
	 * before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Radio257503_PlaylistManager() {
		super(Radio257503_PlaylistManager.class.getSimpleName());
		// Starting at UNKNOWN means broadcastError and broadcastPlaylistNotLoaded always have a
		// status name to send.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Receivers register for this prefix plus a broadcast name such as
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because the service's context is only usable
		// once onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before any check, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				// The default allowed age is 86,400,000 ms, one day; createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation wins over the load result: even a playlist that was read is
				// dropped, and CANCELLED_LOADING replaces the status loadPlaylist set.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The STATUS extra tells receivers why, for example STALE, NOT_FOUND or
					// ERROR_LOADING as left by loadPlaylist.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a LOAD or
				// setCurrentPlaylist must have put one there first.
				final Playlist seedlist = currentPlaylist;
				if (seedlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below carry the seed's id.
				final String seedlistId = seedlist.id;
				Playlist playlist = null;
				// Each id must name a string array; addTracks receives them in this order:
				// filenames, titles, descriptions, types.
				final int filenamesArrayResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int playlistTypesArrayResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				final boolean saveAfterExpanding;
				// Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a filename
				// other than the empty string.
				if (!"".equals(filename) && intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					saveAfterExpanding = true;
				} else {
					saveAfterExpanding = false;
				}
				// The flag is checked only before building; a cancel that arrives during building
				// is seen through expandTask.isCancelled() below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedlist.id);
					return;
				} else if (seedlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// addTracks and build run.
						expandTask = new Playlist.PlaylistExpander(seedlist.id, seedlist.title);
						if (expandTask != null) {
							final String[] filenames = resources.getStringArray(filenamesArrayResId);
							final String[] titles = resources.getStringArray(titlesArrayResId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							final String[] playlistTypes = resources.getStringArray(playlistTypesArrayResId);
							final Playlist.PlaylistExpander expander = expandTask;
							// The expanded playlist inherits these properties from the seed list
							expander.title = seedlist.title;
							expander.category = seedlist.category;
							expander.description = seedlist.description;
							expander.artwork = seedlist.artwork;
							playlist = expander.addTracks(filenames, titles, descriptions, playlistTypes).build();
						}
					}
				}
				// A cancelled expander takes priority over any playlist it returned.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the seed list, and this happens before
					// broadcastPlaylistExpanded replaces currentPlaylist with the result.
					AudioService.onPlaylistExpanded(seedlist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					// Runs after the broadcast; savePlaylist then moves the status from EXPANDED
					// to SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, seedlistId);
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is; a null playlist or a null or
				// empty filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME"));
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					// The loader is cancelled by setting its state directly, the expander through
					// cancel().
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, including a CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while SAVING because savePlaylist reuses loadTask as the saver, so
		// a save under way is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null in every case except a fresh read: stale, cancelled, failed, not found or I/O
	 * error, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began.
				final long startMilliseconds = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Example: start 1,000,000 and timestamp 900,000 give an age of 100,000, fresh
					// under the one-day default; a timestamp later than the start gives a negative
					// age and counts as stale.
					final long fileLoadAgeMilliseconds = startMilliseconds - loadTask.timestamp;
					// A non-positive maximum age disables the staleness check
					if (maxAgeMilliseconds > 0 && (fileLoadAgeMilliseconds < 0 || fileLoadAgeMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loadTask.hasFailed()) {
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
	 * Every failure path ends in one ERROR_SAVING status and one error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null) {
			error = true;
		} else if (filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean ok = true;
			// Replaces loadTask with a loader wrapping the playlist, which onDestroy leaves alone
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			} else {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					ok = false;
					e.printStackTrace();
				}
				if (!ok) {
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so a readStatus call made after setStatus returns sees
		// the new value.
		persistStatus("STATUS", newStatus);
	}

	/**
	 * These static helpers read the persisted value rather than the field, so any component with a
	 * ContextWrapper can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Radio257503_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers that call getCurrentPlaylist get this
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio257503_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Radio257503_PlaylistManager.getActionPrefix() +
					"broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio257503_PlaylistManager.getActionPrefix() +
				"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio257503_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS holds the current status name, such as CANCELLED_LOADING or ERROR_SAVING;
		// FILENAME and PLAYLIST_ID are added only when non-null.
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String statusKey, PlaylistStatus newStatus) {
		final SharedPreferences sharedPreferences = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(statusKey, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// A missing key gives UNKNOWN; a stored value must match a PlaylistStatus constant
			// name for valueOf to accept it.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit LOAD intent whose max age of 0 disables the staleness check, so any
		// file that loads is accepted.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.LOAD", null, context, Radio257503_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
