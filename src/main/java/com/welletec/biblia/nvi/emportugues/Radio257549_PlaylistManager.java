/*
 * Runs queued LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * each building or writing a Playlist. Results are announced as local broadcasts. The process-wide
 * current playlist is held in a static field: a successful load or expansion replaces it, and
 * EXPAND and SAVE work from it, so a LOAD normally has to come first. Each step also records a
 * PlaylistStatus both in a field and in SharedPreferences, which the static helpers read so other
 * components can check progress. CANCEL is acted on in onStartCommand on the main thread, which
 * marks the loader or expander in use as cancelled.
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
 * A background service for loading, expanding and saving {@code Playlist}s.
 * Broadcasts status changes via intents.
 */

public class Radio257549_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread. The same field holds the loader for a load and for
     * a save, replaced by each new one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL request and never cleared here, so any LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with any code calling
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio257549_PlaylistManager() {
        super("Radio257549_PlaylistManager");
    }

    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.LOAD", null,c,Radio257549_PlaylistManager.class);
        i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0); // 0 disables the age check
        return i;
    }

    /**
     * Reads the persisted status rather than the field, so callers need only a context. Stored
     * values are written by saveStatus as enum names, which valueOf maps back; with no stored key
     * the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager",0);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPreferencesName() {
        return "com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s==PlaylistStatus.LOADING  || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expansion can end by saving its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s==PlaylistStatus.SAVING  || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when it loaded and passed the age check; every other outcome
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // A new loader per request, stored in the field so a CANCEL or onDestroy reaches the one
        // in use.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the age is measured from when this request started.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this,filename);
                // A cancelled read leaves the status at LOADING and returns null; a failed one
                // returns null with ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Worked example: now 5000, timestamp 1000 gives age 4000, under a one-day
                    // limit of 86400000, so FRESH. A timestamp later than now gives a negative age
                    // and counts as STALE, and a limit of 0 skips the check.
                    long ageMilliSecs = currentTimeMillis - playlistStore.timestamp;
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store in use for saving is not marked cancelled, so a save in progress is not flagged
        // when the service goes down.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending()|| playlistStore.isRunning()) ) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than a day count as stale; createLoadIntent
                // passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day
                if (filename != null && (!"".equals(filename))) {
                    Playlist result = loadPlaylist(filename,maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the read still wins over a loaded playlist.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        broadcastPlaylistLoaded(result, filename);
                    } else {
                        // Failures that loadPlaylist already classified go out as
                        // PLAYLIST_NOT_LOADED, not as the generic error broadcast.
                        Intent i = new Intent();
                        i.setAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else { // filename is null or empty
                    // Status is set before broadcastError because that method copies the current
                    // status into the intent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load or expansion made current; with
                // none, it fails with ERROR_EXPANDING.
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    Playlist result = null;

                    final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

                    // An earlier CANCEL stops the request before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the base playlist's id and title.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                // Arrays come from resource ids given in the intent. All four are
                                // handed to the expander together, and how their entries pair up
                                // is left to addTracks.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy the base playlist's properties
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.category = basePlaylist.category;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.language = basePlaylist.language;
                                result = playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancelled expander is reported even if build produced a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, before
                        // broadcastPlaylistExpanded makes the expanded one current.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastPlaylistExpanded(result);
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so status then moves on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(result,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist, not one carried in the intent.
                final Playlist p = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                savePlaylist(p,filename);
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelRequested = true;
                if (playlistStore != null) {
                    // Marks the loader state directly.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels the expander too.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist p,
                              String filename) {
        // A null playlist, null filename or empty filename all skip writing and fall through to
        // ERROR_SAVING.
        if (!(p == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore with this saving loader, with status SAVING, is what makes
            // onDestroy leave the save alone.
            playlistStore = new Playlist.PlaylistLoader(p);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // either playlist or filename is null or empty, or playlist couldn't be written to file
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS",status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Uses the same preferences file name as readStatus, so the two must change together.
        SharedPreferences prefs = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager",0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already updated when the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent i = new Intent();
        i.setAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause only from this status, which is why every caller sets it just
        // before.
        i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
        // Each extra is added only when given, so receivers must allow either to be missing.
        if (filename != null) {
            i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",filename);
        }
        if (playlistId != null) {
            i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(Playlist playlist,
                                 String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the base one, so a later EXPAND builds on this one.
            currentPlaylist = playlist;
            i.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

}
