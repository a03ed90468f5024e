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
 * IntentService that loads, expands and saves the playlist one request at a time on its worker
 * thread. Every status change is kept in a field and in shared preferences, so that the static
 * isLoading/isSaving/isExpanding calls can read it from any context.
 */
public class Radio257510_PlaylistManager extends IntentService {
	public static final String PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.";

	public static final String KEY_STATUS = "STATUS";

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE   = PREFIX + "action.SAVE";

	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME                 = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID             = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID              = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                   = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID            = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR    = PREFIX + "broadcast.ERROR";

	/**
	 * One day: 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening
	 * to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	/**
	 * Static, so the playlist outlives this service instance and is shared by every request in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;

	/**
	 * Creates an {@code Intent} for playlist loading.
	 *
	 * @see #onHandleIntent(Intent)
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(Radio257510_PlaylistManager.ACTION_LOAD, null, context, Radio257510_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist; leaving the extra out would apply the one-day
		// default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // Do not consider max age.
		return intent;
	}

	/**
	 * Creates a playlist manager instance.
	 *
	 */
	public Radio257510_PlaylistManager(){
		super("Radio257510_PlaylistManager");
	}

	/**
	 * Gets the prefix of the action and broadcast names of this service.
	 * @return The prefix (contains a dot at the end).
	 */
	public static String getPrefix(){
		return PREFIX;
	}

	/**
	 * Gets the most recently loaded or expanded playlist.
	 *
	 * @see #setCurrentPlaylist(Playlist)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return {@code true} if the playlist manager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}

	/**
	 * @return {@code true} if the playlist manager is currently loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		return (PlaylistStatus.LOADING == lastStatus
				|| PlaylistStatus.EXPANDING == lastStatus);
	}

	/**
	 * @return {@code true} if the playlist manager is currently saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		return (PlaylistStatus.SAVING == lastStatus ||
				PlaylistStatus.EXPANDING == lastStatus);
	}

	/**
	 * Gets the status of the playlist manager, or by default {@link PlaylistStatus#UNKNOWN}.
	 *
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name must match the one in saveStatus.
		SharedPreferences appSettings = context.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager", 0);
		if(appSettings != null){
			if(appSettings.contains(KEY_STATUS)){
				// The stored string must be a PlaylistStatus name, since valueOf throws
				// IllegalArgumentException for anything else.
				lastStatus = PlaylistStatus.valueOf(appSettings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return lastStatus;
	}

	/**
	 * Overrides the current playlist.  This could result in previously loaded/expanded
	 * playlist being discarded.
	 *
	 * @param playlist The playlist to cache into memory.
	 * @see #getCurrentPlaylist()
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist from the given file unless its data is older than the max allowable age.
	 *
	 * @param filename The file containing the playlist data.
	 * @param maxAgeMillisecs The maximum age in milliseconds of the data; 0 or less disables the check.
	 * @return The Playlist, or {@code null}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null){
			return playlist;
		}

		try {
			// Taken before reading so the time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel leaves the status at LOADING and a failure sets ERROR_LOADING;
			// onHandleIntent then reports a cancel or a not-loaded result.
			if(loader.isCancelled() || loader.hasFailed()){
				// Loading was cancelled or failed; return a null playlist.
				if(loader.hasFailed()){
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} else {
				long age = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: a max
				// age of 86,400,000 and data written 90,000,000 ms ago gives STALE.
				if(maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs)){
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e){
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e){
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		if(newStatus != null){
			setStatus(newStatus);
		}
		return playlist;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// While saving, loader holds the writer made in savePlaylist, so it is not marked
		// cancelled.
		if(status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * <p>
	 * Supported operations:
	 * <ul><li>
	 * {@link Radio257510_PlaylistManager#ACTION_LOAD}
	 * <br/><i>input args</i>: the filename of the playlist data file.
	 * <br/><i>output</i>: <code>BROADCAST_PLAYLIST_LOADED</code>,
	 * <code>BROADCAST_PLAYLIST_NOT_LOADED</code> or <code>BROADCAST_ERROR</code>.
	 * </li>
	 * <li>{@link Radio257510_PlaylistManager#ACTION_EXPAND}</li>
	 * <li>{@link Radio257510_PlaylistManager#ACTION_SAVE}</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is validated, so isLoading reports true as soon as the
				// request starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked before the null result, so a cancelled load reports CANCELLED_LOADING
				// rather than PLAYLIST_NOT_LOADED.
				if(this.cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
						){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist == null){
					Intent callback = new Intent();
					callback.setAction(Radio257510_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					callback.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why no playlist came back: STALE, NOT_FOUND
					// or ERROR_LOADING.
					callback.putExtra(Radio257510_PlaylistManager.EXTRA_STATUS, this.status.name());
					callback.putExtra(Radio257510_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(callback);
					return;
				}

				if(playlist != null){
					Intent callback = new Intent();
					callback.setAction(Radio257510_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					callback.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					setCurrentPlaylist(playlist);
					callback.putExtra(Radio257510_PlaylistManager.EXTRA_FILENAME, filename);
					callback.putExtra(Radio257510_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(callback);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works only on a playlist already held in memory; with none,
				// ERROR_EXPANDING is reported with no filename or id.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				Playlist playlist = sourcePlaylist;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean saveAfterExpanding;
				if(playlist != null){
					playlistId = playlist.id;
					// All four ids must name string arrays, because each is passed to
					// getStringArray below.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving whatever the extra says. A null filename
					// does not, and the save then ends in ERROR_SAVING.
					if("".equals(filename)){
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Resources resources;
					if(this.cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if(playlist != null && (resources = getResources()) != null){
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null){
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist before expanding, so the
							// built playlist keeps it.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.category = playlist.category;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during expansion wins over any result the expander returned.
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if(playlist != null){
							Intent callback = new Intent();
							callback.setAction(Radio257510_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							callback.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							callback.putExtra(Radio257510_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(callback);

							// Saving runs only after the expanded broadcast, so receivers see
							// EXPANDED before SAVED or an error.
							if(saveAfterExpanding){
								savePlaylist(playlist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					filename = null;
					playlistId = null;
					broadcastError(filename, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)){
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once. In
			// onHandleIntent it would be queued behind the running job. The intent still reaches
			// onHandleIntent, which ignores it.
			if(intent != null && ACTION_CANCEL.equals(action)){
				// Volatile, so the worker thread sees it during a load or expand.
				this.cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Posts an error broadcast to the requestor.
	 *
	 * @param filename The filename that could not be processed, or {@code null}.
	 * @param playlistId The id of the affected playlist, or {@code null}.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Posts an intent broadcast to the requestor, indicating that the playlist has been saved.
	 *
	 * @param filename The filename of the saved file.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// A null or empty filename, or no playlist, reports ERROR_SAVING with whatever filename
		// was given.
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so that onDestroy, seeing SAVING, leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null){
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the status in sharedPrefs.
	 *
	 */
	private void saveStatus(String key, PlaylistStatus status){
		SharedPreferences appSettings = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager", 0);
		if(appSettings != null){
			SharedPreferences.Editor editor = appSettings.edit();
			if(editor != null){
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the status in sharedPrefs and the local var.
	 *
	 */
	private void setStatus(PlaylistStatus newStatus){
		// The field comes first because broadcastError and onDestroy read it.
		this.status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
}
