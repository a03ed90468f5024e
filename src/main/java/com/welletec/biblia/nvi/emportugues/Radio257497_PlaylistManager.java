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
 * An {@link IntentService} subclass that loads, expands and saves Playlists
 * when given Intents with various actions.
 * <p>
 * Most of the actions handled by this class also cause broadcast notification to occur
 * through the use of a {@link LocalBroadcastManager}.
 */
public class Radio257497_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name starts with this prefix. getActionPrefix() exposes it so
     * that receivers can filter on it.
     */
    private static final String ACTION_PREFIX =
            "com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.";
    /**
     * Name of the SharedPreferences file holding the status. readStatus() and saveStatus() must
     * use the same name, or the status reads back as UNKNOWN.
     */
    private static final String PREFS_NAME =
            "com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
     * use these constants.
     */
    private static final String EXTRA_PREFIX =
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** SharedPreferences key under which the current status is persisted. */
    private static final String STATUS = "STATUS";

    /** Default maximum age of a saved Playlist: one day. */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Contains the result of the last Load or Expand operation.
     */
    private static Playlist currentPlaylist;

    /** 
     * Use a LocalBroadcastManager to send broadcasts back 
     * to the BroadcastReceivers that track this Service. 
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because onStartCommand() and onDestroy() run on the main thread, while
     * onHandleIntent() writes these fields on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander; 

    /** Used to signal cancellation of the Load or Expand operation if a Cancel Intent is received. */
    private volatile boolean cancelled;

    /**
     * Android creates the service through this no-argument constructor, and IntentService needs a
     * worker thread name passed to super.
     */
    public Radio257497_PlaylistManager()
    {
        super("Radio257497_PlaylistManager");
    }

    /**
     * A static factory method to return an Intent that can be used with startService()
     * to load a Playlist.
     * <p>
     * The maximum age is set to 0, so the saved Playlist is never treated as stale.
     * @param context Context used to create the Intent.
     * @param full_filename The name of the file to load the Playlist from.
     * @return Intent with action {@link #ACTION_LOAD}.
     */
    static Intent createLoadIntent(Context context, String full_filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257497_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, full_filename);
        // Zero turns off the staleness check in loadPlaylist(). Leaving this extra out would apply
        // the one-day default read in onHandleIntent().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /** 
     * Load a Playlist from a file.
     * <p>
     * This method calls {@link #setStatus(PlaylistStatus)} at various points.
     * @param filename Name of the file to load.
     * @param max_age_millisecs If &gt; 0, maximum number of milliseconds after which
     *          the saved version of the Playlist is considered too stale (not worth loading).
     *          A last modified time in the future is considered stale as well.
     * @return Reference to Playlist loaded from the file 
     *              or null if there is any problem.
     */
    @SuppressWarnings("boxing")
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist local_result = null;

        loader = new Playlist.PlaylistLoader();
        
        if (this.loader == null)
        	return local_result;
        
        PlaylistStatus resulting_status;
        try {
            // The time is taken before reading. A file modified after this instant gives a
            // negative age and is treated as stale.
            long load_time_millisecs = System.currentTimeMillis(); 
            this.loader.load(this, filename);
            // A cancelled read returns null without changing the status, and a failed read sets
            // ERROR_LOADING. onHandleIntent() then decides what to report.
            if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
            	if (!this.loader.isCancelled())
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            	return local_result;
            }
        
	        boolean stale = false;
	        if (max_age_millisecs > 0) {
	            // Example: with the one-day limit 86400000 and a file modified 90000000 ms before
	            // the load started, the age exceeds the limit, so the file is stale.
	            long time_since_load_millisecs = load_time_millisecs - this.loader.timestamp;
	            if (time_since_load_millisecs < 0 || time_since_load_millisecs  > max_age_millisecs) 
	                stale = true; 
	        }
	        if (stale) {
	        	this.setStatus(PlaylistStatus.STALE);
	        	return local_result;
	        }
	        
	        // FRESH is set only after conversion succeeds. AudioService is then told about the
	        // loaded playlist.
	        local_result = this.loader.read(this);
	        this.setStatus(PlaylistStatus.FRESH);
	        
	        Playlist playlist_to_index = local_result;
	        AudioService.onPlaylistLoaded(playlist_to_index);
	        return local_result;

        } catch (FileNotFoundException fnfe)
        {
            // A missing file is not logged, unlike other I/O errors, and gets its own status so
            // that callers can tell the two apart.
            resulting_status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
            resulting_status = PlaylistStatus.ERROR_LOADING;
        }
        // This is reached only through an exception. The success and stale paths return earlier
        // with their own status.
        this.setStatus(resulting_status); 

        return local_result;
    }

    /**
     * Reads the persisted status from SharedPreferences.
     * @param context Used to get SharedPreferences for the application.
     * @return Current PlaylistStatus read from saved preferences, 
     *          or (if no status saved) PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // The status is read from storage, so other components can query it even when this service
        // is not running.
        SharedPreferences settings = 
                context.getSharedPreferences(PREFS_NAME, 
                        Context.MODE_PRIVATE);
        PlaylistStatus stored_status = PlaylistStatus.UNKNOWN;
        if (settings != null) 
        {
            if (settings.contains(STATUS)) 
            {
                String status_string = 
                        settings.getString(STATUS, 
                                PlaylistStatus.UNKNOWN.name());
                // The stored string must be a PlaylistStatus name as written by saveStatus().
                // Otherwise valueOf() throws IllegalArgumentException.
                stored_status = PlaylistStatus.valueOf(status_string);
            }
        }
        return stored_status;
    }

    /**
     * Returns the prefix of the actions handled and broadcast by this Service.
     * @return A String whose value is the action prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /** 
     * An instance-independent method to set the currentPlaylist.
     * Note that this method is not exposed as an Intent action.
     * @param playlist Reference to Playlist object to set as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // The field is static, so the playlist is shared across service instances and survives
        // onDestroy() for the life of the process.
        currentPlaylist = playlist;
    }
    
    /**
     * Perform an operation given an Intent with action {@link #ACTION_SAVE}.
     * @param playlist The Playlist to save.
     * @param result_path Output path where the Playlist will be written.
     */
    private void savePlaylist(Playlist playlist, String result_path)
    {
        // A null playlist, or a null or empty path, ends at once with ERROR_SAVING. The error
        // broadcast carries the path, which may be null.
        if (playlist == null || result_path == null || "".equals(result_path)) {
	        this.setStatus(PlaylistStatus.ERROR_SAVING);
	        this.broadcastError(result_path, null);
	        return; 
        }
        
        this.setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier load. onDestroy() does not cancel it while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        	return;
        try {
	        loader.save(this, result_path);
	        // SAVED is stored before the broadcast, so receivers that call readStatus() see the
	        // final state.
	        this.setStatus(PlaylistStatus.SAVED);
	        this.broadcastPlaylistSaved(result_path);
	        return;
        } catch (IOException ioe)
        {
            // Log exception in Logcat
            ioe.printStackTrace();        	      
        }
        // Reached only when writeFile() throws.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(result_path, null);
    } 

    /**
     * Keeps the status in memory and persists it to SharedPreferences.
     * @param status Status value to be saved.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is what the broadcasts report. The persisted copy is what
        // readStatus() returns.
        this.status = status;
        saveStatus(STATUS, this.status);
    }

    /**
     * Generate a broadcast message {@link #BROADCAST_PLAYLIST_SAVED} 
     * after successfully handling an Intent with the action {@link #ACTION_SAVE}.
     * @param filename The filename of the Playlist that was saved.
     */
    @SuppressWarnings("boxing")
    private void broadcastPlaylistSaved(String filename) 
    {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
          
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(broadcast_intent);
    }

    /** 
     * Save status to SharedPreferences under the given key.
     * @param key Where in persistent storage 
     *          to save or write the PlaylistStatus.
     * @param value The PlaylistStatus value to store in persistent storage.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
            SharedPreferences settings = 
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) 
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putString(key, value.name());
                    // commit() blocks on storage. setStatus() is only reached from
                    // onHandleIntent(), which runs on the worker thread.
                    editor.commit();
                }
            }
    }

    /**
     * Broadcasts an Intent with action {@link #BROADCAST_ERROR}
     * in response to an error in the operation of this Service.
     * @param filename the name of the file being loaded or saved, if applicable
     * @param id the ID of the Playlist whose expansion was attempted and failed
     */
    private void broadcastError(String filename, String id)
    {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
          
        // Callers set the status first, because the broadcast carries the current value.
        broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, id);
        
        this.broadcastManager.sendBroadcast(broadcast_intent);
    } 

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist() is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This relies on the persisted status, so it reflects the last stored value even when no
     * operation is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        boolean result = ((status == PlaylistStatus.LOADING) 
                                || (status == PlaylistStatus.EXPANDING));
        return  result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        boolean result = ((status == PlaylistStatus.SAVING)  
                                || (status == PlaylistStatus.EXPANDING));
        return  result;
    }

    @Override public void onCreate()
	{
		super.onCreate();

		// This must be set before any intent is handled, because every broadcast helper uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override public void onDestroy()
    {
        // A loader is left alone while saving so that a write is not cut short. Only a loader that
        // is still loading or preprocessing is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
        {
            if (this.loader.isPending() || this.loader.isRunning()) 
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
            
        if ((this.expander != null) && 
        (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    @SuppressWarnings("null")
    @Override protected void onHandleIntent(Intent intent)
    {
    	if (intent == null) return;
    	
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before validation, so isLoadingOrExpanding() is true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = 
                intent.getStringExtra(EXTRA_FILENAME);
            final long max_age_millisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            
            // The result is null for a missing file, a read error, a stale file or cancellation.
            // The status tells these cases apart.
            Playlist playlist = this.loadPlaylist(filename, max_age_millisecs);
            
            // Discard the result if loading or expanding was cancelled meanwhile
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            	// Cancellation wins over a successful load. currentPlaylist is not replaced and no
            	// loaded broadcast is sent.
            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            	this.broadcastError(filename, null);
        		return;
            }
            
            if (playlist != null) {
                // send a broadcast to the UI to notify of successful load
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist() get the new playlist.
                setCurrentPlaylist(playlist);
                
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcast_intent);
            }
            else {
                // If playlist is null after attempted load, notify the UI for the error
                // without attempting a save. 
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                // Lets the UI tell NOT_FOUND, STALE and ERROR_LOADING apart.
                broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                
                this.broadcastManager.sendBroadcast(broadcast_intent);
            }
        } 
        else if (ACTION_EXPAND.equals(action)) 
        {
            this.setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works on the playlist left by the last load or expand. It fails with
            // ERROR_EXPANDING if there is none.
            Playlist playlist_to_expand = currentPlaylist;
            if (playlist_to_expand == null) 
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            String playlist_id = playlist_to_expand.id;
            Playlist result = null; 
            Resources resources = null;
            boolean save_after_expanding = false; 
            String saved_filename = null;
        
            // Read the resource IDs of the arrays to expand from.
            int RES_ID_NOT_SPECIFIED = 0;
            // Each ID defaults to 0 when absent. getStringArray() throws
            // Resources.NotFoundException for an ID that does not exist, so all four arrays must
            // be supplied.
            final int files_array_id = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, RES_ID_NOT_SPECIFIED);
            final int titles_array_id = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, RES_ID_NOT_SPECIFIED);
            final int descriptions_array_id = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, RES_ID_NOT_SPECIFIED);
            final int track_types_array_id = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, RES_ID_NOT_SPECIFIED);
            
            // See whether we need to save the expanded result.
            saved_filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
            if (!"".equals(saved_filename)) {
                save_after_expanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            
            // A Cancel received before expansion starts skips the expansion.
            if (cancelled)
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist_to_expand.id);
                result = null;
                return;
            }
            else 
            {
                if (playlist_to_expand != null) {
                    resources = getResources();
                    if (resources != null) {
                        this.expander = 
                                new Playlist.PlaylistExpander(
                                        playlist_to_expand.id,
                                        playlist_to_expand.title);
                        if (this.expander == null) {
                            result = null;
                        } else {    
                            String[] files = 
                                    resources.getStringArray(files_array_id);
                            String[] titles =
                                    resources.getStringArray(titles_array_id);
                            String[] descriptions = 
                                    resources.getStringArray(descriptions_array_id);
                            String[] track_types = 
                                    resources.getStringArray(track_types_array_id);
                            // The expander constructor takes only the id and title, so the
                            // remaining metadata is copied from the source playlist.
                            this.expander.description = playlist_to_expand.description;
                            this.expander.category = playlist_to_expand.category;
                            this.expander.author = playlist_to_expand.author;
                            this.expander.language = playlist_to_expand.language;
                            result = 
                                    this.expander.addTracks(files, titles, descriptions, track_types)
                                    .build();
                        }
                    }
                } 
            }

            // A cancellation during expansion discards the result. currentPlaylist keeps the
            // unexpanded playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist_id);
                return;
            }
            
            if (result != null) 
            {
                this.setStatus(PlaylistStatus.EXPANDED);
                
            	// AudioService is passed the source playlist, not the expanded result.
            	AudioService.onPlaylistExpanded(playlist_to_expand);
            	
                // send a broadcast to the UI to notify of successful expand
                if (result != null) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers can fetch the expanded playlist.
                    setCurrentPlaylist(result);
                    broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    this.broadcastManager.sendBroadcast(broadcast_intent);
                }

                // Saving runs after the expanded broadcast, so the status moves on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (save_after_expanding) 
                    this.savePlaylist(result, saved_filename);

            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlist_id);
            }
        } 
        else if (ACTION_SAVE.equals(action))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves currentPlaylist. A null playlist or a missing filename ends in ERROR_SAVING.
            this.savePlaylist(
                    getCurrentPlaylist(), 
                    intent.getStringExtra(EXTRA_FILENAME));
        
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread, so it takes effect while onHandleIntent() is
        // still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag stays set for the rest of this instance. stopSelf() ends the instance, and
            // a later start gets a new flag.
            this.cancelled = true;
            if (this.loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                expander.cancel();
            this.stopSelf();
        }
        // The cancel intent is still passed on to super. onHandleIntent() does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
