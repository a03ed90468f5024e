/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * instance field and in private SharedPreferences, so static helpers such as readStatus and
 * isExpanding can report progress to other components. The last loaded or expanded playlist is
 * kept in a static field that save and expand requests read, so those requests need an earlier
 * successful load, expand or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand, setting flags that the worker checks after loading or expanding.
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
public class Radio257541_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX 						= "com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.";
	public static final String  ACTION_LOAD 						= ACTION_PREFIX + "action.LOAD";
	public static final String  ACTION_SAVE 						= ACTION_PREFIX + "action.SAVE";
	public static final String  ACTION_EXPAND 						= ACTION_PREFIX + "action.EXPAND";
	public static final String  ACTION_CANCEL 						= ACTION_PREFIX + "action.CANCEL";
	public static final String  ACTION_PLAYLIST_LOADED 				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String  ACTION_PLAYLIST_SAVED 				= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String  ACTION_PLAYLIST_EXPANDED 			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String  ACTION_PLAYLIST_NOT_LOADED 			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String  ACTION_ERROR 						= ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys use a prefix that differs from ACTION_PREFIX, so receivers must use these
	 * constants rather than build keys from getActionPrefix.
	 */
	public static final String  EXTRA_PREFIX 						= "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";
	public static final String  MSG_EXTRA_STATUS 					= EXTRA_PREFIX  + "STATUS";
	public static final String  MSG_EXTRA_PLAYLIST_ID 				= EXTRA_PREFIX  + "PLAYLIST_ID";
	public static final String  EXTRA_MAX_AGE_MILLISECS 			= EXTRA_PREFIX  + "MAX_AGE_MILLISECS";
	public static final String  EXTRA_FILENAME 						= EXTRA_PREFIX  + "FILENAME";
	public static final String  EXTRA_FILES_RES_ID 					= EXTRA_PREFIX  + "FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID 				= EXTRA_PREFIX  + "TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID 			= EXTRA_PREFIX  + "DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID 			= EXTRA_PREFIX  + "TRACK_TYPES_RES_ID";
	public static final String  EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX	+ "SAVE_AFTER_EXPANDING";
	/**
	 * Equals 86,400,000 ms and applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS
	 * extra.
	 */
	private static final int    DEFAULT_EXPIRATION_MILLISECS 		= 24 * 60 * 60 * 1000; // 1 day
	private static final String PREF_NAME 							= "com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager";
	private static final String PREF_STATUS  						= "STATUS";

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and caller in the process; set on a successful load or expand and
	 * by setCurrentPlaylist, and read by save and expand requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in fields so onStartCommand and onDestroy, which run outside the worker thread, can
	 * stop work in progress; savePlaylist puts its saving loader in the same field.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset here, so any later load or expand handled by this same instance also ends with a
	 * cancelled status.
	 */
	private volatile boolean cancelled;
//***************************************************************************************************************** Class/Static Methods
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Radio257541_PlaylistManager.ACTION_LOAD, null, context, Radio257541_PlaylistManager.class);
		// A max age of 0 makes loadPlaylist skip the freshness check, so this intent loads the
		// file whatever its age.
		result.putExtra(Radio257541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		result.putExtra(Radio257541_PlaylistManager.EXTRA_FILENAME, filename);
		return result;
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
		
		PlaylistStatus result = DEFAULT_STATUS;
		SharedPreferences    prefs = context.getSharedPreferences(Radio257541_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		// setStatus stores status.name(), so valueOf maps the string back to the same constant; a
		// missing key leaves UNKNOWN.
		if (prefs != null && prefs.contains(Radio257541_PlaylistManager.PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(Radio257541_PlaylistManager.PREF_STATUS, DEFAULT_STATUS.name()));
		return result;
	}
	public static String getActionPrefix() { return Radio257541_PlaylistManager.ACTION_PREFIX; }
	static void setCurrentPlaylist(Playlist playlist) { Radio257541_PlaylistManager.currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return Radio257541_PlaylistManager.currentPlaylist; }
	static boolean isExpanding(ContextWrapper context) {
		return (Radio257541_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = Radio257541_PlaylistManager.readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = Radio257541_PlaylistManager.readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
//***************************************************************************************************************** Private Instance Methods
	/**
	 * Constructs an instance of {@code Radio257541_PlaylistManager}.
	 */
	public Radio257541_PlaylistManager() { super("Radio257541_PlaylistManager"); }
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here because every broadcast helper sends through it; only receivers registered
		// with the local broadcast manager in this process hear the results.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy() {
		if (this.status == PlaylistStatus.SAVING || this.loader == null)
			; // don't cancel if it's in the process of saving, or hasn't been initialized yet
		else
			if (this.loader.isPending() || this.loader.isRunning()) this.loader.state = Playlist.PlaylistLoader.LoaderState.STOPPED;
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();
		
		super.onDestroy();
	}
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Load flow: status goes to LOADING, a missing filename ends in ERROR_LOADING,
			// otherwise loadPlaylist runs and its outcome is broadcast as loaded, not loaded or
			// cancelled.
			if (Radio257541_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				String   filename = intent.getStringExtra(Radio257541_PlaylistManager.EXTRA_FILENAME);
				// Gets data from the incoming Intent
				long maxAgeMillis = intent.getLongExtra(Radio257541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
															Radio257541_PlaylistManager.DEFAULT_EXPIRATION_MILLISECS);
				// If no filename specified, no load.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loadPlaylist returns because a cancel can arrive from another
					// thread at any point during the load; it takes priority, so even a playlist
					// that was read is dropped without a loaded broadcast.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					// A null result covers stale, not-found, I/O error and failed loads. The
					// status extra tells them apart.
					if (playlist == null) {
						// Broadcasts the result to interested receivers
						Intent localIntent = new Intent();
						localIntent.setAction(Radio257541_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(Radio257541_PlaylistManager.MSG_EXTRA_STATUS, this.status.name());
						localIntent.putExtra(Radio257541_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(localIntent);
					} else {
						this.broadcastPlaylistLoaded(playlist, filename);
					}
				}
					
			} else if (Radio257541_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist so onDestroy will not stop the loader;
				// savePlaylist sets it again when its inputs are valid.
				this.setStatus(PlaylistStatus.SAVING);
				
				String targetFilename = intent.getStringExtra(Radio257541_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is current in the process; with none, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(Radio257541_PlaylistManager.currentPlaylist, targetFilename);

			} else if (Radio257541_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final int NULL_RES_ID = 0;
				Playlist playlist = null;
				String   filename = null;
				Resources resources = null;
				// Expansion builds a new playlist from the current one plus tracks listed in four
				// string-array resources named by the intent extras.
				Playlist basePlaylist = Radio257541_PlaylistManager.currentPlaylist;
				// If no base playlist, then no point trying to expand
				if (basePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					// Kept so the error and cancel broadcasts below carry the base id even when no
					// expanded playlist was built.
					String baseId = basePlaylist.id;
					int    filesResId			 = intent.getIntExtra(Radio257541_PlaylistManager.EXTRA_FILES_RES_ID,			   NULL_RES_ID);
					int    titlesResId			 = intent.getIntExtra(Radio257541_PlaylistManager.EXTRA_TITLES_RES_ID,			   NULL_RES_ID);
					int    descriptionsResId	 = intent.getIntExtra(Radio257541_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 	   NULL_RES_ID);
					int    trackTypesResId		 = intent.getIntExtra(Radio257541_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 	   NULL_RES_ID);
							filename			 = intent.getStringExtra(Radio257541_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename turns autoSave off; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean autoSave			 = !"".equals(filename) && intent.getBooleanExtra(Radio257541_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this point skips the resource reads entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist == null || (resources = this.getResources()) == null)
							; // Nothing to do--playlist and resources are required
						else {
							// Stored in the field before addTracks runs so a cancel arriving
							// during the build reaches it through onStartCommand or onDestroy.
							if ((this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title)) != null) {
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								
								// Copies the base playlist's descriptive fields; its id and title
								// already went to the constructor.
								this.expander.description = basePlaylist.description;
								this.expander.annotation  = basePlaylist.annotation;
								this.expander.author      = basePlaylist.author;
								this.expander.language    = basePlaylist.language;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// As in the load branch, a cancel wins over a playlist that was built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, baseId);
						return;
					} else if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, baseId);
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the base playlist, not the expanded one,
						// before receivers get the expanded broadcast.
						AudioService.onPlaylistExpanded(basePlaylist);
						
						// This broadcast also replaces currentPlaylist with the expanded playlist,
						// so later save requests write the expanded version.
						this.broadcastPlaylistExpanded(playlist);
						
						// Saving after the broadcast means receivers see EXPANDED first, then
						// SAVING followed by a saved or error broadcast.
						if (autoSave) this.savePlaylist(playlist, filename);
					}
				}
			} else if (Radio257541_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs when the intent is delivered, before it is queued for the worker, so a cancel takes
    	// effect while an earlier request is still running in onHandleIntent.
    	if (intent != null && Radio257541_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
    		if (this.loader   != null) { this.loader.state = Playlist.PlaylistLoader.LoaderState.STOPPED; }
    		if (this.expander != null) { this.expander.cancel(); }
    		
    		// The cancel intent still goes to the superclass and is queued; onHandleIntent does
    		// nothing with it.
    		this.stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
	}
//***************************************************************************************************************** Methods for Loading Playlists
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus loadStatus = null;
		// Replaces any previous loader so cancel and destroy act on this load.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading so the age compares the loader's stored timestamp with the
				// time this request began.
				long timeStamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Returns null. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
				if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.hasFailed()) 

				return result;		// No point in continuing
				long loadTime  = this.loader.timestamp;
				// Example: maxAgeMillis 86,400,000 and a loader timestamp 7,200,000 ms before
				// timeStamp gives an age of 7,200,000, which passes and the file is read; an age
				// of 90,000,000, or a negative age from a timestamp later than timeStamp, sets
				// STALE and returns null.
				long ageMillis = timeStamp - loadTime;
				
				if (maxAgeMillis <= 0) ; // Loading ignores expiration time
				else if (ageMillis >= 0 && ageMillis <= maxAgeMillis) { // playlist exists and is not too old to use
					;
				} else {
					this.setStatus(PlaylistStatus.STALE);
					return result;
				}

				// The content is read only after the freshness check has passed.
				result = this.loader.read(this);
				this.setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears about the load before onHandleIntent checks for a cancel that
				// may discard it.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) { e.printStackTrace(); loadStatus = PlaylistStatus.ERROR_LOADING; }
			// Only the catch blocks set loadStatus, so successful, stale, failed and cancelled
			// loads keep the status set earlier.
			if (loadStatus != null) this.setStatus(loadStatus);
		}
		return result;
	}
	/**
	 * Success sets SAVED, broadcasts saved and returns early; invalid input or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Invalid playlists and filenames not allowed 
		if (p == null || filename == null || "".equals(filename))
			; // Nothing to do
		else {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field, so the SAVING check in onDestroy leaves this save running,
			// while a cancel request in onStartCommand sets its state to STOPPED regardless of
			// status.
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
//***************************************************************************************************************** Status Methods
	private void setStatus(PlaylistStatus pst) {
		// Field and preference are written together so this instance and readStatus callers agree.
		this.status = pst;
		this.putStatus(Radio257541_PlaylistManager.PREF_STATUS, pst);
	}
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences    prefs = this.getSharedPreferences(Radio257541_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
//***************************************************************************************************************** Broadcast Methods
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio257541_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio257541_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist p) {
		if (p == null) {} //nothing
		else {
			Intent intent = new Intent();
			intent.setAction(Radio257541_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver that calls getCurrentPlaylist gets the expanded
			// playlist.
			Radio257541_PlaylistManager.currentPlaylist = p;
			intent.putExtra(Radio257541_PlaylistManager.MSG_EXTRA_PLAYLIST_ID, p.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		if (p == null) {} //nothing
		else {
			Intent intent = new Intent();
			intent.setAction(Radio257541_PlaylistManager.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before the broadcast, as for expansion; only successful loads reach this
			// point.
			Radio257541_PlaylistManager.currentPlaylist = p;
			intent.putExtra(Radio257541_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Radio257541_PlaylistManager.MSG_EXTRA_PLAYLIST_ID, p.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio257541_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at send time, so every caller sets its error or cancel status first.
		intent.putExtra(Radio257541_PlaylistManager.MSG_EXTRA_STATUS, this.status.name());
		// A null filename or id is left out rather than stored as a null extra.
		if (filename   != null) intent.putExtra(Radio257541_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(Radio257541_PlaylistManager.MSG_EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
}
