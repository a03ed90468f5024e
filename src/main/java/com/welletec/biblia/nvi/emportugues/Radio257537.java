/*
 * Runs a track-list audio player screen on top of AudioService. The activity binds to that service
 * for playback and asks Radio257537_PlaylistManager, a started service, to load, expand or save
 * the playlist; both report back through local broadcasts. The shared `playlist` field ties them
 * together: broadcasts and the service connection replace or sync it, refreshTrackList pushes it
 * into the RecyclerView adapter, and playTrackAt hands it to the service before sending a play
 * intent. onCreate builds or requests the playlist, onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters, so receivers only run between those two
 * callbacks. Context menu entries lead to track info dialogs, sound setting behind permission
 * checks, sharing and cache downloads, while shuffle, repeat and list position live in
 * SharedPreferences.
 */
package com.welletec.biblia.nvi.emportugues;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for its own player buttons through View.OnClickListener, and for row taps and row
 * context menus raised by PlaylistAdapter, which receives this activity as both listeners in
 * refreshTrackList.
 */
public class Radio257537 extends AndromoActivity
                      implements View.OnClickListener, 
                                 PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener { 
	

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the playlist the manager exposes
     * statically, NOT_LOADED starts an expansion from resources, and an ERROR carrying
     * ERROR_EXPANDING clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // A saved playlist file was read: adopt it, hand it to the service, refresh the rows
	        // and write it back under the same file name.
	        if ("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Evaluated before `playlist` is reassigned below, so it compares the service's
	            // list with the old one. It is true when the service has no list at all or holds a
	            // list that is the same as ours, meaning the service should follow the new list.
	            boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
	            // Every load resets the repeat mode to OFF, while the shuffle mode comes from the
	            // saved preference through getPlaylistMode.
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            // Reads the playlist the manager published for this activity; null leaves the
	            // current list, adapter and service untouched.
	            Playlist loadedPlaylist = Radio257537_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;	
	                // Runs before the adapter refresh so the service's current track index is
	                // carried into the new list before the rows draw.
	                syncServicePlaylist(playlist);
	                refreshTrackList();
	                savePlaylist();
	                if (playing) {
                        // Player type 3 is the value this activity passes to the service in every
                        // place it sets one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;			                
	                }
	                // Refreshes the title, time text and play/pause buttons now that the service
	                // may hold the new list.
	                updateNowPlaying();
                    // A paused track starts the time blinker, so the position text flashes.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
	            }
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// The manager could not load the saved file, so the list is rebuilt from the
	        	// resource arrays; that expansion answers with PLAYLIST_EXPANDED or ERROR.
	        	expandPlaylist();
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same adoption steps as LOADED, but without saving (the expand request already
	            // asks the manager to save) and without refreshing the now-playing views.
	            boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            Playlist loadedPlaylist = Radio257537_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncServicePlaylist(playlist);
	                refreshTrackList();
	                if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;			                
	                }
	            }
	        	// Runs even when no playlist came back, so the spinner started by expandPlaylist
	        	// always stops once expansion reports.
	        	hideRefreshAction();
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The status travels under the manager's STATUS extra as an enum name; valueOf
	        	// throws IllegalArgumentException for a name PlaylistStatus does not define.
	        	String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
	        	if (statusString != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	        		switch (status) {
	        		
	        		    // Only a failed expansion needs UI work: the spinner shown by
	        		    // expandPlaylist would otherwise stay up.
	        		    case ERROR_EXPANDING:
	        		    	hideRefreshAction();
	        		    	break;
	        		    	
	        		    default:
	        		    	break;
	        		}
	        	}
	        }
	    }

	}
	
	//
	// AudioServiceReceiver
	//
	public class AudioServiceReceiver extends BroadcastReceiver {

	    /**
	     * Reacts to AudioService broadcasts, but only while the service is playing this activity's
	     * playlist, so events for another screen's list never touch these views.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!isPlayingThisPlaylist()) {
	            return;
	        }
	        // The state extra must hold a PlaybackState name; Enum.valueOf throws for null or
	        // unknown names.
	        if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
	            String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
	            intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
	            switch (state) {
	
                    // While buffering, the seek bar and time restart at 0:00 and the time text
                    // stays visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);                           
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
	        
                    // The blinker may have left the time text invisible mid-blink, so it is
                    // stopped and the text forced visible again.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);                           
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

	                // While paused, the blinker toggles the time text on each tick so the frozen
	                // position flashes.
	                case Paused:
	                    updatePlayPauseButtons(false);
	                    if (progressBlinker != null) {
	                        progressBlinker.start();
	                    }
	                    break;
	
	                // onStop nulls seekBar, so a Stopped event arriving after a restart looks the
	                // view up again before resetting it to 0.
	                case Stopped:
                    	if (seekBar == null) {
                    		seekBar = (SeekBar)findViewById(R.id.seekbar);
                    	}
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
	                    updatePlayPauseButtons(false);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no_track text,
                        // so a stopped player does not keep showing the last track name.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
	                    break;
	
	                default:
	                    break;
	            }
	            // Rows show per-track play state, so every state change redraws the whole list;
	            // recyclerView is dereferenced without a null check and is set in onCreate.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
	            }
	            else {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
	            }
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // An empty or missing text falls back to the no_track string so the title view is
	            // never blank for that reason.
	            String title = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
	            if ((title == null) || (title.length() == 0)) {
	                title = getString(R.string.no_track);
	            }
	            else {
                    // While stopped, any new text is blanked unless the title already shows
                    // no_track. Example: stopped, title showing "Song A", incoming "Song B" gives
                    // an empty title.
                    if (    (audioService != null) 
                         && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                         && (statusText != null)
                         && !statusText.equals(getString(R.string.no_track))
                         ) {
                        title = "";
                    }
	            }
	            setTrackTitle(title);
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
	            // A missing message leaves the current title in place.
	            String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
	            if (errorMessage != null) {
	                setTrackTitle(errorMessage);
	            }
	        }
	    }
	
	}

	//
	// SetRingtoneReceiver
	//
	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
	        else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }

	}
	
	//
	// AudioCacheServiceReceiver
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }

	}
	
	//
	// CacheSyncTask
	//
	final class CacheSyncTask extends AsyncTask {
	
	    /**
	     * The owning activity; doInBackground dereferences it on its first line, so it must be set
	     * before execute.
	     */
	    Radio257537 activity;
	    
	    @Override
	    protected void onCancelled() {
	    }
	
	    /**
	     * Reconciles the cache service's records with the playlist on a worker thread: flags files
	     * that are on disk, unflags or resets entries whose files are gone, requeues queued
	     * downloads and writes the live play state of the current item. Returns whether any record
	     * changed, as a Boolean for onPostExecute.
	     */
	    @Override
	    protected Object doInBackground(Object[] params) {
	
	        // Runs on a separate thread and syncs the cache states with the playlist
	
	        boolean updated = false;
	
	        // Both the playlist and a connected cache service are needed; otherwise nothing
	        // changes and false is returned.
	        if ((activity.playlist != null) && (activity.audioCacheService != null)) {
	
	            // Storage and network state are sampled once before the loop, so every item is
	            // judged against the same snapshot.
	            boolean storageMounted = isExternalStorageMounted();
	            boolean connected = NetworkState.isConnected();
	
	            if (activity.audioService != null) {
	
	                // With the audio service bound, the current item only counts when the service
	                // holds this same playlist; otherwise AudioItem.empty() stands in as the value
	                // the per-item isSameAs test compares against.
	                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();               
	                int count = activity.playlist.size();
	                for (int i = 0; i < count; i++) {	                	
	                    // cancel(true) from onStop sets this flag, so the loop stops at the next
	                    // item instead of finishing the whole list.
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                    	String itemUrl = item.uri;
			                boolean isCurrentItem = item.isSameAs(currentItem);
			                // Items the cache service has no record of are skipped for flag and
			                // state work, but can still get a play state below.
			                if (activity.audioCacheService.isCached(itemUrl)) {
			                    CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
			                    // A flagged item loses its flag when storage is not mounted as
			                    // well as when its file is gone. Both conditions must hold for the
			                    // flag to stay.
			                    if (cacheItem.flagged) {
			                        // item is flagged as in use/keep
			                        if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
		                                // file doesn't exist anymore, stop flagging it
			                            activity.audioCacheService.setItemFlag(itemUrl, false);
			                            // Any change is recorded so onPostExecute knows to redraw
			                            // the rows.
			                            updated = true;
			                        }
			                    }
			                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                        	// A DOWNLOADED item whose file exists is flagged while storage
		                        	// is mounted. Otherwise, or with the file gone, its state drops
		                        	// back to NONE.
		                        	if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
		                        	    // flag the file as in use/keep
				                        activity.audioCacheService.setItemFlag(itemUrl, true);
				                    }
		                            else {
		                                // return the item's state to NONE
	                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
		                            }
			                        updated = true;
			                    }
			                    // QUEUED items are resubmitted only while connected, and only when
			                    // the item is downloadable and not a live stream.
			                    CacheItem.CacheState cacheState = cacheItem.state;
			                    if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
			                	    if (item.isDownloadable() && !item.type.isLiveStream()) {
				                        // Requeue the item
				                        activity.audioCacheService.downloadDefault(item.uri);
			                	    }
			                    }
			                    else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
			                        if (!isCurrentPlaylist || !isCurrentItem) {
	                                    // update the player state
	                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
	                                    updated = true;
			                        }
			                    }
			                }
		                    // The service's current item gets its live state: STREAMING or PLAYING
		                    // while playing, PAUSED while paused; any other service state leaves
		                    // the record as it is.
		                    if (isCurrentPlaylist && isCurrentItem) {
		                        // update the player state
		                        if (activity.audioService.isPlaying()) {
		                    	    if (activity.audioService.isStreaming()) {
			                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
		                    	    }
		                    	    else {
		                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
		                    	    }
		                        }
		                        else if (activity.audioService.isPaused()) {
		                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
		                        }
		                        else {
		                            // Skips setting `updated`, since no record was written for
		                            // this item.
		                            continue;
		                        }
		                        updated = true;
		                    }
	                    }
	                }
	            }
	            else {
	                // Without the audio service only the flag and file checks run; no play states
	                // are written.
	                int count = activity.playlist.size();
	                for (int i = 0; i < count; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
			                String itemUrl = item.uri;
			                if (activity.audioCacheService.isCached(itemUrl)) {
			                    CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
			                    // Same flag rule as above: a flag survives only while storage is
			                    // mounted and the file exists; otherwise it is cleared.
			                    if (cacheItem.flagged) {
			                        // item is flagged as in use/keep
			                        if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
			                            // Flagged and present: nothing changes, so
			                            // updated stays false for this item.
			                            continue;
			                        }
		                            // file doesn't exist anymore, stop flagging it
			                        activity.audioCacheService.setItemFlag(itemUrl, false);
			                    }
			                    else {
			                        // Unflagged items in any state other than DOWNLOADED need no
			                        // change, so they are skipped without marking an update.
			                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
			                            continue;
			                        }
		                        	// DOWNLOADED with a file on mounted storage gets flagged;
		                        	// otherwise the record drops back to NONE. Either way a change
		                        	// was made.
		                        	if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
		                        	    // flag the file as in use/keep
				                        activity.audioCacheService.setItemFlag(itemUrl, true);
				                    }
		                            else {
		                                // return the item's state to NONE
	                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
		                            }
			                    }
			                    // Reached only after a flag or state was written for this item.
			                    updated = true;
			                }
			            }
		            }
	            }
	        }
	        else if (activity.playlist != null) {
	            AudioCacheService cacheService = activity.audioCacheService;
	        }
	
	        // Return an answer to onPostExecute()
	        return updated;
	    }
	
	    // This lives in the UI thread and comes from doInBackground
	    @Override
	    protected void onPostExecute(Object result) {
	        // A cancelled task never touches the UI; the adapter is redrawn only when
	        // doInBackground reported a change.
	        if (!isCancelled()) {
	            if ((Boolean)result) {
			        if (activity.recyclerView != null) {
			            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
			        }
	            }
	        }
	    }
	
	}

	/////////////////////////////////////////////////////////////////////////

    private static boolean initialized = true;   
    /**
     * Background colour of the controls bar, taken from onToolbarSwatchReady when it is not -1.
     */
    private int swatchColor;
    /**
     * The last text written to the title view by setTrackTitle; compared against no_track to
     * decide blanking, and kept across recreation as "StatusText".
     */
    private String statusText;    
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) saved while a permission dialog or the
     * settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index passed in as ringtoneType, later given to setAsSound as its
     * trackIndex; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Taken from the binder in onServiceConnected; null until then and again after onDestroy, so
     * every use checks it.
     */
    private AudioService audioService;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service used for download, flag and delete calls; when null those actions fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and dropped in onStop so a background sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog is first created.
     */
    private View trackInfoView;  
    /**
     * Saved scroll offset of the info dialog, reapplied after the description is filled in.
     */
    int trackInfoScrollY; 
    /**
     * This and the following strings hold the info dialog's content so it can be rebuilt after
     * recreation from saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; saved as "GettingTrackInfo", and a non-null
     * value on recreate forces a fresh playlist load with maximum age 0.
     */
    AudioItem pendingTrackInfoItem;   
    /**
     * Running info task, kept so cancelling the progress dialog or onDestroy can cancel it; the
     * callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose info page was rejected as not being statistics; volatile because the
     * StreamInfoTask error callback writes it. isDifferentFromLastBad uses it to avoid retrying
     * that URL.
     */
    volatile String lastFailedStreamUri;  
    /**
     * True when the resource arrays describe a list that needs expanding through the playlist
     * manager; decides whether the playlist is saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the service and the playlist are ready; consumed
     * by onServiceConnected or refreshTrackList.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance; 
    /**
     * The refresh action item, present only when needRefreshAction kept it in the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu shows it
     * then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu at all.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; the OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;  
    /**
     * Track index passed in the launching intent as "AutoPlayTrack"; -1 means none, and it is
     * reset once used.
     */
    private int autoPlayTrack = -1;    
    
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener serviceConnectionTask;    
    /**
     * This and the control views below are looked up lazily and may be null; onStop nulls seekBar
     * and trackTitleView so they are found again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton; 
    
    /**
     * Index given to StationNames for the fallback share text when no track text exists.
     */
    int stationIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast so repeated messages update it instead of stacking new ones.
     */
    private Toast toast = null;   
    /**
     * ARGB default used until applyThemeColor replaces it with the toolbar theme colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorBlend = 0xDFFFFFFF;   
    
    /**
     * serviceBound and serviceBinding together stop onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareActionVisible = false;    
    /**
     * Visibility the blinker applies next; flipped on each tick.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager; 
    /**
     * Created on the thread that constructs the activity and used to post dialog and toast work
     * from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    
    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Receives the AudioService binder and brings the activity's playlist and the service's
     * playlist together.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {     	
    	
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	        ServiceBinder serviceBinder = (ServiceBinder)service;
	        // The reference can yield null, which is why audioService is checked before each use
	        // below.
	        audioService = (AudioService)serviceBinder.serviceRef.get();
	        // Marked bound even when the reference was null, so onStart will not rebind.
	        serviceBound = true;
	        updateNowPlaying();
	        // Reconnecting to a paused track of this playlist restarts the flashing time text.
	        if ((audioService != null) && isPlayingThisPlaylist()) {
	            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                if (progressBlinker != null) {
	 		            progressBlinker.start();
	                }
	            }
	        }
	        if ((playlist != null) && (audioService != null)) {    
	            Playlist servicePlaylist = audioService.getPlaylist();
	            // A service with no list or an empty one gets this list, with autoplay off so it
	            // does not start playing by itself.
	            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	            }
	            else if (playlist.isSameAs(servicePlaylist)) {
	                playlist = servicePlaylist;
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	                // recyclerView is dereferenced without a null check; it is set in onCreate.
	                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	            	if (adapter != null) {
	                	adapter.setPlaylist(servicePlaylist);	                	
	            	}            	
	            }
	            // A track requested by the launching intent is played now that the service is
	            // available; it takes priority over autoPlayPending, and both are cleared.
	            if (autoPlayTrack >= 0) {
	                playTrackAt(autoPlayTrack);
	                autoPlayTrack = -1;
	                autoPlayPending = false;
	            }
	            else {
		            if (autoPlayPending){
		                playTrackAt(0);
		                autoPlayPending = false;
		            }
	            }
	        }
	    }
	
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
	        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
	        serviceBound = false;
	    }
	
	};    
	  
	/**
	 * Receives the AudioCacheService binder and points it at its cache files.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	        ServiceBinder serviceBinder = (ServiceBinder)service;
	        audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
	        cacheServiceBound = true;
	        // Sets the service's current cache file, then loads this activity's own cache file
	        // only if it exists.
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.loadIfNotMissing("Radio257537_cache.dat");
	    }
	
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
	        cacheServiceBound = false;
	        // The connection task is dropped together with the service.
	        serviceConnectionTask = null;
	    }
	
	};
	
    /**
     * Each tick applies blinkVisible to the time text and flips it, so the text alternates between
     * visible and invisible; Blinker's start and stop decide when ticks happen.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        
        @Override
        public void run() {
	        if (timeCurrentView != null) {
	            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
	        }
        }
        
    });
	
    
    /**
     * Polls the service position about once a second and reschedules itself only while the service
     * is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        
    	@Override
    	public void run() {
            if (audioService != null) {
        		int currentPosition;
        	    if (seekBar != null) {
                    // A position of -1 means the service has none; the seek bar gets -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
        	    }
        	    else {
                    // Without a seek bar only the time text is updated; the reschedule posts
                    // through timeCurrentView instead.
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
        	    }
        	}
        }
        
    };
	
    /////////////////////////////////////////////////////////////////////////

    private String describeTrack(AudioItem item) {        
        // Builds "title (artist, album, year)" with only the parts present, then appends the URI
        // for remote items. Example: title "Psalm 1", no artist, album "A", year "1999" gives
        // "Psalm 1 (A, 1999)". With no title the URI alone is used, and a null item gives an empty
        // description; the result is always wrapped in listening_to.
        String description = "";
        if (item != null) {        
            String title = item.title;
            if ((title != null)&& (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0); 
                boolean hasDate = (date != null) && (date.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasDate) {                                      
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            title = title + ", " + date;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasDate) {
                                title = title + ", " + date;
                            }
                        }
                        else {
                            if (hasDate) {
                                title = title + date;
                            }
                        }
                    }
                    title = title + ")";
                }
                description = title;
                // For remote items the URI follows after a space, so a shared text also carries
                // the stream address.
                if (item.isRemote()) {
                    if ((description != null) && (description.length() > 0)) {
                        description += " ";
                    }
                    description += item.uri;
                }                
            }
            else {
                // Untitled items fall back to the URI; an empty URI leaves the description empty.
                String link = item.uri;            
                if ((link != null)&& (link.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale
     * dialog asks first or the system prompt is shown directly, and onRequestPermissionsResult
     * finishes the job; with it, the sound is set right away and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
             != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission using the stored code, so
                // onRequestPermissionsResult sees 1, 2 or 3.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new Dialog.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           switch (which) {
                                               case DialogInterface.BUTTON_POSITIVE:
                                                   ActivityCompat.requestPermissions(
                                                           Radio257537.this,
                                                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                           pendingRequestCode);
                                                   break;
                                               case DialogInterface.BUTTON_NEGATIVE:
                                                   // Declining or dismissing forgets the pending
                                                   // request, so a later permission result does nothing
                                                   // for it.
                                                   pendingRequestCode = -1;
                                                   pendingRingtoneType = -1;
                                                   break;
                                               default:
                                                   pendingRequestCode = -1;
                                                   pendingRingtoneType = -1;
                                                   break;
                                           }
                                       }
                                 },
                                 new Dialog.OnCancelListener() {
                                       @Override
                                       public void onCancel(DialogInterface dialog) {
                                           pendingRequestCode = -1;
                                           pendingRingtoneType = -1;
                                       }
                                 }
                                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                       requestCode);
            }
        }
        else {
            // Permission granted
            switch (requestCode) {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
            // other code sets nothing but still clears the pending values.
            case 1:
                setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    
    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than maximumAge
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maximumAge) {
        Intent load = new Intent("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.action.LOAD", null, Radio257537.this, Radio257537_PlaylistManager.class);
        load.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257537_playlist.json");
        load.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);        
        startService(load);
    }
    
    /**
     * Fills the info dialog fields from a stream's metadata and opens dialog 2. The work is posted
     * to the handler, so callers on other threads are safe to use; the task and pending item are
     * cleared first so the dialog state is consistent.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
	            @Override
	            public void run() {
	            	
	                // Dismisses the progress dialog before the info dialog opens.
	                removeDialog(3);
	                String title;
	                String shoutcast;
                	// No metadata, or the shared empty instance itself, shows only the item title
                	// and an empty statistics section.
                	if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                		title = item.title;
                		shoutcast = "";
		            }
                	else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: "Radio
                        // X" and "Song Y" give "Radio X", an empty line, then "Song Y".
                        title = (metadata.getSongTitle().length() > 0) ? 
                                (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : 
                                item.title;
                	    shoutcast = "";
                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        shoutcast += getString(((metadata.status != 0)) ? R.string.metadata_status_online : R.string.metadata_status_offline); 
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners); 
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners); 
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners); 
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate); 
                	}	               
	                trackInfoTitle = title;
	                trackInfoShoutcast = shoutcast;
	                // Stream metadata has no artist, album or year, so those sections are hidden
	                // by onPrepareDialog.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description; 
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(2);
	                isDifferentFromLastBad(item.uri);
	            }
	        });
        }
    }
    
    /**
     * Applies the shuffle mode to both the activity's list and the service's list, then stores its
     * name under PLAYLIST_MODE so getPlaylistMode returns it later. The toast appears only for
     * non-empty text; the menu paths pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }
    
    /**
     * Sends the repeat mode through the service setter, mirrors it on the local list and stores
     * its name under REPEAT_MODE. A toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument;
     * dismissing by back or outside tap goes to the cancel listener.
     */
    private void showChoiceDialog(String message, Dialog.OnClickListener clickListener, Dialog.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * The pause button shows only when playing and the service holds this playlist; in every other
     * case the play button shows. Buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play); 
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause); 
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached file with the given name is present on disk
    private boolean cachedFileExists(String filename) {
        // False without a cache service or with a null or empty name; otherwise the service maps
        // the name to a path and the file's existence decides.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * A null URL returns false, so dialog 3 treats it like the last failed URL and skips the
     * stream lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastFailedStreamUri);
        }
        return result;
    }
    
    /**
     * Remembers the request and offers to open the system write-settings screen for this app with
     * request code 50. onActivityResult picks it up from there and continues with
     * requestRingtonePermission; declining or dismissing forgets it.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new Dialog.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   switch (which) {
                                       case DialogInterface.BUTTON_POSITIVE:
                                           Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                           intent.setData(Uri.parse("package:" + "com.welletec.biblia.nvi.emportugues"));
                                           startActivityForResult(intent, 50);
                                           break;
                                       case DialogInterface.BUTTON_NEGATIVE:
                                           pendingRequestCode = -1;
                                           pendingRingtoneType = -1;
                                           break;
                                       default:
                                           pendingRequestCode = -1;
                                           pendingRingtoneType = -1;
                                           break;
                                   }
                               }
                         },
                         new Dialog.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   pendingRequestCode = -1;
                                   pendingRingtoneType = -1;
                               }
                         }
                        );
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares the service's old list with `playlist`, which the receivers have already set to
        // the new list. When they do not match and the new list is not the same as the old one,
        // the service keeps its list. Otherwise the playing track's index is carried over, the
        // playback state is copied, and the new list goes to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index stands unless it is -1 or points at a different item than the
                    // service plays; then the item is searched for in the new list, first as an
                    // item and then by URI. Example: the playing track moved from index 4 to 6, so
                    // indexOf returns 6.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list at all also gets the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then updated, so
     * quick successive messages replace each other.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private void setTimeText(String text) {
	    // Lazy lookup; the time text is silently skipped if the layout has no such view.
	    if (timeCurrentView == null) {
		    timeCurrentView = (TextView)findViewById(R.id.time_current);
	    }
	    if (timeCurrentView != null) {
		    timeCurrentView.setText(text);
	    }
    }
	
	/**
	 * -1 means take the primary colour from the toolbar theme; any other value is used directly.
	 * The blend colour defaults to the same value and becomes the theme's secondary colour when a
	 * toolbar theme exists. Play, pause and stop icons and both text views are then tinted with
	 * the chosen colour.
	 */
	private void applyThemeColor(int themeColor) {
	    if (themeColor == -1) {
	        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	        if (toolbarThemeId != 0) {	            
	    	    this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
	        }
	    }
	    else {
	        this.themeColor = themeColor;
	    }
	    themeColorBlend = this.themeColor;
	    int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {	            
            themeColorBlend = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.themeColor);	
	    }	    
	    ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        TextView timecurrentView = (TextView)findViewById(R.id.time_current);
        if (timecurrentView != null) {
            timecurrentView.setTextColor(this.themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
	}	    
    
    /**
     * Starts SetRingtoneService for the track at trackIndex. It is refused with a toast when
     * external storage is not mounted, when there is no playlist or item, for live streams, and
     * for ringtones on hardware without telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index yields no item and the "could not get selected item" toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                	if (item.type.isLiveStream()) {
	                	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
	                		                                      getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	                	return;
                	}                	
                	if ((!hasPhoneHardware()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                    	return;
                	}                
	                Intent intent = new Intent(this, SetRingtoneService.class);
	                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
	                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
	                startService(intent);
                }
                else {
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                		                  Toast.LENGTH_LONG).show();                	
                }
            }
            else {
            	Toast.makeText(this, R.string.error_no_playlist, 
            		                  Toast.LENGTH_LONG).show();                	
            }            
        }
        else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 
        		                     Toast.LENGTH_LONG).show();                    	
        }
    }

    /**
     * Makes position the current index and fetches the item through the adapter, so recyclerView
     * must already exist. With both an item and a service, it hands the list to the service with
     * autoplay off and sends a play intent for that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
            startService(play);
            // Nulling the title view makes updateNowPlaying set the title again, since it only
            // writes the title when this reference is null.
            trackTitleView = null;
            // When not bound, it binds using the same intent and returns; onServiceConnected then
            // calls updateNowPlaying.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view cannot be found, so blanking checks and saved state use the
        // last intended title.
        statusText = title;
        
	    if (trackTitleView == null) {
		    trackTitleView = (TextView)findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
		    trackTitleView.setText(title);
	    }
    }    

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:            
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
            
    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Publishes a fresh playlist built from the expander as the manager's current list, then asks
     * the manager to expand it from the four resource arrays and save the result to the JSON file.
     * The spinner is shown until PLAYLIST_EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist() {
        // Uses the application context so the request does not depend on this activity instance.
        Intent expand = new Intent("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.action.EXPAND", null, Radio257537.this.getApplicationContext(), Radio257537_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257537/radio_playlist_1576";
        expander.source = Playlist.PlaylistSource.AUTOMATIC; 
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();      
        Playlist instance = expander.build();
        Radio257537_PlaylistManager.setCurrentPlaylist(instance);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257537_track_files);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257537_track_titles);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257537_track_descriptions);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257537_track_types);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257537_playlist.json");
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);    
        
        showRefreshAction();
    }
    
    /**
     * Creates the adapter on first use, with this activity as click and context menu listener, or
     * swaps the list into the existing one, then restores the scroll position. A pending autoplay
     * starts only if the service is stopped, or paused on another list.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257537));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {            
            // autoPlayTrack is cleared whether or not it played. Example: track 2 requested while
            // the service plays another list, so nothing starts and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending){
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                        playTrackAt(0);
                    }
                }
                else {
                    // Nothing is pending, so there is nothing to clear.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }
    
    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE; the list position and player state use the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);        
    }
    
    /**
     * A saved mode name wins, and valueOf throws if it is not a ShuffleMode name. Without one, the
     * mode comes from the local list, then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;        
    }
    
    /**
     * Scrolls to the saved "listIndex", 0 when nothing was saved; skipped until the layout manager
     * exists.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when no row is fully visible (NO_POSITION) the
            // top of the list is saved instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
               position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's playback state name and current index are stored next to the
                    // scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the local list is missing.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M apps could write system settings freely, so the check only applies from M
     * onwards.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // system settings permission check
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    /**
     * A missing telephony service counts as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * With the menu item present, its action view becomes an indeterminate progress bar. Before
     * the menu exists, progressWhenReady records the request, and onCreateOptionsMenu calls this
     * again.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Clears both the spinner and the pending request, so a later menu creation will not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }
    
    /**
     * Acts only while the service plays this playlist. It sets the title when the title view
     * reference is null, sets the time text (0:00 for no track or no position), starts the
     * one-second progress updater while playing, and updates the buttons.
     */
    void updateNowPlaying() {
        if ((audioService != null) && isPlayingThisPlaylist()) {            
            if (audioService.hasTrack()) {               
            	if (trackTitleView == null) {
	                setTrackTitle(audioService.getNowPlayingText());
            	}
                int currentPosition = audioService.getPosition();
                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
	            if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
	            }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void savePlaylist() {
        // The manager saves whatever it holds as current, so the field is published before the
        // save service starts.
        Intent playlistIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.action.SAVE", null, this, Radio257537_PlaylistManager.class);
        playlistIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257537_playlist.json");
        Radio257537_PlaylistManager.setCurrentPlaylist(playlist);          
        startService(playlistIntent);
    }    
    
    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }   
    
    /**
     * Each entry uses its group id as the action and its item id as the track position;
     * onContextItemSelected reads both. Only valid positions get a menu, and track info appears
     * only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257537_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio"; 
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        boolean isReachable = parentChecker.isReachable(this, "material");
        return isReachable;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {       
        // Code 50 returns from the write-settings screen. If writing is now allowed and a request
        // is pending, it continues with the storage permission step; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and starts its current index, or 0 without a
            // list.
            if (id == R.id.play) {
                // play                
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(play);  
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // pause
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop) {
                // stop
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev) {
                // previous
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }	                    
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // next
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }	                    
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step;
                // without a list it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }  
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids carry the track position set in onCreateItemContextMenu; -1 goes straight to
        // the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {                        
                        // Showing dialog 3 runs onPrepareDialog, which starts the info fetch for
                        // this pending item.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;                               
            case 1:
                // ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; once granted, the storage permission
                    // step follows through requestRingtonePermission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;                
            case 2:
                // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                // share
                if (shareEnabled) {                                             
                    Intent shareIntent = null;                   
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {                            
                            // The share text is the track description; the station name fallback
                            // applies when that text is empty.
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");                                
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();  
                        }                           
                    }       
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();                      
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Builds a PLAY intent for this track, carrying the playlist id, the manager action
            // prefix, the title and a PendingIntent that reloads the playlist file. It wraps that
            // in another PendingIntent and hands it to the cache download, so playback starts
            // after the download finishes.
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator give the two PendingIntents different
                        // request codes, so the system keeps them apart.
                        int id = IdGenerator.next();
	                    Playlist currentPlaylist = playlist;
	                    String title = audioItem.title;
	                    Intent actionIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
	                    actionIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
	                    actionIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
	                    if (currentPlaylist != null) {
	                        actionIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
	                    }
	                    actionIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257537_PlaylistManager.getActionPrefix());
	                    if ((title != null) && !title.isEmpty()) {
	                        actionIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
	                    }
	                    Intent playlistLoadIntent = Radio257537_PlaylistManager.createLoadIntent(this, "Radio257537_playlist.json");
	                    actionIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", 
	                                          PendingIntent.getService(this, IdGenerator.next(), 
	                                                                   playlistLoadIntent, 0) 
	                                         );
	                    PendingIntent pendingIntent = PendingIntent.getService(this, id, actionIntent, 0);
	                    // A null PendingIntent means nothing was queued and the user gets an error
	                    // toast.
	                    if (pendingIntent != null) {
	                        // With the cache service bound the download is requested directly;
	                        // otherwise an intent starts AudioCacheService with the same URI,
	                        // autoplay flag and PendingIntent.
	                        if (audioCacheService != null) {
	                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
	                        }
	                        else {
	                            Intent download = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            download.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
	                            download.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
	                            download.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
	                            startService(download);
	                        }
	                        getEventName();
	                        getActivityTitleForAnalytics();
	                    }
	                    else {
	                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
                    }
                }
                return true;
            case 12:
                // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, an intent asks AudioCacheService to
                        // download with autoplay off; otherwise the service's default download is
                        // used.
                        if (audioCacheService == null) {
	                        Intent download = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                        download.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
	                        download.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);                            
	                        startService(download);
                        }
                        else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                return true;
            case 13:
                // stop download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                    	audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Play and retry both simply play the track at that position.
            case 14:
            case 15:
                // play / retry
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // pause or resume the current track
                if (    (audioService != null) 
                     && (playlist != null) 
                   ) {
                    // Pause and stop act only on the row that is the service's current track
                    // within this same list; other rows are ignored.
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = false;
                    if (isThisPlaylist) {
                        isThisTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    if (isThisPlaylist && isThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                return true;
            case 17:
                // stop the current track
                if (    (audioService != null) 
                     && (playlist != null) 
                   ) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = false;
                    if (isThisPlaylist) {
                        isThisTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    if (isThisPlaylist && isThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                return true;
            case 18:
                // void the downloaded data
                if (    (audioService != null) 
                     && (playlist != null) 
                   ) {
                    // Stops playback first when the row is the current track, then sets the cached
                    // size to 0 through the cache service; the rows redraw only if a size was
                    // reset.
                    boolean changed = false;
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = false;
                    if (isThisPlaylist) {
                        isThisTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    if (isThisPlaylist && isThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {  
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        Intent delete;
                        // Deletes through the bound cache service, or through an intent to
                        // AudioCacheService when not bound.
                        if (audioCacheService == null) {
                            delete = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);       
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call onCreate() in the parent class
        super.onCreate(savedInstanceState);
        
        // Stored for the receiver registration in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257537_activity_title);

        //
        // Inflate the player controls
        //
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the radio controls layout and hidden if inflation returns
        // nothing.
        if(viewStub != null) {  
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);                
            if(viewStub.inflate() == null) {
		        viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play); 
        }	    
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause); 
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop); 
        }
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        
        // Initialize the track view.                
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoredGettingTrackInfo = false;    
        // Restores the info dialog contents, the title, and the spinner and expandability flags
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoredGettingTrackInfo = (pendingTrackInfoItem != null); 
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");            
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");            
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); 
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Get track selection if it was passed in
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra requests a track, played once both the service and the list
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no load is running, an expandable list is loaded from its saved file, while a plain
        // list is built from resources right away.
        if (!Radio257537_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257537_track_types, R.array.Radio257537_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With the info dialog open or being fetched, age 0 forces a fresh load; otherwise
                // a file up to 24 hours old (1000 * 60 * 60 * 24 = 86,400,000 ms) is accepted.
                long maximumAge = showingTrackInfo || restoredGettingTrackInfo ? 0 : 1000 * 60 * 60 * 24;                   
                startPlaylistLoad(maximumAge);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257537/radio_playlist_1576";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, 
                                                           R.array.Radio257537_track_files, 
                                                           R.array.Radio257537_track_titles,
                                                           R.array.Radio257537_track_descriptions,
                                                           R.array.Radio257537_track_types
                                                         );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }  
        }
        else {
            // A load is already running: on a fresh start the refresh flags are worked out again,
            // and the spinner shows if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257537_track_types, R.array.Radio257537_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257537_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
    
        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (defaultDisplay != null) {
	        rotation = defaultDisplay.getRotation();
	    }
	    // -1 makes applyThemeColor take the colour from the toolbar theme.
	    applyThemeColor(-1);
	                
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows a progress spinner while it is fetched;
        // other ids go to the base class.
        Dialog dialog;
        switch (id) {
        case 2:	        
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);           
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                          
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              // Both OK and cancel clear showingTrackInfo, so the dialog is not
                              // restored after recreation.
                              showingTrackInfo = false;
                          }
                     }
                    )
                   .setOnCancelListener(new Dialog.OnCancelListener() {
                      
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                    }
                   )
                   .create();          
            break;
        
        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialog) {
                      // Cancelling the spinner cancels the running fetch and forgets the pending
                      // item, so no info dialog follows.
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingTrackInfoItem = null;
                          removeDialog(3);
                      }
                  }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        } 
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an action with its icon only when shareActionVisible is set;
        // otherwise it is removed.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
	            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class overload that takes the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override  
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
	    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}        	
    
    @Override
    public void onDestroy() {    
        // A running info task is cancelled so its callbacks do not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the base class also sees them.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt so refreshTrackList can
                // restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;      
        case R.id.stop:           
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.share:
                String shareText = "";                
                // Prefers the service's now-playing text, plus the URI of a remote current item.
                // Without a track it uses the description of the list's current item, and as a
                // last resort the station name.
                if (    (audioService != null) 
                     && (audioService.hasTrack()) 
                  ) {                    
                    String trackTitleOrTrack = audioService.getNowPlayingText();
                    if (    (trackTitleOrTrack != null)
                         && (trackTitleOrTrack.length() > 0)
                         && !trackTitleOrTrack.equals(getString(R.string.no_track))
                       ) {
                        shareText = getString(R.string.listening_to, trackTitleOrTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (    (playlist != null) 
                          && (playlist.getCurrentIndex() != -1) 
                        ) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");                                
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
         }
        boolean needUpdate = handled;
        return needUpdate || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);   
                if (titleView != null) {
                        // An empty title shows the track_has_no_title string.
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                // Each section repeats the pattern: heading, divider line and text are all shown
                // when the value is non-empty and all hidden otherwise.
                View trackInfoGroup = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);           
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoGroup = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);           
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                trackInfoGroup = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);           
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                trackInfoGroup = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);           
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoGroup = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);           
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; the offset would otherwise be applied to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoGroup != null) {
                        trackInfoGroup.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
            break;
        case 3:
            // Without a pending item the spinner is dismissed with an "unavailable" toast.
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                // A live stream's statistics are fetched with StreamInfoTask unless this URL
                // failed that way before; then the dialog opens with empty metadata.
                if (audioItem.type.isLiveStream()) {
	                if (isDifferentFromLastBad(audioItem.uri)) {
	                    pendingTrackInfoItem = audioItem;
	                    StreamInfoTask.LoadListener callback =  new StreamInfoTask.LoadListener() {
			
								@Override
								public void onError(String streamUrl, int code) {
		                            // Only a page that is not stream statistics marks the URL as
		                            // bad. Other errors allow a retry.
		                            if (code == StreamInfoTask.ERROR_NOT_STATISTICS) {
	                                    lastFailedStreamUri = streamUrl; 
		                            }      
		                            trackInfoTask = null;
		                            pendingTrackInfoItem = null;
		                            removeDialog(3);
		                            Toast.makeText(Radio257537.this, R.string.streaminfo_unavailable, Toast.LENGTH_LONG).show();
		                        }
			
							@Override
							public void onLoaded(StreamMetadata metadata) {
								// showTrackInfo posts to the handler, so it may be called from any
								// thread.
								showTrackInfo(audioItem, metadata);
							}
	                    };
	                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
	                    trackInfoTask = streamInfoTask;
	                    streamInfoTask.execute(new String[]{audioItem.uri});
	                }
	                else {
	                    showTrackInfo(audioItem, StreamMetadata.empty());
	                } 
	            }
                else {
                    pendingTrackInfoItem = audioItem;
                	// File tracks use a TrackInfoCallback; both its methods clear the task and
                	// post their UI work to the handler.
                	TrackInfoCallback callback =  new TrackInfoCallback() {
			
							public void onTrackInfoError(String url, Throwable e) {
	                            trackInfoTask = null;
	                            pendingTrackInfoItem = null;
	                            if (handler != null) {
	                                handler.post(new Runnable() {
	        	                        @Override
	        	                        public void run() {
				                            removeDialog(3);
				                            Toast.makeText(Radio257537.this, R.string.trackinfo_unavailable, Toast.LENGTH_LONG).show();
	        	                        }
	        	                    });      
	                            }
						}
			
							@Override
							public void onTrackInfo(final TrackInfo trackInfo) {
			                    trackInfoTask = null;
			                    pendingTrackInfoItem = null;
			                    if (handler != null) {
			                        handler.post(new Runnable() {
					                    @Override
					                    public void run() {
	        			                    removeDialog(3);
	        			                    if (trackInfo == null) {
	        		                            Toast.makeText(Radio257537.this, R.string.trackinfo_unavailable, Toast.LENGTH_LONG).show();
	        			                    }
	        			                    else {
	        			                        // Falls back to the playlist title when the file
	        			                        // reports none; the statistics section stays empty.
	        			                        trackInfoTitle = (trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : audioItem.title;
	        			                        trackInfoAlbum = trackInfo.album;
	        			                        trackInfoArtist = trackInfo.artist;
	        			                        trackInfoYear = trackInfo.year;
	        			                        trackInfoShoutcast = "";
	        			                        trackInfoDescription = audioItem.description;
	        			                        trackInfoScrollY = 0;
	        			                        showingTrackInfo = true;
	        			                        showDialog(2);
	        			                    }
					                    }
				                    });
			                    }
						}
	                };
                    // Asset tracks are opened from the APK, prefixed by the playlist folder when
                    // it is non-empty; an IOException is reported like a failed fetch.
                    if (audioItem.isAsset()) {
	                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
	                    trackInfoTask = assetTrackInfoTask;
	                    try {
	                        String filePath = audioItem.uri;
	                        String folderPath = (playlist != null) ? playlist.folder : null;
	                        if ((folderPath != null) && !"".equals(folderPath)) {
	                        	filePath = folderPath + "/" + filePath;
	                        }
	                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
	                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
	                    }
	                    catch (IOException e) {
	                        e.printStackTrace();
	                        trackInfoTask = null;
	                        pendingTrackInfoItem = null;
	                        if (handler != null) {
	                            handler.post(new Runnable() {
	    	                        @Override
	    	                        public void run() {
			                            removeDialog(3);
			                            Toast.makeText(Radio257537.this, R.string.trackinfo_unavailable, Toast.LENGTH_LONG).show();
	    	                        }
	    	                    });     
							} 
	                    }                                                   
                    }
	                else {
	                    // Other tracks are read from their URI by RemoteTrackInfoTask.
	                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
	                    trackInfoTask = remoteTrackInfoTask;
	                	remoteTrackInfoTask.execute(new String[]{audioItem.uri});
	                }
	            }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
	                    @Override
	                    public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio257537.this, R.string.trackinfo_unavailable, Toast.LENGTH_LONG).show();
	                    }
	                });      
                }
            }
            break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the sound for the track index kept in pendingRingtoneType when the
        // first result is granted; the pending values are cleared for any code.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0)
                 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0)
                 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0)
                 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart: a list last reported EXPANDED is expanded
        // again, and a SAVED one is reloaded if under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
        	PlaylistStatus playlistStatus = Radio257537_PlaylistManager.readStatus(this);
        	if (playlistStatus == PlaylistStatus.EXPANDED) {
	    	    expandPlaylist();
        	}        	
        	else if (playlistStatus == PlaylistStatus.SAVED) {
	            long maximumAge = 1000 * 60 * 60 * 24;                   
                startPlaylistLoad(maximumAge);
        	}
        }
    }    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only while a fetch is open, and on recreation its presence
        // forces a fresh playlist load.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);                
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Player type is reread each start so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);        
            startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
    	    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);        
        }
        
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }    
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }    
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_SAVED");            
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }    
        }
        // Refreshes the now-playing views, which does nothing until the service is connected.
        updateNowPlaying();
    }
    
    @Override
    public void onStop() {
        super.onStop();             
        // Save playlist
        if (playlistExpandable && !Radio257537_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }       
        // cancel the cache sync and unbind from AudioService
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {            
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // unregister receivers       
        if (audioServiceReceiver != null) {            
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }    
        if (setRingtoneReceiver != null) {            
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }    
        if (playlistManagerReceiver != null) {            
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }    
        // clean up views       
        trackTitleView = null;
        seekBar = null;
        // Also clears any pending spinner request.
        hideRefreshAction();
    }

    @Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
	    // A swatch of -1 leaves the controls background alone; the theme colour is still applied,
	    // with -1 meaning the toolbar theme colour.
	    if (swatchColor != -1) {
	        this.swatchColor = swatchColor;
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);	            
	        if (musicControls != null) {
	            musicControls.setBackgroundColor(this.swatchColor);
	        }
	    }	            
	    applyThemeColor(themeColor);
	}
    
    /////////////////////////////////////////////////////////////////////////    
    
    @Override
	protected void setContentView() {
        // Every view lookup in this activity depends on this audio_main layout.
        setContentView(R.layout.audio_main);
    }
    
	@Override
	protected void onUserLeaveHint() {
	}
    
    /////////////////////////////////////////////////////////////////////////
	
}
