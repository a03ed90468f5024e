/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and checks its age. The result is kept in the static loadedPlaylist. An
 * expand builds a larger playlist from four resource string arrays on top of that kept playlist
 * and can save it. A save writes the kept playlist. Each step records a PlaylistStatus in the
 * volatile field and in shared preferences, so other components can poll it through the static
 * readStatus and is... helpers.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257529_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_PFX= "com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager";
	
	public static final String ACTION_LOAD= ACTION_PFX+".action.LOAD";
	public static final String ACTION_CANCEL= ACTION_PFX+".action.CANCEL";
	public static final String ACTION_SAVE= ACTION_PFX+".action.SAVE";
	public static final String ACTION_EXPAND= ACTION_PFX+".action.EXPAND";

	// Extras
	private static final String EXTRA_PFX= "com.welletec.biblia.nvi.emportugues.PlaylistManager";

	/**
	 * Extras use EXTRA_PFX, which differs from the prefix used for actions and broadcasts, so
	 * receivers must use these constants rather than building names from getActionPrefix.
	 */
	public static final String EXTRA_FILENAME= EXTRA_PFX+".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PFX+".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID= EXTRA_PFX+".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID= EXTRA_PFX+".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PFX+".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PFX+".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PFX+".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS= EXTRA_PFX+".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID= EXTRA_PFX+".extra.PLAYLIST_ID";

	// Broadcast-Intent Actions
	public static final String BROADCAST_PFX= ACTION_PFX;

	public static final String BROADCAST_PLAYLIST_LOADED= BROADCAST_PFX+".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PFX+".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR= BROADCAST_PFX+".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED= BROADCAST_PFX+".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PFX+".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Used when a load intent has no EXTRA_MAX_AGE_MILLISECS: one day, so a file loaded 2 hours
	 * ago (age 7,200,000 ms) counts as fresh.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS= DateUtils.DAY_IN_MILLIS;
	
	/**
	 * The shared preferences file is named with the action prefix string, and it holds a single
	 * STATUS entry.
	 */
	private static final String PREFERENCES_PFX= ACTION_PFX;
	private static final String KEY_STATUS_VALUE= "STATUS";
	
	/**
	 * Static, so it outlives any one service instance. broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLoadedPlaylist write it; expand and save read it.
	 */
	private static Playlist loadedPlaylist= null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so it also applies to any later request
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Ends with a dot. Because BROADCAST_PFX equals ACTION_PFX, every action and broadcast name
	 * above starts with this string.
	 */
	public static String getActionPrefix() {
		return ACTION_PFX+".";
	}
	
	public Radio257529_PlaylistManager() {
		super("Radio257529_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager, so they rely on onCreate having run first.
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save, with status SAVING, is not flagged here. A running
		// expander is always cancelled.
		if (PlaylistStatus.SAVING!=status
				&& null!=loader
				&& (loader.isPending() || loader.isRunning())) {
			loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null!=expander
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here on the main thread because onHandleIntent takes requests in
		// order: a queued cancel would only be reached after the running load or expansion had
		// finished.
		if (null!=intent
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled= true;
			if (null!=loader) {
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null!=expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null!=intent) {
			final String action= intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so isBusyLoading is already
				// true at this point.
				setStatus(PlaylistStatus.LOADING);
				String filename= intent.getStringExtra(EXTRA_FILENAME); 
				long maxAgeMillis= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null filename is broadcast without EXTRA_FILENAME, because broadcastError
				// skips null values.
				if (null==filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// This local shadows the static loadedPlaylist. The static value is only
					// replaced inside broadcastPlaylistLoaded, after the cancel checks pass.
					Playlist loadedPlaylist= loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag discards the result and overwrites the status left by
					// loadPlaylist, even FRESH, with CANCELLED_LOADING.
					if (!cancelled
							&& (null==loader || !loader.isCancelled())
							&& (null==expander || !expander.isCancelled())) {
						if (null!=loadedPlaylist) {
							broadcastPlaylistLoaded(filename, loadedPlaylist);
						} else {
							// EXTRA_STATUS tells why there is no playlist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent= new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist kept by an earlier load or expansion. Without one it
				// fails with ERROR_EXPANDING and no filename or id.
				Playlist oldPlaylist= loadedPlaylist;
				if (null==oldPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldPlaylistId= oldPlaylist.id; 
					int filesResourceId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename= intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean dumpResult= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist= null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources res= this.getResources();
						if (null!=res) {
							// The expander takes the old playlist's id and title. The lines below
							// copy its creator, info, annotation and image before the tracks from
							// the four arrays are added.
							expander= new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (null!=expander) {
								final String[] files= res.getStringArray(filesResourceId);
								final String[] titles= res.getStringArray(titlesResourceId);
								final String[] descriptions= res.getStringArray(descriptionsResourceId);
								final String[] trackTypes= res.getStringArray(trackTypesResourceId);
								expander.creator= oldPlaylist.creator;
								expander.info= oldPlaylist.info;
								expander.annotation= oldPlaylist.annotation;
								expander.image= oldPlaylist.image;
								newPlaylist= expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after the build, so it wins even when a new playlist
					// was produced.
					if (null!=expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (null!=newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist. loadedPlaylist still holds it until
						// broadcastPlaylistExpanded replaces it on the next step.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (null!=newPlaylist) {
							broadcastPlaylistExpanded(newPlaylist);
						}
						// Receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED. The status then
						// moves through SAVING to SAVED or ERROR_SAVING.
						if (dumpResult) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment. A null playlist or a null or
				// empty filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) { 
				// Do nothing here
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step. The field feeds EXTRA_STATUS in broadcasts, and
	 * the stored copy is what readStatus sees.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status= status;
		putStatus(KEY_STATUS_VALUE, status);
	}
	
	private void putStatus (String key, PlaylistStatus status) {
		SharedPreferences sPrefs= this.getSharedPreferences(PREFERENCES_PFX,0);
		if (null!=sPrefs) {
			SharedPreferences.Editor prefsEditor= sPrefs.edit();
			if (null!=prefsEditor) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. Otherwise it returns the last stored status,
	 * even one from an earlier service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result= PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs= contextWrapper.getSharedPreferences(PREFERENCES_PFX,0);
		if (null!=sPrefs && sPrefs.contains(KEY_STATUS_VALUE)) {
			result= PlaylistStatus.valueOf(sPrefs.getString(KEY_STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The time is taken before load, so age is measured from load start to loader.timestamp. With
	 * maxAgeMillis 0 or less, any age is accepted. A timestamp in the future gives a negative age
	 * and STALE. A cancelled load that did not fail returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result= null;
		loader= new Playlist.PlaylistLoader();
		if (null!=loader) {
			try {
				long now= System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age= (now-loader.timestamp);
					if (maxAgeMillis<=0 || (age>=0 && age<=maxAgeMillis)) {
						result= loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists. A stale file returns
						// null without being read.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean result= null!=playlist && null!=fileName && !"".equals(fileName);
		if (result) { 
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field. A cancel request therefore flags this saver too,
			// while onDestroy leaves it alone during SAVING.
			loader= new Playlist.PlaylistLoader(playlist);
			result= null!=loader;
			if (result) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					result= false;
				}
			}
		}
		if (!result) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
		}
	}
	
	private void broadcastSaved (String fileName) {
		Intent intent= new Intent();
		intent.setAction(Radio257529_PlaylistManager.BROADCAST_PLAYLIST_SAVED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio257529_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status travels as the reason, for example ERROR_SAVING or CANCELLED_EXPANDING.
	 * The filename and id are added only when not null.
	 */
	private void broadcastError (String fileName, String playlistId) {
		Intent intent= new Intent();
		intent.setAction(Radio257529_PlaylistManager.BROADCAST_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio257529_PlaylistManager.EXTRA_STATUS, status.name());
		if (null!=fileName) {
			intent.putExtra(Radio257529_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (null!=playlistId) {
			intent.putExtra(Radio257529_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Besides broadcasting, this makes result the kept playlist that later expand and save
	 * requests use.
	 */
	private void broadcastPlaylistLoaded(String inputFilePathOrUriString, Playlist result) {
		Intent intent= null;
		if (null!=result) {
			// Broadcast PLAYLIST_LOADED intent
			intent= new Intent();
			intent.setAction(Radio257529_PlaylistManager.BROADCAST_PLAYLIST_LOADED); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist= result;
			intent.putExtra(Radio257529_PlaylistManager.EXTRA_FILENAME, inputFilePathOrUriString);
			intent.putExtra(Radio257529_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (null!=expandedPlaylist) {
			// Broadcast PLAYLIST_EXPANDED intent
			Intent intent= new Intent();
			intent.setAction(Radio257529_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the kept playlist before receivers hear about it.
			loadedPlaylist= expandedPlaylist;
			intent.putExtra(Radio257529_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file found and loaded
	 * is accepted as FRESH.
	 */
	static Intent createLoadIntent(Context c, String inputFilePathOrUriString) {
		Intent result= new Intent(Radio257529_PlaylistManager.ACTION_LOAD, null, c, Radio257529_PlaylistManager.class); 
		result.putExtra(Radio257529_PlaylistManager.EXTRA_FILENAME, inputFilePathOrUriString);
		result.putExtra(Radio257529_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	
	/**
	 * EXPANDING counts as busy for both loading and saving, because an expansion may end with a
	 * save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status= Radio257529_PlaylistManager.readStatus(contextWrapper);
		return PlaylistStatus.LOADING==status 
			|| PlaylistStatus.EXPANDING==status;
	}
	
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status= Radio257529_PlaylistManager.readStatus(contextWrapper);
		return PlaylistStatus.SAVING==status 
			|| PlaylistStatus.EXPANDING==status;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Replaces the kept playlist without a broadcast or a status change.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist= newPlaylist;
	}

}
