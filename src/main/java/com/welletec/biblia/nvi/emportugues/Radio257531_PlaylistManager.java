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
 * Manages loading a playlist from file, expanding a playlist and saving it.
 */
public class Radio257531_PlaylistManager extends IntentService {
	/**
	 * Static so the loaded or expanded playlist outlives each service instance; an IntentService
	 * may be destroyed between intents. Replacing it drops the previous one.
	 */
	private static Playlist currentPlaylist; // only one playlist at a time

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;


	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Radio257531_PlaylistManager() {
		super("Radio257531_PlaylistManager");
	}


	/**
	 * A max age of 0 accepts a file of any age. Without this extra, onHandleIntent falls back to
	 * one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		String prefix = Radio257531_PlaylistManager.getActionPrefix();
		String action = prefix + "action.LOAD";
		Intent result = new Intent(action, null, context, Radio257531_PlaylistManager.class);
		result.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Loads a playlist from the specified file if it is not too old.
	 *
	 * @param 	filename		Name of a file containing the playlist data.
	 * @param 	maxAgeMillisecs	Maximum allowable age of the file; 0 or less accepts any age.
	 *
	 * @return	The loaded and parsed playlist, or else null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before open so the time spent opening is not counted in the file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ( ! loader.isCancelled() && ! loader.hasFailed() ) {
					long age = now - this.loader.timestamp;
					// Example: with a one-day limit (86,400,000 ms), a file 7,200,000 ms old is
					// read. A timestamp in the future gives a negative age and is rejected unless
					// the limit is 0 or less.
					if ( maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs) ) {
						result = this.loader.read(this);

						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when the file is missing, stale, failed or cancelled. The status set here tells
		// these cases apart.
		return result;
	}


	/**
	 * Gets the last state saved with {@link #setStatus(PlaylistStatus)} or
	 * else returns {@link PlaylistStatus#UNKNOWN}.
	 * 
	 * @param context The context whose shared preferences hold the status.
	 * 
	 * @return The last state, or else {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name; valueOf throws otherwise.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}


	/**
	 * Gets the prefix that encloses all action names used by the service.
	 *
	 * @return A {@link String} containing the prefix including a trailing ".",
	 * e.g. "com.Package.ClazzName.".
	 */
	public static String getActionPrefix() {
		// Actions are built by appending to this, e.g. the prefix followed by "action.LOAD".
		return "com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager" + ".";
	}


	/**
	 * Sets the current playlist.
	 *
	 * @param playlist The playlist to become current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Saves the supplied playlist to the file named by {@code filename}.
	 *
	 * @param 	playlist  	The playlist to save.
	 * @param 	filename	Name of file to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename skips the write and falls through to ERROR_SAVING.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				// broadcast message that a playlist has been saved
				this.broadcastPlaylistSaved(filename);
				return; // success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or a failed write. The error broadcast carries ERROR_SAVING,
		// and the filename may be null.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}


	/**
	 * The field feeds onDestroy and the broadcasts. The preference copy serves the static query
	 * methods.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio257531_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);

		this.broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Saves the name of a status to this service's shared preferences under
	 * the given key.
	 *
	 * @param key		Part of the "tag" that identifies the data.
	 * @param status 	Data to save.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a status queried right after this call already
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio257531_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers tell the failure kind apart by this status name.
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}


	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * @return True only if currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * @return True only if currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * @return True only if currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// check if a running loader needs to be interrupted; allow saving to complete, if it is in progress
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning() ) ) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// check if a running expander needs to be interrupted
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning() ) ) {
			this.expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// load a playlist?
			if ((Radio257531_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				// The fallback is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, since a cancelled load also returns null.
					if ( cancelled || ( (this.loader != null && this.loader.isCancelled() ) || (this.expander != null && this.expander.isCancelled() ) ) ) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						// send broadcast of results

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio257531_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that read getCurrentPlaylist get the
							// new playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// send broadcast of results

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio257531_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries NOT_FOUND, STALE or ERROR_LOADING, whichever loadPlaylist
						// left.
						broadcastIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ((Radio257531_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist srcPlaylist = currentPlaylist;
				String playlistId = null;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					// Every resource id must be supplied; a default of 0 makes getStringArray
					// throw.
					int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
					// An empty filename always disables saving. A null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);

								// simply update the expander to use the same values as the current playlist
								this.expander.category = srcPlaylist.category;
								this.expander.info = srcPlaylist.info;
								this.expander.annotation = srcPlaylist.annotation;
								this.expander.version = srcPlaylist.version;
								newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}

					if (this.expander != null && this.expander.isCancelled() ) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, srcPlaylist.id);
					}
					else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(srcPlaylist);

						// send broadcast of resulting playlist
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio257531_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as with a loaded playlist.
							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// save playlist, if requested
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers get the new playlist
							// even if the save fails.
							this.savePlaylist(newPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if ((Radio257531_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				this.savePlaylist(playlist, filename);
			}
			else if ((Radio257531_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here because onStartCommand runs at once on the main thread. onHandleIntent
		// receives intents only one at a time, after the current work finishes.
		if (intent != null && (Radio257531_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()) ) {
			this.cancelled = true;

			// check if a running loader needs to be interrupted
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// check if a running expander needs to be interrupted
			if (this.expander != null) {
				this.expander.cancel();
			}

			this.stopSelf(); // stop service
		}

		// The intent is still queued, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
