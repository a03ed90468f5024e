/*
 * Runs a radio-style audio screen: it lists a playlist in a RecyclerView, binds to AudioService to
 * play, pause, stop and step through tracks, and turns the service's local broadcasts into updates
 * of the title, time label, seek bar and play/pause buttons. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded from and saved to a JSON file by
 * Radio257468_PlaylistManager, whose results come back as broadcasts and are merged with the
 * service's copy. A per-track context menu offers track-info lookups, cache downloads and
 * deletions, and setting a track as ringtone, notification or alarm sound behind write-settings
 * and storage permission checks. Service binding and receiver registration happen in onStart and
 * are undone in onStop, and the list scroll position and playback order are kept in shared
 * preferences across visits.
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

import com.welletec.biblia.nvi.emportugues.AudioService.PlaybackState;
import com.welletec.biblia.nvi.emportugues.CacheItem.CacheState;
import com.welletec.biblia.nvi.emportugues.Playlist.AdvanceReason;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistSource;
import com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode;
import com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own adapter click listener, adapter context-menu listener and button click
 * listener, so row taps, row context menus and the player buttons all report straight back to the
 * methods below.
 */
public class Radio257468 extends AndromoActivity implements 
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable delegates to it with the
	 * argument "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy; nearly every
	 * playback path null-checks it, because the service may not be bound yet when menus, clicks or
	 * broadcasts arrive.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; where it is null, the cache actions fall back to starting
     * AudioCacheService with an explicit action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop, so a background cache sync does not keep running against a
     * stopped activity.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Re-read from PodcastPreferences in onStart, so a settings change made while this screen was
     * stopped is picked up.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * The trackInfo fields feed the track-info dialog: showTrackInfo fills them, onPrepareDialog
     * copies them into the view, and onSaveInstanceState and onCreate carry them across recreation
     * so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it is non-null while the progress dialog is up, and
     * it is parcelled into the bundle so onCreate treats the lookup as still in progress after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so that cancelling the progress dialog or destroying the activity can cancel the
     * running lookup.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastFailedStreamUri;	// volatile is important for cross-thread accesses
    private boolean playlistExpandable;
    /**
     * Checked by onServiceConnected and refreshPlaylistView, which both clear it after acting on
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private boolean showShareAction;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a request to spin the refresh item made before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds this set, and hideRefreshMenuItem
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable,
     * since only an expandable list can be re-expanded from that item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is still pending;
	 * onStop resets both flags together after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * True while the track-info dialog is meant to be visible; both ways of dismissing it clear
	 * the flag, and onPrepareDialog only fills the view while it is set.
	 */
	boolean showingTrackInfo;
	private boolean ringtoneAllowed;		// whether to allow setting ringtones
	private boolean notificationAllowed;	// whether to allow setting notification sounds
	private boolean alarmAllowed;			// whether to allow setting alarm sounds
	private boolean shareAllowed;			// whether to allow share notion
	/**
	 * Activity-side playlist; when the service already holds the same list, this field is switched
	 * to the service's object, so index and mode changes made through either side affect one
	 * shared instance.
	 */
	private Playlist playlist;
	private CacheListener cacheStatus;
	/**
	 * Last text put in the title view by setTrackTitle; it is saved in the bundle and checked by
	 * the Stopped and now-playing handlers before blanking the title.
	 */
	private String statusText;
	/**
	 * Passed to StationNames.getName to build the fallback share text when no track description is
	 * available.
	 */
	int lastListIndex = -1;
	
	/**
	 * A parked ringtone request: the menu group (1 ringtone, 2 notification, 3 alarm) and the
	 * track index, both -1 when nothing is waiting for a permission answer.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	
    /**
     * Last swatch color from the toolbar, used as the background of the controls area.
     */
    private int toolbarSwatchColor;
    private int themeColor = -536870913;
    private int themeColorSecondary = -536870913;

    
	private boolean titleBlinkVisible;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * lookup callbacks route dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is reset to -1
	 * once the track has been started or the chance to start it has passed.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Each run flips the time label between visible and invisible, so repeated runs make it blink;
	 * the blink is started when playback pauses and stopped when it plays, prepares or stops.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
        @Override public void run() {
        	if (timeCurrentView != null) { 
	            timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
	            titleBlinkVisible = !titleBlinkVisible;
        	}
        }
    });
	// Display rotation at creation time
	private int displayRotation = -1;
	
    // Connection to the AudioService
    private ServiceConnection serviceConnection = new ServiceConnection() {

    	// Runs on each successful bind. It refreshes the now-playing UI, restarts the blink if the
    	// service is paused on this playlist, then reconciles playlists: a service with no or an
    	// empty playlist receives ours, a service already holding the same list keeps its object
    	// and our field switches to it, and any other service playlist is left untouched. A track
    	// index from the launching intent is played last, once the service has the right list.
    	@Override public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            
    		updateNowPlaying();
    		if (audioService != null && isPlayingCurrentPlaylist() &&
    				audioService.getPlaybackState() == PlaybackState.Paused) {
            	if (blinkController != null)
                	blinkController.start();
    		}

            //
            // Check if the playlist is initialized.
            // If so, set it in the service.
            // In addition, if it is the same as the current playlist, refresh it's content.
            //
            if (playlist != null && audioService != null) {
            	boolean refreshList = false;
            	Playlist svcPlaylist = audioService.getPlaylist();
            	if (svcPlaylist == null || svcPlaylist.size() == 0) {
            		// The audio service doesn't have a playlist, set it.
            		audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
            	}
            	else if (playlist.isSameAs(svcPlaylist)) {
            		// The audio service has our playlist; use its copy.
            		playlist = svcPlaylist;
                    audioService.playerType = 3;
                    
            		audioService.setAutoPlay(false);
    				refreshList = true;
            	}
	            
	            // The adapter is pointed at the service's instance so row rendering reads the
	            // index and state the service is updating.
	            if (refreshList) {
	            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	            	if (adapter != null)
	            		adapter.setPlaylist(svcPlaylist);
            	}
	            
				// Cleared after use so a later reconnect, for example after onStop and onStart,
				// does not restart the same track.
				if (autoPlayTrackIndex >= 0) {
					// Start playing the track we want to auto-play.
					playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
                    autoPlayPending = false;
				}
            }
        }

    	// Only the flag is cleared here; audioService keeps its last reference until onDestroy, so
    	// callers still guard on the service's own state.
    	@Override public void onServiceDisconnected(ComponentName className) {
    		serviceBound = false;
        }
    };
    
    //
    // ServiceConnection for binding to the AudioCacheService.
    //
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

		// Each connect passes the cache service its working file name and asks it to load this
		// screen's own cache file, so the service's records match this playlist before
		// CacheSyncTask or the context menu use them.
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Pass the cache file names to the service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257468_cache.dat");
        }
        
        @Override public void onServiceDisconnected(ComponentName arg0) {
            // cacheStatus is dropped along with the flag so nothing keeps cache data from a
            // service that is gone.
            cacheBound = false;
            cacheStatus = null;
        }
    };
    
    

    /**
     * Builds the controls and list, restores saved UI state, and then gets the playlist by one of
     * three routes: when the playlist manager is already loading or expanding, its broadcast
     * delivers the list later; an expandable list is requested from its JSON file; otherwise the
     * list is built at once from resource arrays and shown.
     */
    @Override
	public void onCreate(Bundle bundle) {
	    super.onCreate(bundle);
	
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Radio257468_activity_title);
	    
	    Intent activityIntent;
	    ViewStub controlsStub;
	    boolean restoringTrackInfo;

        //
        // Set up the player controls.
        //
        controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	// The stub is replaced by radio_controls; NO_ID makes the inflated root keep its own
        	// id rather than taking one from the stub.
        	controlsStub.setLayoutResource(R.layout.radio_controls);
        	controlsStub.setInflatedId(ViewStub.NO_ID);
        	if (controlsStub.inflate() == null)
        		controlsStub.setVisibility(View.GONE);
        }
        
	    // The buttons live inside the inflated controls layout, so they can only be found after
	    // the stub has been inflated above.
	    if (playButton == null)
	    	playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null)
	    	playButton.setOnClickListener(this);
	    if (pauseButton == null)
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null)
	    	pauseButton.setOnClickListener(this);
	    if (stopButton == null)
	    	stopButton = (ImageButton) findViewById(R.id.stop);
	    if (stopButton != null)
	    	stopButton.setOnClickListener(this);

	
        // Create the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself each time the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        
        // Use a LinearLayout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        
        // Restore variables if we saved state
        if (bundle != null) {
        	// Keys match those written in onSaveInstanceState. A parcelled pending item means a
        	// lookup was running, so it also counts as restoring track info, which lowers the
        	// playlist age limit below to zero.
        	restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = restoringTrackInfo;
        	lastFailedStreamUri = bundle.getString("LastBad7Html");
        	pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Puts back the title text that was showing, such as an error message, before any
            // service broadcast can replace it.
            if (statusText != null)
            	setTrackTitle(statusText);

        	// Pick up info that was stored with the onSaveInstanceState() call.
        	startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = bundle.getBoolean("NeedRefreshAction");
        	playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
        	restoringTrackInfo = false;
        }
        
        
        activityIntent = this.getIntent();
        if (activityIntent != null) {
        	// -1 when the extra is absent, which leaves auto-play off.
        	autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
        	activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Initialize state variables
        autoPlayPending = false;
        
        
        //
    	// See if we need to check for a playlist update. Only do that if the
    	// PlaylistManager service isn't doing that now.
    	//
    	if (!Radio257468_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this,
    					R.array.Radio257468_track_types,
    					R.array.Radio257468_track_files);
    		if (playlistExpandable) {
    			// Load the saved playlist. If we're showing track info, force a reload.
                needRefreshAction = true;
    			// The maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day, the same
    			// limit onRestart uses; 0 is passed while a track-info dialog is being restored or
    			// shown.
    			loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
    		}
    		else {
    			// The playlist doesn't need expanding, build it from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257468/radio_playlist_1532";
                // Files, titles, descriptions and types come from parallel resource arrays; the id
                // string is the same one expandPlaylist uses, so both routes produce lists with
                // the same id.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio257468_track_files,
                        R.array.Radio257468_track_titles,
                        R.array.Radio257468_track_descriptions,
                        R.array.Radio257468_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // The built list is shown right away through refreshPlaylistView, which also
                // handles a pending auto-play if the service is already connected.
                playlist = resourceExpander.build();

                // Create the adapter and associate it with the RecyclerView
                refreshPlaylistView();
    		}
    	}
    	else {
            // If we're restarting without the bundle, we need to reset this field.
    		if (bundle == null) {
    			// Without a bundle the saved flags are lost, so expandability and the refresh item
    			// are worked out again from the resource arrays.
    			playlistExpandable = Playlist.isExpandable(this,
	    				R.array.Radio257468_track_types,
	    				R.array.Radio257468_track_files);
    			needRefreshAction = playlistExpandable;
    		}
        	
            // While expanding, the spinner request is recorded now and appears once the options
            // menu is created.
            if (Radio257468_PlaylistManager.isExpanding(this))
                showRefreshMenuItem();
        }
        
        // The hardware volume keys then adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Set up the ad layout
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        
		// Remember the display rotation.
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is read once here and kept in displayRotation.
		if (disp != null)
			displayRotation = disp.getRotation();
        
        // -1 asks applyThemeColor to take its color from the toolbar theme, since no swatch has
        // arrived yet.
        applyThemeColor(-1);
        return;
	}

	/**
	 * Binds to the audio service if needed, registers the three local receivers, and refreshes the
	 * now-playing UI; onStop undoes each of these steps.
	 */
	@Override
	public void onStart() {
	    super.onStart();
	    
	    IntentFilter filter;
	    
	    // Resolve the player type in case we missed the Settings update
	    playerType = PodcastPreferences.getPlayerType(this);
	    
	    //
        // Bind to the AudioService if it isn't already.
	    //
	    if (!serviceBound && !serviceBinding) {
            // The START action and player-type extra travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
            		AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	    }
	    
	    //
	    // Register our BroadcastReceivers
	    //
        if (audioServiceReceiver == null) {
            // Each receiver is made only when its field is null; onStop unregisters and nulls
            // them, so repeated start/stop cycles never register one twice.
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
	    
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null) {
            // Playlist manager outcomes are handled by PlaylistManagerReceiver;
            // PLAYLIST_NOT_LOADED there leads to a full expansion.
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
	    
        // Refreshes from an already-bound service; after a fresh bind, onServiceConnected runs the
        // same refresh again.
        updateNowPlaying();
	    return;
	}

	/**
	 * Removes the share and refresh items when they do not apply, and keeps a reference to the
	 * refresh item so showRefreshMenuItem can swap in a spinner.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater;
	    
	    inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // With showShareAction set, the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
        	// Show the share item as an action and set its icon.
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if (shareMenuItem != null) {
        		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareMenuItem != null) {
            		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be re-expanded; a spinner requested
        // before this point is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	// The refresh was requested before the menu existed.
            	this.showRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Menu actions: refresh re-expands the playlist, share builds a text message, stop goes to the
	 * service, and the shuffle and repeat items update the stored modes. Items that leave handled
	 * false, which includes both shuffle items, are passed to the base class as well.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		ShuffleMode shuffle;
		RepeatMode repeat;
        boolean handled = false;
        String shareText;
        AudioItem audioItem;
        
        switch (item.getItemId()) {  
        case R.id.refresh:
        	// The position is saved first so that refreshPlaylistView, which calls
        	// restoreListPosition, returns the list to the same place once the expanded playlist
        	// arrives.
        	saveListPosition();
        	this.expandPlaylist();
        	
            getEventName();
            getActivityTitleForAnalytics();
            
            handled = true;
            break;
            
        case R.id.goto_current_track:
            // This item only reports that there is no current track; it does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
            
        case R.id.share:
        	shareText = "";
        	
        	//
            // If the music service is playing, then share the current
        	// song or audio stream. Otherwise, share the playlist's
        	// current item.
        	//
        	if (audioService != null && audioService.hasTrack()) {
            	// The now-playing text is wrapped in the listening_to string unless it is empty or
            	// the no_track placeholder, in which case the share text starts empty.
            	shareText = audioService.getNowPlayingText();
            	if (shareText != null && shareText.length() > 0 &&
            			!shareText.equals(getString(R.string.no_track)))
            		shareText = getString(R.string.listening_to, shareText);
            	else
            		shareText = "";

            	
            	// If it's a stream, append the URL
            	audioItem = audioService.getCurrentItem();
            	// For a remote item the URI is appended, with a separating space when there is
            	// already text; with an empty text the share message is just the URI.
            	if (audioItem != null && audioItem.isRemote()) {
            		if (shareText == null || shareText.length() > 0)
            			shareText += " ";
            		shareText += audioItem.uri;
            	}
        	}
        	else {
        		// When the service has no track, the playlist's selected item is described
        		// instead, if one is selected.
        		if (playlist != null && playlist.getCurrentIndex() != -1)
        			shareText = describeTrack(playlist.getCurrentItem());
        	}

        	
        	// If we haven't built a string yet, fall back to a default title.
        	if (shareText == null || shareText.length() == 0) {
        		// Last fallback: the listening_to string around the station name from
        		// StationNames.
        		shareText = getString(R.string.listening_to, 
        				StationNames.getName(this, lastListIndex));
        	}
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
    		startActivity(shareIntent);
        	
        	handled = true;
        	break;
            
        case R.id.stop:
        	// Stopping goes through startService with the service's stop action rather than a
        	// direct call.
        	if (audioService != null)
        		startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
        	handled = true;
        	break;
            
        case R.id.shuffle_mode_off:
        	shuffle = ShuffleMode.SEQUENTIAL;
        	setPlaybackOrder(shuffle, null);
            break;
            
        case R.id.shuffle_mode_on:
        	shuffle = ShuffleMode.SHUFFLE;
        	setPlaybackOrder(shuffle, null);
            break;
            
        case R.id.repeat_mode_all:
        	// Repeat changes need a playlist; without one, handled stays false and the item goes
        	// to the base class.
        	if (playlist != null) {
        		repeat = RepeatMode.ALL_TRACKS;
        		setRepeatMode(repeat, null);
        		handled = true;
        	}
        	break;
            
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		repeat = RepeatMode.ONE_TRACK;
        		setRepeatMode(repeat, null);
        		handled = true;
        	}

        	break;
            
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		repeat = RepeatMode.OFF;
        		setRepeatMode(repeat, null);
        		handled = true;
        	}

        	break;
        }
        
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Ids for showDialog. The framework keeps a dialog after creating it and calls onPrepareDialog
     * on every show, so contents are filled there; removeDialog discards the progress dialog so
     * the next lookup builds a fresh one.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;

    /**
     * Creates the two dialogs this screen manages: the track-info dialog, whose contents
     * onPrepareDialog fills, and an indeterminate progress dialog shown during a lookup. Any other
     * id is passed to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // This is only called once per dialog. Once we create it,
        // it's saved and reused.
        Dialog dialog = null;
        
        switch (id) {
        		
        case ID_TRACK_INFO:
        	//
            // This is the track info dialog
        	//
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both the OK button and cancelling clear showingTrackInfo, so a recreated
                    // activity does not bring the dialog back.
                    @Override public void onClick(DialogInterface dialog, int whichButton) {
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override public void onCancel(DialogInterface dialog) {
                    	showingTrackInfo = false;
                	}
                })
                .create();
            break;
            
        case ID_GETTING_TRACK_INFO:
            //
            // This is showing the progress indicator while
            // we get the information about what it is we're playing.
            //
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the running lookup and discards the dialog, so a late
            // result cannot open the info dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(ID_GETTING_TRACK_INFO);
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
    
    /**
     * For the track-info dialog it copies the trackInfo fields into the view. For the progress
     * dialog it starts the lookup for pendingTrackItem, choosing a stream, asset or remote task;
     * every way the lookup ends either calls showTrackInfo or removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case ID_TRACK_INFO:
        	// Skipped when the dialog was not opened through showTrackInfo or its view has not
        	// been inflated yet.
        	if (!showingTrackInfo || trackInfoView == null)
        		break;
        	
        	TextView text;
        	View heading, line;
        	
			text = (TextView) trackInfoView.findViewById(R.id.title_text);
        	// An empty or null title shows the track_has_no_title string rather than a blank line.
        	if (text != null)
        		text.setText(
        				(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
        						trackInfoTitle : getString(R.string.track_has_no_title));

        	heading = trackInfoView.findViewById(R.id.artist_heading);
        	line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        	// Each optional section (artist, album, year, stream info, description) shows its
        	// heading, divider and text only when its value is non-empty; otherwise all three are
        	// GONE so no bare heading remains.
        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            	if (heading != null)
            		heading.setVisibility(View.VISIBLE);
            	if (line != null)
            		line.setVisibility(View.VISIBLE);
            	if (text != null) {
	        		text.setText(trackInfoArtist);
            		text.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
            	if (heading != null)
            		heading.setVisibility(View.GONE);
            	if (line != null)
            		line.setVisibility(View.GONE);
            	if (text != null)
            		text.setVisibility(View.GONE);
        	}
        	
        	heading = trackInfoView.findViewById(R.id.album_heading);
        	line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            	if (heading != null)
            		heading.setVisibility(View.VISIBLE);
            	if (line != null)
            		line.setVisibility(View.VISIBLE);
            	if (text != null) {
	        		text.setText(trackInfoAlbum);
	        		text.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
            	if (heading != null)
            		heading.setVisibility(View.GONE);
            	if (line != null)
            		line.setVisibility(View.GONE);
            	if (text != null)
            		text.setVisibility(View.GONE);
        	}
        	
        	heading = trackInfoView.findViewById(R.id.year_heading);
        	line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
            	if (heading != null)
            		heading.setVisibility(View.VISIBLE);
            	if (line != null)
            		line.setVisibility(View.VISIBLE);
            	if (text != null) {
             		text.setText(trackInfoYear);
           			text.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
            	if (heading != null)
            		heading.setVisibility(View.GONE);
            	if (line != null)
            		line.setVisibility(View.GONE);
            	if (text != null)
            		text.setVisibility(View.GONE);
        	}


        	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        	line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            	if (heading != null)
            		heading.setVisibility(View.VISIBLE);
            	if (line != null)
            		line.setVisibility(View.VISIBLE);
            	if (text != null) {
            		text.setText(trackInfoShoutcast);
            		text.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
            	if (heading != null)
            		heading.setVisibility(View.GONE);
            	if (line != null)
            		line.setVisibility(View.GONE);
            	if (text != null)
            		text.setVisibility(View.GONE);
        	}


        	heading = trackInfoView.findViewById(R.id.description_heading);
        	line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            	if (heading != null)
                	heading.setVisibility(View.VISIBLE);
            	if (line != null)
            		line.setVisibility(View.VISIBLE);
            	if (text != null) {
            		text.setText(trackInfoDescription);
            		text.setVisibility(View.VISIBLE);

                	// Posting defers scrollTo until after layout, when the text height is known,
                	// so the saved offset can actually be reached.
                	ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                	if (scrollview != null) {
                		//
                		// Restore the scroll position once the view has been laid out.
                		//
	                	scrollview.post(new Runnable() { public void run() {
	                		scrollview.scrollTo(0, trackInfoScrollY);
	                	}});
            		}
            	}
        	}
        	else {
            	if (heading != null)
            		heading.setVisibility(View.GONE);
            	if (line != null)
            		line.setVisibility(View.GONE);
            	if (text != null)
            		text.setVisibility(View.GONE);
        	}
	        
        	break;
        	
        // Picks the lookup for the pending item: live streams use StreamInfoTask, asset files use
        // AssetTrackInfoTask, and anything else uses RemoteTrackInfoTask. Each task is stored in
        // trackInfoTask so it can be cancelled.
        case ID_GETTING_TRACK_INFO: {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
	            // A live URI equal to lastFailedStreamUri is not queried again. It goes straight to the
	            // dialog with empty metadata.
	            if (item.type.isLiveStream()) {
	            	// A live stream
	            	if (isDifferentBadHtml(item.uri)) {
	            		// We have never previously gotten an error parsing this one, so
	            		// try it.
	            		pendingTrackItem = item;
	            	    // On cancel the task and pending item are cleared and the spinner is
	            	    // removed through the handler, so the dialog change runs on the main
	            	    // thread.
	            	    StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener()
	                    {
	            			public void onCancelled() { 
	            				trackInfoTask = null;
	            				pendingTrackItem = null;
	            				
	            				if (handler != null) {
	            					handler.post(new Runnable() {
	            						@Override public void run() { 
	            							removeDialog(ID_GETTING_TRACK_INFO);
	            						}
	            					});
	            				}
	            			}
	        		        
	            			@Override public void onTrackInfo(StreamMetadata metadata) {
	            				// A failed lookup records the stream, so it is not asked again.
	            				if (metadata == null) {
	            					lastFailedStreamUri = item.uri;
	            				}
	            				showTrackInfo(item, metadata);
	            			}

	            			public void onException(Exception e) { }});
	            	    trackInfoTask = streamTask;
	                    streamTask.execute(item.uri);
	            	}
		        	else {
		        		// This item previously caused an error we couldn't parse.
		        		showTrackInfo(item, StreamMetadata.empty());
		        	}
	            }
	            else {
		    		pendingTrackItem = item;
		    		// Shared by the asset and remote tasks: success opens the info dialog, while
		    		// cancel or failure clears the task and pending item and posts removal of the
		    		// spinner.
		    		TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
	                {
	        			public void onCancelled() { 
	        				trackInfoTask = null;
		    				pendingTrackItem = null;
		    				
		    				if (handler != null) {
		    					handler.post(new Runnable() {
		    						@Override public void run() { 
		    							removeDialog(ID_GETTING_TRACK_INFO);
		    						}
		    					});
		    				}
	        			}
	    		        
	        			@Override public void onTrackInfo(StreamMetadata metadata) {
	        				showTrackInfo(item, metadata);
	        			}

	        			public void onException(Exception e) { 
	        				trackInfoTask = null;
		    				pendingTrackItem = null;
		    				
		    				if (handler != null) {
		    					handler.post(new Runnable() {
		    						@Override public void run() { 
		    							removeDialog(ID_GETTING_TRACK_INFO);
		    						}
		    					});
		    				}
	        			}};
		        	// Asset items are read through a file descriptor from the app's assets rather
		        	// than over the network.
		        	if (item.isAsset()) {
		        		// A preset selection in the assets folder
		        		AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
		        		trackInfoTask = assetTask;
		        		try {
		            		String url = item.uri;
		            		String folder = (playlist != null) ? playlist.folder : null;
		            		// The playlist folder is prefixed when set; for example folder "audio"
		            		// and URI "a.mp3" give the asset path "audio/a.mp3", and a null or
		            		// empty folder leaves the URI unchanged.
		            		if (folder != null && !"".equals(folder))
		            			url = folder + '/' + url;
		        			// openFd throws IOException when the asset cannot be opened as a
		        			// descriptor; the handler below then clears the lookup and removes the
		        			// spinner.
		        			AssetFileDescriptor afDesc = getAssets().openFd(url);
		                    assetTask.execute(afDesc);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
		    				pendingTrackItem = null;
		    				
		    				if (handler != null) {
		    					handler.post(new Runnable() {
		    						@Override public void run() { 
		    							removeDialog(ID_GETTING_TRACK_INFO);
		    						}
		    					});
		    				}
						}
		            }
		        	else {
		        		// A remote file
		        		RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
		        		// Remote files are looked up by URI.
		        		trackInfoTask = remoteTask;
		                remoteTask.execute(item.uri);
		            }
	            }
            }
            else {
            	// No item to get info for; just close the progress dialog.
            	if (handler != null) {
	                // With no pending item there is nothing to fetch, so the spinner is dismissed
	                // at once.
	                handler.post(new Runnable() {
	                    @Override public void run() {
	                        removeDialog(ID_GETTING_TRACK_INFO);
	                    }
	                });
            	}
            }
            break;
        }
        }
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
	    // Loads the banner into the same container as onCreate did.
	    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Cancels a running lookup and drops the pending item and service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackItem = null;
    	audioService = null;
    	super.onDestroy();
    }
    
	/**
	 * Saves an expandable playlist, cancels background work, unbinds from the service without
	 * stopping it, unregisters the three receivers, and drops the cached views so they are looked
	 * up again after the next start.
	 */
	@Override
	public void onStop() {
	    super.onStop();
	
	    // Save the playlist unless the playlist manager is already busy with it.
        if (playlistExpandable && !Radio257468_PlaylistManager.isSavingOrExpanding(this)) {
        	// Only expandable playlists are written back; fixed lists are rebuilt from resources
        	// in onCreate. Writing is skipped while the manager is already saving or expanding
        	// this list.
        	savePlaylistToFile();
        }
	    
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbind the service since we're done with it here (but keep it running)
        if (serviceBound) {
            // Unbinding does not stop a service that was also started with startService, as the
            // play and stop intents do, so playback goes on in the background.
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
     
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Dropping trackTitleView also matters for updateNowPlaying, which only writes the title
        // while this field is null, so the title is refreshed after the next start.
        trackTitleView = null;
        seekBar = null;
        
        // Clears the spinner and any pending spinner request, so a later menu creation does not
        // show a refresh that is no longer running.
        hideRefreshMenuItem();
	
	    return;
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Saving the position on every pause keeps restoreListPosition accurate even if the
	    // activity is killed afterwards.
	    saveListPosition();
	    retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The flag marks a configuration change; the base class still supplies the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    //
	    // If this is called, we're changing configurations.
	    //
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On returning from stopped, an expandable playlist may have changed on disk, so the manager's
	 * stored status decides what to do.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    
	    // Check for an updated playlist.
    	if (playlistExpandable) {
    		PlaylistStatus status;
    		
        	AdManager.refresh();
    		
    		status = Radio257468_PlaylistManager.readStatus(this);
    		// EXPANDED starts a fresh expansion and returns; SAVED reloads the file if it is under
    		// a day old; any other status leaves the current list as it is.
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) {
    			// Load it with a maxAge value of one day.
            	int maxAge = 24 * 60 * 60 * 1000;	// 1 day
    			loadPlaylist(maxAge);
    		}
    	}
    	
	}

    @Override
	protected void onRestoreInstanceState(Bundle bundle) {
	    super.onRestoreInstanceState(bundle);
	}
    
    
    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is sampled from the
     * live view only while the dialog is showing; otherwise no offset is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
	    super.onSaveInstanceState(bundle);
	    
        if (pendingTrackItem != null)
        	bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastFailedStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
            	trackInfoScrollY = view.getScrollY();
        		bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        bundle.putString("StatusText", statusText);

	    return;
	}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap starts that
     * track at once.
     */
    @Override
	public void onItemClick(int item) {
        if (item < 0)
            return;
        
        // Start playing the selected track.
        playTrackAt(item);
        
        getEventName();
        getActivityTitleForAnalytics();

        return;
    }
    
    /**
     * Builds a per-track menu whose item id is the track index and whose group id names the
     * action; onContextItemSelected decodes that pair. The ringtone, notification, alarm and share
     * entries appear only when their flags allow them.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int item) {
		AudioItem audioItem;
    	
    	if (playlist == null || !playlist.isValidIndex(item))
    		return;
    	
		audioItem = playlist.getItem(item);
		if (audioItem != null) {
    		String title = audioItem.title;
	    	menu.setHeaderTitle(title);
	    	
	    	// Add the Track Info item
	        menu.add(6, item, Menu.NONE, R.string.audio_context_menu_track_info);
    	}
		else
		{
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Ringtone setting also needs telephony, so devices whose phone type is NONE do not see
		// it.
		if (ringtoneAllowed && isPhoneAvailable())
			menu.add(1, item, Menu.NONE, R.string.audio_context_menu_ringtone);
    	if (notificationAllowed)
    		menu.add(2, item, Menu.NONE, R.string.audio_context_menu_notification_sound);
    	if (alarmAllowed)
    		menu.add(3, item, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, item, Menu.NONE, R.string.audio_context_menu_share);
    }
    
    /**
     * Decodes the group id as the action and the item id as the track index. Groups handled here
     * return true, and any other group goes to the base class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem aItem) {
        int item = aItem.getItemId();
        
        // An item without a track index cannot be acted on, so it is passed to the base class.
        if (item == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(aItem);
        
    	switch (aItem.getGroupId()) {
    	case 1:
    		// Ringtone
    		if (ringtoneAllowed) {
    			// With WRITE_SETTINGS granted the request goes ahead; otherwise it is parked and
    			// resumed from onActivityResult once the user returns from the system settings
    			// screen. Groups 2 and 3 follow the same pattern.
    			if (canWriteSettings())
    				startRingtoneSet(1, item);
    			else
    				requestWriteSettingsPermission(1, item);
    		}
    		break;
    		
    	case 2:
    		// Notification sound
    		if (notificationAllowed) {
        		if (canWriteSettings())
    				startRingtoneSet(2, item);
        		else
        			requestWriteSettingsPermission(2, item);
    		}
    		break;
    		
    	case 3:
    		// Alarm sound
    		if (alarmAllowed) {
    			if (canWriteSettings())
    				startRingtoneSet(3, item);
    			else
    				requestWriteSettingsPermission(3, item);
    		}
    		break;
    		
    	case 4:
    		if (shareAllowed) {
    			// Share
    			Intent intent = null;
    			AudioItem audioItem;
    			
    			if (playlist != null) {
    				audioItem = playlist.getItem(item);
    				if (audioItem != null) {
    			    	// describeTrack wraps the text in listening_to; if the result is still
    			    	// empty, the station name is used instead.
    			    	String shareText = describeTrack(audioItem);
			    		if (shareText.length() == 0)
			    			shareText = getString(R.string.listening_to, 
			    					StationNames.getName(this, lastListIndex));
			    		intent = new Intent(Intent.ACTION_SEND);
			    		intent.setType("text/plain");
			    		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
    				}
    				else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
    	    					Toast.LENGTH_LONG).show();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    			
    			if (intent != null) {
    	    		startActivity(intent);
    			}
    		}
    		break;
    		
        // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to
        // decide what to look up.
        case 6: {
        	// Track info
        	if (playlist != null) {
	        	AudioItem audioItem = playlist.getItem(item);
	        	if (audioItem != null) {
	        		pendingTrackItem = audioItem;
	                showDialog(ID_GETTING_TRACK_INFO);
	        	}
        	}
            break;
        }
            
        // Downloads a non-live track and plays it when the download finishes: a play intent for
        // this playlist and index is wrapped in a PendingIntent and handed to the cache service,
        // along with a second PendingIntent that reloads the playlist file.
        case 11: {
        	// Download the track and play it when it's done
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(item);
        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        			// Separate request codes from IdGenerator keep the load and play
        			// PendingIntents distinct, since PendingIntents whose intents differ only in
        			// extras would otherwise be treated as one.
        			int requestCode = IdGenerator.next();
        			Playlist currentPlaylist = playlist;
        			String title = audioItem.title;
        			Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
        					null, this, AudioService.class);
        			playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", item);
        			playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
        			if (currentPlaylist != null)
        				playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
        						currentPlaylist.id);
        			playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
        					Radio257468_PlaylistManager.getActionPrefix());
        			if (title != null && !title.isEmpty())
        				playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
        			Intent loadIntent = Radio257468_PlaylistManager.createLoadIntent(this,
        					"Radio257468_playlist.json");
        			playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
        					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        			PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
        			if (service != null) {
        				// A bound cache service is called directly; otherwise the same request
        				// goes through a DOWNLOAD intent carrying the autoplay PendingIntent.
        				if (audioCacheService != null) {
        					audioCacheService.download(audioItem.uri, false, true, service);
        				}
        				else {
        					Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
        							null, getApplicationContext(), AudioCacheService.class);
        					downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
        							audioItem.uri);
        					downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
        					downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
        							service);
        					startService(downloadIntent);
        				}
        				getEventName();
        				getActivityTitleForAnalytics();
        			}
        			else {
        				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
        						Toast.LENGTH_LONG).show();
        			}
        		}
        	}
        	break;
        }
        
        case 12: {
        	// Download the track
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(item);
        		// Plain download without autoplay; live streams and items that are not
        		// downloadable are ignored.
        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        			if (audioCacheService == null) {
        				Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
        						null, getApplicationContext(), AudioCacheService.class);
        				downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
        						audioItem.uri);
        				downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
        				startService(downloadIntent);
        			}
        			else {
        				audioCacheService.downloadDefault(audioItem.uri);
        			}
        		}
        	}
        	break;
        }
        
        case 13: {
        	// Cancel the download
        	if (playlist != null && audioCacheService != null) {
        		// Cancelling needs the bound cache service; without it the choice does nothing.
        		AudioItem audioItem = playlist.getItem(item);
        		if (audioItem != null)
        			audioCacheService.cancelDownload(audioItem.uri);
        	}
        	break;
        }
            
		case 14:
		case 15:
			// START TRACK
			playTrackAt(item);
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
		case 16:
			// PAUSE
            if (audioService != null && playlist != null &&
            		playlist.isSameAs(audioService.getPlaylist()) &&
            		playlist.isCurrentIndex(item)) {
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
			
		case 17:
			// STOP
            if (audioService != null && playlist != null &&
            		playlist.isSameAs(audioService.getPlaylist()) &&
            		playlist.isCurrentIndex(item)) {
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
        		startService(new Intent(
            			audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			
		// Clears the stored size for the track by setting it to 0; if the track is the one now
		// playing, playback is stopped first. The rows are redrawn only when something changed.
		case 18:
			// RESET (throw away custom track starting points)
			if (audioService != null && playlist != null) {
				boolean changed = false;
	            if (playlist.isSameAs(audioService.getPlaylist()) &&
	            		playlist.isCurrentIndex(item)) {
		            audioService.playerType = 3;
		            audioService.setAutoPlay(false);
		            audioService.stopPlayback();
		            // Delete the saved size for this track.
		            if (audioCacheService != null) {
		            	audioCacheService.setItemSize(playlist.getUri(item), 0);
		            }
		            changed = true;
				}
				else if (audioCacheService != null) {
	            	// Delete the saved size for this track.
	            	audioCacheService.setItemSize(playlist.getUri(item), 0);
	            	changed = true;
	            }

				if (changed) {
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null)
	        			adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case 19: {
			// Delete the cached copy
			if (playlist != null) {
				// Deletes the cached copy directly through a bound cache service, or by a DELETE
				// intent otherwise.
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
					}
					else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		}
			
		default:
    		return super.onContextItemSelected(aItem);
    	}
        
        return true;
    }

    @Override 
    protected boolean isToolbarEnabled() {
    	return true;
	}
	
	@Override 
    protected boolean getHandleCustomWindowColor() {
    	return false;
	}
	
	@Override 
	protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
	
	@Override 
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257468_activity_title);
    }
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
	@Override 
	public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    @Override
    protected boolean isParentReachable() {
    	// Delegates to the shared static checker.
    	return parentChecker.isReachable(this, "material");
    }

    @Override 
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
    
    /**
     * A swatch of -1 means no swatch color, so the controls keep their background; the contrasting
     * color is applied either way, and -1 there makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
    	if (swatchColor != -1) {
    		toolbarSwatchColor = swatchColor;
        	
        	//
            // Toolbar swatch color has changed; use it for the controls background.
        	//
        	LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        	if (layout != null) {
        		layout.setBackgroundColor(toolbarSwatchColor);
        	}
    	}

    	applyThemeColor(contrastingColor);
    }

    // Retrieve the playlist order, defaulting to SEQUENTIAL.
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Precedence: the stored preference, then the activity playlist's mode, then the service's
        // mode, then SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException for a string
        // that is not a constant name; setPlaybackOrder stores order.name(), which keeps the value
        // valid.
        String savedOrder = getSettingsPrefs().getString( PLAYLIST_MODE, null );
        ShuffleMode retValue = savedOrder != null ? ShuffleMode.valueOf( savedOrder ) : null;
        
        if (retValue == null) {
            if (playlist != null) {
                retValue = playlist.shuffleMode;
                
            }
            else if (audioService != null) {
            	retValue = audioService.getShuffleMode();

            }
            else
                retValue = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return retValue;
    }
    
    /**
     * Builds a one-line description wrapped in the listening_to string: the title with any artist,
     * album and year in parentheses, then the URI for remote items; an untitled item falls back to
     * its URI.
     */
    private String describeTrack(AudioItem aItem) {
    	String message = "";
    	
    	if (aItem != null) {
    		// Build up the blurb, but make sure we have a title
	    	String track = aItem.title;
	    	if (track != null && track.length() > 0) {
	            String artist = aItem.artist;
	            String album = aItem.album;
	            String year = aItem.year;
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
		        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
		        // with only an album "B" it gives "Song (B)"; with none of the three it is just
		        // "Song".
		        if (hasArtist || hasAlbum || hasYear) {
			        // Start with the track
			    	message = track + " (";
		        	// Append Artist, Album, and Year
		            if (hasArtist) {
		            	message += artist;
		                if (hasAlbum)
			            	message += ", " + album;
		                if (hasYear)
		                	message += ", " + year;
		            }
		            else if (hasAlbum) {
		            	message += album;
		                if (hasYear)
		                	message += ", " + year;
		            }
		            else if (hasYear) {
	                	message += year;
		            }
		        	message += ")";
	        	}
	            else
	            	message = track;
	            
	            // For remote items the URI is appended after a space, so a shared stream can be
	            // opened from the message.
	            if (aItem.isRemote()) {
	            	// If it's a stream, append the URL too.
	            	if (message != null && message.length() > 0)
	            		message += " ";
	            	message += aItem.uri;
	            }
	    	}
            else if (aItem.uri != null && aItem.uri.length() > 0) {
            	// Track had no name, use the URI instead
            	message = aItem.uri;
            }
    	}
    	
    	// Every path ends here, so even an item with no title or URI yields the listening_to
    	// template with an empty argument.
    	return getString(R.string.listening_to, message);
    }
    
    private static String getEventName() {
    	// Lower-casing "Radio" gives the event name "radio_event".
    	return "Radio".toLowerCase() + "_event";
	}
    
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started; onStart registers it and onStop removes it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	"com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
		}
	}

	/**
	 * Takes the playlist manager's results: a loaded or expanded list replaces the activity's
	 * playlist, is merged with the service's state and shown, a failed load triggers a full
	 * expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_LOADED"
            		.equals(action)) {
            	// Evaluated before playlist is replaced, so it compares the service against the
            	// old list: the service is updated only when it exists and has no playlist or the
            	// same one.
            	if (audioService == null || audioService.getPlaylist() != null
            			&& !audioService.getPlaylist().isSameAs(playlist))
            		updateService = false;
            	RepeatMode repeat = RepeatMode.OFF;
            	ShuffleMode shuffle = getPlaybackOrder();
            	// The manager hands over the result through a static field rather than the
            	// broadcast extras.
            	Playlist loaded = Radio257468_PlaylistManager.getCurrentPlaylist();
            	if (loaded != null) {
            		playlist = loaded;
            		// Repeat is reset to OFF and shuffle is taken from getPlaybackOrder, so modes
            		// saved in the file do not override the stored playback order.
            		playlist.repeatMode = repeat;
            		playlist.shuffleMode = shuffle;
            		// By now playlist already refers to the loaded list, so the merge compares the
            		// service's list with the new one.
            		mergeServicePlaylist(playlist);
            		refreshPlaylistView();
            		// The loaded list is written straight back through the manager.
            		savePlaylistToFile();
            		if (updateService) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
            		}
            		updateNowPlaying();
            		if (audioService != null && isPlayingCurrentPlaylist()
            				&& audioService.getPlaybackState() == PlaybackState.Paused) {
            			if (blinkController != null)
            				blinkController.start();
            		}
            	}
            	return;
            }

            if ("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            		.equals(action)) {
            	// A load that produced no playlist falls back to expanding from the resource
            	// arrays, which also saves the result.
            	expandPlaylist();
            	return;
            }

            if ("com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            		.equals(action)) {
            	// Same service check as for a loaded list; unlike that path, the expanded list is
            	// not saved here because expandPlaylist asked the manager to save after expanding.
            	if (audioService == null || audioService.getPlaylist() != null
            			&& !audioService.getPlaylist().isSameAs(playlist))
            		updateService = false;
            	RepeatMode repeat = RepeatMode.OFF;
            	ShuffleMode shuffle = getPlaybackOrder();
            	Playlist expanded = Radio257468_PlaylistManager.getCurrentPlaylist();
            	if (expanded != null) {
            		playlist = expanded;
            		playlist.repeatMode = repeat;
            		playlist.shuffleMode = shuffle;
            		mergeServicePlaylist(playlist);
            		refreshPlaylistView();
            		if (updateService) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
            		}
            	}
            	// The spinner is cleared whether or not a list came back.
            	hideRefreshMenuItem();
            	return;
            }

            // Only ERROR broadcasts pass this test; a PLAYLIST_SAVED broadcast changes nothing
            // here.
            if (!"com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.PLAYLIST_SAVED"
            		.equals(action)
            		&& "com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.broadcast.ERROR"
            		.equals(action)) {
            	String status = intent.getStringExtra(
            			"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		// valueOf throws IllegalArgumentException for a status string that is not a
            		// PlaylistStatus name.
            		switch (PlaylistStatus.valueOf(status)) {
            		case ERROR_EXPANDING:
            			hideRefreshMenuItem();
            			break;
            		default:
            			break;
            		}
            	}
            }
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
		@Override public void onReceive(Context context, Intent intent) {
		}
    }
    
    /**
     * Mirrors the audio service's broadcasts into the controls: state changes set the buttons,
     * blink and seek bar, position updates set the time, text updates set the title, and errors
     * show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
			// Broadcasts are dropped unless the service is playing this screen's playlist, so the
			// controls here only reflect playback of this list.
			if (!isPlayingCurrentPlaylist())
				return;
            
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				
                // The STATE extra must be present and name a PlaybackState constant, because
                // valueOf rejects null and unknown names with an exception.
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                
                switch (PlaybackState.valueOf(state)) {
                
                case Playing:
                    updateNowPlaying();
        			updateControlButtons(true);
                    if (timeCurrentView != null && blinkController != null) {
                        blinkController.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Paused:
        			updateControlButtons(false);
                    if (blinkController != null)
                    	blinkController.start();
                    break;
                    
                case Stopped:
                    // The seek bar is only looked up on a stop, so until then POSITION_CHANGED
                    // updates the time label alone.
                    if (seekBar == null)
                    	seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
        			updateControlButtons(false);
                    if (timeCurrentView != null && blinkController != null) {
                        blinkController.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // A status message other than no_track is blanked when playback stops.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    	setTrackTitle("");
                    break;
            
                case Preparing:
                    // While preparing, the service's text becomes the title and the buttons show
                    // pause, since a start is on its way.
                    if (audioService != null)
                    	setTrackTitle(audioService.getNowPlayingText());
        			updateControlButtons(true);
                    if (timeCurrentView != null && blinkController != null) {
                        blinkController.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                    
                default:
                	break;
                }
                
                // Rows are rebound after each state change, so they pick up the playlist's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();

            }
            
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is used both for the seek bar and, formatted by
                    // TimeFormatter, for the time label; it defaults to 0 when missing.
                    int newPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                else {
                    int newPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            }
            
            // Update the title for the selected item
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; when the service is stopped and a status
                // message other than no_track is showing, the title is blanked instead.
                String titleText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                // When stopped, keep a status message instead of the now playing text.
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                		statusText != null &&
                		!statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);

            }
            
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
            	// An error message replaces the title; an error without a message leaves the title
            	// as it is.
            	String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
            	if (message != null)
            		setTrackTitle(message);
            }
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread, then
	 * redraws the list if any record changed. With an audio service bound, it also sets the
	 * current item to PLAYING, STREAMING or PAUSED and sets items that are no longer current to
	 * STOPPED; without one, it only corrects pinned and downloaded flags.
	 */
	final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean> {
        /**
         * Everything is read through this reference, so it must be set before execute is called.
         */
        Radio257468 activity;
		
		@Override protected Boolean doInBackground(Void... params) {
        	AudioItem audioItem, currentItem;
        	CacheItem cacheItem;
        	String uri;
        	boolean isCurrentItem;
        	boolean didCacheChange = false;
            int i, count;
            boolean storageMounted, connected;
            
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, so every item in the pass is
                // judged against the same snapshot.
                storageMounted = isExternalStorageMounted();
                connected = NetworkState.isConnected();
            	
            	if (activity.audioService != null) {
                    boolean needPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared instead
                    // of the service's current item.
                    currentItem = needPlaying ? 
                    		activity.audioService.getCurrentItem() : AudioItem.empty();
                	
                    count = activity.playlist.size();
                    // isCancelled is checked on each iteration, so onStop's cancel ends the scan
                    // early.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(currentItem);
                            
	                        if (activity.audioCacheService.isCached(uri)) {
	                            cacheItem = activity.audioCacheService.getItem(uri);
	                            
	                        	// A pinned item stays pinned only with storage mounted and its file present.
	                        	// A downloaded item is pinned under the same conditions, and
	                        	// otherwise its state is reset to NONE.
	                        	if (cacheItem.flagged) {
	                        		if (!(storageMounted && activity.hasLocalCopy(cacheItem.fileName))) {
	                        			// Pinned but not available locally; unpin it.
	                        			activity.audioCacheService.setItemFlag(uri, false);
	                                    didCacheChange = true;
	                        		}
	                        	}
                        		else if (cacheItem.state == CacheState.DOWNLOADED) {
                        			if (storageMounted && activity.hasLocalCopy(cacheItem.fileName))
                        				activity.audioCacheService.setItemFlag(uri, true);
                        			else
		                            	activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
	                        		// A downloaded item counts as a change whether it was pinned
	                        		// or reset.
	                        		didCacheChange = true;
                            	}
	                            	
                                CacheState status = cacheItem.state;
	                            
	                            // Queued items are downloaded only while connected, and never live
	                            // streams or items that cannot be downloaded.
	                            if (connected && status == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    	activity.audioCacheService.downloadDefault(audioItem.uri);
	                            }
	                            else if ((status == CacheState.PLAYING ||
	                                      status == CacheState.STREAMING) &&
	                                     (!needPlaying || !isCurrentItem)) {
	                                // The item is no longer playing. Mark it as stopped.
	                                activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
	                                // Example: an item left in STREAMING after the service moved
	                                // to another track, or to another playlist, becomes STOPPED
	                                // here.
	                                didCacheChange = true;
	                            }
                        	}
                            
	                        // The current item is marked STREAMING or PLAYING while playing and
	                        // PAUSED while paused; in any other service state the loop continues
	                        // without touching it.
	                        if (needPlaying && isCurrentItem) {
	                        	CacheState newStatus;
	                        	if (activity.audioService.isPlaying()) {
	                        		newStatus = activity.audioService.isStreaming() ?
                                    		CacheState.STREAMING : CacheState.PLAYING;
	                        	}
	                        	else if (activity.audioService.isPaused()) {
	                        		newStatus = CacheState.PAUSED;
	                        	}
	                        	else
	                        		continue;
	                        	activity.audioCacheService.setItemStatus(uri, newStatus);
	                        	didCacheChange = true;
	                        }
                        }
                    }
            	}
            	else {
                    // Without an audio service only flags are reconciled; playback states are left
                    // untouched.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
	                        if (activity.audioCacheService.isCached(uri)) {
	                            cacheItem = activity.audioCacheService.getItem(uri);
	                            
	                        	// A pinned item whose file is present on mounted storage is
	                        	// skipped; otherwise it is unpinned.
	                        	if (cacheItem.flagged) {
	                        		if (storageMounted && activity.hasLocalCopy(cacheItem.fileName))
	                        			continue;
	                        		// Pinned but not available locally; unpin it.
	                        		activity.audioCacheService.setItemFlag(uri, false);
	                        	}
                        		else {
                        			// Only unpinned DOWNLOADED items are examined: a file present
                        			// on mounted storage pins the item, otherwise its state is
                        			// reset to NONE.
                        			if (cacheItem.state != CacheState.DOWNLOADED)
                        				continue;
                        			if (storageMounted && activity.hasLocalCopy(cacheItem.fileName))
                        				activity.audioCacheService.setItemFlag(uri, true);
                        			else
                            			activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                            	}
	                        	didCacheChange = true;
                            }
                        }
                    }
            	}
            }
            else if (activity.playlist != null) {
            	AudioCacheService service = activity.audioCacheService;
            }

            return didCacheChange;
		}
		@Override protected void onCancelled() { }
        /**
         * Rows are redrawn only for a completed run that changed something and while the list view
         * still exists.
         */
        @Override protected void onPostExecute(Boolean changed) {
        	if (!isCancelled() && changed && activity.recyclerView != null) { 
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
        	}
        }
	}
	
	/**
	 * Works out themeColor and themeColorSecondary and tints the play, pause and stop icons and
	 * the title and time text with themeColor.
	 */
	private void applyThemeColor(int newThemeColor) {
		ImageView imageView;
    	TextView textView;
    	
        // -1 means no color was given: the primary color of the toolbar theme is used, and if the
        // theme has no toolbar_theme attribute, themeColor keeps its previous value.
        if (newThemeColor == -1) {
            int toolbarTheme;

            // Not specified, get toolbarTheme defined for the app theme
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Get the theme-defined color and set it as the contrasting color
            	newThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	    		themeColor = newThemeColor;
    		}
        }
        else {
	    	themeColor = newThemeColor;
        }
        themeColorSecondary = themeColor;

        //
        // Blend the contrasting theme color with the toolbar theme
        // color for the secondary color.
        //
        int toolbarTheme;
        
        // The secondary color is derived from the toolbar theme and themeColor; without a toolbar
        // theme it stays equal to themeColor.
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            themeColorSecondary = ThemeUtils.getSecondaryColor(toolbarThemeColor, themeColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
    	if (imageView != null) {
    		imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
        imageView = (ImageView) findViewById(R.id.pause);
    	if (imageView != null) {
    		imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}

    	textView = (TextView) findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(themeColor);
    	}
        textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(themeColor);
    	}
        
        imageView = (ImageView) findViewById(R.id.stop);
    	if (imageView != null) {
    		imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    }
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * the JSON file; the result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		//
		// Invoke the expand method asynchronously.
		//
		Intent intent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257468_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257468/radio_playlist_1532";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
    	// The manager receives the initial playlist, with its id and modes, through its static
    	// setter before the intent is sent.
    	Radio257468_PlaylistManager.setCurrentPlaylist(expander.build());
    	intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
    					R.array.Radio257468_track_files);
    	intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257468_track_titles);
    	intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257468_track_descriptions);
    	intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257468_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", 
						"Radio257468_playlist.json");
		// Saving after expanding means the next onCreate or onRestart can load the file instead of
		// expanding again.
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

    	// The spinner runs until the PLAYLIST_EXPANDED or ERROR broadcast hides it.
    	showRefreshMenuItem();
    }

	// Show the current playlist in the RecyclerView.
	private void refreshPlaylistView() {
		// Without a list view nothing is refreshed and a pending auto-play stays pending.
		if (recyclerView == null)
			return;
    	
        if (recyclerView != null) {
        	// The first call creates the adapter with this activity as all three listeners; later
        	// calls only hand it the new playlist object.
        	if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio257468);
                recyclerView.setAdapter(adapter);
        	}
        	else {
        		PlaylistAdapter adapter;
        		adapter = (PlaylistAdapter) recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.setPlaylist(playlist);
        	}
        }

        // The scroll position saved by saveListPosition is applied after the contents change.
        this.restoreListPosition();
        
		if (playlist != null && audioService != null) {
        	// An auto-play starts only when the service is stopped, or paused on a different
        	// playlist, so it does not interrupt playback already running. The index is cleared
        	// either way.
        	if (autoPlayTrackIndex >= 0) {
        		// Handle a pending auto-play track index.
        		boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                		(audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
        	}
        	else {
        		if (!autoPlayPending)
        			return;
        		// Handle a pending auto-play.
        		boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                		(audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
        	}
        	autoPlayPending = false;
        }
	}

	private void hideRefreshMenuItem() {
        if (refreshMenuItem != null)
        	android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a playlist exists, and the service's playlist is
		// the same as this screen's; most UI updates are gated on it.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
    }

	private SharedPreferences getSettingsPrefs() {
    	// A fixed-name preferences file, separate from the per-activity getPreferences file that
    	// holds the list position.
    	return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Maps a ringtone type to its display name. Only 1, 2 and 4 are accepted, so callers must pass
	 * the mapped type rather than the menu group: group 3 (alarm) becomes type 4 (alarm_sound),
	 * and 3 itself would throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
    	int resId = 0;
    	switch (type) {
    	case 1:
    		resId = R.string.ringtone;
    		break;
    	case 2:
    		resId = R.string.notification_sound;
    		break;
    	case 4:
    		resId = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
		return getString(resId);
    }
	
	private static boolean isExternalStorageMounted() {
		// True only in the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	// Start the refresh progress now, or remember to start it once the menu item exists.
	private void showRefreshMenuItem() {
		// With the menu item present the spinner appears now; otherwise startProgressWhenReady
		// asks onCreateOptionsMenu to start it later.
		boolean pending;
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        	pending = false;
		}
		else {
			pending = true;
		}
        startProgressWhenReady = pending;
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS is a special permission from API 23 on; on earlier versions it is treated
		// as granted.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}
	
	private boolean isPhoneAvailable() {
		boolean isPhoneAvailable = true;
		
	    // Without a TelephonyManager the phone is assumed available; a phone type of NONE makes it
	    // unavailable.
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null) {
	    	isPhoneAvailable= tm.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE;
	    }

	    return isPhoneAvailable;
	}

	// Whether the cached file for the given path exists
	private boolean hasLocalCopy(String path) {
		// True only when the cache service is bound, the path is non-empty, and the file exists at
		// the path the service resolves.
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getItemPath(path)).exists();
	}

	// Copy position and state from the service's playlist into a newly loaded one
	// and hand it to the service.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Carries the service's position and playback state over to a newly loaded list and then
		// hands that list to the service. A service list that does not match ours but isSameAs the
		// new one passes its current index on; a list that does neither leaves the service
		// untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureInitialized();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is used when it still points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by URI. Example: index 5 holding a different item than the one playing,
					// with the playing item at 2 in the new list, gives index 2.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else {
							index = -1;
						}
					}
					// An index that is not valid for the new list, such as -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service has a playlist, even when the
				// index is not.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private boolean isDifferentBadHtml(String uri) {
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file; the outcome comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
    	// Load the playlist asynchronously.
		Intent intent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.action.LOAD",
				null, this, Radio257468_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", 
						"Radio257468_playlist.json");
		// The age in milliseconds decides how old a saved file may be and still be used; 0 is what
		// onCreate passes while track info is being restored.
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

	/**
	 * Selects the track in the playlist, hands the playlist to the service, and sends a play
	 * intent with the index. The list view must exist, since the adapter supplies the item.
	 */
	private void playTrackAt(int item) {
		AudioItem audioItem;

        if (playlist != null)
        	playlist.setCurrentIndex(item);
		
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; if it returns none, nothing is sent to the service.
        audioItem = adapter != null ? (AudioItem) adapter.getItem(item) : null;
		if (audioItem != null) {
			if (audioService != null) {
	        	Intent intent;
	        	
	            // The playlist is handed over each time, because the service may hold a different
	            // list from an earlier screen.
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
	            
			    intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
			    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", item);
	            startService(intent);
				
				// updateNowPlaying only writes the title while this field is null, so clearing it
				// makes the next update show the new track's text.
				trackTitleView = null;	// Force it to refresh
		        // If not yet bound, the same play intent is used to bind, and onServiceConnected
		        // refreshes the UI; otherwise the UI is refreshed now.
		        if (!serviceBound) {
		            serviceBinding = true;
		            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		        }
		        else {
		    		updateNowPlaying();
		        }
			}
	    }
	}

	/**
	 * Parks the ringtone request and asks the user to allow WRITE_SETTINGS. OK opens the system
	 * screen for this package under request code 50, which onActivityResult handles; cancel or
	 * dismissal clears the parked request.
	 */
	private void requestWriteSettingsPermission(int type, int item) {

		// Not called if already granted.
		pendingPermissionCode = type;
		pendingPermissionTrack = item;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
					break;

				default:
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
					break;

				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 listener, cancelListener);
	}
	
    /**
     * Scrolls to the index stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        int position;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        
    }
    
	/**
	 * The playlist is passed to the manager through its static field, and the intent only names
	 * the file to write.
	 */
	private void savePlaylistToFile() {
    	// Save the playlist in a file
		Intent intent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257468.PlaylistManager.action.SAVE",
				null, this, Radio257468_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", 
						"Radio257468_playlist.json");
		Radio257468_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    //
    // Save the current list position to our preferences, so we can restore
    // it later to the same location.
    //
	private void saveListPosition() {
        SharedPreferences prefs;
        int position;
        
    	if (layoutManager != null) {
            // The first fully visible row is saved; when none is fully visible, NO_POSITION is
            // replaced by 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            	position = 0;
            
        	prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
            		editor.putInt("listIndex", position);
                	
                	if (playlist != null) {
                		// The playlist's playback state and current index are saved with the
                		// position.
                		editor.putString("playerState", playlist.playbackState.name());
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
                	}
                	
                	// commit writes synchronously, so the values are on disk before the activity
                	// might be killed.
                	editor.commit();
        		}
        	}
    	}
    }
    
    /**
     * For request code 50, a granted WRITE_SETTINGS permission resumes a parked ringtone request;
     * a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case 50:
    		// Result of the WRITE_SETTINGS permission request
			if (canWriteSettings()) {
	    		// Both parts must be set; a request cancelled from the dialog has already been
	    		// reset to -1.
	    		if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
	    			// A valid pending action is defined
	    			startRingtoneSet(pendingPermissionCode, pendingPermissionTrack);
	    		}
			}
    		else {
    			// Reset the code and track index
    			pendingPermissionCode = -1;
    			pendingPermissionTrack = -1;
    		}
    		break;

    	default:
    		// Nothing special to handle
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Dispatches the player buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service when it is playing this playlist and otherwise only move the
     * selection in the list; shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View v) {
    	Intent intent = null;

		if (v == null)
			return;
		
    	final int id = v.getId();
		switch (id) {
		case R.id.play:
            if (audioService != null) {
		        // Need to set this every time in case we moved to a new playlist
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 3;

            	intent = new Intent(audioService.getPlayAction(), null, this,
		                audioService.getClass());
	    		// Set the index
	            int index = playlist != null ? playlist.getCurrentIndex() : 0;
	            // The track is the playlist's current index, or 0 without a playlist.
	            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
	            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
			break;
		case R.id.pause:
            if (audioService != null) {
        		intent = new Intent(audioService.getPauseAction(), null, this,
		                audioService.getClass());
                startService(intent);
            }
			break;
		case R.id.stop:
            if (audioService != null) {
        		intent = new Intent(audioService.getStopAction(), null, this,
		                audioService.getClass());
                startService(intent);
            }
			break;
		case R.id.prev:
			// When the service plays this playlist it steps the track itself; otherwise only the
			// list selection moves and the rows are redrawn, with nothing played.
			if (isPlayingCurrentPlaylist()) {
	    		intent = new Intent(audioService.getPreviousAction(), null, this,
		                audioService.getClass());
                startService(intent);
			}
			else {
				// Move back within the list
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null)
	        			adapter.notifyDataSetChanged();
				}
		        else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
	    		intent = new Intent(audioService.getNextAction(), null, this,
		                audioService.getClass());
                startService(intent);
			}
			else {
				// Advance within the list
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null)
	        			adapter.notifyDataSetChanged();
				}
		        else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}
            break;
			
		case R.id.indicator_shuffle:
			// Alternate between shuffle off and shuffle on
			String shuffleMsg;
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored order, and toasts the new
			// setting.
			if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
	            shuffleMsg = getString(R.string.audio_shuffle_is_on);
	        	setPlaybackOrder(ShuffleMode.SHUFFLE, shuffleMsg);
			}
			else {
	            shuffleMsg = getString(R.string.audio_shuffle_is_off);
	        	setPlaybackOrder(ShuffleMode.SEQUENTIAL, shuffleMsg);
			}
			break;
			
		case R.id.indicator_repeat:
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it starts
            // from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String repeatMsg;
			switch (mode) {
			case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
	            repeatMsg = getString(R.string.repeating_current_song);
	        	setRepeatMode(mode, repeatMsg);
				break;
				
			case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
	            repeatMsg = getString(R.string.repeating_all_songs);
	        	setRepeatMode(mode, repeatMsg);
				break;
				
			case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
	            repeatMsg = getString(R.string.repeat_is_off);
	        	setRepeatMode(mode, repeatMsg);
				break;
            
			default:
				break;
			}
			break;
		}
    }

    /**
     * Sets the order on both the activity's and the service's playlist objects, which can be the
     * same object, and stores the name under PLAYLIST_MODE, where getPlaybackOrder reads it first.
     */
    private void setPlaybackOrder(ShuffleMode order, String message) {
        if (playlist != null)
            playlist.shuffleMode = order;
        
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        	audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = order;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
            	editor.putString( PLAYLIST_MODE, order.name() );
        		editor.commit();
        	}
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Sets the repeat mode in the service and the activity's playlist, and stores the mode's name
     * under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
	
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	            editor.putString( REPEAT_MODE, mode.name() );
        		editor.commit();
        	}
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The label is looked up lazily, so the cached field being cleared in onStop is harmless.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
            
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
        
    }
    
    /**
     * Stores the text in statusText as well as showing it, so the text survives recreation through
     * the bundle even when no view is found.
     */
    private void setTrackTitle(String statusText) {
    	this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
            
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = 
				new android.support.v7.app.AlertDialog.Builder(this);
		builder
        	.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
        	.create()
        	.show();
    }
    
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the current one instead
            // of queueing behind it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
            	toast.setText(message);
            	toast.show();
            }
        }
    }
    
    private Toast toast =  null;
    
    
    /**
     * Needs WRITE_EXTERNAL_STORAGE as well. The request is parked first; with the permission it
     * runs now and is cleared, otherwise the permission is requested, after a rationale dialog
     * when Android asks for one, using the menu group as request code so
     * onRequestPermissionsResult can map it back.
     */
    private void startRingtoneSet(int type, int item) {
    	// Remember the request in case we need permission and get it
    	this.pendingPermissionCode = type;
    	this.pendingPermissionTrack = item;
		
    	// This check runs after canWriteSettings has passed, so the two permissions are asked for
    	// in turn.
    	int checkResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkResult != PackageManager.PERMISSION_GRANTED) {
			// The app is not granted the permission required to do
			// this action. If we should give the user a rationale for why we
			// need it, show that.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need the permission and ask for it on their
				// approval.
				showPermissionDialog(getString(R.string.file_save_permission_request),
								     new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which){
											case DialogInterface.BUTTON_POSITIVE:
												// The request code is the parked group (1, 2 or 3),
												// matching the cases in onRequestPermissionsResult.
												ActivityCompat.requestPermissions(Radio257468.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingPermissionCode);
												break;

											case DialogInterface.BUTTON_NEGATIVE:
												//No button clicked
												pendingPermissionCode = -1;
												pendingPermissionTrack = -1;
												break;

											default:
												pendingPermissionCode = -1;
												pendingPermissionTrack = -1;
												break;

											}
										}
									},
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											pendingPermissionCode = -1;
											pendingPermissionTrack = -1;
										}
									}
				);

				// If the call is handled, the system will invoke
				// onRequestPermissionsResult(), which will use the pending
				// request we just saved.
			}
			else {
				// We don't need to explain, just ask.
	            ActivityCompat.requestPermissions(this,
	                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
			}
		}
		else {
			// The app has the permission required to do this action.
			switch (type) {
			// Menu groups map to ringtone types: 1 stays 1, 2 stays 2, and 3 (alarm) becomes 4.
			case 1:
				setRingtoneFromItem(item, 1);
				break;
				
			case 2:
				setRingtoneFromItem(item, 2);
				break;
				
			case 3:
				setRingtoneFromItem(item, 4);
				break;
			}
			this.pendingPermissionCode = -1;
			this.pendingPermissionTrack = -1;
		}
    }
    
    /**
     * Runs the parked ringtone request if the permission was granted, with the same group-to-type
     * mapping as startRingtoneSet; an empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFromItem(pendingPermissionTrack, 1);
            }
            break;
        
        case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFromItem(pendingPermissionTrack, 2);
            }
            break;
        
        case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFromItem(pendingPermissionTrack, 4);
            }
            break;
        
        default:
            super.onRequestPermissionsResult(
            		requestCode, permissions, grantResults);
            break;
        }
        // The parked request is cleared after any result, granted or not.
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Checks storage, playlist and index, refuses live streams, and refuses ringtone type 1
     * without telephony, showing a toast for each failure; otherwise SetRingtoneService does the
     * work with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int item, int type) {
		Intent intent;
		AudioItem audioItem;
		
    	if (isExternalStorageMounted()) {
	    	if (playlist != null) {
	    		if (playlist.isValidIndex(item))
	    			audioItem = playlist.getItem(item);
	    		else
	    			audioItem = null;
	    		if (audioItem != null) {
	    			if (audioItem.type.isLiveStream()) {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
		    									   getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	    			}
	    			else if (!isPhoneAvailable() && type == 1) {
	    				// Only the ringtone type needs a phone; notification and alarm sounds go
	    				// ahead without one.
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG).show();
	    			}
	    			else {
			    		// Hand the work off to the ringtone service.
				    	intent = new Intent(Radio257468.this, SetRingtoneService.class);
				    	intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", audioItem);
				    	intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
				    	startService(intent);
	    			}
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
	    					   Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else {
    		Toast.makeText(this, 
    					   getString(R.string.unable_to_set_no_external_storage,
    								 getRingtoneTypeName(type)), 
    					   Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Closes the progress dialog and opens the info dialog on the main thread through the handler.
	 * With metadata, the title gets the current song and the stream section lists status,
	 * listeners, peak, maximum and bitrate; without it only the item title and description are
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    	pendingTrackItem = null;
        trackInfoTask = null;
     
        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {
                // Hide the progress indicator
                removeDialog(ID_GETTING_TRACK_INFO);
	            
                // Get any track information worth reporting
                String streamInfo;
                
                // Both null and the StreamMetadata.empty() instance give the plain path with an
                // empty stream section.
                if (metadata != null && metadata != StreamMetadata.empty()) {
	            	String newline = System.getProperty("line.separator");
	            	
	            	// Example: item "Radio X" with song "Tune" gives "Radio X", a blank line, then
	            	// "Tune"; an empty song title leaves just "Radio X".
	            	if (metadata.getSongTitle().length() > 0)
	            		trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
	            	else
	            		trackInfoTitle = item.title;
	
	        		// A non-zero status reads as online and 0 as offline; each further figure goes
	        		// on its own line using the platform line separator.
	        		streamInfo = getString(metadata.status != 0 ? 
	        				                   R.string.metadata_status_online :
	        				               	   R.string.metadata_status_offline);
	    			streamInfo += newline + 
	    					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
	    			streamInfo += newline + 
	    					getString(R.string.metadata_peak_listeners, metadata.peakListeners);
	    			streamInfo += newline + 
	    					getString(R.string.metadata_max_listeners, metadata.maxListeners);
	    			streamInfo += newline + 
	    					getString(R.string.metadata_bitrate, metadata.bitrate);
	                	    			
                }
                else {
	            	trackInfoTitle = item.title;
                	streamInfo = "";
                }
                
            	trackInfoShoutcast = streamInfo;
            	trackInfoArtist = "";
            	trackInfoAlbum = "";
            	trackInfoYear = "";
            	// Artist, album and year are cleared so values from an earlier lookup do not carry
            	// over, and the scroll offset is reset to the top.
            	trackInfoDescription = item.description;
            	trackInfoScrollY = 0;
                
            	// Show the dialog
                showingTrackInfo = true;
                showDialog(ID_TRACK_INFO);
            	
                isDifferentBadHtml(item.uri);
            }});
        }
    }

    /**
     * Shows the pause button while this screen's playlist is playing and the play button
     * otherwise; a playing flag for another playlist counts as not playing.
     */
    private void updateControlButtons(boolean playing) {
        
        // Show pause while the current playlist is playing, play otherwise.
        if (playing && isPlayingCurrentPlaylist()) {
        	playing = true;
        }
        else {
        	playing = false;
        }
        
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
			
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only while it is playing this
	 * screen's playlist; if playing, it also starts the one-second progress updates.
	 */
	void updateNowPlaying() {
		String title;
		int seekPosition;
		
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only when the cached title view is null, that is after
				// onStop or playTrackAt cleared it.
				if (trackTitleView == null) {
			        title = audioService.getNowPlayingText();
		            setTrackTitle(title);
				}

            	seekPosition = audioService.getPosition();
            	// -1 means the service has no position to report, which shows as 0:00.
            	if (seekPosition != -1) {
        			setTimeText(TimeFormatter.format(seekPosition));
        		}
            	else
        			setTimeText("0:00");
    			// The first tick is posted on the time label; progressRunnable then re-posts
    			// itself while playback continues.
    			if (audioService.isPlaying()) {
    		        if (timeCurrentView != null)
    		        	timeCurrentView.postDelayed(progressRunnable, 1 * 1000 /* 1 second */);
    			}
			}
			else {
    			setTimeText("0:00");
			}
			
            this.updateControlButtons(audioService.isPlaying());
		}
	}

    //
	// progressRunnable is posted periodically to update the seek bar and time field.
    //
    private Runnable progressRunnable = new Runnable() {
        // Runs once per second during playback: it reads the service position into the seek bar
        // and time label, treating -1 as 0:00, and posts itself again only while the service is
        // still playing, so a pause or stop ends the cycle.
        @Override 
        public void run() {
        	int seekPosition;
        	
        	if (audioService != null) {
	        	if (seekBar != null) {
	        		seekPosition = audioService.getPosition();
	            	if (seekPosition != -1) {
	                	seekBar.setProgress(seekPosition);
	        			setTimeText(TimeFormatter.format(seekPosition));
	        		}
	            	else {
	                	seekBar.setProgress(seekPosition);
	        			setTimeText("0:00");
	            	}
	            	
	                // The next tick is posted on whichever view exists, the seek bar when it has
	                // been found, otherwise the time label.
	                if (audioService.isPlaying())
	                	seekBar.postDelayed(progressRunnable, 1 * 1000 /* 1 second */);
	        	}
	        	else {
	        		seekPosition = audioService.getPosition();
	            	if (seekPosition != -1) {
	        			setTimeText(TimeFormatter.format(seekPosition));
	        		}
	            	else {
	        			setTimeText("0:00");
	            	}
	            	
	                if (audioService.isPlaying())
	                	timeCurrentView.postDelayed(progressRunnable, 1 * 1000 /* 1 second */);
	        	}
        	}
        }
    };
    
}
