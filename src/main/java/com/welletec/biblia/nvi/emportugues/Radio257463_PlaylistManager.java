/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome through a local broadcast.
 * Progress is kept as a PlaylistStatus that setStatus writes both to a field and to shared
 * preferences, so the static readStatus helpers can query it from other components without a
 * service instance. The static currentPlaylist is what the requests share: a load sets it, an
 * expand reads it and replaces it with the expanded playlist, and a save writes it out, so expand
 * and save need an earlier load or setCurrentPlaylist call. A cancel intent is handled in
 * onStartCommand, before it is queued, by flagging and cancelling the loader or expander in use.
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

// Loads, expands and saves playlists in the background and reports the results
// through local broadcasts.
public class Radio257463_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions sent through the local broadcast manager; like the ACTION_ constants they
	 * begin with the getActionPrefix string.
	 */
	private static final String BR_ACTION_PLAYLIST_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BR_ACTION_PLAYLIST_NOT_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BR_ACTION_PLAYLIST_SAVED = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BR_ACTION_PLAYLIST_EXPANDED = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BR_ERROR = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.ERROR";
	/**
	 * Actions handled by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts on before
	 * the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys; these lack the Radio257463 segment, so unlike the actions they do not begin with
	 * getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	/**
	 * Used when a load intent has no max-age extra; 1000*60*60*24 = 86,400,000 fits in an int
	 * before it is widened to long.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 1000*60*60*24; // 24 hours
	/**
	 * Static so it outlives each service instance; a load or expand replaces it, and an expand or
	 * save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
	 * the worker thread; apart from the constructor it is set only through setStatus, which keeps
	 * it equal to the stored copy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
	 * expander the worker thread is using and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Set when a cancel action arrives; checked before results are reported.
	private volatile boolean cancelRequested;
	/**
	 * Assigned in onCreate; every broadcast helper relies on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name given to super names the worker thread; UNKNOWN is set only in memory, so the
	 * stored status keeps its old value until the first setStatus.
	 */
	public Radio257463_PlaylistManager()
	{
		super("Radio257463_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so a saved file of any age is read.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257463_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and the file is young
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, while a
	 * cancel leaves LOADING for the caller to replace. A fresh playlist is also passed to
	 * AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(String filename, long acceptableAge)
	{
		Playlist retVal = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age measures the saved timestamp against the moment
				// the load began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// The load was cancelled or failed; there is no playlist to return.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long playlistAge = now - playlistLoader.timestamp;
					// Example: acceptableAge 86,400,000 and a timestamp 90,000,000 ms old gives
					// STALE; a future timestamp gives a negative age and is also STALE; an
					// acceptableAge of 0 or less accepts any age.
					if (acceptableAge > 0L && (playlistAge < 0L || playlistAge > acceptableAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// read is only called once the age check has passed.
						retVal = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Reads the value setStatus last stored, so it works from any context without a running
	 * service; it gives UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException for text that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as saveStatusValue, or readers would not see what the
		// service writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(statusStr);
		}
		return retVal;
	}
	
	public static String getActionPrefix()
	{
		return "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.";
	}
	
	/**
	 * Supplies the playlist that a later expand or save intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader. That loader also becomes playlistLoader, and onDestroy
	 * leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// Success stores SAVED and broadcasts the filename; an IOException stores
					// ERROR_SAVING and sends an error broadcast carrying that status.
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatusValue("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BR_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusValue(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name sent is whatever is current, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BR_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * LOADING and EXPANDING are the states in which this service may still replace
	 * currentPlaylist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * An expand can end with a save, so EXPANDING also counts as a save that may be in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop any unfinished load or expansion.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is cancelled by setting its state field directly, while the expander has
			// its own cancel method.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread one intent at a time in arrival order, so a load, expand and
		// save sent in that order see each other's changes to currentPlaylist.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// If EXTRA_MAX_AGE_MILLISECS is zero, that's a signal to load the file
				// without checking how long ago it was saved.
				final long extramaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				
				// A null or empty filename fails without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, extramaxAgeMillis);
					
					// Cancellation outranks the result: if a cancel was flagged, even after the
					// file was read, the playlist is dropped and CANCELLED_LOADING is reported.
					if (cancelRequested ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BR_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a successful, uncancelled load,
							// before receivers are told.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers stale, missing and unreadable files; the status extra tells
						// which, for example STALE when the file was older than the max age.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BR_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Without a current playlist there is nothing to expand.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					
					Playlist expandedPlaylist = null;
					// Each extra is a string-array resource id; the four arrays give track
					// sources, titles, descriptions and types and go together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before the expander was built stops here with nothing
					// built.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id, title, info, genre,
							// description and artwork, so the expanded playlist carries them over.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null) {
								String[] audioItemsSrc = resources.getStringArray(filesResId);
								String[] audioItemsTitle = resources.getStringArray(titlesResId);
								String[] audioItemsDescription = resources.getStringArray(descriptionsResId);
								String[] audioItemsType = resources.getStringArray(trackTypesResId);
								playlistExpander.info = unexpandedPlaylist.info;
								playlistExpander.genre = unexpandedPlaylist.genre;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.artwork = unexpandedPlaylist.artwork;
								expandedPlaylist = playlistExpander.addTracks(audioItemsSrc, audioItemsTitle, audioItemsDescription, audioItemsType)
										.build();
							}
						}
					}
					
					// Checked after build, so a cancel that arrives during addTracks discards the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BR_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs within this same call, so the file is written before the
						// next queued intent is handled, and its SAVED or ERROR_SAVING status
						// replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and turns a null currentPlaylist or filename into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handle cancel in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the request already
	 * running on the worker thread instead of waiting behind it. The cancel intent still goes to
	 * super and is queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
