/*
 * Runs playlist jobs in the background: it loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves it to a file. IntentService handles one
 * intent at a time on a worker thread, and each result goes to in-app listeners as a local
 * broadcast. The loaded or expanded playlist is kept in a static field, and EXPAND and SAVE both
 * act on it, so a playlist must be loaded or set before them. Every step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through readStatus. A CANCEL intent is caught in onStartCommand on the main thread and flags the
 * running loader or expander, and the worker checks those flags after each step.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistExpander;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257500_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name, so receivers register for these exact
     * strings.
     */
    public static final String ACTION_BASE = "com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Used only when a LOAD intent carries no max-age extra, and createLoadIntent always sets one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String PREF_NAME = "com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_BASE = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate, so the broadcast helpers may run only after the service is created.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance, which stops itself once its queue is empty;
     * the instance fields below do not.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true here, so once a CANCEL arrives every later job on this instance
     * reports a cancel.
     */
    private volatile boolean cancelled;

	public Radio257500_PlaylistManager() {
		super("Radio257500_PlaylistManager");
	}

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored name
     * is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * These helpers read the stored status rather than the field, so callers can check progress
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A max age of 0 turns off the freshness test in loadPlaylist, so any readable file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio257500_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save's loader, so it is left alone; the
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the service
                // busy from the start.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel wins over a successful read: the result is thrown away and
                    // currentPlaylist is not replaced.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means loadPlaylist left the status at STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (result != null) {
                            broadcastPlaylistLoaded(result, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist tutorial = getCurrentPlaylist();
                if (tutorial != null) {
                    final String tutorialId = tutorial.id;
                    // The resource ids default to 0, so the caller must supply all four for
                    // getStringArray to find real arrays.
                    final int source_filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int layout_titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int paragraphResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int sampleTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing (null) filename leaves the
                    // extra in effect, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist result = null;
                    // This check happens before any resources are read, so a CANCEL that arrived
                    // earlier stops the job cheaply.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tutorial.id);
                        return;
                    } else if (tutorial != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, title and metadata of the current
                            // playlist, then appends one track per index of the four parallel
                            // arrays.
                            expander = new PlaylistExpander(tutorial.id, tutorial.title);
                            if (expander != null) {
                                final String[] source_files = resources.getStringArray(source_filesResId);
                                final String[] layout_titles = resources.getStringArray(layout_titlesResId);
                                final String[] body_paragraphs = resources.getStringArray(paragraphResourceId);
                                final String[] file_types = resources.getStringArray(sampleTypesResourceId);
                                expander.description = tutorial.description;
                                expander.source = tutorial.source;
                                expander.author = tutorial.author;
                                expander.version = tutorial.version;
                                result = expander.addTracks(source_files, layout_titles, body_paragraphs, file_types).build();
                            }
                        }
                    }
                    // A cancel during the build takes priority over a built result, which is then
                    // dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tutorialId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the original playlist, while the broadcast carries the
                        // expanded result and makes it the current playlist.
                        AudioService.onPlaylistExpanded(tutorial);
                        broadcastPlaylistExpanded(result);
                        // Saving comes after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, tutorialId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist tutorial = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(tutorial, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ;    // done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The clock is read before the file is opened, and the age is now minus loader.timestamp. For
     * example, with a one-day limit of 86,400,000 ms and a file two days old, the age is
     * 172,800,000 ms, which is over the limit, so the status becomes STALE and null is returned. A
     * negative age from a future timestamp is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Stored in the field so a CANCEL or onDestroy can reach this load while it runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // After a cancelled open, result stays null and the status stays LOADING; after
                // a failed one it is ERROR_LOADING. The caller then broadcasts either a cancel or
                // "not loaded".
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = (now - loader.timestamp);
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the freshness test passes, and
                        // AudioService is told only about fresh playlists.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist tutorial, String filename) {
        // A null playlist or an empty or null filename fails before any file access.
        if ((tutorial == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing; while the status is SAVING, onDestroy skips
            // cancelling this loader.
            loader = new PlaylistLoader(tutorial);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return skips the shared failure path below, which is reached only after
                    // an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this call returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String keyStatus, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(keyStatus, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so a receiver can tell which step failed; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status here can be STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is set before sending, so receivers can fetch the playlist through
     * getCurrentPlaylist when the broadcast arrives.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * This also replaces the current playlist with the expanded one before any receiver hears
     * about it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * No status extra is sent, because this broadcast is only ever sent after the status is set to
     * SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
