/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist from a file with
 * an age check, expanding the current playlist with tracks from four string-array resources, and
 * saving the current playlist. Each job records its progress in the volatile status field and
 * copies it into SharedPreferences through setStatus, so the static readStatus helpers can answer
 * from other components. It then reports the result as a local broadcast carrying filename,
 * playlist id or status extras. The static currentPlaylist links the jobs: a successful load or
 * expansion replaces it, and EXPAND and SAVE work from it, so a load or a setCurrentPlaylist call
 * must come first. A CANCEL intent is handled on the main thread in onStartCommand, which marks
 * the current loader and expander as cancelled.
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

public class Radio257546_PlaylistManager extends IntentService {
    private static final String BROADCAST_ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.";
    private static final String INTENT_ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.action.";
    private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy touch it on the main
     * thread while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last value given to setStatus; broadcastError and the NOT_LOADED broadcast copy its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand; LOAD and EXPAND check it to report a cancelled
     * result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it lasts beyond one service instance; it is the input to EXPAND and SAVE and is
     * replaced by each successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // == Broadcast intents ==
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // == Intent and broadcast intent extras ==
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // == Intent actions handled by onHandleIntent() ==
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";

    // == Intent actions handled by onStartCommand() ==
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

    // == Intent extras ==
    // Parameters for loading:
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Parameters for expanding:
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Radio257546_PlaylistManager() {
        super("Radio257546_PlaylistManager");
    }
	
    @Override public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override public void onDestroy() {
        // Cancel the loader unless a save is in progress, and cancel a running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            String playlistId, filename;
            int files_res_id, titles_res_id, descs_res_id, tracktypes_res_id;
            boolean save_after_expanding;
			long expiry_millis;
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, that is 24 hours, when the extra is absent;
				// createLoadIntent passes 0, which turns the age check off.
				expiry_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING; the error broadcast
                // carries no filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, expiry_millis);

                    // Cancellation is checked first, so a cancelled job reports CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            // Playlist loaded here, so send broadcast.
						    Intent loadedIntent = new Intent();
						    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the base for later EXPAND and SAVE
                            // intents before listeners are told about it.
                            currentPlaylist = playlist;
						    loadedIntent.putExtra(EXTRA_FILENAME, filename);
						    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {    
                // "files_res_id" has to point to a String array.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works from one playlist even if
                // setCurrentPlaylist replaces the static meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = basePlaylist.id;
				// All four ids are read from extras; an absent extra yields 0.
				files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the extra set to true and a filename other than the
				// empty string; a null filename passes this check and is then rejected by
				// savePlaylist with ERROR_SAVING.
				save_after_expanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL received before this point ends the job without building anything.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new expander copies the base playlist's id, title, info, category,
                        // description and annotation; addTracks then takes the four arrays and
                        // build returns the expanded playlist.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            expander.info = basePlaylist.info;
                            expander.category = basePlaylist.category;
                            expander.description = basePlaylist.description;
                            expander.annotation = basePlaylist.annotation;
                            final String[] files = res.getStringArray(files_res_id); 
                            final String[] titles = res.getStringArray(titles_res_id);
                            final String[] descs = res.getStringArray(descs_res_id); 
                            final String[] trackTypes = res.getStringArray(tracktypes_res_id);
                            playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                        } else playlist = null;
                    } else playlist = null;
                }

                // If onStartCommand cancels the expander during addTracks or build, this takes the
                // CANCELLED_EXPANDING branch even when a playlist was built.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base as current before the
                            // broadcast, so a following SAVE writes the expanded version.
                            currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
                        }

						// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then either PLAYLIST_SAVED or an error broadcast.
						if (save_after_expanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // the expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }    
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; with no current playlist savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts on the job running in
     * onHandleIntent instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (loader != null) {
					// onHandleIntent and loadPlaylist check loader.isCancelled after load returns,
					// so setting the state here turns a running load into a cancelled result.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
            }
        }	
		// The CANCEL intent still goes to the superclass and is queued; onHandleIntent does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Uses the same action string as ACTION_LOAD with a max age of 0, so loadPlaylist skips the
     * age check and accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_PREFIX + "LOAD", null,
                                   context, Radio257546_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on IO error. For cancelled loads
     * the status is left as it was; failed loads set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long expiry_millis) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
        PlaylistStatus newStatus;
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A max age of zero or less disables the age check.
                    final long age = now - loader.timestamp;
                    // With a 24-hour limit of 86,400,000 ms and a file timestamped 25 hours ago,
                    // age is 90,000,000 ms, beyond the limit, so the status becomes STALE and null
                    // is returned; a negative age, from a timestamp later than now, is treated as
                    // stale too.
                    if (expiry_millis > 0L && (age < 0L || age > expiry_millis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a file that passed the age check is read into a playlist, and
                    // AudioService is told about it before onHandleIntent broadcasts.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and
                // onHandleIntent then sends PLAYLIST_NOT_LOADED with that status.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
				e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        // Lacks the "broadcast." and "action." segments, so it is a prefix of both the broadcast
        // and intent action names, but not of the extra names, which lack the Radio257546 segment.
        return "com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.";
    }

   static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

   static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING. The new
        // loader replaces the field, and the SAVING status keeps onDestroy from cancelling it
        // during the write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
				return;
            } catch (IOException e) {
				e.printStackTrace();
            } 
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit, unlike apply, writes to storage before returning, so static readers in
				// other components see the change right away.
				editor.commit();
			}
		}
    }

	// Convenience getter for the status value saved in SharedPreferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored; valueOf needs a PlaylistStatus constant
        // name, which is what setStatus writes.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return readStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last step of the most recent job even
        // after the service has stopped; a load that ended STALE, for example, gives false.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING  == readStatus(context);
    }

    /**
     * Uses the current status field as the error reason, so callers set the status first; a null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
    }
}
