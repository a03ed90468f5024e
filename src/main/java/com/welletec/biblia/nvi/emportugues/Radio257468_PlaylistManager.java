/*
 * An IntentService that runs playlist jobs one intent at a time on its worker thread. It loads a
 * playlist file, with an optional age limit, and it can expand the current playlist with tracks
 * from string-array resources or save it. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences under "STATUS", so other code can poll it through readStatus
 * and the isX helpers. Results go out as local broadcasts whose actions start with ACTION_BASE.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * read, so a load or setCurrentPlaylist must come first.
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

public class Radio257468_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL intent. After that, any LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The job in progress is kept here, as is the expander below, so onStartCommand and onDestroy
	 * can cancel it from the main thread. savePlaylist also replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance. LOAD and EXPAND set it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_BASE = "com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.";
	private static final String EXTRA_BASE = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

	private static final String BROADCAST_ERROR         = ACTION_BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	/* package */ static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

	/* package */ static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	/* package */ static final String EXTRA_STATUS   = EXTRA_BASE + "extra.STATUS";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID         = EXTRA_BASE + "extra.FILES_RES_ID";
	/* package */ static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID       = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

	/**
	 * ACTION_BASE without its trailing dot, for example "...PlaylistManager." becomes
	 * "...PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length()-1);

		public Radio257468_PlaylistManager() {
			super("Radio257468_PlaylistManager");
		}

		/* package */ static Intent createLoadIntent(Context context, String filename) {
			Intent intent = new Intent(ACTION_LOAD, null, context, Radio257468_PlaylistManager.class);
			intent.putExtra(Radio257468_PlaylistManager.EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check, which loadPlaylist applies only when
			// the value is above 0. Without this extra, onHandleIntent uses 86400000 ms, which is
			// one day.
			intent.putExtra(Radio257468_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}

		/**
		 * Returns null when the load is cancelled, fails, is stale, finds no file or hits an
		 * IOException. Each case except cancel sets its own status. Only a successful read sets
		 * FRESH.
		 */
		private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
			Playlist playlist = null;
			loader = new Playlist.PlaylistLoader();
			if (loader == null) {
				return playlist;
			}
			try {
				// now is taken before load, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled open returns null without touching status, so it stays LOADING. A
				// failed open returns null with ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				// With maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age
				// exceeds the limit and the result is STALE. A negative age, meaning a timestamp
				// in the future, is stale too.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The file is read only after the cancel, failure and age checks pass.
				// AudioService is told before onHandleIntent broadcasts the result.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}

		/* package */ static PlaylistStatus readStatus(ContextWrapper wrap) {
			// Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if
			// the stored string is not a constant name.
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = wrap.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			if ((prefs != null) && prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
			return status;
		}

		public static String getActionPrefix() {
			return ACTION_BASE;
		}


		/* package */ static void setCurrentPlaylist(Playlist playlist) {
			Radio257468_PlaylistManager.currentPlaylist = playlist;
		}

		/**
		 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
		 * Otherwise status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING on an
		 * IOException.
		 */
		private void savePlaylist(Playlist playlist, String filename) {
			if ((playlist == null) || (filename == null) || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}

		/**
		 * The field serves broadcastError and onDestroy in this instance, while the preference
		 * serves the static readers. commit() writes it before returning.
		 */
		private void setStatus(PlaylistStatus status) {
			this.status = status;
			saveStatus("STATUS", status);
		}

		private void broadcastPlaylistSaved(String filename) {
			Intent b = new Intent();
			b.setAction(BROADCAST_PLAYLIST_SAVED);
			b.addCategory(Intent.CATEGORY_DEFAULT);
			b.putExtra(Radio257468_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(b);
		}

		private void saveStatus(String key, PlaylistStatus status) {
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor ed = prefs.edit();
			if (ed == null) {
				return;
			}
			ed.putString(key, status.name());
			ed.commit();
		}

		/**
		 * The current status goes into the broadcast so receivers can tell which stage failed. The
		 * filename and playlist id are added only when not null.
		 */
		private void broadcastError(String filename, String playlistId) {
			Intent b = new Intent();
			b.setAction(BROADCAST_ERROR);
			b.addCategory(Intent.CATEGORY_DEFAULT);
			b.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				b.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(b);
		}

		/* package */ static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}

		/* package */ static boolean isExpanding(ContextWrapper wrap) {
			return readStatus(wrap) == PlaylistStatus.EXPANDING;
		}

		/* package */ static boolean isLoadingOrExpanding(ContextWrapper wrap) {
			PlaylistStatus status = readStatus(wrap);
			return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		}

		/* package */ static boolean isSavingOrExpanding(ContextWrapper wrap) {
			PlaylistStatus status = readStatus(wrap);
			return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		}

		@Override
		public void onCreate() {
			super.onCreate();
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
		
		@Override
		public void onDestroy() {
			// A loader busy with a save is left alone because status is SAVING, so destroying the
			// service does not cancel a write.
			if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ((expander != null) && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day, and createLoadIntent overrides it with 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from the flag, the loader or the expander turns the outcome into
				// CANCELLED_LOADING, whatever loadPlaylist returned.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					b.putExtra(EXTRA_STATUS, status.name());
					b.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(b);
					return;
				}
				if (playlist != null) {
					setCurrentPlaylist(playlist);
					Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_LOADED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					b.putExtra(EXTRA_FILENAME, filename);
					b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(b);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist. Without
				// one it reports ERROR_EXPANDING.
				Playlist playlistForExpansion = getCurrentPlaylist();
				if (playlistForExpansion == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlistForExpansion.id;
				// The four resource ids default to 0. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns saving off. savePlaylist rejects a null one with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistForExpansion.id);
					return;
				} else if (playlistForExpansion != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander copies the current playlist's id, title, description,
						// genre, author and link, so the built playlist keeps that metadata.
						expander = new Playlist.PlaylistExpander(playlistForExpansion.id, playlistForExpansion.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlistForExpansion.description;
							expander.genre = playlistForExpansion.genre;
							expander.author = playlistForExpansion.author;
							expander.link = playlistForExpansion.link;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during addTracks or build is caught here, after the work
				// is done.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist it expanded from. The built result then
					// replaces currentPlaylist and is broadcast.
					AudioService.onPlaylistExpanded(playlistForExpansion);
					if (playlist != null) {
						setCurrentPlaylist(playlist);
						Intent b = new Intent();
						b.setAction(BROADCAST_PLAYLIST_EXPANDED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(b);
					}
					// The save runs after the expanded broadcast, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				// CANCEL is acted on here, on the main thread, because the worker thread may still
				// be busy with the job being cancelled. stopSelf leads to onDestroy. The intent is
				// still queued by super.onStartCommand but does nothing in onHandleIntent.
				if (ACTION_CANCEL.equals(intent.getAction())) {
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
			return super.onStartCommand(intent, flags, startId);
		}

}
