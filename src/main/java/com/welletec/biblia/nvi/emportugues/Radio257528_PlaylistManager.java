/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through a PlaylistLoader and checks its age; EXPAND builds a new playlist from the current one
 * plus four string-array resources; SAVE writes the current playlist. The last loaded or expanded
 * playlist is held in a static field shared with callers, and each status change is also written
 * to shared preferences so static helpers can read it from any context. CANCEL is handled in
 * onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257528_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared across service instances; set by broadcastLoaded, broadcastExpanded
	 * and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
	 * this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_NOT_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * LOAD defaults to 86400000 ms (one day) when this extra is absent; a value of 0 turns off the
	 * staleness check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager";

	/**
	 * PREFS_NAME plus a dot is the leading part of every ACTION_ and BROADCAST_ string, but not of
	 * the EXTRA_ keys.
	 */
	private static final String actionPrefix = PREFS_NAME + ".";

	public static String getActionPrefix() {
		return actionPrefix;
	}

	public Radio257528_PlaylistManager() {
		super("Radio257528_PlaylistManager");
	}

    /**
     * Returns an Intent asking this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context ctx, String file) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio257528_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // Max age 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the file is accepted
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * The field feeds the status extra of broadcasts; the preference copy is what the static
	 * readStatus sees.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; a cancel without an
	 * exception leaves the status unchanged, and a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistLoader();
		FileNotFoundException fnfe = null;
		IOException ioe = null;
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long timeLoaded = playlistStore.timestamp;
					final long timeStale = now - timeLoaded;
					// Example: maxAge 86400000 with a file saved 90000000 ms before now gives
					// timeStale 90000000, which is STALE; a timestamp later than now gives a
					// negative value and is STALE too.
					if (maxAgeMillis > 0 && (timeStale < 0 || timeStale > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist loaded = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(loaded);
						return loaded;
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException e) {
				fnfe = e;
            } catch (IOException e) {
				e.printStackTrace();
				ioe = e;
			}
            // FileNotFoundException is a subclass of IOException, so its catch must come first; it
            // maps to NOT_FOUND and any other IOException to ERROR_LOADING.
            if (fnfe != null) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } else if (ioe != null) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return null;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename still reaches the error broadcast, which then omits the
		// filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a fresh loader held in playlistStore, so onDestroy and CANCEL
		// act on this save job.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		try {
            playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled; otherwise a running or
		// pending loader is, and a running or pending expander is cancelled.
		if ((status != PlaylistStatus.SAVING && playlistStore != null) &&
            (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename;

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename is checked, so readers of the preference see LOADING
				// for the whole job.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					// Checked before the result, so even a playlist that did load is discarded and
					// reported as CANCELLED_LOADING; a cancelled expander left over from an
					// earlier EXPAND also triggers this branch.
					if (cancelled || 
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loaded != null) {
						broadcastLoaded(filename, loaded);
					} else {
						// The NOT_LOADED broadcast carries the status loadPlaylist set, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(filename);
                    }
                } else { //can't get here unless ACTION_LOAD called with FILENAME extra missing or null/empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
				// must have run first.
				Playlist loaded = getCurrentPlaylist();
				if (loaded != null) {
					String getId = loaded.id;
					Playlist newList = null;
					Resources res;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						newList = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else if (loaded != null && (res = getResources()) != null) {
						// The expander starts from the current playlist's id and title, copies the
						// other metadata, then addTracks takes the four resource arrays and build
						// yields the new playlist.
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (expander != null) {
							String[] filesStrings = res.getStringArray(filesResId);
							String[] titlesStrings = res.getStringArray(titlesResId);
							String[] descriptionsStrings = res.getStringArray(descriptionsResId);
							String[] typesStrings = res.getStringArray(typesResId);
							expander.description = loaded.description;
							expander.image = loaded.image;
							expander.author = loaded.author;
							expander.genre = loaded.genre;
							newList = expander.addTracks(filesStrings, titlesStrings, descriptionsStrings, typesStrings).build();
						}
					}
					// Catches a cancel that arrived from the main thread during addTracks; the
					// built list is then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, getId);
						return;
					}
					if (newList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, while broadcastExpanded
						// makes newList the current one.
						AudioService.onPlaylistExpanded(loaded);
						broadcastExpanded(newList);
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED
							// followed by SAVED or an error.
							savePlaylist(newList, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, getId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the static current playlist; the intent supplies only the file name.
				Playlist playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
        }
    }

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// Reads the preference rather than the field, so it works from any context, and reports a
		// status that was left behind by an earlier service instance.
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.LOADING) ||
			(stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.SAVING) ||
			(stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.EXPANDING);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent processes one intent at a time; a queued CANCEL
			// could not reach the running job. The intent is still passed to super and matches no
			// branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// the status is kept in shared preferences so it outlives this service
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf in readStatus.
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus statCode = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			// Without a stored key the result stays UNKNOWN.
			if (statusPrefs.contains(PREF_STATUS)) {
				statCode = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statCode;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, such as CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist loaded) {
		//load succeeded, update data
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (loaded != null) {
			// The current playlist is updated before sending, so receivers calling
			// getCurrentPlaylist get the new one.
			Radio257528_PlaylistManager.setCurrentPlaylist(loaded);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist expanded) {
		//expanding succeeded, update data
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		//shouldn't happen but to be safe
		if (expanded != null) {
			// As with loading, the expanded list becomes current before receivers are notified.
			Radio257528_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
