/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step goes through setStatus, which also
 * writes the status to private shared preferences, so static helpers such as readStatus and
 * isLoading can query progress without a service instance. The playlist that is loaded or expanded
 * is kept in a static field, and expand and save work on it, so they need an earlier load or a
 * setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the main thread: it
 * sets the cancelled flag and marks the active loader or expander, and the worker checks these
 * after each step.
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

public class Radio257481_PlaylistManager extends IntentService
{
	/*
	 * const
	 */
	private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257481.";
	private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";    
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";   
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Package-private so readStatus and other classes in the package open the same preference file
     * the service writes.
     */
    static final String PLAYLIST_PREF_FILE = ACTION_PREFIX + "PlaylistManager";
    /**
     * Preference key whose value is the name() of a PlaylistStatus constant.
     */
    private static final String PREF_STATUS = "STATUS";
    
	/*
	 * data
	 */
    private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast send its name,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a cancel request and never reset here, so later load and
	 * expand requests handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the current load or save, replaced on each request and kept so onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist let
	 * other classes read or set it.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Max age 0 means no age limit, because loadPlaylist checks age only when maxAgeMilliSecs is
     * greater than 0.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio257481_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The cast stores a long; getLongExtra would not return a stored int and would fall back
        // to the 24-hour default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        
        return loadIntent;
    }
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null and the status says why, except that a plain cancel
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// The loader goes into the field before load starts, so a cancel arriving during the load
		// can reach it.
		if(null != (fileStore = new Playlist.PlaylistLoader()))
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long currTime = System.currentTimeMillis();
				fileStore.load(this, filename);
				if(!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					long ageMilliSecs = currTime - fileStore.timestamp;
					// Example: max age 86400000 (24 h) and a timestamp 25 h old give an age of
					// 90000000, which is larger, so the result is STALE and the file is not read;
					// a timestamp in the future gives a negative age and is also STALE.
					if(maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(fileStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it has to be caught first to keep
				// NOT_FOUND separate from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; an unrecognised stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_PREF_FILE, Context.MODE_PRIVATE);
		if(null != pref && pref.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
   		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		// All action and broadcast names start with this string; extra keys do not, because they
		// use EXTRA_PREFIX.
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast; an IOException also falls through to that path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(null != playlist && (null != filename && !"".equals(filename)))
		{
			// SAVING keeps onDestroy from cancelling the loader while the write is running.
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so the cancel paths now act on it.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if(null == fileStore)
			{
				return;
			}
			try
			{
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error status and broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void writeStatus(String prefKey, PlaylistStatus status)
	{
		SharedPreferences pref = getSharedPreferences(PLAYLIST_PREF_FILE, Context.MODE_PRIVATE);
		if(null != pref)
		{
			SharedPreferences.Editor editor = pref.edit();
			if(null != editor)
			{
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status always goes with the error; filename and playlist id are added only
		// when not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
		{
		    intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId)
		{
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);			
	}
	
	
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) ==	PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading and also as saving, so isLoading and isSaving are both true
    	// during expansion.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     *  Constructor.
     */
    public Radio257481_PlaylistManager()
    {
        super("Radio257481_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
		// Every broadcast depends on this; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A loader is left alone while a save is in progress
    	if(status != PlaylistStatus.SAVING)
    	{ 
    		// Only a loader that is still running or pending is marked cancelled.
    		if(null != fileStore && (fileStore.isRunning() || fileStore.isPending()))
    		{
    			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		// The expander is cancelled whatever the status is.
		if(null != expander && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
			
            if(ACTION_LOAD.equals(action))
			{
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The 24-hour default applies only when the extra is missing; newLoadIntent always
    			// sends 0.
    			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);	// Default=24 Hours
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel from any of the three sources turns the result into
					// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
					if(!cancelled && !(fileStore != null && fileStore.isCancelled()) && !(expander != null && expander.isCancelled()))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The field is set before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							// This covers STALE, NOT_FOUND and ERROR_LOADING; the status extra
							// tells which.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());	// Contains error info
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
    		else if(ACTION_EXPAND.equals(action))
			{
    			// EXPANDING is set even when there is no current playlist.
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = null;
    			if(null != (playlist = currentPlaylist))
    			{
	    			String playlistId = playlist.id;
	    			// Each id defaults to 0 when the extra is missing, and each must name a
	    			// string-array resource.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Example: a null filename passes this test, so with the flag set savePlaylist
	    			// runs and ends in ERROR_SAVING; an empty filename turns the save off.
	    			boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			
	    			String[] trackTypes;
	    			Playlist expandedPlaylist = null;
	    			if(cancelled)
	    			{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
	    			}
	    			else if(playlist != null)
	    			{
	    				Resources res = getResources();
	        			if(res != null)
	    				{
	        				// The expander goes into the field before the tracks are added, so a
	        				// cancel can reach it.
	        				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        				if(expander != null)
	        				{
	        					String[] files = res.getStringArray(filesResId);
	        					
	        					String[] titles = res.getStringArray(titlesResId);
	        					
	        					String[] descriptions = res.getStringArray(descriptionsResId);
	        					
	            				trackTypes = res.getStringArray(trackTypesResId);
	            				
	    						expander.link = playlist.link;
	    						expander.version = playlist.version;
	    						expander.description = playlist.description;
	    						expander.info = playlist.info;
	            				// The four arrays come from the resource ids in the intent and are
	            				// added together as tracks.
	            				expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        				}
	    				}
	    			}
	    			// Cancellation is checked before the result, so it wins even when build
	    			// returned a playlist.
	    			if(expander != null && expander.isCancelled())
	    			{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	    			}
	    			else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The status then goes from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if(saveAfterExpansion)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
	    			else
	    			{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	    			}
    			}
    			else
    			{
    				// No playlist has been loaded or set, so there is nothing to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
			}
    		else if(ACTION_SAVE.equals(action))
			{
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever the shared field holds; a null playlist ends in ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
			}
    		else if(ACTION_CANCEL.equals(action))
			{
    			// Cancelling is handled in onStartCommand
			}
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind the request in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
    		if(null != fileStore)
			{
    			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    		if(null != expander)
			{
    			expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels again any loader or expander still
			// running.
			stopSelf();
		}
    	// super still queues the cancel intent, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
