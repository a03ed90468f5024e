/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, keeping the latest good result in the static sharedPlaylist and reporting each outcome
 * through local broadcasts. A load reads a file with a PlaylistLoader and checks its age, an
 * expand builds a new Playlist from the loaded one plus four string-array resources and may save
 * it, and a save writes sharedPlaylist back through a PlaylistLoader. setStatus persists each
 * status so the static helpers can read it. CANCEL is acted on in onStartCommand on the main
 * thread and reaches the worker through volatile fields.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257487_PlaylistManager extends IntentService {


    /**
     * Base name for the action and broadcast strings below, and also the shared preferences file
     * name for the stored status; the EXTRA_ keys use a different prefix without Radio257487.
     */
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER = "com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager";
    /**
     * FILENAME is both read from requests and put on broadcasts, STATUS and PLAYLIST_ID are only
     * put on broadcasts, and the remaining keys are only read from requests.
     */
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Only LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is handled in
     * onStartCommand, before the intent is queued.
     */
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_LOAD = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".action.LOAD";
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_EXPAND = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_SAVE = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".action.SAVE";
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_CANCEL = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager; ERROR carries the current status name plus whichever of
     * filename and playlist id is known.
     */
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_ERROR = COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + ".broadcast.ERROR";

    /**
     * Key under which setStatus stores the status name.
     */
    private static final String COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance and is what getSharedPlaylist returns; replaced
     * by a successful load or expand, or through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the worker thread and read from onStartCommand and onDestroy on the main thread;
     * savePlaylist also stores its loader here, so it may be a saving loader rather than a loading
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true here; the expand branch checks it before building and the load branch
     * checks it after loading.
     */
    private volatile boolean cancelRequested;

    public Radio257487_PlaylistManager() {
        super("Radio257487_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel the processing of a Playlist.
            if (COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread, so this takes effect while
                // onHandleIntent may still be busy with an earlier request.
                cancelRequested = true;

                if (loader != null) {
                    // loadPlaylist checks isCancelled after load returns and then drops the
                    // result.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below and so queued, but
                // onHandleIntent matches none of its branches for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent reaches onHandleIntent, because the request branches there
        // send their results through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel unfinished loading; an unfinished
        // expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && ((loader.isPending() || loader.isRunning()))) {
            // During a save, loader holds the one created by savePlaylist, which the SAVING test
            // keeps from being cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load the a new Playlist instance from a local file. If a Playlist is
            // already loaded it will be replaced.
            if (COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // Persisted before reading, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long maxAge = intent.getLongExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // The result is discarded when a cancel was requested, the loader was
                    // cancelled, or an expander left by an earlier expand is cancelled; each ends
                    // in CANCELLED_LOADING.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so receivers that call
                                // getSharedPlaylist see the new playlist.
                                sharedPlaylist = newPlaylist;

                                broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The playlist failed to be loaded.

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand a fully loaded Playlist.
            else if (COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // To expand the Playlist we use the loaded Playlist, the string
                // arrays from the Resources and the resource ids from the Intent.
                final Playlist p = sharedPlaylist;

                // Without a loaded playlist the expand fails at once with ERROR_EXPANDING and an
                // error broadcast carrying neither filename nor id.
                if (p != null) {
                    final String pId = p.id;
                    // Each id defaults to 0 when its extra is missing; all four are passed to
                    // getStringArray, so callers must supply string-array resource ids.
                    final int filesResId = intent.getIntExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A missing filename gives null, which is not equal to the empty string, so
                    // the flag can still be true and savePlaylist then ends in ERROR_SAVING; an
                    // empty filename turns saving off.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // Checked once before building; a cancel that arrives during addTracks is
                    // caught by expander.isCancelled below instead.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;

                    } else if (p != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (expander != null) {
                                String[] fileNames = r.getStringArray(filesResId);
                                String[] nameStrings = r.getStringArray(titlesResId);
                                String[] descrStrings = r.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = r.getStringArray(trackTypesResId);

                                // The new playlist keeps the id and title given to the constructor
                                // and the creator, info, annotation and image copied here.
                                expander.creator = p.creator;
                                expander.info = p.info;
                                expander.annotation = p.annotation;
                                expander.image = p.image;

                                // The arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                newPlaylist = expander.addTracks(fileNames, nameStrings, descrStrings, trackTypeStrings).build();
                            }
                        }
                    }

                    // Checked even when build returned a playlist, so a cancelled expansion does
                    // not replace sharedPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);

                    } else {
                        if (newPlaylist != null) {
                            // The status becomes EXPANDED before AudioService is told and before
                            // the broadcast; AudioService receives the source playlist p, not
                            // newPlaylist.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Tell AudioService which Playlist was expanded.
                            AudioService.onPlaylistExpanded(p);

                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, as in the load branch.
                                sharedPlaylist = newPlaylist;

                                broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this same worker thread, so the status moves on
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, pId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save the in-memory Playlist to the file passed as a parameter.
            else if (COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // With a null sharedPlaylist or a missing filename, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = sharedPlaylist;
                final String filename = intent.getStringExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME);

                savePlaylist(p, filename);
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader and reports either SAVED with a saved
     * broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays true unless save returns normally, so a null or empty argument and an
        // IOException all end in ERROR_SAVING.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field, so onDestroy sees it and, because status is SAVING, leaves
            // it running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                error = false;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the read playlist only when the load succeeded and the file is fresh enough;
     * otherwise returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // A new loader per call, stored in the field so a CANCEL on the main thread can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before reading so the time spent in load does not count toward the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader is cancelled, the status stays LOADING and null is returned. If
                // it failed, the status becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 100,000 and timestamp 40,000 give age 60,000, fresh under the
                    // one-day default of 86,400,000; a timestamp later than now makes age negative
                    // and so STALE unless maxAge is 0 or less.
                    long age = now - loader.timestamp;

                    // A maxAge of 0 or less accepts any age.
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                        result = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Called only on the fresh path; AudioService is not told about stale or
                        // failed loads.
                        AudioService.onPlaylistLoaded(result);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The field is set first, then the name is committed to shared preferences, where readStatus
     * and the static helpers read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status, so callers must set the failure status first; a null filename or
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // Matches the start of the action and broadcast strings, but not the EXTRA_ keys.
        return COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER + '.';
    }

    /**
     * A maxAge of 0 turns off the age check in loadPlaylist, so a load started from this intent
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio257487_PlaylistManager.class);

        intent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    // Returns the last loaded or expanded Playlist.
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Replaces the playlist without any broadcast or status change.
     */
    static void setSharedPlaylist(Playlist newPlaylist) {
        sharedPlaylist = newPlaylist;
    }

    // Reads the status last stored in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_PREF_STATUS)) {
                // valueOf needs the stored text to match a PlaylistStatus name; writeStatus only
                // stores names, and a missing key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(pref.getString(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN
                        .name()));
            }
        }

        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(COM_WELLETEC_BIBLIA_NVI_EMPORTUGUES_RADIO257487_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio257487_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio257487_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio257487_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
