/*
 * Runs playlist work requests one at a time on a background thread: it loads a saved playlist
 * file, expands the current playlist with tracks from string-array resources, and saves a playlist
 * to a file. Each step sets a status that is kept both in a field and in shared preferences, so
 * static helpers can check progress from any component that holds a context. Results go out as
 * local broadcasts whose actions start with BASE_NAME. A loaded or expanded playlist becomes the
 * static current playlist, which later expand and save requests read, so a load must come first or
 * those requests report ERROR_EXPANDING or ERROR_SAVING. Cancel requests take effect at once in
 * onStartCommand rather than waiting in the queue.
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
public class Radio257437_PlaylistManager extends IntentService {
    /**
     * Actions are dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String 
            ACTION_LOAD = "com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.action.CANCEL";

    /**
     * These keys are shared by request and broadcast intents; BASE_NAME also names the preferences
     * file and prefixes every broadcast action.
     */
    private static final String
            EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
            BASE_NAME = "com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager";


    /**
     * Replaced on every load and every save; onStartCommand and onDestroy mark it cancelled from
     * the main thread while the worker is using it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by expand requests and kept afterwards, so later cancel checks still see the last
     * expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so every later load or
     * expand on this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written to preferences; broadcastError and onDestroy read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; loads and expands replace it, and saves read
     * it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they work without a running service and reflect
     * the last status committed, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check, so a file of any age loads; a load intent without
     * this extra uses one day instead.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,Radio257437_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

        return intent;
    }

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Radio257437_PlaylistManager() {
        super("Radio257437_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the manager is ready before any request or
        // cancel arrives.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader belongs to a save and is left running, so only load
        // attempts are marked cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so the flags set
        // here reach a request already in progress; the cancel intent is still passed on and
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels anything still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the status ends as FRESH. If the loader was cancelled, the status stays
     * as the caller left it; if it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                // Example: a timestamp 25 hours before now with maxAge 86400000 gives an age of
                // 90000000, which exceeds the limit and yields STALE; a timestamp in the future
                // gives a negative age and is also STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // a non-positive maxAge skips the age check
                    final long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is read only after the age check passes, so a stale file is
                        // never parsed into a playlist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoadingOrExpanding turns true as
                // soon as the work starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day in milliseconds
                // An empty or absent filename fails without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // Any cancel signal wins over a successful read: FRESH is overwritten, and the
                    // playlist is neither made current nor broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BASE_NAME + ".broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            setCurrentPlaylist(playlist);
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    } else {
                        // failed loading
                        Intent bcast = new Intent();
                        bcast.setAction(BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The reason can be STALE, NOT_FOUND or ERROR_LOADING.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on whatever playlist a previous load or expand left current.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    Playlist playlist;
                    Resources resources = null;
                    final String srcPlaylistId = sourcePlaylist.id;
                    // Each of the four resource ids defaults to 0 when missing, and getStringArray
                    // rejects 0 with Resources.NotFoundException, which is not caught here;
                    // callers must supply all four.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving even if the flag is set; an absent
                    // filename leaves it on, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (sourcePlaylist != null && (resources = getResources()) != null) {
                            // The expander starts from the source playlist's id and title, and the
                            // lines below copy its base url, link and image fields.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.baseUrl = sourcePlaylist.baseUrl;
                                expander.link = sourcePlaylist.link;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.image = sourcePlaylist.image;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // If a cancel arrives while tracks are being added, the built playlist is
                    // discarded and a cancel error is sent instead.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the source playlist, while the built playlist
                        // is the one made current below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BASE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        if (saveAfter) {
                            // Runs in the same worker call, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with no current playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * On success it sets SAVED and broadcasts the filename; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy sees this save loader and, with
            // status SAVING, leaves it alone.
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

    private void broadcastPlaylistSaved(String filename) {
        // broadcast the saved playlist
        Intent bcast = new Intent();
        bcast.setAction(BASE_NAME + ".broadcast.PLAYLIST_SAVED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Reads the status field, so callers must set the status first; filename and playlist id are
     * added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        // bcast result and status
        Intent bcast = new Intent();
        bcast.setAction(BASE_NAME + ".broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; stored values come only from saveStatus as
     * enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private static final String KEY_STATUS = "STATUS";

    /**
     * Updates the in-memory copy and the persisted copy together, so static readers and broadcasts
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns BASE_NAME followed by a dot; the status itself is stored under BASE_NAME without the
     * dot.
     */
    public static String getPrefsName() {
        return BASE_NAME + '.';
    }

}
