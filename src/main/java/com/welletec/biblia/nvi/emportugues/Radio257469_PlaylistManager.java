/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. EXPAND rebuilds that
 * playlist with tracks taken from string-array resources through Playlist.PlaylistExpander. SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query progress through the static readers even while
 * the service is stopped. CANCEL is acted on in onStartCommand as soon as it arrives, instead of
 * waiting its turn in the queue, by flagging and cancelling the active loader or expander.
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

public class Radio257469_PlaylistManager extends IntentService {
	
	public Radio257469_PlaylistManager() {
		super("Radio257469_PlaylistManager");
	}

    // Strictly to request a load without "freshness checking".
    static Intent createLoadIntent(final Context context, String filename)
    {
        // The literal action and extra keys are the same strings as ACTION_LOAD, EXTRA_FILE and
        // EXTRA_MAX_AGE_MILLI, so onHandleIntent sends this intent to its load branch.
        Intent intent = new Intent(
            "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.action.LOAD", null,
            context, Radio257469_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
        // Passing 0 replaces the one-day default that onHandleIntent uses when this extra is
        // absent.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


	/**
	 * Loads the playlist stored in the given file.
	 * Returns <code>null</code> if the file is missing, could not be read,
	 * the loading was cancelled or failed, or the file is older than
	 * <code>max_age_millisecs</code> (a value of 0 or less disables
	 * the age check).
	 */
    private Playlist loadPlaylist(String path, long max_age_millisecs)
    {
        Playlist playlist = null;
        long now;
        long age;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // request, not from its end.
                now = System.currentTimeMillis();
                loader.load(this, path);
                // A cancelled load without an exception leaves playlist null and the status
                // unchanged, so it stays LOADING. A failed one sets ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: a file stamped 1,000 ms before now, with the default limit of
                        // 86,400,000 ms, has age 1,000 and is accepted as FRESH. A negative age,
                        // from a timestamp later than now, counts as STALE unless the check is
                        // disabled.
                        age = (now - loader.timestamp);
                        if ( max_age_millisecs <= 0L
                            || ( age >= 0L && age <= max_age_millisecs) ) {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here, before onHandleIntent stores the
                            // playlist in currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the last status stored in the shared preferences.
    // This can be called with any valid ContextWrapper
    // (e.g. a Service, an Activity or an Application).
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings
            = context.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager", Context.MODE_PRIVATE);
        // The contains check makes a store that was never written report UNKNOWN.
        if(settings != null && settings.contains("STATUS")) {
            // valueOf throws if the stored text is not a constant name. saveStatus always writes
            // value.name(), so values written through this class parse.
            status = PlaylistStatus.valueOf(
                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }

	/**
	 * The prefix begins every action and broadcast name in this class, but not the extra keys,
	 * which leave out Radio257469.
	 */
	public static String getPrefix() {

		return "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.";

	}
		
	/**
	 * EXPAND and SAVE requests work on whatever playlist is stored here, so a caller has to set
	 * it, or run a LOAD, before sending them.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null
            || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        // While the status is SAVING, onDestroy leaves the loader alone, so a save that is still
        // running is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // On success the method returns early. An IOException falls through to the
            // ERROR_SAVING report below.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * All three checks read the persisted status, so they show the last status written by any
     * instance, even one that has already stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
        // with a save.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field copy feeds the broadcasts and onDestroy. The persisted copy is written with
     * commit, which is synchronous, so readStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	
	/* The fields/methods below are
	 * for internal use only!
	 */
	private final static String BROADCAST_ACTION_PLAYLIST_LOADED
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ACTION_PLAYLIST_SAVED
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ACTION_ERROR
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.broadcast.ERROR";
	
	private static final String ACTION_LOAD
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILE
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLI
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL
    = "com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS
    = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";

	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and the expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    /**
     * Stays UNKNOWN until the first setStatus call. Every broadcast that carries a status sends
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which operation failed and why, since all errors
		// share one action.
		broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_FILE, filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The key passed in is "STATUS", the same key readStatus looks up.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings
            = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257469.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor settingsWriter
                = settings.edit();
            if(settingsWriter != null) {
                settingsWriter.putString(key, value.name());
                settingsWriter.commit();
            }
        }
	}

	// Cancellation is handled here right away,
	// before the intent is queued for the worker thread.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		if(intent != null) {
			action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				// The worker checks this flag after loadPlaylist returns and before an expand
				// starts.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent is still passed to super below. Its branch in onHandleIntent does
				// nothing.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Once set, it stays true for the rest of this service instance, and no code here resets it.
	 */
	private volatile boolean cancelRequested;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local Broadcast Manager
		broadcastManager
        = LocalBroadcastManager.getInstance(
            this);
	}
	
	@Override
	public void onDestroy() {
        // The loader is also used for saving, so it is not cancelled while a save is in progress.
        if (status != PlaylistStatus.SAVING
            && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                // Cancel loading of the Playlist
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
		if ( expander != null ) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_FILE, filename);
		broadcastIntent.putExtra(Radio257469_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /*
     * Worker Thread method for handling Intents.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
        final String filename;
        final Playlist playlist;
        boolean saveLoadedPlaylistAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so status readers see the request
				// as soon as the worker takes it up.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Radio257469_PlaylistManager.EXTRA_FILE);
				// The default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, and it
				// applies when the extra is missing.
				long max_age_millisecs = intent.getLongExtra(
					Radio257469_PlaylistManager.EXTRA_MAX_AGE_MILLI,
                    (long)24L*60L*60L*1000L );
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, max_age_millisecs);
                // This runs after the load because a cancel can arrive while it is running. A
                // cancelled load returns null without changing the status, so the status is set
                // here.
                if (cancelRequested
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						currentPlaylist = playlist;
						broadcastPlaylistLoaded(filename, playlist.id);
					}
		        } else {
                    // The status sent here comes from loadPlaylist: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on currentPlaylist, so a LOAD has to have succeeded, or
				// setCurrentPlaylist has to have been called, first.
				setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
				String filenameToBeCreated = null;
				String desiredPlaylistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Resources res;
                desiredPlaylistId = playlist.id;
                // All four ids have to be supplied. A missing extra gives 0, and getStringArray
                // throws Resources.NotFoundException for that id.
                filesResId = intent.getIntExtra(Radio257469_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(Radio257469_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(Radio257469_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(Radio257469_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                filenameToBeCreated = intent.getStringExtra(Radio257469_PlaylistManager.EXTRA_FILE);
                // A save after expanding needs the flag and a filename other than "". A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                saveLoadedPlaylistAfterExpanding = !"".equals(filenameToBeCreated)
                    && intent.getBooleanExtra(Radio257469_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        false);
				// A cancel that has already arrived skips building the expanded playlist
				// altogether.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
                    res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // The expander keeps the current playlist's id and title and copies its
                        // description, image, author and category. The tracks come from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] aryFiles = res.getStringArray(filesResId);
                            String[] aryTitles = res.getStringArray(titlesResId);
                            String[] aryDescriptions = res.getStringArray(descriptionsResId);
                            String[] aryTrackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander
                                .addTracks(aryFiles, aryTitles, aryDescriptions, aryTrackTypes)
                                .build();
                        }
                    }
				}
				// The expander can be cancelled from the main thread while build runs, so the
				// result is dropped if that happened.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
					    desiredPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						// The expanded playlist replaces the current one, so a later SAVE or
						// EXPAND works on it.
						currentPlaylist = expandedPlaylist;
						broadcastPlaylistExpanded(expandedPlaylist.id);
					}
					// The save runs in this same worker call, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveLoadedPlaylistAfterExpanding) {
						savePlaylist(expandedPlaylist, filenameToBeCreated);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, desiredPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null or the filename is missing or "", savePlaylist
				// reports ERROR_SAVING without writing anything.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename
                = intent.getStringExtra(
                    Radio257469_PlaylistManager.EXTRA_FILE);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand
			}
		}
		return;
	}
}
