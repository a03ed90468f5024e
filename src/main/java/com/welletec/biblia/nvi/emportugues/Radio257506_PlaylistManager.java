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
 * An {@link IntentService} subclass for loading and expanding {@link Playlist}s on a background
 * thread and saving a {@link Playlist} to a file.
 * Sends local broadcast messages to the main thread.
 *
 * @see IntentService
 */
public class Radio257506_PlaylistManager extends IntentService
{
    /**
     * PREFIX names the SharedPreferences file and prefixes every action and broadcast. Changing it
     * loses the stored status, and any receiver filtering on the old strings stops matching.
     */
    private static final String PREFIX =
            "com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager"; //$NON-NLS-1$
    // Extras use a prefix without the radio id.
    private static final String EXTRA_PREFIX =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager"; //$NON-NLS-1$
    private static final String PREF_NAME = PREFIX;
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

    // The playlist currently being handled.
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Cancellation written on one thread must be seen by
     * the other.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used to send local broadcasts about the {@link Playlist} status to the main thread.
     */
    private LocalBroadcastManager broadcastManager;

    /** Notifiers for use by the playlist manager client. */
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR"; //$NON-NLS-1$

    /** Extras to include when notifying the playlist manager client, default is string value. */
    private static final String EXTRA_STATUS   = EXTRA_PREFIX + ".extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID"; //$NON-NLS-1$

    /** Extra to include when instructing the playlist to load, maximum age in millis */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    /**
     * Extras to include when instructing the playlist to expand, int resource ids and boolean
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /** Actions requested by clients. */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL"; //$NON-NLS-1$

    public Radio257506_PlaylistManager()
 {
        super("Radio257506_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * The fallback value for the maximum age of a stored playlist, in milliseconds
     */
    static final long DEFAULT_MAX_PLAYLIST_AGE = 24*60*60*1000L; // 1 day (in millisecs)

    /**
     * Builds an {@link Intent} that may be used by a {@link Playlist} manager client to
     * start loading a {@link Playlist} from the given file.
     *
     * @return the {@link Intent}
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Radio257506_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A maximum age of zero milliseconds means the stored playlist never goes stale.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Loads the stored playlist as necessary, handling the load on a background thread.
     */
    private Playlist loadPlaylist( String playlistDataFile, long maxPlaylistAgeMillis )
    {
        Playlist playlist = null;
        // Assigned to the field before loading so that a cancel from onStartCommand or onDestroy
        // can mark this task.
        loadTask = new Playlist.PlaylistLoader();

        if ( loadTask == null )
        {
            return null;
        }

        try
        {
            // Sampled before the file is read, so the time spent loading is not counted toward the
            // playlist's age.
            long nowMillis = System.currentTimeMillis();
            loadTask.load( this, playlistDataFile );

            if ( loadTask.hasFailed())
            {
                // Returns null with the status ERROR_LOADING.
                setStatus( PlaylistStatus.ERROR_LOADING );
                return null;
            }

            // When cancelled, playlist stays null and no status is set here; onHandleIntent
            // reports CANCELLED_LOADING.
            if ( !loadTask.isCancelled())
            {
                // Calculate the age of the stored playlist.
                long playlistAgeMillis =
                    nowMillis -
                        loadTask.timestamp;
                // If the playlist is too old, signal that it needs to be reloaded,
                // storing the fact of being stale.
                if ( maxPlaylistAgeMillis > 0L &&
                     ( playlistAgeMillis < 0L ||
                       playlistAgeMillis > maxPlaylistAgeMillis ))
                {
                    setStatus( PlaylistStatus.STALE );
                    return null;
                }

                // Time to load the playlist from the file.
                playlist = loadTask.read( this );
                setStatus( PlaylistStatus.FRESH );
                // Hand the playlist to the audio service.
                AudioService.onPlaylistLoaded( playlist );
            }
        }
        catch ( FileNotFoundException e )
        {
            // File not found, storing this fact into status.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }

    /**
     * Reads the last stored status from our SharedPreferences.
     *
     * @return the stored status, or UNKNOWN if there is none
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences( PREF_NAME, 0 );
        if ( settings != null )
        {
            if ( settings.contains( PREF_STATUS ))
            {
                String statusString = settings.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is no longer a
                // constant name, for example after renaming a PlaylistStatus constant.
                status = PlaylistStatus.valueOf( statusString );
            }
        }

        return status;
    }

    public static String getPrefix()
    {
        // Callers get the prefix with a trailing dot.
        return PREFIX + "."; //$NON-NLS-1$
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Write the provided playlist to the provided file.
     * The write is done on a background thread.
     */
    private void savePlaylist( Playlist playlist, String playlistDataFile )
    {
        // A null or empty file name sets ERROR_SAVING. broadcastError leaves out the filename
        // extra when it is null.
        if ( null == playlist ||
             null == playlistDataFile ||
             "".equals( playlistDataFile ))
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( playlistDataFile, null );
            return;
        }

        // While the status is SAVING, onDestroy leaves loadTask alone, because loadTask then holds
        // this save.
        setStatus( PlaylistStatus.SAVING );
        // Saving reuses the loadTask field, so a cancel from onStartCommand can still mark it.
        loadTask = new Playlist.PlaylistLoader( playlist );
        if ( loadTask == null )
        {
            return;
        }
        try
        {
            loadTask.save( this, playlistDataFile );
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( playlistDataFile );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( playlistDataFile, null );
        }
    }

    /**
     * Set the service status and write it persistently to shared preferences.
     * @param status the new service status to report
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        // Every status change is persisted, so the static is... queries see it without a running
        // service instance.
        writeStatus( PREF_STATUS, status );
    }

    /**
     * Broadcast that the playlist has been saved successfully.
     */
    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Write a SharedPreference with the provided key for the provided status.
     */
    private void writeStatus( String key, PlaylistStatus status )
    {
        SharedPreferences settings = getSharedPreferences( PREF_NAME, 0 );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( key, status.name());
                // commit finishes the write before returning, so a readStatus right after sees the
                // new value. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current service status.
     */
    private void broadcastError(
        String playlistFile, String playlistID )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Sends the in-memory status, so setStatus must be called before each broadcastError.
        intent.putExtra( EXTRA_STATUS, status.name());
        if ( playlistFile != null )
        {
            intent.putExtra( EXTRA_FILENAME, playlistFile );
        }
        if ( playlistID != null )
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        }
        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These read the persisted status. If the service stops mid-task, they keep reporting the last
     * value written, for example EXPANDING.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return ( readStatus( context ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper needs this. onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // If not saving, cancel a running load task.
        if ( status != PlaylistStatus.SAVING &&
             loadTask != null && ( loadTask.isRunning() || loadTask.isPending()))
        {
            // Mark the load task as cancelled.
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expandTask != null && ( expandTask.isRunning() || expandTask.isPending()))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            // Playlist has been requested for loading.
            if ( ACTION_LOAD.equals( action ))
            {
                // LOADING is written before the file name is validated, so the stored status
                // reflects the request at once.
                setStatus( PlaylistStatus.LOADING );
                // Get the playlist file.
                final String playlistDataFile =
                    intent.getStringExtra( EXTRA_FILENAME );
                // Get how old the stored playlist can be, in milliseconds, defaulting to one day.
                final long maxPlaylistAgeMillis =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, Radio257506_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE);

                if ( playlistDataFile == null || "".equals( playlistDataFile )) //$NON-NLS-1$
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( playlistDataFile, null );
                    return;
                }

                // Call the method that does the loading.
                Playlist playlist = loadPlaylist( playlistDataFile, maxPlaylistAgeMillis );

                // cancelRequested is set on the main thread and never reset in this class, so
                // every later load in this instance reports cancelled. An earlier cancelled
                // expandTask also counts here.
                if ( cancelRequested ||
                     ( loadTask != null && loadTask.isCancelled()) ||
                     ( expandTask != null && expandTask.isCancelled()))
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( playlistDataFile, null );


                    return;
                }

                if ( playlist != null )
                {
                    // Tell the main UI thread what the playlist is.
                    if ( playlist != null )
                    {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                        loadIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Set before broadcasting, so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        loadIntent.putExtra( EXTRA_FILENAME, playlistDataFile );
                        loadIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( loadIntent );
                    }
                }
                else
                {
                    final Intent loadIntent = new Intent();
                    loadIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    loadIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status lets clients tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    loadIntent.putExtra( EXTRA_STATUS, status.name());
                    loadIntent.putExtra( EXTRA_FILENAME, playlistDataFile );
                    broadcastManager.sendBroadcast( loadIntent );
                }
            }
            else if ( ACTION_EXPAND.equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Work on a snapshot of the current playlist.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistID = null;
                Resources resources;
                int     filesResId;
                int     titlesResId;
                int     descriptionsResId;
                int     trackTypesResId;
                String [] files;
                String [] titles;
                String [] descriptions;
                String [] trackTypes;
                String filename;
                boolean saveAfterExpanding = false;

                // If there is a current playlist to expand, get it.
                if ( sourcePlaylist != null )
                {
                    playlistID = sourcePlaylist.id;

                    // Get resource ids and save after expanding choice.
                    filesResId =
                        intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    titlesResId =
                        intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    descriptionsResId =
                        intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    trackTypesResId =
                        intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    filename =
                        intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes this test; when saving is requested, savePlaylist
                    // then reports ERROR_SAVING.
                    if ( !"".equals( filename ))
                    {
                        saveAfterExpanding =
                            intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                // Checked before the expander is created; when cancelled, expandTask keeps
                // whatever task an earlier intent left.
                if ( cancelRequested )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistID );
                    return;
                }
                else if ( sourcePlaylist != null &&
                     ( resources = getResources()) != null)
                {
                        expandTask =
                            new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.title );

                        if ( expandTask != null )
                        {
                            // Get additional resources from resource array ids.
                            files =
                                resources.getStringArray(
                                    filesResId );
                            titles =
                                resources.getStringArray(
                                    titlesResId );
                            descriptions =
                                resources.getStringArray(
                                    descriptionsResId );
                            trackTypes =
                                resources.getStringArray(
                                    trackTypesResId );

                            // Transfer expanding inputs from the current playlist and additional
                            // resources to the expanding task and call the method that does the expanding.
                            expandTask.title = sourcePlaylist.title;
                            expandTask.imageUrl = sourcePlaylist.imageUrl;
                            expandTask.description = sourcePlaylist.description;
                            expandTask.baseUrl = sourcePlaylist.baseUrl;

                            // Expand and take the resulting playlist as the new playlist.
                            playlist =
                                expandTask.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes ).build();
                        }
                }

                if ( expandTask != null && expandTask.isCancelled())
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistID );
                }
                else if ( playlist != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );
                    // Pass the playlist that was expanded to the audio service.
                    AudioService.onPlaylistExpanded( sourcePlaylist );

                    // Tell the main UI thread what the playlist is if needed.
                    if ( playlist != null )
                    {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        expandIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        currentPlaylist = playlist;
                        expandIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( expandIntent );
                    }

                    // If requested, save the expanded playlist.
                    if ( saveAfterExpanding )
                    {
                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        savePlaylist( playlist, filename );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistID );
                }
            }
            // Playlist has been requested for saving.
            else if ( ACTION_SAVE.equals( action ))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
                setStatus( PlaylistStatus.SAVING );
                // Get the playlist file.
                String playlistDataFile =
                    intent.getStringExtra( EXTRA_FILENAME );
                // Saves whatever the shared playlist is at this moment; a null one gives
                // ERROR_SAVING.
                savePlaylist( currentPlaylist, playlistDataFile );
            }
            else if ( ACTION_CANCEL.equals( action ))
            {
                // CANCEL still reaches the queue because onStartCommand passes it to super, but it
                // has no work to do here.
                ; // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Handle cancellation immediately instead of queuing it.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ))
            {
                // onStartCommand runs on the main thread, so cancellation acts while the worker is
                // busy instead of waiting behind queued intents.
                cancelRequested = true;
                if ( loadTask != null )
                {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expandTask != null )
                {
                    expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any running tasks.
                stopSelf();
            }
        }

        // super queues every intent for onHandleIntent, CANCEL included.
        return super.onStartCommand( intent, flags, startId );
    }
}
