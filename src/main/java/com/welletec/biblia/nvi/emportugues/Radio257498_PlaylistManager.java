/*
 * Runs load, expand and save requests for a playlist one at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent chooses the path by
 * action: LOAD reads a stored playlist and checks its age, EXPAND builds a new playlist from four
 * string-array resources using the static currentPlaylist as its template, and SAVE writes
 * currentPlaylist to a file. Every step records its PlaylistStatus both in the status field, which
 * goes into broadcasts, and in shared preferences, which other components read through readStatus
 * and the isX helpers. CANCEL is handled in onStartCommand on the main thread, which sets flags
 * that the worker checks between steps.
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

public class Radio257498_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.";

	private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 ms. It is used as the maximum age only when a LOAD intent has no max-age
	 * extra, and createLoadIntent always supplies one.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while
	 * onHandleIntent uses it on the worker thread. The same applies to playlistBuilder and
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Only onStartCommand sets this, and only to true. A LOAD that finishes after it is set is
	 * reported as CANCELLED_LOADING, and an EXPAND checks it before building.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Serves as the template for EXPAND and the source for SAVE. It is replaced by each successful
	 * LOAD or EXPAND before the broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates PlaylistManager.
	 */
	public Radio257498_PlaylistManager()
	{
		super("Radio257498_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the status stored in preferences rather than the field, so they work from
	 * any component that has a ContextWrapper.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio257498_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAgeMilliseconds > 0. A playlist loaded through this intent is therefore never
		// reported as STALE.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus result;
		result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			// With no STATUS key the result is UNKNOWN. Enum.valueOf throws
			// IllegalArgumentException if the stored string is not a constant name.
			if (prefs.contains("STATUS"))
			{
				final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	/*
	 * Handles load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Load the playlist.
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				// A null or empty filename skips loading and goes straight to ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename))
				{
					final Playlist result = this.loadPlaylist(filename, maxAgeMilliseconds.longValue());
					// A cancel flag on the service, the loader or the builder discards whatever
					// was loaded and reports CANCELLED_LOADING instead.
					if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						if (result == null)
						{
							// The broadcast status tells why nothing was returned: STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(NOT_LOADED_BROADCAST);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
						else if (result != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast because the broadcast
							// carries only its id and filename, so receivers must get the playlist
							// itself through getCurrentPlaylist.
							currentPlaylist = result;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			// Build the playlist.
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Reading the static field once means a setCurrentPlaylist call during expansion
				// cannot change the template partway through.
				final Playlist constructTrailer = currentPlaylist;
				Playlist result = null;
				if (constructTrailer != null)
				{
					final String currentPlaylistId = constructTrailer.id;
					// Each id defaults to 0 when it is missing, and Resources.getStringArray
					// throws Resources.NotFoundException for an id of 0, so callers must supply
					// all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This branch handles a cancel that arrives before expansion starts. It
					// reports the template's id and returns without building.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, constructTrailer.id);
						return;
					}
					else if (constructTrailer != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// The builder takes the template's id and category, then its base URL,
							// language, info and annotation. Tracks are then added from the four
							// arrays as parallel lists.
							this.playlistBuilder = new Playlist.PlaylistExpander(constructTrailer.id, constructTrailer.category);
							if (playlistBuilder != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.baseUrl = constructTrailer.baseUrl;
								playlistBuilder.language = constructTrailer.language;
								playlistBuilder.info = constructTrailer.info;
								playlistBuilder.annotation = constructTrailer.annotation;
								result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build outweighs any result, which is then discarded.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
					else
					{
						if (result != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the template, not the newly built playlist.
							AudioService.onPlaylistExpanded(constructTrailer);
							// Broadcast a playlist expanded message.
							if (result != null)
							{
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(EXPANDED_BROADCAST);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, for the same reason as after a
								// load.
								currentPlaylist = result;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								this.broadcastManager.sendBroadcast(expandedIntent);
							}
							// Save playlist if requested.
							if (save)
							{
								// Saving runs after the expanded broadcast, so the status moves
								// EXPANDED → SAVING → SAVED or ERROR_SAVING.
								this.savePlaylist(result, filename);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, currentPlaylistId);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand. The error broadcast
					// carries neither a filename nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			// Save the playlist to non-volatile storage.
			else if (ACTION_SAVE.equals(action))
			{
				// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			}
			// Cancellation is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Serializes the playlist to the specified file and sends a broadcast.
	 *
	 * @param playlist
	 *            The playlist to serialize. Can be {@code null}
	 * @param filename
	 *            Name of the file to save to. Can be {@code null}.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Every path except a completed save falls through to ERROR_SAVING: a null playlist, a
		// null or empty filename, or an IOException.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(Radio257498_PlaylistManager.this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void broadcastSaved(final String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(SAVED_BROADCAST);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus first to
	 * report the right reason.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void writeStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the load succeeds and the playlist is fresh. Example: with maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms before now, age > maxAge, so the status is STALE
	 * and null is returned. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist result = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// now is taken before the load, so the time spent loading is not counted in the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancel or failure the result stays null. A cancel leaves the status at
				// LOADING, and a failure sets ERROR_LOADING.
				if (!(playlistStore.isCancelled() || playlistStore.hasFailed()))
				{
					final long age = now - this.playlistStore.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistStore.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistStore.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND and not ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * This runs on the main thread for every start request, before IntentService queues the
	 * intent. A CANCEL can therefore reach work already running on the worker thread. The CANCEL
	 * intent is still passed to super, and it later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (playlistStore != null)
				{
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					this.playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds this service's broadcasts, and the preference entry feeds readStatus in
	 * other components.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		this.writeStatus("STATUS", status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast in onHandleIntent has a
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled on destroy, so only a pending or running load
		// is stopped. The builder is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
		{
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}
}
