/*
 * Background service that loads a saved playlist from a file, builds an expanded playlist from
 * string-array resources, and saves the current playlist, reporting results through local
 * broadcasts. LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent on the
 * IntentService worker thread. CANCEL is caught in onStartCommand on the main thread so it can
 * reach a job that is already running. The loaded or expanded playlist sits in a static field that
 * EXPAND, SAVE and other classes read. Each status change is also written to private
 * SharedPreferences, where the static getStatus helpers read it from any ContextWrapper.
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

public class Radio257465_PlaylistManager extends IntentService {


	private volatile Playlist.PlaylistLoader loader;		// we keep this so we can cancel from the UI thread
	private volatile Playlist.PlaylistExpander expander;	// we keep this so we can cancel from the UI thread
	private volatile boolean cancelled;						// we set this to true to cancel from the UI thread
	/**
	 * Holds the last value from setStatus; onDestroy reads it to spare a save in progress, and
	 * broadcastError copies its name into each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance, since IntentService stops itself once its queue
	 * is empty, yet the next EXPAND or SAVE needs this playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; all broadcast helpers use it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	
	
	public Radio257465_PlaylistManager() {
		super("Radio257465_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.";
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
	 * default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Radio257465_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	

	
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the error
	 * broadcast carries the filename only when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared loader field, which is why onDestroy skips cancelling the loader
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Returns a playlist only when the load succeeded and the file is fresh enough; every other
	 * outcome returns null and leaves the reason in status, which onHandleIntent copies into its
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		Playlist playlist = null;
		
		try {
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			// If the loader is cancelled or failed, the playlist stays null. A cancelled load leaves
			// the status as the caller set it, and a failed load sets ERROR_LOADING.
			if (!loader.isCancelled() && loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A max age of 0 or less turns the check off. Otherwise, with a file timestamp of
				// 1000 and now at 5000 the age is 4000: a max age of 5000 accepts the file, 3000
				// marks it STALE and returns null, and a timestamp later than now gives a negative
				// age, also STALE.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Updates both the field used by broadcasts and onDestroy and the persisted copy read by
	 * getStatus; setting only the field would hide the change from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	
	
	// send an ERROR broadcast with the status always (this.status), and the filename and
	// playlistId only to the extent that they're not null
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	
	// send a PLAYLIST_SAVED broadcast
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	

	
	/**
	 * commit blocks until the value is stored, so the status is saved before the job's next step
	 * runs.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_SPACE, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}


	/**
	 * Reads the persisted value rather than a service field, so it works with no service instance
	 * alive; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_SPACE, Context.MODE_PRIVATE);
		if (prefs == null) return status;
		// valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
		// constant; putStatus stores status.name(), so the two match.
		if (prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * isSavingOrExpanding is also true while an EXPAND runs its saveAfterExpanding step, because
	 * savePlaylist sets SAVING then.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	
	// set currentPlaylist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// get currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// savePlaylist also stores its PlaylistLoader in loader, so this check keeps a save in
		// progress from being marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			// cancel loading
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// cancel expanding
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent localIntent = null;
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is one day; createLoadIntent always sends 0, so its
				// loads ignore age.
				long maxAge = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns because a cancel from onStartCommand can
				// arrive at any point in the load; a cancelled job sends an ERROR broadcast with
				// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist!= null) {
						currentPlaylist = playlist;
						localIntent = new Intent();
						localIntent.setAction(PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					} 
				}
				else {
					// Reached for a missing, stale or unreadable file; receivers tell these apart
					// by the STATUS extra that loadPlaylist left.
					localIntent = new Intent();
					localIntent.setAction(PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(localIntent);
				}
				
			}
			
			else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses the static playlist from the last LOAD or EXPAND; with none, the job ends
				// in ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
				Playlist current = currentPlaylist;
				
				if (current != null) {
					String playlistId = current.id;
					Playlist expandedPlaylist = null;
					// Each id must name a string-array resource because all four go to
					// getStringArray; an absent extra yields 0.
					int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, and savePlaylist then ends with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);			// the id comes from the current playlist, not the intent
						return;
					}
					
					else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								expander.artwork = current.artwork;
								expandedPlaylist = expander.addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
							}
						}
					}
					
					// A cancelled build reports CANCELLED_EXPANDING with the id taken before
					// building, and currentPlaylist keeps the unexpanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						if (expandedPlaylist!= null) {
							currentPlaylist = expandedPlaylist;
							localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// The save runs on this worker thread before any queued intent, moving the
						// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			
			else if (SAVE.equals(action)) {
				// currentPlaylist may be null here, and savePlaylist turns that into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME"));
			}
			
			else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
			
		}
		
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as each intent arrives, before IntentService queues it, so
		// CANCEL can flag the running job; the intent still reaches onHandleIntent, which ignores
		// it.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			
			// this intent means that we're cancelling
			cancelled = true;
			
			// cancel loading
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// cancel expanding
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * LOAD equals the action createLoadIntent builds from the same prefix, so intents from that
	 * factory match the check in onHandleIntent.
	 */
	public static final String LOAD = getActionPrefix()+"action.LOAD";
	public static final String EXPAND = getActionPrefix()+"action.EXPAND";
	public static final String SAVE = getActionPrefix()+"action.SAVE";
	private static final String CANCEL = getActionPrefix()+"action.CANCEL";
	private static final String STATUS_SPACE = "com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager";
	public static final String ERROR = getActionPrefix()+"broadcast.ERROR";
	public static final String PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
}
