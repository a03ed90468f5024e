/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved file through
 * Playlist.PlaylistLoader and may reject it as stale, SAVE writes the playlist held in the static
 * loadedPlaylist, and EXPAND builds a new playlist from that same static playlist plus four
 * string-array resources, then may save it. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so other components can poll it through the static helpers, and
 * each outcome is announced by a local broadcast. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander while the worker thread is still busy.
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

public class Radio257478_PlaylistManager extends IntentService
{
	// Intent actions
	private static final String _ACTION_PREFIX
			= "com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.";
	public static final String
			ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = _ACTION_PREFIX + "action.SAVE",
			ACTION_LOAD = _ACTION_PREFIX + "action.LOAD",
			ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Returned with its trailing dot, so callers can append a suffix and match the action names
	 * built from it.
	 */
	public static String getActionPrefix()
	{
		return _ACTION_PREFIX;
	}
	
	// Intent extra key names
	public static final String
			TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
			FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
			DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
			SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
			STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS",
			PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	// Intent broadcast action names
	private static final String _BROADCAST_PREFIX
			= "com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.";
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them; each
	 * carries CATEGORY_DEFAULT.
	 */
	public static final String
			PLAYLIST_LOADED = _BROADCAST_PREFIX + "PLAYLIST_LOADED",
			PLAYLIST_NOT_LOADED = _BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			PLAYLIST_EXPANDED = _BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			PLAYLIST_SAVED = _BROADCAST_PREFIX + "PLAYLIST_SAVED",
			ERROR = _BROADCAST_PREFIX + "ERROR";
	
	// Status is kept here, and in SharedPreferences
	private static final String SHARED_PREFS_NAME = _ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1);
	/**
	 * Key under which setStatus stores the enum name, in a prefs file named after the action
	 * prefix without its trailing dot.
	 */
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	// If another activity wants to use the loaded Playlist after its been broadcast,
	// the loaded Playlist is kept here.
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Static so the playlist outlives this service instance, which ends once its queue drains;
	 * SAVE and EXPAND both take their input from here.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Assigned in onCreate, before any intent is handled; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Gives UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Status is read from SharedPreferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds the LOAD intent with this class as its explicit component but does not start it.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// load from saved file; a max age of 0 means the saved file never goes stale
		final Intent service = new Intent(Radio257478_PlaylistManager.ACTION_LOAD,
				null, context, Radio257478_PlaylistManager.class);
		
		service.putExtra(Radio257478_PlaylistManager.FILENAME, filename);
		service.putExtra(Radio257478_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		
		return service;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Loading/Saving/Expanding task state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by CANCEL it stays true for this instance, so every later LOAD or EXPAND it handles
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio257478_PlaylistManager()
	{
		super("Radio257478_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before super queues the intent; a CANCEL queued behind a busy worker would
		// arrive only after the task it targets, so it acts here and is still queued, reaching the
		// empty branch in onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// cancel loading/saving task if there is one
				if (loader != null)
				{
					// loadPlaylist reads this state back through isCancelled after the blocking
					// load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel expanding task if there is one
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// stop any loader task if it's running
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// stop any expander task if it's running
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
	 * playlist in a loader and saves synchronously, ending as SAVED with PLAYLIST_SAVED or
	 * ERROR_SAVING with ERROR.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// check that args are valid
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// indicate saving in progress
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename); // blocking call
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Gives null on cancel, failure, staleness, a missing file or an I/O error, and sets a status
	 * for each of these except a plain cancel. Age example: with the 86,400,000 ms default, a file
	 * stamped 2 hours ago has age 7,200,000 and is kept, while one stamped 25 hours ago has
	 * 90,000,000 and is STALE; a timestamp later than now gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxTrackedAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		
		Playlist loadedPlaylist = null;
		try
		{
			// Taken before the blocking load, so the time spent loading does not count toward the
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename); // blocking call
			if (loader.isCancelled() || loader.hasFailed())
			{
				// cancelled or failed
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// After a cancel alone the status stays LOADING here; onHandleIntent then changes
				// it to CANCELLED_LOADING.
				return null;
			}
			
			// Build a Playlist object
			boolean keepIt = true;
			final long ageMillis = now - loader.timestamp;
			if (maxTrackedAgeMillis > 0)
			{
				if (ageMillis < 0 || ageMillis > maxTrackedAgeMillis)
				{
					// discard out-of-date playlist
					setStatus(PlaylistStatus.STALE);
					keepIt = false;
				}
			}
			
			if (keepIt)
			{
				loadedPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			
			return loadedPlaylist;
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	/**
	 * Intents reach this method one at a time on the worker thread, so only one load, save or
	 * expand runs at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Check intent action
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(FILENAME);
				// 86,400,000 ms is 24 hours, used when the extra is absent; createLoadIntent
				// passes 0, which skips the age check.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander check covers an expander left from an earlier EXPAND that was
					// cancelled in this same instance.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// create and broadcast an Intent
						if (playlist != null)
						{
							Intent intentBroadcast;
							intentBroadcast = new Intent();
							intentBroadcast.setAction(PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver can fetch the playlist itself
							// through getLoadedPlaylist; the broadcast carries only the filename
							// and id.
							setLoadedPlaylist(playlist);
							intentBroadcast.putExtra(FILENAME, filename);
							intentBroadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					}
					else
					{
						Intent intentBroadcast;
						intentBroadcast = new Intent();
						intentBroadcast.setAction(PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status that loadPlaylist left (NOT_FOUND, STALE, ERROR_LOADING)
						// tells receivers why nothing was loaded.
						intentBroadcast.putExtra(STATUS, status.name());
						intentBroadcast.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				final Playlist currPlaylist = loadedPlaylist;
				final String saveAsFilename = intent.getStringExtra(FILENAME);
				savePlaylist(currPlaylist, saveAsFilename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the bundled playlist
				final Playlist bundledPlaylist = loadedPlaylist;
				if (bundledPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that every later error broadcast can name the source playlist.
				final String bundledId = bundledPlaylist.id;
				// An absent extra gives 0, which is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int
						titlesResID = intent.getIntExtra(TITLES_RES_ID, 0),
						filesResID = intent.getIntExtra(FILES_RES_ID, 0),
						descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0),
						trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String saveAsFilename = intent.getStringExtra(FILENAME);
				boolean saveAfterExpanding = false;
				// The SAVE_AFTER_EXPANDING flag is read only when the filename is not the empty
				// string.
				if (!"".equals(saveAsFilename))
				{
					saveAfterExpanding = intent
							.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				// If cancelled before expanding
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, bundledId);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						// The expander starts from the bundled playlist's id and title; the four
						// arrays are passed to addTracks in the order files, titles, descriptions,
						// track types.
						expander = new Playlist.PlaylistExpander(bundledPlaylist.id, 
								bundledPlaylist.title);
						if (expander != null)
						{
							String[] resFiles = res.getStringArray(filesResID);
							String[] resTitles = res.getStringArray(titlesResID);
							String[] resDesc = res.getStringArray(descriptionsResID);
							String[] resTrackTypes = res.getStringArray(trackTypesResID);
							// copy relevant data from the loaded playlist
							expander.description = bundledPlaylist.description;
							expander.source = bundledPlaylist.source;
							expander.creator = bundledPlaylist.creator;
							expander.annotation = bundledPlaylist.annotation;
							expandedPlaylist = expander
									.addTracks(resFiles, resTitles, resDesc, resTrackTypes).build();
						}
					}
				}
				// if task was cancelled during expansion
				if (expander != null && expander.isCancelled())
				{
					// indicate cancel
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, bundledId);
				}
				else
				{
					// if playlist was expanded
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the bundled playlist, not the expanded one.
						AudioService.onPlaylistExpanded(bundledPlaylist);
						// create and broadcast an Intent
						if (expandedPlaylist != null)
						{
							Intent intentBroadcast;
							intentBroadcast = new Intent();
							intentBroadcast.setAction(PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the static playlist, so a later SAVE writes the expanded
							// version.
							setLoadedPlaylist(expandedPlaylist);
							intentBroadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						if (saveAfterExpanding)
						{
							// This save sends its own PLAYLIST_SAVED or ERROR after
							// PLAYLIST_EXPANDED and leaves the status at SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					}
					else
					{
						// playlist failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, bundledId);
					}
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus in other components sees the change at once;
	 * broadcastError reads the field, so setStatus must run before it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(SHARED_PREFS_KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(Radio257478_PlaylistManager.FILENAME, filename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	
	/**
	 * STATUS is always included; the filename and the playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String sourcePlaylistId)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(STATUS, status.name());
		if (filename != null)
		{
			intentBroadcast.putExtra(FILENAME, filename);
		}
		if (sourcePlaylistId != null)
		{
			intentBroadcast.putExtra(PLAYLIST_ID, sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
	}
}
