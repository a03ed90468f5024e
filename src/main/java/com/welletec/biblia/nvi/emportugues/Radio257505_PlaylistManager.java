/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can poll it through the static helpers. Results go out as local broadcasts
 * (loaded, not loaded, expanded, saved or error), each carrying the status. The current playlist
 * lives in a static field that the load and expand broadcasts replace just before sending. Cancel
 * requests are handled on the main thread in onStartCommand, which flips flags on the loader and
 * expander the worker is using.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257505_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names start with this string, but the extra keys use a shorter prefix
	 * without the radio part, so this prefix cannot build them.
	 */
	public static String getPrefix()
	{
		return "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.";
	}

	/*
	 * Local Broadcasts
	 */
	private static final String PLAYLIST_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_EXPANDED = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ERROR = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.ERROR";


	/*
	 * Actions
	 */

	private static final String ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.action.SAVE";
	
	/**
	 * Acted on only in onStartCommand; the intent still reaches onHandleIntent afterwards but
	 * matches no branch there.
	 */
	private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.action.CANCEL";

	/*
	 * Intent Extras
	 */
	private static final String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Keys for storing preferences.
	 */
	private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every instance and by callers through getLoadedPlaylist; load and expand replace
	 * it, and save reads it.
	 */
	private static Playlist loadedPlaylist;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio257505_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started this way
		// accept data of any age; without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand on the main thread and read by the worker, hence volatile. It is never
	 * cleared, so after one cancel every later load or expand this instance handles ends as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Kept in fields so a cancel or onDestroy can reach the objects the worker is using;
	 * savePlaylist reuses this field for its saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the copy written by storeStatus, so it works from any component, even with no service
	 * running. A missing key gives UNKNOWN, and the stored text must be a PlaylistStatus constant
	 * name for valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			String stored = preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stored);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	public Radio257505_PlaylistManager()
	{
		super("Radio257505_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get a handle to the LocalBroadcastManager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
			// still busy with an earlier intent instead of waiting in the queue behind it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Try to shutdown the loader and the expander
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
		// Passed on even for a cancel, so IntentService still queues the intent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Try to shutdown the loader unless it is saving
		if (status != PlaylistStatus.SAVING)
		{
			// A saving loader is spared so that stopping the service does not cut off a save in
			// progress.
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// get the requested action
			final String action = intent.getAction();

			// load the playlist
			if (ACTION_LOAD.equals(action))
			{
				// Set first so that isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day (24 × 60 × 60 × 1000). It applies only when the extra is
				// absent, since createLoadIntent always puts 0.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist newlyLoadedPlaylist = null;

				if (filename == null || filename.equals(""))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				newlyLoadedPlaylist = loadPlaylist(filename, maxAgeMS);
				// A cancelled loader makes loadPlaylist return null with status still LOADING, so
				// this check must come before the null test to report CANCELLED_LOADING rather
				// than PLAYLIST_NOT_LOADED. The expander test also fires if an earlier expand in
				// this instance was cancelled.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					// loading or expanding was cancelled
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newlyLoadedPlaylist != null)
				{
					// we succeeded in loading
					broadcastPlaylistLoaded(filename, newlyLoadedPlaylist);
				}
				else
				{
					// EXTRA_STATUS carries the reason for the failure: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent statusIntent = new Intent();
					statusIntent.setAction(PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_STATUS,
							this.status.name());
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					//broadcast this information
					broadcastManager.sendBroadcast(statusIntent);
				}
			}
			// expand the currently loaded playlist
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist newlyLoadedPlaylist = null;
				// Expansion builds on the playlist left by a previous load or expand; with none,
				// it fails at once.
				Playlist loaded = getLoadedPlaylist();
				if (loaded == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding so that error broadcasts name the original playlist.
				String id = loaded.id;
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				boolean save = (intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				// Only an empty filename drops the save. A null one keeps it set, and savePlaylist
				// then ends with ERROR_SAVING.
				if ("".equals(filename))
				{
					save = false;
				}
				if (cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before the arrays are read, so a cancel arriving
						// during addTracks or build can reach it.
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (expander != null)
						{
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the loaded one's id, title, author,
							// info, description and image; only the tracks come from the four
							// string-array resources.
							expander.author = loaded.author;
							expander.info = loaded.info;
							expander.description = loaded.description;
							expander.image = loaded.image;
							// Expand the playlist
							newlyLoadedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the null test so that a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					// expanding was cancelled
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (newlyLoadedPlaylist != null)
				{// we succeeded in expanding
					updateStatus(PlaylistStatus.EXPANDED);
					// hand the playlist as it was before expanding to the audio service
					AudioService.onPlaylistExpanded(loaded);
					// Broadcasting replaces the static playlist, so AudioService has to be given
					// the old one before this call.
					broadcastPlaylistExpanded(newlyLoadedPlaylist);
					// If we're set to save, then do so
					if (save)
					{
						// Status then moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, with a broadcast for the end result.
						savePlaylist(newlyLoadedPlaylist, filename);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			}
			// save the currently loaded playlist
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				Playlist loaded = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null playlist or a missing filename is turned into ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(loaded, filename);
			}
		}
	}

	/**
	 * Returns null when the data is stale, not found, failed, cancelled or unreadable, and the
	 * status records which. After a cancel the status is left at LOADING; after hasFailed() it
	 * is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist newlyLoadedPlaylist = null;

		// Stored in the field before load starts so that onStartCommand can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load so that the time spent loading does not count toward the
				// data's age.
				long before = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() == false && loader.hasFailed() == false)
				{
					// check the age of the data we have
					long loaderTimestamp = loader.timestamp;
					long age = before - loaderTimestamp;
					// Example: before 1,000,000 and timestamp 900,000 give an age of 100,000,
					// which is fresh under a one-day limit. A timestamp later than before gives a
					// negative age, which counts as stale. A maxAgeMS of 0 or less skips the
					// check.
					if (maxAgeMS > 0
							&& (age < 0 || age > maxAgeMS))
					{
						// the data is too old - abort
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					newlyLoadedPlaylist = loader.read(this);
					updateStatus(PlaylistStatus.FRESH);
					// A cancel arriving after this point still makes onHandleIntent report
					// CANCELLED_LOADING, even though AudioService already has the playlist.
					AudioService.onPlaylistLoaded(newlyLoadedPlaylist);
				}
				else if (loader.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (IOException e)
			{
				// A missing file is reported as NOT_FOUND with no stack trace; any other I/O error
				// becomes ERROR_LOADING.
				if (e instanceof FileNotFoundException)
				{
					updateStatus(PlaylistStatus.NOT_FOUND);
				}
				else
				{
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return newlyLoadedPlaylist;
	}

	private void savePlaylist(Playlist loaded, String filename)
	{
		if (loaded == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again because the expand path calls this without going through the ACTION_SAVE
		// branch; it also makes onDestroy spare the loader.
		updateStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist and replaces the field, so a later cancel targets this
		// save's loader.
		loader = new Playlist.PlaylistLoader(loaded);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps two copies in step: the field, which broadcasts read for EXTRA_STATUS, and the stored
	 * copy, which readStatus reads. Every status change must go through here.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		// Create an Intent...
		Intent broadcastIntent = new Intent();
		// ...give it the PLAYLIST_LOADED action...
		broadcastIntent.setAction(PLAYLIST_LOADED);
		// ...give it the DEFAULT category so it can receive the Intent...
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so that receivers calling getLoadedPlaylist get the playlist named by
		// EXTRA_PLAYLIST_ID.
		setLoadedPlaylist(playlist);
		// ...add the filename and the playlist's unique ID so that
		// it can be checked
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		// ...and finally broadcast this information
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setLoadedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first. The filename and
	 * id extras are added only when non-null, so receivers must allow either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,	this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
