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
 * Loads, expands and saves playlists in the background and reports status changes, including errors,
 * as local broadcasts.
 * 
 * Use a Broadcast Receiver and intent filters with the {@link #getActionPrefix()} + "broadcast.PLAYLIST_LOADED",
 * "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_NOT_LOADED" or "broadcast.ERROR"
 * actions and the {@link #EXTRA_FILENAME FILENAME}, {@link #EXTRA_PLAYLIST_ID PLAYLIST_ID} or
 * {@link #EXTRA_STATUS STATUS} extras to find out the status.
 * 
 * The {@link #EXTRA_STATUS STATUS} string extra is sent with the "PLAYLIST_NOT_LOADED" and "ERROR" broadcasts.
 */
public class Radio257509_PlaylistManager extends IntentService {

	/**
	 * Action prefix for the actions and broadcasts of this manager.
	 */
	private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.";

	/**
	 * Prefix of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";

	/**
	 * Name of the shared preferences the status is stored in.
	 */
	private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager";

	/**
	 * Actions to give the PlaylistManager an intent to do something.
	 * ACTION_LOAD Loading a  playlist from a specified filename.
	 * ACTION_EXPAND the currentPlaylist from string array resources
	 * ACTION_SAVE currentPlaylist to a specified file
	 * ACTION_CANCEL Cancelling loading or expanding
	 */
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcasts that this PlaylistManager can make, so intents can be created and filtered
	 * ACTION_PLAYLIST_LOADED LoadPlaylist, when playlist is freshly loaded
	 * ACTION_PLAYLIST_NOT_LOADED LoadPlaylist, when playlist is not found
	 * ACTION_PLAYLIST_EXPANDED ExpandPlaylist, when playlist is expanded
	 * ACTION_PLAYLIST_SAVED SavePlaylist, when playlist is saved to a file
	 * ACTION_ERROR LoadPlaylist, when an error occurs while saving/loading/expanding
	 */
	protected static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The constant extra strings that need to be used with the PlaylistManager
	 * EXTRA_STATUS Status as a string
	 * EXTRA_FILENAME Playlist file
	 * EXTRA_PLAYLIST_ID Playlist id
	 * EXTRA_FILES_RES_ID string array resource of the files
	 * EXTRA_TITLES_RES_ID string array resource of the titles
	 * EXTRA_DESCRIPTIONS_RES_ID string array resource of the descriptions
	 * EXTRA_TRACK_TYPES_RES_ID string array resource of the track types
	 * EXTRA_MAX_AGE_MILLISECS maximum age of a loaded playlist in milliseconds
	 * EXTRA_SAVE_AFTER_EXPANDING Save the playlist after expansion?
	 */
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The current default playlist.
	 * This is set/broadcast when ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_EXPANDED are completed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Playlist loader, expander and status
	 */	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Interrupted or not.
	 */
	private volatile boolean interrupted;

	/**
	 * Local broadcast manager to use, rather than the global one.
	 */
	private LocalBroadcastManager lbm;

	/**
	 * Create a LoadPlaylist Intent with the required extras. Call startService on it to load the playlist asynchronously.
	 * 
	 * @param context Context this intent will be used in.
	 * @param filename Filename String of the playlist file.
	 * @return An Intent with the required extra string pre-populated.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio257509_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0.
		// Without this extra, onHandleIntent uses a one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Load playlist from a file.
	 * @return Playlist loaded or null if not found, stale, cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age = now - loader.timestamp. For example,
				// with maxAge 86,400,000 and a file stamped 90,000,000 ms earlier, the playlist is
				// STALE. A timestamp later than now gives a negative age, which also counts as
				// stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, so the status set by
				// the caller stays. A failed load returns null with ERROR_LOADING.
				if (loader.isCancelled()) {
					p = null;
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					p = null;
				}
				else {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					}
					else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent makes it
						// currentPlaylist.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Get the saved status of the playlist manager for an context wrapper.
	 * Uses shared preferences so any PlaylistManager thread can access it.
	 * @param context ContextWrapper (could be the PlaylistManager itself or any other) to read the status from.
	 * @return saved status or UNKNOWN if it is not found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN. A stored name that is no longer a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		if (sp != null && sp.contains("STATUS")) {
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Get the action prefix so it can be used/tested by other classes.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set {@link #currentPlaylist} to the playlist passed.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio257509_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save playlist to a file.
	 * @param playlist Playlist to save.
	 * @param filename Filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {		
			setStatus(PlaylistStatus.SAVING);
			// The save uses the shared loader field so that onDestroy can see it. onDestroy leaves
			// it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					//The only place to return a non-error when saving
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or an IOException. The filename may be null here, and then the
		// broadcast has no FILENAME extra.
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}

	/**
	 * Sets and saves the current status of the playlist manager. Uses shared preferences so any PlaylistManager thread can access it.
	 * @param status PlaylistStatus to save/set
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field for EXTRA_STATUS, so set the status before broadcasting.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast ACTION_PLAYLIST_SAVED intent as a local intent.
	 * @param filename Filename which is saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(i);
	}

	/**
	 * Saves a status in the shared preferences so any PlaylistManager thread can access it.
	 * @param key Key to save status against
	 * @param s PlaylistStatus to save/set
	 */
	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast ACTION_ERROR intent as a local intent.
	 * @param filename Filename which is being loaded/saved... null if not loading/saving from file
	 * @param playlistId PlaylistId which is being expanded... null if unknown
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is set when this is called, so callers set the error status first.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		lbm.sendBroadcast(i);
	}
	
	/**
	 * Get the current playlist.
	 * 
	 * @return the current playlist 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the playlist manager is currently expanding.
	 * @param context Context to check the status in
	 * @return true if status is EXPANDING, false otherwise
	 * @see #isLoadingOrExpanding(ContextWrapper)
	 * @see #isSavingOrExpanding(ContextWrapper)
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is currently loading or expanding.
	 * @param context Context to check the status in
	 * @return true if status is LOADING or EXPANDING, false otherwise
	 * @see #isExpanding(ContextWrapper)
	 * @see #isSavingOrExpanding(ContextWrapper)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is currently saving or expanding.
	 * @param context Context to check the status in
	 * @return true if status is SAVING or EXPANDING, false otherwise
	 * @see #isExpanding(ContextWrapper)
	 * @see #isLoadingOrExpanding(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Construct a default Radio257509_PlaylistManager object.
	 */
	public Radio257509_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio257509_PlaylistManager"); 
	}

	/**
	 * On start, get the local broadcast manager used for all broadcasts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses lbm. It is ready here because onCreate runs before any intent is
		// handled.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Stop a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The state is set directly. A loader that is saving is cancelled too, unless the
			// status is SAVING.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		//Stop a running expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called after service is started with an intent saying what do to.
	 * 
	 * Implemented to load, expand or save the playlist.
	 * 
	 * @param intent intent describing what to do.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one queued intent at a time. Cancel requests arrive
		// through onStartCommand on the main thread, hence the volatile fields.
		if (intent != null) {
			final String action = intent.getAction();

			/* ACTION_LOAD *******************************************************************************************************/
			if (ACTION_LOAD.equals(action)) {
				//Try to load playlist from a file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * (long) 60 * (long) 60 * (long) 24);
				Playlist p = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					p = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns. A cancel sent
					// during a load reports CANCELLED_LOADING, not NOT_LOADED.
					if (interrupted || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p == null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						lbm.sendBroadcast(i);
					}
					else {						
						if (p != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							lbm.sendBroadcast(i);
						}
					}
				}
			}
			/* ACTION_EXPAND *****************************************************************************************************/
			else if (ACTION_EXPAND.equals(action)) {
				//Try to expand current playlist with the track resources
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;				
				// Takes a copy of the static currentPlaylist so a concurrent setCurrentPlaylist
				// cannot change the base during expansion.
				final Playlist base = currentPlaylist;
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String id = base.id;

					//Resolve the resources into actual arrays
					final int fileUrlsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int fileTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int fileDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);							
					final int fileTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the flag set. A null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (interrupted) {
						p = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base == null) {
						p = null;
					}
					else {
						final Resources r = getResources();
						if (r == null) {
							p = null;
						}
						else {
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (expander == null) {
								p = null;
							}
							else {
								String[] files = r.getStringArray(fileUrlsRes);
								String[] titles = r.getStringArray(fileTitlesRes);
								String[] descriptions = r.getStringArray(fileDescriptionsRes);
								String[] trackTypes = r.getStringArray(fileTrackTypesRes);

								// Carries the base playlist's info, annotation, category and
								// version over to the expanded playlist.
								expander.info = base.info;
								expander.annotation = base.annotation;
								expander.category = base.category;
								expander.version = base.version;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after build. It is reported with the id captured
					// before expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, not the expanded one.
						AudioService.onPlaylistExpanded(base);
						if (p != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers see
							// the expanded playlist.
							currentPlaylist = p;
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							lbm.sendBroadcast(i);
						}					
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			/* ACTION_SAVE *******************************************************************************************************/
			else if (ACTION_SAVE.equals(action)) {
				//Try to save current playlist to a file
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// currentPlaylist may be null. savePlaylist then sets ERROR_SAVING and broadcasts
				// an error.
				savePlaylist(currentPlaylist, filename);
			}
			/* ACTION_CANCEL *****************************************************************************************************/
			else if (ACTION_CANCEL.equals(action)) {
				//Already handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a cancel intent as soon as it arrives, before queued intents are processed.
	 * @param intent Intent with the action to handle.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Check for CANCEL and flag as interrupted (used while loading and expanding)
		//Stop the loader and the expander
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread as soon as the intent arrives, so a load or expansion on the
			// worker thread can be stopped mid-way.
			interrupted = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}			
			// Stopping the service discards queued intents that have not been handled yet.
			// onDestroy then cancels any remaining work.
			stopSelf();			
		}
		// The cancel intent is still queued. onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
