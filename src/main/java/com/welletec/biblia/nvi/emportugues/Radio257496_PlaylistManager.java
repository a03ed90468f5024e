/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It also records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so the static
 * helpers can query it from other components without binding. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the requested age, and publishes it as
 * the static current playlist. An expand builds a new playlist from that current playlist plus
 * string-array resources and can save it afterwards, while a save writes the current playlist to a
 * file. Cancellation arrives through onStartCommand on the main thread, which marks the active
 * loader or expander cancelled so the running handler sees it once its work returns.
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

public class Radio257496_PlaylistManager extends IntentService {

	/**
	 * Can be used in other classes as well, such as an Activity with
	 * BroadcastReceivers registered on these broadcast events.
	 */
	static public String getPrefix() {
	    // The returned prefix ends with a dot, so action and broadcast names are built by
	    // appending suffixes such as "action.LOAD".
	    return "com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.";
	}

	static private final String PREFIX = Radio257496_PlaylistManager.getPrefix();
	// extras use a prefix without the "Radio257496" part
	static private final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";
	/**
	 * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand, and when
	 * it later reaches onHandleIntent it matches no branch and does nothing.
	 */
	static public final String ACTION_LOAD = PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE = PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static public final String BROADCAST_PLAYLIST_LOADED = PREFIX
	        + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
	        + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day (86,400,000 ms).
	 */
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Each of these extras names a string-array resource; a missing extra becomes 0, and
	 * Resources.getStringArray(0) throws Resources.NotFoundException.
	 */
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and never reset here, so any later request this instance handles is
	 * also reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Null until onCreate runs; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the current playlist is shared across service instances and with callers of
	 * getCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Radio257496_PlaylistManager() {
		super("Radio257496_PlaylistManager");
	}

	/**
	 * Reads the status persisted in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in writeStatus, or readers will never see the
		// written status.
		SharedPreferences prefs = context.getSharedPreferences(
		        "com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
			        PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio257496_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so an existing file loads regardless of
		// its age.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return load;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. On cancel
	 * the status is left as the caller set it, and on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment of the
				// request.
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// The age is now minus the file timestamp. For example, with a max age of
					// 86,400,000 and a file 90,000,000 ms old, the status becomes STALE; a
					// negative age, meaning a timestamp in the future, also counts as stale.
					long lastModifiedMillis = currentTime - this.loader.timestamp;
					if ((maxAgeMillis > 0l)
					        && ((lastModifiedMillis < 0l) || (lastModifiedMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// The content is read only after the cancel, failure and age checks pass, and
				// AudioService is told before the caller broadcasts.
				Playlist playlist = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist
	 *            the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// if no playlist or filename to save, report an error
		boolean errorSaving = ((playlist == null) || (filename == null) || ("".equals(filename)));
		if (!errorSaving) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader while the status is SAVING keeps onDestroy from marking this
			// loader cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * These helpers read the persisted status rather than the field, so they reflect the last
	 * write by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preference so that a broadcastError that follows reports the
		// new status.
		this.status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
		        "com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so another component calling readStatus sees the
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must happen before any request is handled, because every handler path sends
		// broadcasts through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if not saving and needed, cancel loading
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// if needed, cancel expanding
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so readers see loading
				// start even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if ((filename != null) && (!("".equals(filename)))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns. The expander check looks at
					// whatever expander an earlier EXPAND left in this instance, which may still
					// report cancelled.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
					        || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells the receiver why loading failed: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				} else {
					// A null or empty filename ends here, and broadcastError then omits the
					// filename extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand; without one, the else
				// branch reports ERROR_EXPANDING with no filename or id.
				Playlist source = getCurrentPlaylist();
				if (source != null) {
					final String sourcePlaylistId = source.id;
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saveAfterExpanding to false; a null filename with
					// the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent
					        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This early check avoids reading resources when a cancel has already arrived.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the source's id and title and copies its
								// description, author, artwork and category before the tracks are
								// added.
								this.expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (this.expander != null) {
									final String[] FILES = resources.getStringArray(FILES_RES_ID);
									final String[] TITLES = resources.getStringArray(TITLES_RES_ID);
									final String[] DESCRIPTIONS = resources
									        .getStringArray(DESCRIPTIONS_RES_ID);
									final String[] TRACK_TYPES = resources
									        .getStringArray(TRACK_TYPES_RES_ID);

									this.expander.description = source.description;
									this.expander.author = source.author;
									this.expander.artwork = source.artwork;
									this.expander.category = source.category;
									playlist = this.expander.addTracks(FILES, TITLES, DESCRIPTIONS,
									        TRACK_TYPES).build();
								}
							}
						}
					}
					// The expander is checked again after build, because a cancel can arrive while
					// tracks are being added.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while currentPlaylist becomes
						// the expanded one.
						AudioService.onPlaylistExpanded(source);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The expanded playlist is saved after the EXPANDED broadcast, so the
							// status moves on to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This save writes whatever getCurrentPlaylist holds; a null playlist gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this method.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourcePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This method runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier request.
		final String action = ((intent != null) ? intent.getAction() : null);
		if (ACTION_CANCEL.equals(action)) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, but the request already running continues until it
			// reaches its next cancellation check.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
