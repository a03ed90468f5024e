/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus four string-array resources, SAVE writes the current
 * playlist, and CANCEL stops the job in progress. Each step records its progress through
 * setStatus, which keeps the status in a field and in private shared preferences so that the
 * static readStatus helpers can see it from other components. Results go out as local broadcasts
 * whose actions begin with ACTION_PREFIX. The loaded or expanded playlist is held in the static
 * currentPlaylist, so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist call.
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

public class Radio257547_PlaylistManager extends IntentService {

	/**
	 * Only a CANCEL intent in onStartCommand sets this, on the main thread, and the worker thread
	 * reads it, hence volatile; nothing here clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the current job are kept so that onStartCommand and onDestroy can
	 * mark them cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The last status this instance set; broadcastError and the not-loaded broadcast copy its
	 * name, and onDestroy checks it so that a save can finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The trailing dot lets action suffixes follow directly; readStatus and saveStatus drop that
	 * last character to name the preferences file.
	 */
	private static final String ACTION_PREFIX
		= "com.welletec.biblia.nvi.emportugues.Radio257547.PlaylistManager.";
	
	public Radio257547_PlaylistManager() {

		super("Radio257547_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i =new Intent(ACTION_LOAD,null,context,Radio257547_PlaylistManager.class);
		i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);		
		i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return i;
	}
	
	/**
	 * Returns the playlist read from fileName and sets FRESH, or returns null; in that case the
	 * status tells onHandleIntent why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled loader leaves the status at LOADING and a failed one sets
				// ERROR_LOADING; onHandleIntent decides what to report.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with maxAge 86400000 (24 hours) and a file stamped 25 hours
					// before now, time is 90000000, which is over maxAge, so the result is STALE;
					// a timestamp later than now gives a negative time and is also STALE.
					long time = now - loader.timestamp;
					// a maxAge of 0 or less disables the staleness check
					if (maxAge > 0 && (time < 0  || time > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it in currentPlaylist and broadcasts it.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads what saveStatus stored in the same preferences file and gives UNKNOWN when no status
	 * was ever written; any ContextWrapper can call it while the service runs.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =  context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix(){
		
		return ACTION_PREFIX;
	}

	/**
	 * Supplies the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist){

		Radio257547_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * With no playlist, or a null or empty name, it ends with ERROR_SAVING and an error broadcast;
	 * otherwise SAVING comes before the write, followed by SAVED and PLAYLIST_SAVED, or by
	 * ERROR_SAVING and an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader means onDestroy now sees this saver, which it leaves alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
		}
	}
	
	/**
	 * Each change goes to both the field and preferences so that readStatus elsewhere sees the
	 * same value; commit in saveStatus writes synchronously, before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs =  getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The status name lets receivers tell which step failed; the file name and the playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playListId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playListId != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}

	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	
	PlaylistStatus status = readStatus(context);
	
	return status == PlaylistStatus.SAVING
	|| status == PlaylistStatus.EXPANDING;
	
}

	@Override
	public void onCreate() {

		super.onCreate();
		
		// Set before any intent is handled, because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread for each queued intent in turn, so LOAD,
	 * EXPAND and SAVE never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 24*3600000 ms, which is 24 hours; createLoadIntent
				// always sets 0.
				final long maxAge = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",24*3600000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// A cancel seen after the load overrides its outcome, and CANCELLED_LOADING is
				// reported even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName,null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Storing the playlist here makes it the input of later EXPAND and SAVE
						// intents.
						currentPlaylist = playlist;
						resultIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",fileName);
						resultIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					Intent errorIntent = new Intent();
					errorIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
					errorIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(errorIntent);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Without a currentPlaylist from an earlier LOAD or setCurrentPlaylist, the
					// job ends with ERROR_EXPANDING.
					Playlist originalPlaylist = currentPlaylist;
					if (originalPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,null);
						return;
					}
					String originalPlaylistId = originalPlaylist.id;
					// Each id names a string-array resource, and the four arrays are passed side
					// by side to addTracks.
					int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
					// This needs the SAVE_AFTER_EXPANDING extra and a name other than empty; a
					// null name still passes the check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName) 
					&& intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the original id and title and copies its author,
							// image, description and category before the resource tracks are
							// added.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = originalPlaylist.author;
								expander.image = originalPlaylist.image;
								expander.description = originalPlaylist.description;
								expander.category = originalPlaylist.category;
								expanded = expander.addTracks(fileNames,titles,descriptions,trackTypes).build();
							}
						}
					}
					// A CANCEL that arrives during addTracks or build marks the expander
					// cancelled, and that overrides any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (expanded != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original, so a later SAVE writes
							// the expanded one; the save after expanding runs only after this
							// broadcast.
							currentPlaylist = expanded;
							resultIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",expanded.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (saveAfter) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalPlaylistId);
					}
				} else {
					// Writes whatever currentPlaylist holds; if it holds nothing, savePlaylist
					// reports ERROR_SAVING.
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						final String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
						Playlist playlist = getCurrentPlaylist();
						savePlaylist(playlist,fileName);
					} else {
						if (ACTION_CANCEL.equals(action)) {
							// cancellation is handled in onStartCommand
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so that
	 * CANCEL can reach a job already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by this call, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private static Playlist currentPlaylist;
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	}
