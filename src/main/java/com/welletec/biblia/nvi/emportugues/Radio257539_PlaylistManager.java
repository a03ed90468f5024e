/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources and can then save it,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll progress through readStatus and
 * the is* helpers without a bound service. Outcomes are reported as local broadcasts whose actions
 * start with the same prefix, and a loaded or expanded playlist is kept in a static field shared
 * by all instances. CANCEL is acted on in onStartCommand on the main thread, where it flags
 * cancellation and cancels the loader and expander while the worker may still be busy.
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

public class Radio257539_PlaylistManager extends IntentService
{

    /**
     * Broadcast actions are this prefix plus broadcast.NAME, and the accepted intent actions are
     * this prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL.
     */
    public static String getActionPrefix()
    {
        return ACTION_FORMAT;
    }

    /**
     * The playlist is static, so it outlives a single service instance, and EXPAND and SAVE act on
     * whatever was set here or by the last successful LOAD or EXPAND.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers without a running
     * service.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, while an intent without
     * this extra gets a positive default and is checked.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.LOAD", null, context, Radio257539_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The extra carries the status name set just before the call, so receivers can tell which
     * failure occurred; the file name and playlist id are added only when non-null.
     * localBroadcastManager is set in onCreate, so this must not run before it.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager" + "." + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager" + "." + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancellation, loader failure, staleness or I/O error. Only the failure,
     * staleness and I/O paths set a status here; FRESH is set only when a playlist is built.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }
        try
        {
            // The time is taken before loading, so age is measured from the start of the load;
            // with maxAgeMillis 1000 and a file timestamp 1500 ms before now, age is 1500 and the
            // result is STALE.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long age = now - loader.timestamp;
                // A positive maximum age rejects files that are too old or dated in the future.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else
                {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            // A cancelled load returns null without a new status here; onHandleIntent then sees
            // the cancellation and sets CANCELLED_LOADING.
            if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
        }
        catch (FileNotFoundException notFound)
        {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        // The file name must match saveStatus, or the stored status is
        // never seen.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            // The stored text must be a PlaylistStatus constant name, as saveStatus writes it, or
            // valueOf throws IllegalArgumentException.
            savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, a null file name or an empty file name skips the save and falls through
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            // Setting SAVING first also makes onDestroy leave this loader alone.
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one in the field, so a later CANCEL or onDestroy
            // acts on this saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // The success path returns here, so only failures reach the error status below.
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException ioException)
            {
                // After an I/O failure control leaves the if block and reaches the shared error
                // handling.
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status can already be read back through
                // readStatus once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status, which broadcasts read, in step with the persisted copy that the
     * static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    public Radio257539_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio257539_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be created before onHandleIntent
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when it is pending or running and no save is under
        // way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true right away.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load finishes, so even a playlist that loaded
                // is dropped and reported as CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null)
                {
                    String broadcastAction = "com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager" + "." + "broadcast.PLAYLIST_LOADED";
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(broadcastAction);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else
                {
                    String broadcastAction = "com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager" + "." + "broadcast.PLAYLIST_NOT_LOADED";
                    intent = new Intent();
                    intent.setAction(broadcastAction);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason loadPlaylist recorded, for example STALE or
                    // NOT_FOUND.
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS", status.name());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                }
            }
            if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with no ids.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four ids must name string-array resources, since getStringArray below throws
                // Resources.NotFoundException for an id that does not, including the default 0.
                int filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Saving needs the flag and a file name that is not empty; a missing name still
                // passes here and later gets ERROR_SAVING from savePlaylist.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                } else
                {
                    saveAfterExpanding = false;
                }
                Resources resources;
                Playlist expandedPlaylist;
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else
                if (playlist != null)
                {
                    resources = getResources();
                    if (resources != null)
                    {
                        // The expander is kept in a field so onStartCommand and onDestroy can
                        // cancel it while it builds.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // Description, category, author and image are copied from the current
                            // playlist, so the id, title and these values carry over to the
                            // expanded playlist.
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // A cancellation during the build takes priority over any result, which is
                // discarded.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null)
                    {
                        String broadcastAction = "com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager" + "." + "broadcast.PLAYLIST_EXPANDED";
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(broadcastAction);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast and
                        // before any save, so a following SAVE intent writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker thread after PLAYLIST_EXPANDED is
                            // sent, moving the status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                            return;
                        }
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here and again inside savePlaylist when the arguments are valid; a
                // null currentPlaylist gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
                return;
            } else
            {
                "com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.CANCEL".equals(action);
                // CANCEL and unknown actions do no work on the worker thread, because cancellation
                // is applied in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a loader
        // or expander while the worker is still using it.
        if (intent != null)
        {
            if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // Once set, cancelled is not cleared in this class, so any later LOAD or EXPAND
                // handled by this instance reports cancellation.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on, which queues CANCEL too; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_FORMAT = "com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.";
    /**
     * Static, so shared across service instances and visible to callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because the main thread writes them in onStartCommand and
     * onDestroy while the worker thread reads them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
}
