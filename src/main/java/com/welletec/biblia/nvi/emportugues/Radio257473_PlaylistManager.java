/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in the volatile field and
 * commits it to a private SharedPreferences file, so the static helpers such as readStatus and
 * isExpanding can query progress from other components without a service instance. The playlist
 * stored by a successful load or expand lives in a static field that outlives the instance, and
 * EXPAND and SAVE act on it, so they report an error unless a playlist was stored first. Cancel
 * intents are handled at once on the main thread in onStartCommand, setting a flag and the loader
 * or expander state that the worker checks after each long step.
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
 * Requests are queued and handled one at a time by onHandleIntent, so LOAD, EXPAND and SAVE never
 * run concurrently within one instance; only ACTION_CANCEL also takes effect before its turn in
 * the queue.
 */
public class Radio257473_PlaylistManager extends IntentService
{
    /**
     * The prefix ends with a dot, and the action and broadcast names are formed by appending to
     * it.
     */
    private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use a different prefix from actions, without the Radio257473 segment, so senders and
     * receivers must use these constants rather than rebuilding the strings.
     */
    static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file name is the action prefix with its trailing dot removed.
     */
    private static final String PREFERENCES_FILE = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Static so the playlist survives after the IntentService stops itself once its queue is
     * empty, and a later EXPAND or SAVE request can still reach it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are written by the worker thread and read by onDestroy and onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio257473_PlaylistManager()
    {
        super("Radio257473_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it parses the stored enum
     * name, which setStatus always writes with name(), so the stored value matches a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREFERENCES_KEY_STATUS))
            {
                result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return Radio257473_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Radio257473_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Radio257473_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The in-memory field is updated first so broadcastError, which reads this.status, sees the
     * new value, and the status is then persisted for readStatus callers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status can be read through readStatus
                // before any broadcast that follows the setStatus call.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, failed, cancelled or unreadable. STALE,
     * NOT_FOUND or ERROR_LOADING records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        // Storing the loader in the field lets onDestroy and onStartCommand mark it cancelled
        // while load is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // try to load file
                long currentTimeInMilliSecs = System.currentTimeMillis();
                // The clock is read before load runs, so the age is measured from the start of
                // this request.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long timestamp = loader.timestamp;
                    long ageInMilliSecs = currentTimeInMilliSecs - timestamp;
                    // A max age of 0 or less disables the check. Example: with the default
                    // 86,400,000 ms and a file timestamp 90,000,000 ms old, the age exceeds the
                    // limit and the result is STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    if (maxAgeMillisecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is read only after the age check passes, and AudioService
                        // is told about it once the status is FRESH.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed())
                {
                    // Reached only on failure; a cancelled load that did not fail sets no status
                    // here and returns null, leaving the caller to detect the cancel.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio257473_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with it in this process get them.
     */
    private void broadcastPlaylistLoaded(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from this.status, so callers set the error status before calling;
     * null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a new playlist through the expander with the source's id, title and metadata plus
     * tracks taken from the four parallel arrays; keeping the expander in the field lets a cancel
     * reach it during addTracks.
     */
    private Playlist expandPlaylist(Playlist playlist, String[] files, String[] titles, String[] descriptions,
                                    String[] trackTypes)
    {
        Playlist result = null;
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null)
        {
            // copy playlist info
            expander.description = playlist.description;
            expander.info = playlist.info;
            expander.category = playlist.category;
            expander.annotation = playlist.annotation;
            // expand
            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail
        // below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the error status and broadcast below for invalid input
                    // or an IOException only.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257473_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any existing file loads
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast helpers always have the
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // interrupt loading, but not while a playlist is being saved
        if (status != PlaylistStatus.SAVING)
        {
            // Only a pending or running loader is marked cancelled; one that already finished is
            // left alone.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
     * a cancel acts at once even while the worker is busy with another request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio257473_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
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
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            // don't do anything if there's no intent
        }
        else
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is one day (86,400,000 ms); createLoadIntent
                // always passes 0 instead.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist currentPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // exit immediately if cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Cancellation is checked before the result, so a cancel is reported as an
                        // error even if a playlist was loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (currentPlaylist != null)
                    {
                        if (currentPlaylist != null)
                        {
                            // Stored statically so later EXPAND and SAVE requests work on this
                            // playlist.
                            setCurrentPlaylist(currentPlaylist);
                            this.broadcastPlaylistLoaded(filename, currentPlaylist.id);
                        }
                    }
                    else
                    {
                        // The status here is the reason recorded by loadPlaylist.
                        this.broadcastPlaylistNotLoaded(this.status, filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Radio257473_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String playlistId = currentPlaylist.id;
                    // read the resource ids of the track arrays
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not the
                    // empty string.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist updatedPlaylist;
                    // A cancel that arrived before expansion began reports CANCELLED_EXPANDING and
                    // ends the request without touching the stored playlist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        updatedPlaylist = null;
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            updatedPlaylist = expandPlaylist(currentPlaylist,
                                resources.getStringArray(filesResId),
                                resources.getStringArray(titlesResId),
                                resources.getStringArray(descriptionsResId),
                                resources.getStringArray(trackTypesResId));
                        }
                        else
                        {
                            updatedPlaylist = null;
                        }
                    }
                    else
                    {
                        updatedPlaylist = null;
                    }

                    // A cancel during expansion takes priority over any result the expander
                    // returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (updatedPlaylist != null)
                    {
                        // EXPANDED is set before the broadcast; an optional save afterwards moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // update service with playlist
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (updatedPlaylist != null)
                        {
                            // Replacing the static playlist means a later SAVE writes the expanded
                            // version.
                            setCurrentPlaylist(updatedPlaylist);
                            broadcastPlaylistExpanded(updatedPlaylist.id);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here as well as inside savePlaylist, so SAVING is visible even when
                // savePlaylist rejects its input at once.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Radio257473_PlaylistManager.currentPlaylist;
                // A missing stored playlist or filename ends in ERROR_SAVING and an error
                // broadcast from savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
