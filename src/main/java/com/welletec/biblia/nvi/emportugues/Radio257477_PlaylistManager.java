/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, chosen by
 * action strings built from getActionPrefix. Each step writes a PlaylistStatus to a field and to
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers. Each outcome goes out as a local broadcast. A loaded or expanded playlist is kept in
 * the static loadedPlaylist, which EXPAND and SAVE read, so a LOAD or EXPAND must succeed first in
 * the process. CANCEL is caught in onStartCommand on the main thread, which sets a volatile flag
 * and cancels the current loader or expander while the worker runs.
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
 * Loads, expands and saves playlists on a background service.
 * The last loaded or expanded playlist is kept in memory.
 */
public class Radio257477_PlaylistManager extends IntentService {
	/** Created when loading or saving, and cancelled when the service is destroyed */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because the worker thread creates it while onStartCommand and onDestroy cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Holds the last status written by setStatus; broadcasts report its name, and onDestroy checks
	 * it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is reachable from the static accessors;
	 * written just before a loaded or expanded broadcast is sent, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.";
	}

	public Radio257477_PlaylistManager() {
		super("Radio257477_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
	 * would use its one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio257477_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/** Loads the playlist from the given file, unless a positive maximum
	 * age is given and the file is older than that. */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return null;
		try {
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			// If the load left the loader cancelled, return with no status set here, so the stored
			// status stays LOADING. If it failed, the status becomes ERROR_LOADING.
			if(loader.isCancelled() || loader.hasFailed()) {
				if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Age runs from the file timestamp the loader read to a time taken before loading.
			// With a limit of 86400000, an age of 90000000 gives STALE, and so does a timestamp in
			// the future (negative age); a limit of 0 or less accepts any age.
			long age = timeNow - loader.timestamp;
			if((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Only a file that passed the age check is read, and AudioService is told before the
			// caller sends its broadcast.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;	
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		// Same preferences file and key as readStatus; commit writes synchronously, so a reader
		// sees the new status once this returns.
		SharedPreferences settings = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager", MODE_PRIVATE);
        if(settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if(editor == null) return;
        editor.putString(key, status.name());
        // Commit the edits
        editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Reads preferences rather than the field,
	 * so callers without the service instance can poll.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager", MODE_PRIVATE);
        if(settings == null) return result;
        if(settings.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(settings.getString(
        		"STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}
	
	/**
	 * Each of these checks reads the stored status, so it reflects the latest step of the running
	 * request, or of the last one if the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus val = readStatus(ctx);
		return val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus val = readStatus(ctx);
		return val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus val = readStatus(ctx);
		return val == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while the status is SAVING, so a save's loader is not marked
	 * cancelled; an expander still pending or running is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Only try to cancel loader *after* it's been started.
		if(status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();

		if((getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is stored before the file name is checked, so pollers see the request at
			// once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit is 86400000 ms, one day; createLoadIntent always
			// sets 0.
			final long maxAgeMilliseconds = intent.getLongExtra(
					"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// Null or empty names fail before any loader is made; with a null name the error
			// broadcast carries no file name.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// loadPlaylist returns null for cancelled, failed, stale and missing files, so
			// cancellation is tested here before a broadcast is chosen. The flag, a cancelled
			// loader or a cancelled expander left from an earlier expand each turn the result into
			// CANCELLED_LOADING.
			if(cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
			}
            // The not-loaded broadcast carries the status set in loadPlaylist, such as NOT_FOUND,
            // STALE or ERROR_LOADING.
            if(playlist != null) {
            	broadcastPlaylistLoaded(playlist, filename);
            } else {
            	broadcastPlaylistNotLoaded(filename);
            }
        } else if((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the playlist from an earlier load or expand; with none, it fails
			// at once.
			Playlist curPlaylist = loadedPlaylist;
			if(curPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String basePlaylistId = curPlaylist.id;
			// Each of the four ids defaults to 0, so the caller must pass every array resource id;
			// the four arrays go together to addTracks.
			final int curFilesId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
			final int curTitlesId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int curDescriptionsId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int curTrackTypesId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
			// An empty name turns saving off, but a null name does not, so a null name with the
			// flag set reaches savePlaylist and ends in ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist playlist = null;
			if(cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, basePlaylistId);
            	return;
			} else if(curPlaylist != null){
				Resources rsrc = getResources();
				if(rsrc != null) {
					// The expander starts from the base playlist's id and title and copies its
					// base URL, link and info before the resource tracks are added.
					expander = new Playlist.PlaylistExpander(
						curPlaylist.id, curPlaylist.title);
					if(expander != null) {
						String[] files = rsrc.getStringArray(curFilesId);
						String[] titles = rsrc.getStringArray(curTitlesId);
						String[] descriptions = rsrc.getStringArray(curDescriptionsId);
						String[] trackTypes = rsrc.getStringArray(curTrackTypesId);
						expander.baseUrl = curPlaylist.baseUrl;
						expander.title = curPlaylist.title;
						expander.link = curPlaylist.link;
						expander.info = curPlaylist.info;
						playlist = expander.addTracks(
							files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is caught here, after the work, and
			// reported in place of the result.
			if(expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, basePlaylistId);
            	return;
           }
           // EXPANDED is stored before any save, so an expand-and-save request ends at SAVED or
           // ERROR_SAVING.
           if(playlist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(curPlaylist);
               broadcastPlaylistExpanded(playlist);
            	if(saveAfterExpanding) {
            		savePlaylist(playlist, filename);
            	} 
           } else {
           		setStatus(PlaylistStatus.ERROR_EXPANDING);
              	broadcastError(null, basePlaylistId);
           }
       } else if((getActionPrefix() + "action.SAVE").equals(action)) {
    	 		// Saves whatever loadedPlaylist holds; with none, savePlaylist ends in
    	 		// ERROR_SAVING.
    	 		setStatus(PlaylistStatus.SAVING);
    	 		Playlist playlist  = loadedPlaylist;
				final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
         } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
        }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the request already running instead of waiting behind it; the CANCEL intent is still
		// queued and does nothing in onHandleIntent.
		if(intent !=null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }

	private void savePlaylist(Playlist playlist, String filename) {
        // Any absent input fails before SAVING is set.
        if(playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
        }
    	setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so onDestroy and a CANCEL see the save's loader, not
		// the one left by an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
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
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before sending, so receivers that call getLoadedPlaylist see the
		// new one.
		setLoadedPlaylist(playlist);
		broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
		broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist == null) return;
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// As with a load, the static playlist is replaced before receivers are told.
		loadedPlaylist = playlist;
		broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Always carries the status name; the file name and playlist id are added only when given, so
	 * receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) broadcast.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
