/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Every status change
 * is kept in a field and also written under the key STATUS in a private preferences file, so the
 * static query helpers can read it without a service instance. A loaded or expanded playlist goes
 * into the static currentPlaylist, which EXPAND and SAVE read, so EXPAND needs an earlier
 * successful LOAD or a call to setCurrentPlaylist. A CANCEL intent sets volatile flags on the main
 * thread, and the worker checks them after each long step.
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

public class Radio257492_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every broadcast goes through it, so it must not be used before onCreate has
	 * run.
	 */
	private LocalBroadcastManager		broadcastManager;

	/**
	 * Static, so it outlives each service instance and carries a LOAD result over to later EXPAND
	 * and SAVE intents.
	 */
	private static Playlist				currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker. savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * broadcastError copies this into its STATUS extra, so set the status before broadcasting.
	 */
	private volatile PlaylistStatus		status	= PlaylistStatus.UNKNOWN;

	/**
	 * Only set to true, by CANCEL in onStartCommand; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean			cancelled;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the saved file is used however
	 * old it is. Without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio257492_PlaylistManager.getPrefix() + "action.LOAD", null, context,
				Radio257492_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the file's age
	 * passes the check; otherwise it returns null, with the reason left in status. Example: maxAge
	 * 86400000 and a timestamp 1000 ms ago gives age 1000, so the result is FRESH; a timestamp two
	 * days ago gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null){
			return null;
	}
		try
		{
			// The current time is taken before load; a timestamp later than this gives a negative
			// age, which is STALE unless maxAge is 0 or less.
			long age = System.currentTimeMillis();
			this.loader.load(this, filename);
			// If the loader reports cancelled, no status is set here and null is returned. A
			// reported error sets ERROR_LOADING.
			if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
			{
				age -= this.loader.timestamp;
				// A non-positive limit means the saved playlist never goes stale
				if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
				{
					Playlist playlist = this.loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the result returns; currentPlaylist is set only
					// later, in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
					result = playlist;
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (this.loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = wrapper.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager", 0);
		if ((sharedPref != null) && (sharedPref.contains("STATUS"))){
			result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Action names are this prefix plus a suffix such as "action.LOAD"; extra keys use their own
	 * fixed strings instead.
	 */
	public static String getPrefix(){
		return "com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.";
	}

	/**
	 * A null or empty playlist or path, or an IOException while saving, ends in ERROR_SAVING plus
	 * an error broadcast; success returns early so that tail is skipped.
	 */
	private void savePlaylist(Playlist playlist, String path)
	{
		if ((playlist != null) && (path != null) && (!"".equals(path))){
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onDestroy see it; onDestroy does not
			// cancel the loader while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try{
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(path);
				return;
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	/**
	 * Updates memory and disk together; commit writes synchronously, so readStatus sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String path)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharePref = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager", 0);
		if (sharePref != null)
		{
			SharedPreferences.Editor editor = sharePref.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * id is the playlist ID for expand errors and null for load and save errors.
	 */
	private void broadcastError(String path, String id)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", this.status.name());
		if (path != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", path);
		}
		if (id != null) {
			intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any ContextWrapper
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = Radio257492_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return Radio257492_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = Radio257492_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio257492_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio257492_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load or expansion is
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((Radio257492_PlaylistManager.getPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is written first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel from the flag, the loader or a leftover expander of this instance is
				// reported as CANCELLED_LOADING, even when a playlist was read.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) ||
						((this.expander != null) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Here status holds the reason from loadPlaylist: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null){
					broadcastPlaylistNotLoaded(filename, this.status);
					return;
				}
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers can fetch it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}

			// EXPAND rebuilds currentPlaylist with tracks from four string-array resources whose
			// IDs arrive as extras.
			if ((Radio257492_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String id = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String path = null;
				boolean saveAfterExpanding = false;
				Resources resources = null;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					id = playlist.id;

					filesResId = intent.getIntExtra(
							"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(
							"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
							"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(
							"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					path = intent.getStringExtra(
							"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
					// A null path passes the empty-string test, so a null path with the flag set
					// still calls savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(path))
							&& (intent.getBooleanExtra(
							"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);

							if (this.expander != null)
							{
								// getStringArray throws Resources.NotFoundException for an ID that
								// is not a string array, such as the 0 default, and nothing here
								// catches it.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.description = playlist.description;
								this.expander.author = playlist.author;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.genre = playlist.genre;

								Playlist.PlaylistExpander builder = this.expander.addTracks(
										files, titles,
										descriptions, trackTypes);

								playlist = builder.build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

				}

				// The expander may have been cancelled from the main thread while build ran.
				if ((this.expander != null) && (this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// currentPlaylist still holds the playlist from before expansion here; it is
					// replaced below.
					AudioService.onPlaylistExpanded(currentPlaylist);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (playlist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(Radio257492_PlaylistManager
							.getPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(
							"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					this.broadcastManager.sendBroadcast(expandedIntent);
				}

				if (playlist != null)
				{
					 // Saving runs on this same worker call, so status goes from EXPANDED to
					 // SAVING, then SAVED or ERROR_SAVING.
					 if (saveAfterExpanding)
					 {
					 savePlaylist(playlist, path);

					 }

				}

				return;
			}
			if ((Radio257492_PlaylistManager.getPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME"));
				return;
			}

			// This branch has an empty body, so a queued CANCEL does nothing here; its work
			// happens in onStartCommand.
			if ((Radio257492_PlaylistManager.getPrefix() + "action.CANCEL").equals(action));

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here right away instead of waiting in the work queue
		if ((intent != null) && ((Radio257492_PlaylistManager.getPrefix() + "action.CANCEL").equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf is called before the intent reaches super, which still queues it; onDestroy
			// then repeats the loader and expander cancels.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
