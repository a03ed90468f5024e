/*
 * Loads a playlist file, expands an already loaded playlist with tracks from string-array
 * resources, or saves it. As an IntentService, it handles one queued intent at a time on its
 * worker thread and reports each outcome as a local broadcast. The last loaded or expanded
 * playlist lives in a static field. EXPAND and SAVE work on that field, and other code reads it
 * through getLoadedPlaylist. Every status change goes both to a volatile field and to shared
 * preferences, so the static helpers can ask from any Context whether work is in progress. A
 * CANCEL intent is acted on at once on the main thread, flagging the service and the running
 * loader or expander so the worker reports a cancelled status.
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

public class Radio257491_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance. It is set by a successful load, by an
	 * expansion (replaced by the expanded playlist) and by setLoadedPlaylist, and it is the input
	 * of both EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = 
		BROADCAST_ACTION_PREFIX + "ERROR";
	static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four extras carry resource ids of string arrays. A missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
		"extra.PLAYLIST_ID";
	/**
	 * Carries the name of a PlaylistStatus constant, read back from the status field when the
	 * broadcast is built.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257491."
		+ "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
		"com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257491."
		+ "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257491."
		+ "PlaylistManager.action.CANCEL";
	/**
	 * Equals ACTION_PREFIX without its trailing dot.
	 */
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, 
			ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns loader and expander, while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set, it stays true for the life of this service instance, so every LOAD or EXPAND
	 * handled afterwards by the same instance reports a cancelled status.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
 	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257491_PlaylistManager.class);	
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio257491_PlaylistManager() 
	{
		super("Radio257491_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		Radio257491_PlaylistManager.loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// The loader is not cancelled while saving, because savePlaylist reuses the loader field
		// for the save in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) 
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread. Handling it
			// in onHandleIntent would leave it queued behind the work it means to stop.
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelRequested = true;
				if (loader != null) 
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, which has no branch
		// for CANCEL and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// This local variable shadows the static field. The static field is updated
					// only inside broadcastPlaylistLoaded.
					Playlist loadedPlaylist = loadPlaylistFile(filename, maxAge);
					// Cancellation is checked after loading and wins over any result. A playlist
					// read just before the cancel is then dropped and an error is broadcast with a
					// CANCELLED_LOADING status.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (null == loadedPlaylist)
					{
						// A null result without cancellation means loadPlaylistFile set a status
						// such as STALE, NOT_FOUND or ERROR_LOADING. That status travels in
						// EXTRA_STATUS so receivers can tell the cases apart.
						Intent localIntent = new Intent();
						localIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					} 
					else 
					{
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist left by an earlier LOAD or expansion. Without one, it
				// reports ERROR_EXPANDING at once.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
				boolean saveAfterExpansion = false;
				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false)) 
				{
					saveAfterExpansion = true;
				}

				if (cancelRequested) 
				{
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 
				else 
				{
					Resources res = getResources();
					if (res != null) 
					{
						expander = new Playlist.PlaylistExpander(basePlaylist.id,
								basePlaylist.title);
						if (expander != null) 
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// The expanded playlist keeps the base playlist's id, title, author,
							// image, description and genre. Only the tracks come from the resource
							// arrays.
							expander.author = basePlaylist.author;
							expander.image = basePlaylist.image;
							expander.description = basePlaylist.description;
							expander.genre = basePlaylist.genre;
							expandedPlaylist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} 
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the base playlist, not the expanded one.
					// broadcastPlaylistExpanded then makes the expanded playlist the static loaded
					// one.
					AudioService.onPlaylistExpanded(basePlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpansion) 
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// This saves whatever the static field holds. If no playlist has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * ContextWrapper, even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) 
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{	
			try 
			{
				// The current time is taken before loading and compared with the loader's
				// timestamp. With maxAge 86,400,000 ms, a file stamped 25 hours earlier gives
				// fileAge 90,000,000 > maxAge, so the status is STALE and null is returned. A
				// timestamp in the future gives a negative age, which is also STALE.
				long modificationTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail sets no status here, leaving LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					long fileAge = modificationTime - loader.timestamp;
					if (maxAgeMillisecs > 0
							&& (fileAge < 0 || fileAge > maxAgeMillisecs)) 
					{
						setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// The more specific FileNotFoundException has to be caught before IOException, or
				// it would fall into the generic ERROR_LOADING branch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean saved = false;
		if (!(playlist == null || filename == null || "".equals(filename))) 
		{
			// SAVING is set again here because the expand path arrives with status EXPANDED. It
			// must be SAVING so onDestroy leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) 
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				saved = false;
			}
		}
		// Null playlist, null or empty filename, and IOException all end here with a single error
		// broadcast.
		if (!saved) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) 
	{
		if (playlist != null) 
		{
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// This is the only place a LOAD result becomes the shared static playlist.
			loadedPlaylist = playlist;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) 
	{
		if (playlist != null) 
		{
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus first, as every caller
		// does.
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null ) 
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void setStatus(PlaylistStatus value) 
	{
		status = value;
		// commit writes synchronously, so the persisted status is up to date before any broadcast
		// that follows.
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefName, PlaylistStatus state) 
	{
		SharedPreferences settings = getSharedPreferences(
				SHARED_PREFERENCES_NAME, 0);

		if (settings != null) 
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) 
			{
				editor.putString(prefName, state.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, 0);

		if (settings != null && settings.contains(PREF_STATUS)) 
		{
			// Reads UNKNOWN when no status has been stored yet. The stored value is a constant
			// name written by saveStatus.
			retval = PlaylistStatus.valueOf(settings
					.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return retval;
	}

	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}
}
