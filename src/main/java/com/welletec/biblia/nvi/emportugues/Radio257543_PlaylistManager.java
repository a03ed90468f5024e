/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled in
 * turn on a worker thread. LOAD reads a playlist file and checks its age, EXPAND adds tracks taken
 * from string-array resources to the loaded playlist, and SAVE writes the loaded playlist back to
 * a file. Each step writes a PlaylistStatus both to a field and to private shared preferences, so
 * other components can query progress through the static readers without holding a reference to
 * the service. Results go out as local broadcasts. CANCEL is caught in onStartCommand on the main
 * thread and flags the worker through volatile fields.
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

public class Radio257543_PlaylistManager extends IntentService
{   private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. This field mirrors the persisted STATUS preference, and the
     * broadcasts report its value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are kept in fields only so that CANCEL and onDestroy, on the main
     * thread, can reach the object the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this, and nothing here sets it back to false, so once set it affects every
     * later intent this instance handles.
     */
    private volatile boolean cancelled;

    public Radio257543_PlaylistManager()
    {   super("Radio257543_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist accept the file however old it is. The
     * action string must equal getActionPrefix() plus "action.LOAD", or onHandleIntent will ignore
     * the intent.
     */
    static Intent createLoadIntent(
        Context context,
        String filename)
    {   Intent result;

        result = new Intent(
            "com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.action.LOAD",
            null,
            context,
            Radio257543_PlaylistManager.class);
        result.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            filename);
        result.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);

        return(result);
    }

    /**
     * Every action and broadcast name is built from this prefix, so receivers and senders
     * elsewhere must use the same value.
     */
    public static String getActionPrefix()
    {
        return("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.");
    }

    static Playlist getLoadedPlaylist()
    {
        return(loadedPlaylist);
    }

    /**
     * These checks read the persisted status rather than the field, so they see whatever was last
     * committed. A status such as EXPANDING stays in place until a later setStatus overwrites it.
     */
    static boolean isExpanding(
        ContextWrapper context)
    {   PlaylistStatus status;

        status = readStatus(context);

        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(
        ContextWrapper context)
    {   PlaylistStatus status;

        status = readStatus(context);

        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(
        ContextWrapper context)
    {   PlaylistStatus status;

        status = readStatus(context);

        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the load succeeds and its timestamp is recent enough.
     * Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. If the
     * loader was cancelled, the status is left at LOADING and onHandleIntent deals with the
     * cancel.
     */
    private Playlist loadPlaylist(
        String filename,
        long minUpdateMilliSecs)
    {   Playlist result;

        result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {   try
            {   long currentTime;
                long sinceLastModified;

                // The current time is taken before the load, so the file's age is measured from
                // when the request began.
                currentTime = System.currentTimeMillis();
                loader.load(
                    this,
                    filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    sinceLastModified = currentTime - loader.timestamp;
                    // A max age of 0 or less skips the age test. Otherwise, for a max age of
                    // 86400000, a timestamp 1000 ms old gives 1000, which passes and yields FRESH.
                    // A timestamp in the future gives a negative value, which counts as STALE.
                    if (minUpdateMilliSecs <= 0L || (sinceLastModified >= 0L && sinceLastModified <= minUpdateMilliSecs))
                    {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
            catch (IOException e)
            {   e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(result);
    }

    /**
     * Returns UNKNOWN when no status was ever written. Enum.valueOf throws if the stored text is
     * not a constant name. The preferences file name must match the one in writeStatusPref.
     */
    static PlaylistStatus readStatus(
        ContextWrapper context)
    {   PlaylistStatus result;
        SharedPreferences prefs;

        result = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(
            "com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(result);
    }

    static void setLoadedPlaylist(
        Playlist playlist)
    {
        Radio257543_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * The field is always updated together with the preference, so the broadcasts and readStatus
     * agree.
     */
    private void setStatus(
        PlaylistStatus status)
    {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(
        String name,
        PlaylistStatus status)
    {   SharedPreferences prefs;

        prefs = getSharedPreferences(
            "com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {   SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    name,
                    status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(
        String playlistFileName)
    {   Intent intent;

        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            playlistFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService delivers one intent at a time on its worker thread, so LOAD, EXPAND and SAVE
     * never overlap within this service. Any other action, including CANCEL, matches no branch
     * here.
     */
    @Override
    protected void onHandleIntent(
        Intent intent)
    {   String action;

        if (intent != null)
        {
            action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {   Playlist playlist;
                String playlistFileName;
                long minUpdateMilliSecs;

                // LOADING is set before the filename is checked, so even an empty filename passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                playlistFileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (24 h) default applies only when the extra is missing;
                // createLoadIntent always sends 0.
                minUpdateMilliSecs = intent.getLongExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if (playlistFileName != null && !"".equals(playlistFileName))
                {
                    playlist = loadPlaylist(
                        playlistFileName,
                        minUpdateMilliSecs);
                    // Checks the cancel flag, the loader, and any expander left over from an
                    // earlier EXPAND. When any of them is cancelled, the result from loadPlaylist
                    // is discarded and the status becomes CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                            playlistFileName,
                            null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                                broadcastPlaylistLoaded(
                                    playlist,
                                    playlistFileName);
                        }
                        else
                            broadcastPlaylistNotLoaded(playlistFileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                        playlistFileName,
                        null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {   Resources resources;
                Playlist playlist;
                Playlist expandedPlaylist;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean savePlaylist;
                String playlistFileName;

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist, not on a file. When nothing has been loaded
                // yet, it reports ERROR_EXPANDING with neither a filename nor an id.
                playlist = loadedPlaylist;
                if (playlist != null)
                {
                    filesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFileName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename together with
                    // SAVE_AFTER_EXPANDING still sets this to true. savePlaylist then rejects the
                    // null name and reports ERROR_SAVING.
                    savePlaylist = (!"".equals(playlistFileName) && intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived before this intent ran skips all resource reading.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null,
                            playlist.id);
                        expandedPlaylist = null;
                    }
                    else if (playlist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before addTracks runs, so a CANCEL during a long
                            // expansion can call expander.cancel() on this object.
                            expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);
                            if (expander != null)
                            {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // The PlaylistExpander only takes id and title, so the rest of the
                                // metadata is copied from the source playlist.
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;

                    // A cancel that arrives during addTracks or build wins, even if build returned
                    // a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null,
                            playlist.id);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null)
                                broadcastPlaylistExpanded(expandedPlaylist);
                            // Saving runs after the broadcast, so the status goes from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylist)
                                savePlaylist(
                                    expandedPlaylist,
                                    playlistFileName);
                        }
                        else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(
                                null,
                                playlist.id);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                        null,
                        null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {   String playlistFilename;

                // Saves whatever the static field holds at this moment. A null playlist, or a null
                // or empty filename, yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlistFilename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME");
                savePlaylist(
                    getLoadedPlaylist(),
                    playlistFilename);
            }
        }
    }

    /**
     * Success means only that save returned without an IOException. The loader field is replaced
     * with the saving loader, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(
        Playlist playlist,
        String playlistFileName)
    {   boolean success;

        success = false;

        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(
                        this,
                        playlistFileName);
                    success = true;
                }
                catch (IOException e) {e.printStackTrace();}
            }
        }

        if (success)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFileName);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                playlistFileName,
                null);
        }
    }

    private void broadcastPlaylistLoaded(
        Playlist playlist,
        String playlistFileName)
    {   Intent intent;

        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The static field is set before the send, so any receiver that calls getLoadedPlaylist
        // sees the new playlist.
        loadedPlaylist = playlist;
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            playlistFileName);
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",
            playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(
        String playlistFileName)
    {   Intent intent;

        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell why nothing was loaded.
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS",
            status.name());
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            playlistFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(
        Playlist playlist)
    {   Intent intent;

        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = playlist;
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",
            playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * histId is a playlist id. The status is always included, while the filename and the id are
     * added only when they are not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(
        String playlistFilename,
        String histId)
    {   Intent intent;

        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS",
            status.name());
        if (playlistFilename != null)
        {
            intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                playlistFilename);
        }
        if (histId != null)
        {
            intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID",
                histId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread for each start. CANCEL is handled here because a queued cancel would
     * only reach onHandleIntent after the work it is meant to stop. super is still called for
     * every intent, CANCEL included.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {   String action;

        if (intent != null)
        {
            action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(
            intent,
            flags,
            startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so the manager exists before
        // any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled, so a write in progress is not cut short. A
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
}
