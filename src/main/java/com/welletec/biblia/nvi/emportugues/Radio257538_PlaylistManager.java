/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through in-process LocalBroadcastManager broadcasts. A load
 * reads a playlist file, rejects it as stale when it is older than the requested age, and on
 * success stores it in a static current playlist. An expand builds a new playlist from that
 * current one plus string-array resources, replaces it, and can then save the result; a save
 * writes the current playlist to a file. Each status change is kept both in a volatile field and
 * in private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. A cancel intent is acted on in onStartCommand on the main thread, where it flags the
 * loader or expander that the worker is still running.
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

public class Radio257538_PlaylistManager extends IntentService{
	final static String BROADCAST_PLAYLIST_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED =  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public final static String EXTRA_FILENAME = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME";

	static String EXTRA_MAX_AGE_MILLISECS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static String EXTRA_TITLES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID";
	static String EXTRA_DESCRIPTIONS_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static String EXTRA_TRACK_TYPES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static String EXTRA_FILES_RES_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID";
	static String EXTRA_SAVE_AFTER_EXPANDING = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.PLAYLIST_ID";
	static String EXTRA_STATUS = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS";
	
	private final static String SHARED_PREFS_NAME =  "com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager";
	
	/**
	 * Static, so it outlives each service instance; only a successful load or expand sets it, and
	 * expand and save read it, so an expand needs an earlier load.
	 */
	private static Playlist currentPlaylist; 
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel intent; checked after a load and before and after an expand.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix(){
		return "com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.";	
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist){
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
	 * old it is; an intent without this extra gets the one-day default of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String path){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257538_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;		
	}
	
	/**
	 * Updates both the field used in this instance's broadcasts and the persisted copy that
	 * readStatus returns to other callers.
	 */
	private void setStatus( PlaylistStatus newStatus){
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if( settings != null && settings.contains("STATUS")){
			result = PlaylistStatus.valueOf( settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding( ContextWrapper context ){
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ){
		PlaylistStatus currentStatus = readStatus( context );
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ){
		PlaylistStatus currentStatus = readStatus( context );
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit() writes before it returns, so a readStatus call made after
	 * setStatus sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus value){
		SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if( settings != null){
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ){
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each error broadcast carries the current status name, so receivers can tell which failure
	 * happened; the filename and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId ){
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if( fileName != null )
        	msg.putExtra(EXTRA_FILENAME, fileName);
        if( playlistId != null )
        	msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msg);
	}
	
	private void broadcastPlaylistSaved( String fileName ){
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * Returns null unless the file was read as fresh. With maxAgeMillis 86400000, a loader
	 * timestamp 90000000 ms before startTime gives an age over the limit, so the status becomes
	 * STALE and nothing is read; a timestamp after startTime gives a negative age and is also
	 * STALE. A cancelled loader that has not failed leaves the status at LOADING for the caller to
	 * handle.
	 */
	private Playlist loadPlaylist( String path, long maxAgeMillis ){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				long ageMillis;	
				
				loader.load(this, path);
				
				if( !loader.isCancelled() && !loader.hasFailed() ){
					ageMillis = startTime - loader.timestamp;				
					if( maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)  ){
						setStatus(PlaylistStatus.STALE);
					}
					else{	
						playlist = loader.read( this );
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist only on this fresh path, not when
						// it is stale or fails.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if( loader.hasFailed() ){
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
	
	/**
	 * A null playlist or a null or empty path is reported as ERROR_SAVING with an error broadcast
	 * instead of reaching the loader.
	 */
	private void savePlaylist( Playlist playlist, String path ){
		if( playlist == null || path == null || "".equals(path)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The save goes through the loader field, so a cancel intent can reach it, while onDestroy
		// leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			loader.save(this, path);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(path);		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}
	
	 @Override
     public void onCreate() {
		 super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job still
		// running on the worker; the cancel intent still goes to super and later reaches
		// onHandleIntent, which has no branch for it.
		if( intent != null ){
			String action = intent.getAction();
			
			if( ACTION_CANCEL.equals(action) ){
				cancelled = true;
				if( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
				if( expander != null ) expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	public Radio257538_PlaylistManager() {
		super("Radio257538_PlaylistManager");
	}

    @Override
    public void onDestroy() {
    	// Only a pending or running load is cancelled here; a save in progress is left to finish.
    	if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning()  ) ){
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if( expander != null &&  ( expander.isPending() || expander.isRunning() ) ) {
    		expander.cancel();
    	}
    	
        super.onDestroy();       
    }

	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0 to disable it.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (path != null && !"".equals(path)) {
					Playlist playlist = loadPlaylist( path, maxAgeMillis );
					
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if( cancelled || ( loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled() ) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
					else{
						
						if( playlist != null ){
							// broadcast playlist loaded message
							
					        Intent msg = new Intent();
					        msg.setAction(BROADCAST_PLAYLIST_LOADED);
					        msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets the playlist just loaded.
							currentPlaylist = playlist;
					        
					        msg.putExtra(EXTRA_FILENAME, path);  
					        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					        broadcastManager.sendBroadcast(msg);
						}
						else{	
							
							Intent msg = new Intent();
						    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    msg.addCategory(Intent.CATEGORY_DEFAULT);
						    
					        // The status tells receivers why nothing was loaded, for example
					        // STALE, NOT_FOUND or ERROR_LOADING.
					        msg.putExtra(EXTRA_STATUS, status.name());
					        msg.putExtra(EXTRA_FILENAME, path);
						    
						    broadcastManager.sendBroadcast(msg);	
						}
					}
				}
				else{
					// no file name given
					// broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			}
			else if( ACTION_EXPAND.equals(action) ){
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist;
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				String playlistId;
				String path;
				int filesResId;
				int titlesResId;
				int descriptionResId;
				int trackTypeResId;
				Resources res;
					
				sourcePlaylist = currentPlaylist;
				
				// Expanding needs a playlist from an earlier load or expand.
				if( sourcePlaylist == null ){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				
				playlistId = sourcePlaylist.id;
				
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Saving needs the flag to be true and a filename other than ""; a missing
				// filename is null, passes this check, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = ! "".equals( path = intent.getStringExtra(EXTRA_FILENAME) ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				// This cancel check happens before any resources are read; the error broadcast
				// carries the source playlist id.
				if( cancelled ){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,sourcePlaylist.id);
					playlist = null;	
					return;
				}
				else if( sourcePlaylist != null && (res = getResources()) != null ){
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);					
					if( expander != null){
						// The four parallel arrays come from the resource ids in the intent, and
						// the source playlist's author, link, description and image are copied
						// onto the expander before the build.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionResId);
						String[] trackTypes = res.getStringArray(trackTypeResId);
						
						expander.author = sourcePlaylist.author;
						expander.link = sourcePlaylist.link;
						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else{
						playlist = null;
					}
				}
				
				// A cancel that arrives during the build is detected through the expander rather
				// than the flag.
				if( expander != null && expander.isCancelled() ){
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				}
				else{
					if( playlist != null ){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if( playlist != null ){
							// broadcast playlist expanded message
							
					        Intent msg = new Intent();
					        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save or
							// expand works on it.
							currentPlaylist = playlist;
					        
					        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
					        broadcastManager.sendBroadcast(msg);
						}
						
						
						// The save runs on the same worker thread after the expanded broadcast and
						// sends its own SAVED or error broadcast.
						if( saveAfterExpanding ){
							savePlaylist( playlist, path );
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
			}
			else if( ACTION_SAVE.equals(action) ){
				setStatus(PlaylistStatus.SAVING);
				
				String path = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, path );
			}
		}
	}
}
