/*
 * Shows a list of radio streams and drives their playback through a bound audio service. The
 * playlist is either built at once from parallel resource arrays or, when it can be expanded,
 * loaded from and saved to a JSON file by a playlist manager service that reports back through
 * local broadcasts. onCreate sets up the views and the playlist, onStart binds the service and
 * registers the broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * The fields playlist and audioService are shared by the menus, click handlers, receivers and
 * service connection, which keep the list rows, title, time and play/pause buttons in step with
 * the service. Track info is fetched by background tasks behind a progress dialog, and the
 * ringtone actions pass through a chain of settings and storage permission requests.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the playback buttons and as the row click and row context-menu
 * listener for the PlaylistAdapter that updateRecyclerView attaches.
 */
public class Radio257496 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercases "Radio" and appends a suffix, so the result is always "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One checker is shared by every instance of the class, and isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentLookup = new AndromoActivity.ParentChecker();
    private static boolean sFirstLaunch = true;

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent activities are read from a string-array resource, not built in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts as STREAM and is replaced in each onStart with the value stored in
     * PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toolbar handling
    private int toolbarColor;

    /**
     * Set in playlistConnection.onServiceConnected and cleared only in onDestroy. Most handlers
     * check it for null because the service binds asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true once the connection is made. serviceBinding is set before
     * bindService is called, so a second onStart during a pending bind does not bind again. onStop
     * resets both flags so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled in by cacheConnection. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task, interrupting the task if it is running, and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the last track-info dialog. showTrackInfo fills them,
     * and they go through the saved-instance bundle, so the dialog can be rebuilt after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context-menu group 6 sets it, onPrepareDialog(3)
     * starts the fetch for it, and a finished or cancelled fetch clears it. Because it is saved as
     * a Parcelable, a fetch interrupted by recreation is started again.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml. A live stream whose URI equals this value is shown with empty
     * metadata and is not queried. It is volatile so that a write from another thread is seen by
     * the main thread.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the track resource arrays describe a playlist that needs expanding. In that case
     * the list comes from the playlist manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, and
     * it is restored from the bundle in onCreate.
     */
    private String statusText;
    /**
     * When true, the next updateRecyclerView or service connection starts track 0 if the service
     * is idle. onCreate resets it to false.
     */
    private boolean startPlaylistPending;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item that shows the progress spinner. It is null when the menu has no
     * refresh entry or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu then shows the
     * spinner and showRefreshAction clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is saved in the bundle so
     * the entry survives rotation.
     */
    private boolean refreshAvailable;

    /**
     * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and it is restored in onCreate.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheStatusListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays at -1 unless other code changes it. The share actions pass it to StationNames.getName
     * as the station id when there is no other text to share.
     */
    int selectedIndex = -1;
    /**
     * pendingType and pendingTrackIndex remember which sound type was asked for and for which row
     * while the app waits for permission screens. A value of -1 means nothing is pending, and
     * every deny, cancel or finished path resets both.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused by showToast, so quick repeated messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;

    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again. All four start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Flipped by the blinker runnable to switch the time text between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread.
     * Background callbacks and dialog callbacks use it to do UI work later.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Recorded in onCreate from the default display. It is -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none. It is
     * used once, by updateRecyclerView or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Loaded and expanded playlists always get this repeat mode (OFF), whatever the user set
     * earlier.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    //---------- Life cycle

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // Tint the music controls background
        if (primaryColor != -1) {
            // A primary color of -1 leaves the controls background untouched. The accent is still
            // passed to applyThemeColor, where -1 means the color is read from the toolbar theme.
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Defers to the shared static checker, asking about the "material" key.
        return sParentLookup.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first; it is expected to set the content view (see setContentView
        // below), and every findViewById call that follows depends on that.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The title comes from the string resource that getActivityTitleForAnalytics also reports.
        setToolbarTitle(R.string.Radio257496_activity_title);

        // If there's a music controls ViewStub in the layout, inflate the controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls may be a ViewStub in the layout. Inflating it with radio_controls and
        // NO_ID lets the inflated root keep the id from its own layout file instead of taking one
        // from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up controls and listeners
        if (playButton == null) {
            // The buttons are looked up only while their fields are null. Each one found gets this
            // activity as its click listener, so onClick receives the clicks.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get the RecyclerView from the layout and set up its display elements
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because the next calls use the view without a
        // null check. Fixed size tells RecyclerView that changes to the adapter contents do not
        // resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state was showing or fetching track info
        boolean fromConfigurationChange = false;

        // fromConfigurationChange ends up true when the saved state was showing the track-info
        // dialog or was still fetching for an item. It later makes loadPlaylist accept a saved
        // playlist of any age.
        if (savedInstanceState != null) {
            fromConfigurationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fromConfigurationChange;
            // Each key read here must match the key written in onSaveInstanceState, or the value
            // comes back null, false or 0.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                fromConfigurationChange = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the status line. setTrackTitle also assigns statusText again.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaylistPending = false;

        // If the playlist manager is already loading or expanding, nothing is started here and the
        // result arrives through PlaylistManagerReceiver. Otherwise an expandable playlist is
        // loaded from its file, and a plain one is built at once from the resource arrays.
        if (!Radio257496_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257496_track_types, R.array.Radio257496_track_files);
            // Restoring track info passes 0 as the maximum age, and a normal start passes 86400000
            // ms, which is 24 hours. The refresh entry is kept so the user can expand the list by
            // hand.
            if (playlistExpandable) {
                // Ensure that a refresh button appears, so the playlist can be
                // manually expanded if desired.
                refreshAvailable = true;
                // Only do the expensive age check when no track info is being restored
                loadPlaylist(fromConfigurationChange || showingTrackInfo ? 0 : 86400000L);
            } else {
                // Create the playlist that corresponds to this activity from the resource arrays.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Uses the same id that expandPlaylist gives its expander.
                playlistExpander.id = "Radio257496/radio_playlist_1553";
                // The four resource arrays are read as parallel lists: files, titles, descriptions
                // and track types.
                Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(
                        this,
                        R.array.Radio257496_track_files,
                        R.array.Radio257496_track_titles,
                        R.array.Radio257496_track_descriptions,
                        R.array.Radio257496_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the player preferences through getPlaybackMode, and
                // from the playlist, the service or SEQUENTIAL when no preference is saved.
                tracksExpander.shuffleMode = getPlaybackMode();
                // Live Streams should be set to Repeat Off.
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();

                // updateRecyclerView attaches the new list to the adapter and may start autoplay,
                // so it runs only once the playlist exists.
                playlist = tracksExpander.build();

                updateRecyclerView();
            }
        } else {
            // Only do this when starting up cold, not when orientation changes
            if (savedInstanceState == null) {
                // On a rotation these two flags come from the bundle instead, so only a cold start
                // computes them again.
                refreshAvailable = Playlist.isExpandable(this,
                        R.array.Radio257496_track_types, R.array.Radio257496_track_files);
                playlistExpandable = refreshAvailable;
            }

            // While an expansion is running the spinner is requested. If the menu does not exist
            // yet, showRefreshAction only sets progressWhenReady.
            if (Radio257496_PlaylistManager.isExpanding(this)) {
                // Show progress spinner until the expansion is complete
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad manager
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in contentAdLayout. onDelayedAdLoad repeats this call later.
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_* constants.
            displayRotation = display.getRotation();
        }

        // Use Toolbar theme if present
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Set up the ad manager
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad into the same container that onCreate uses.
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids used in onCreate, such as the recycler, the music
        // controls stub and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257496_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again on restart. EXPANDED starts a fresh
        // expansion and stops there, SAVED reloads the file with the 24-hour limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257496_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preference is read again on every start, so a change made elsewhere takes effect
        // when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates AudioService if needed. The bound instance arrives later in
        // playlistConnection.onServiceConnected, not on this call.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The three receivers are registered with the local broadcast manager in onStart and
            // unregistered in onStop. The null checks keep a receiver from being registered twice
            // in one started period.
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These actions are the load, save and expand results from the playlist manager.
            // PlaylistManagerReceiver dispatches on them.
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // updatePlaybackUi does nothing until the service is bound and holds this playlist. After
        // a fresh bind, the connection callback calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            // Saving the item that is being fetched lets onCreate restore it, so
            // onPrepareDialog(3) starts the fetch again after recreation.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is meant to be shown and its view
        // exists. Otherwise the bundle has no TrackInfoScrollY and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over a non-configuration instance. onPause clears the
        // flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember the scroll position
        saveListState();

        // saveListState above stores the first fully visible row, so restoreListScroll can return
        // there after the list is rebuilt.
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the current list for next time, unless the manager is already saving or expanding.
        if (playlistExpandable && ! Radio257496_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the task, and doInBackground also checks isCancelled between
        // items. onPostExecute does not refresh the rows once the task is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again. audioService itself
            // stays set until onDestroy.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the next setTrackTitle or updatePlaybackUi look them
        // up again. updatePlaybackUi sets the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner on the refresh item and clears a pending spinner request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a track-info fetch that is still running. gettingTrackInfo was already written
        // in onSaveInstanceState, so clearing it here does not lose a fetch that is to be
        // restored.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // Request code 50 is the one requestWriteSettingsPermission uses to open the system
            // settings screen. If the permission is now granted the stored request goes on to the
            // storage permission check; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is trimmed below. The share and refresh entries are removed unless
        // their flags allow them.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show refresh option if the playlist can be expanded
        if (refreshAvailable) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                // A spinner requested before the menu existed is shown now that the refresh item
                // is available.
                if (progressWhenReady) {
                    showRefreshAction();
                }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Always shows the "no current track" toast and handles the item itself.
            case R.id.goto_current_track:
                // There is no current track.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries leave handled false, so the item is also passed to the base
            // class after the mode is changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a playlist exists. Without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.refresh:
                handled = true;
                // Changes the current list. Save current position first.
                saveListState();
                expandPlaylist();

                // Track expanding a playlist
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                break;

            // The share text is built in three steps. If the service has a track, its now-playing
            // text is used, and a remote item's URI is appended after a space. If not, the
            // playlist's current item is used. If the text is still empty, the station name is
            // used. Example: now-playing text "News" and a remote item with URI U give the
            // listening_to string for "News", then " " and U.
            case R.id.share: {
                String bodyText = "";
                AudioItem nowPlaying = null;
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
                        bodyText = getString(R.string.listening_to, trackName);
                    }
                    nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (bodyText.length() > 0) {
                            bodyText += " ";
                        }
                        bodyText += nowPlaying.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        bodyText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (bodyText.length() == 0) {
                    // selectedIndex is -1 unless changed, and that value is passed to
                    // StationNames.getName as it stands.
                    int stationId = this.selectedIndex;
                    bodyText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                // The stop action is sent to the service through startService. It needs a bound
                // service, but the item counts as handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // The service first gets this playlist. The play intent then carries the playlist's
        // current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Track starting playback
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it is playing this playlist. Otherwise only
            // the local playlist cursor moves and the rows are redrawn, and without a playlist a
            // toast is shown.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode through getPlaybackMode, not the playlist field, so
            // the preference decides the new state.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF. With no playlist the cycle starts from OFF.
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

    /**
     * Starts playing the selected track.
     *
     * @param position The position of the selected item.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) return;

        // playTrack moves the playlist cursor even when the service is not bound yet, and then
        // plays only when the adapter row and the service both exist.
        playTrack(position);

        // Track opening the audio playlist
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the item at the given position.
     *
     * @param contextMenu The menu to fill.
     * @param index The position of the item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, final int index) {

        // Every entry uses the row index as its item id and an action number as its group id.
        // onContextItemSelected reads the row back from getItemId and picks the action from
        // getGroupId.
        if (playlist == null || ! playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasTelephony, so it is hidden on devices that report no
        // phone radio.
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by onCreateItemContextMenu. RecyclerView.NO_POSITION
        // (-1) means no row, and the item goes to the base class.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem audioItem = null;
        boolean trackEvent = false;

        String intentAction = null;
        switch (group) {

            // Set as ringtone
            case 1:
                if (!ringtoneAllowed) break;
                // Groups 1 to 3 follow the same chain. If settings cannot be written yet, the user
                // is first sent to the system write-settings screen, and onActivityResult
                // continues the request. Otherwise the request goes straight on to the storage
                // permission check.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            // Set as notification sound
            case 2:
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            // Set as alarm sound
            case 3:
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            // Share Element
            case 4:
                if (!shareAllowed) break;
                Intent sendIntent = null;
                int errorStringId = 0;
                // Sharing a row needs a playlist and a non-null item at that row. Each failure
                // shows its own error toast instead of starting the share chooser.
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String bodyText = buildNowPlayingText(shareItem);
                        if (bodyText.length() == 0) {
                            int stationId = this.selectedIndex;
                            bodyText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                    } else {
                        errorStringId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorStringId = R.string.error_no_playlist;
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                } else if (errorStringId != 0) {
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
                break;

            // Download and play when done
            case 11:
                if (playlist == null) return true;
                audioItem = playlist.getItem(position);
                // Items that cannot be downloaded and live streams are skipped without a message.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // A fresh request code from IdGenerator keeps each PendingIntent distinct.
                // PendingIntents with the same request code and equal intents would otherwise
                // match and replace each other.
                int requestCode = IdGenerator.next();
                Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio257496_PlaylistManager.getPrefix());
                String title = audioItem.title;
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                }
                // A pending load intent for the saved playlist file travels with the play intent,
                // so the playlist can be loaded again when the download finishes and playback
                // starts.
                Intent loadIntent = Radio257496_PlaylistManager.createLoadIntent(this, "Radio257496_playlist.json");
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                    // A bound cache service is called directly. Otherwise AudioCacheService is
                    // started with the same data as extras, with AUTOPLAY true and the pending
                    // play intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent autoPlayIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(autoPlayIntent);
                    }
                    trackEvent = true;
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Download without playing
            case 12:
                if (playlist == null) return true;
                audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Same checks as group 11, but the file is only downloaded and nothing is played
                // afterwards.
                if (audioCacheService != null) {
                    audioCacheService.downloadDefault(audioItem.uri);
                } else {
                    Intent preloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    preloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                    preloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                    startService(preloadIntent);
                }
                break;
            case 13:
                // Cancelling needs a bound cache service, because there is no intent fallback for
                // this action.
                if (playlist == null || audioCacheService == null) return true;
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Play the track
            case 14:
            case 15:
                // Groups 14 and 15 both play the row and count as a tracked event.
                playTrack(position);
                trackEvent = true;
                break;
            // Pause the current track
            case 16:
                if (audioService == null || playlist == null) return true;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track. Otherwise the menu choice is ignored.
                if (! playlist.isSameAs(audioService.getPlaylist()) || ! playlist.isCurrentIndex(position)) break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intentAction = audioService.getPauseAction();
                break;
            // Stop the current track
            case 17:
                if (audioService == null || playlist == null) return true;
                if (! playlist.isSameAs(audioService.getPlaylist()) || ! playlist.isCurrentIndex(position)) break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intentAction = audioService.getStopAction();
                break;
            // Cancel download
            case 18:
                if (audioService == null || playlist == null) return true;
                boolean modified = false;
                // If the row is the current track of this playlist in the service, playback stops
                // first. In both cases the cached item size is reset to 0 when the cache service
                // is bound, and the rows are redrawn.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    modified = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    modified = true;
                }
                if (modified) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete file
            case 19:
                if (playlist == null) return true;
                audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                // The delete goes to the bound cache service, or else starts AudioCacheService
                // with the DELETE action and the item's URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(audioItem.uri);
                } else {
                    Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                break;
            // Show info
            case 6:
                if (playlist == null) return true;
                audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                // Storing the item and opening dialog 3 starts the fetch, because
                // onPrepareDialog(3) reads gettingTrackInfo and launches the right task.
                gettingTrackInfo = audioItem;
                showDialog(3);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only groups 16 and 17 set intentAction, and both return early when audioService is null,
        // so the service reference is set here.
        if (intentAction != null) {
            Intent intent = new Intent(intentAction, null, this,
                    audioService.getClass());

            startService(intent);
        }

        if (trackEvent) {
            // Track playing or downloading an item
            getAnalyticsEvent();
            getActivityTitleForAnalytics();

        }
        return true;
    }

    /**
     * Receives the service's state, position, now-playing text, track and error broadcasts. It
     * ignores all of them unless this activity's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String state;
            AudioService.PlaybackState playbackState;
            String action = intent.getAction();
            int position;
            String nowPlayingText;

            if (!isPlaylistActive()) return;

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant exactly. A
                // missing or unknown name throws.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows the play button,
                        // stops the blinker so the time text stays visible, and clears the title
                        // unless it reads "no track".
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's title and the pause button before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also schedules progressUpdater once a second while the
                        // service is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused starts the blinker, which makes the time text flash until another
                        // state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so each row's indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is written to the seek bar when there is one, and always
                    // to the time text, formatted by TimeFormatter.
                    position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A non-empty text is blanked while
                // the service is stopped, unless the title already reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If audio service is stopped there is no track
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored

            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The service's error message replaces the track title. A broadcast without a
                    // message changes nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Right now, doesn't do anything.
        }

    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace the current one, a
     * missing saved list starts an expansion, and an expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String status;
            boolean isActive;
            PlaylistStatus loadStatus;
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive is computed against the old playlist, before it is replaced. It is true
                // when the service has no playlist or is playing the one this activity showed.
                isActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio257496_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The new list gets the default repeat mode and the saved shuffle mode before
                    // the service, the rows and the saved file see it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the rows are rebuilt, so the rows show the
                    // service's current track. The loaded list is then saved again through
                    // savePlaylist.
                    syncServicePlaylist(playlist);

                    updateRecyclerView();
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Resumes the blinking time if the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                            && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so expand it again
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except that nothing is saved here, because the expand
                // intent already asks the manager to save afterwards. The spinner is hidden even
                // when no playlist came back.
                isActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio257496_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is removing the spinner.
                    loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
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

    /**
     * Hands a newly loaded or expanded playlist to the audio service, keeping the
     * index of the track that is currently playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound. If the service has no playlist, it simply gets
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // The index is carried over only when the service's playlist does not match this
                // activity's playlist but is the same list as the new one. When the stored index
                // no longer points at the service's current item, the item is found in the new
                // list by identity and then by URI. Example: the service plays item X, which sits
                // at index 5 in the new list, so index 5 becomes current. If nothing is found, the
                // index stays unset.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows drawn from it show the
                // right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                // Dialog 2 shows track info in a view that is kept in trackInfoView. Both OK and
                // cancel clear showingTrackInfo, so a recreated activity does not show the dialog
                // again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create());
                break;

            case 3:
                // Dialog 3 is the indeterminate progress shown while track info is fetched.
                // Cancelling it stops the task and removes the dialog, so onCreateDialog builds a
                // fresh one next time.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop whatever task is running
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem item;
        TextView textView;

        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status and description) follows one
                // rule. A non-empty value shows its heading, divider line and text, and an empty
                // or null value hides all three. The title always shows, with a placeholder when
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description has its height and the restored offset can be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 starts the fetch for gettingTrackInfo. Live streams use StreamInfoTask,
                // assets use AssetTrackInfoTask with an opened file descriptor, and other items
                // use RemoteTrackInfoTask. Every path ends in showTrackInfo.
                item = gettingTrackInfo;
                if (item != null) {
                    TrackInfoTask.Listener callback;
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only if its URI differs from lastFailedStreamUri. A
                        // null URI, or the stored one, shows the dialog with empty metadata and
                        // makes no request.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // Assets are opened under the playlist's folder when it is
                                // non-empty. Example: folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && ! "".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (mainHandler != null) {
                                    final AudioItem faultyItem = item;
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(faultyItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after preparation has finished.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastFailedStreamUri. Example: with no
     * stored URI, any non-null URI returns true, while a null URI returns false.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null) {
            if (! uri.equals(lastFailedStreamUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Can be called from a task callback, so it clears the job fields at once and posts all view
     * work to the main handler. The posted work removes the progress dialog, fills the track-info
     * fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Job is finished
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    // empty() is compared by reference. Only the very object it returns, or null,
                    // counts as no metadata.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is placed under the item title after two line
                        // separators. Example: title "T" and song "S" give "T", two line breaks,
                        // then "S". Otherwise the title alone is used.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title +
                                        separator + separator +
                                        metadata.getSongTitle() :
                                item.title;
                        // status 0 shows as offline, any other value as online.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The scroll offset returns to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Now show the dialog
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    //-------- Audio Message Box

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener statusMsgClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog by back or outside touch calls the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, statusMsgClickListener)
                .setNegativeButton(android.R.string.cancel, statusMsgClickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Brings the cache state of the playlist items in line with the files on storage
     * and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads the playlist and both services through this reference, so it must
         * be set before the task runs.
         */
        Radio257496 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            AudioItem item;
            AudioCacheService cacheService = null;
            String key;

            // Without a playlist or a bound cache service there is nothing to check, and the task
            // reports no change.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    cacheService = owner.audioCacheService;
                }

            } else {
                // Storage and network state are read once for the whole pass, not for each item.
                boolean storageMounted = isExternalStorageMounted();
                boolean networkConnected = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // When the service is bound, every cached item is checked against its file and
                    // against what the service is playing. A flagged item whose file is gone is
                    // unflagged. A DOWNLOADED item is flagged if its file exists and reset to NONE
                    // if not. A QUEUED item starts downloading when the network is up. A PLAYING
                    // or STREAMING item that is not the current track becomes STOPPED. The current
                    // track then takes STREAMING, PLAYING or PAUSED from the service.
                    boolean playlistActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    listChanged = false;
                    // The loop also stops early when the task is cancelled, and returns whatever
                    // changes it has seen so far.
                    for (int i = 0; i < count && ! this.isCancelled(); i++) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            // Check that we really downloaded the file
                            key = item.uri;
                            boolean currentActive = item.isSameAs(currentTrack);
                            if (owner.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.flagged) {
                                    // A file counts as present only if storage is mounted, the
                                    // item has a non-empty file name, and the path from the cache
                                    // service exists.
                                    boolean hasFilename = storageMounted && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (! hasFilename) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFilename = storageMounted && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (hasFilename) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (networkConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Start queued downloads now that the network is available
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (! playlistActive || ! currentActive) {
                                        // Cached item is not being played
                                        owner.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // This runs whether or not the item was cached, so the current track's
                            // state is written even when no cache entry existed before.
                            if (playlistActive && currentActive) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }

                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the file checks run. No download or play
                    // states are changed.
                    int count = owner.playlist.size();
                    listChanged = false;
                    for (int i = 0; i < count && ! this.isCancelled(); i++) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            // Check that we really downloaded the file
                            key = item.uri;
                            if (owner.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);

                                if (cacheItem.flagged) {
                                    boolean hasFilename = storageMounted  && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (hasFilename) {
                                        // A flagged item whose file still exists needs no change,
                                        // so the loop goes on to the next item.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(key, false);
                                    listChanged = true;

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFilename = storageMounted  && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (hasFilename) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the autoboxed listChanged from doInBackground. The rows are redrawn
            // only if something changed and the task was not cancelled.
            Boolean listChanged = (Boolean) result;

            if (! this.isCancelled() && listChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do here
        }

    }

    //---------- General utility functions

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) no runtime grant is needed, so this is always true there. From M
        // on, Settings.System.canWrite decides.
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or when the phone type is anything but
        // PHONE_TYPE_NONE. A device reporting PHONE_TYPE_NONE gives false.
        return (telephonyManager == null || ! (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning storage is readable and
        // writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // If the refresh item exists, the spinner replaces its icon now. If not, the request is
        // stored in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            // Show the progress once the menu has been created
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Putting back a null action view brings back the item's icon. The stored spinner
            // request is cleared in both cases.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Runs only when the bound service holds this playlist. The title is set only if
     * trackTitleView is not cached, a position of -1 shows "0:00", and playback schedules
     * progressUpdater to run after 1000 ms.
     */
    void updatePlaybackUi() {
        String status;
        int position;

        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    status = audioService.getNowPlayingText();
                    setTrackTitle(status);
                }
                position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is put into the manager's static slot before the service starts, so the
        // SAVE action finds the list to write.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.action.SAVE",
                null, this, Radio257496_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257496_playlist.json");
        Radio257496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, then saves it under
     * PLAYLIST_MODE. getPlaybackMode reads that key first. commit writes the preference
     * synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                currentPlaylist.shuffleMode = shuffle;
            }
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the local playlist and the REPEAT_MODE preference are all updated. The toast is
     * shown only for a non-empty message, so menu callers passing null show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * The pending values are stored first, because the permission result comes back later in
     * onRequestPermissionsResult. If a rationale should be shown, the dialog asks before
     * requesting, using pendingType as the request code. When storage permission is already
     * granted, groups 1, 2 and 3 map to sound types 1, 2 and 4, and the pending values are
     * cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {

        pendingType = requestCode;
        pendingTrackIndex = position;

        // Check if we have write permission
        boolean readWrite = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);

        if (! readWrite) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String alertText = getString(R.string.file_save_permission_request);
                    showPermissionDialog(alertText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Radio257496.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingType);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                        default:
                                            pendingType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }


    }

    /**
     * Stores the request, then offers the system screen for this package to allow writing
     * settings. The answer comes back in onActivityResult under request code 50, and a deny or
     * cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingType = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user allow modifying system settings
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and for
     * type 1 a phone radio. Each failure shows its own toast. When all pass, SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resource;
        // Only types 1, 2 and 4 have names. Any other value throws, which would also end a toast
        // call that is waiting for the name.
        switch (ringtoneType) {
            case 1:
                resource = R.string.ringtone;
                break;
            case 2:
                resource = R.string.notification_sound;
                break;
            case 4:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resource);
    }

    /**
     * Builds the "listening to" text for the given item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //-------- Playlist specific

    /**
     * Starts playing the track at the given position.
     *
     * @param position The index of the track to play.
     */
    private void playTrack(int position) {
        AudioItem item = null;

        if (playlist != null) {
            // The playlist cursor moves even if playback cannot start, so the next play action
            // uses this row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter at the same position. Without an adapter or a bound
            // service, nothing is sent.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets updatePlaybackUi write the new title. If the
            // service is not bound, binding again with the play intent brings updates through
            // onServiceConnected.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The progress updater.
     */
    private Runnable progressUpdater = new Runnable() {
        // While the service plays, this runnable shows the position every second, moving the seek
        // bar when one exists. It reposts itself only while isPlaying is true, so it stops when
        // playback stops.
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the time text between visible and invisible. The blinker is started on Paused
     * and stopped on other states, which then make the text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = ! blinkState;
            }
        }
    });

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request codes are the pendingType values 1 to 3 from setRingtoneWithPermission, and
        // group 3 maps to sound type 4. Other codes go to the base class. Both pending values are
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxUpdateAgeInMillisecs) {
        // Asks the manager to load the saved JSON file, passing the maximum age it accepts. The
        // result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.action.LOAD",
                null, this, Radio257496_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257496_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxUpdateAgeInMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // Builds a playlist shell with the same id, modes and owner as the directly built list,
        // and publishes it through the manager's static slot before starting the EXPAND action.
        // The resource array ids and file name go in the intent, so the manager fills the list and
        // saves it afterwards. The spinner is shown until PLAYLIST_EXPANDED or an error arrives.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257496.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257496_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257496/radio_playlist_1553";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        // Live streams should be set to Repeat Off.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio257496_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257496_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257496_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257496_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257496_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257496_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void updateRecyclerView() {
        if (recyclerView == null) return;

        PlaylistAdapter adapter;

        // The adapter is created once and later only gets the new playlist, so scroll and
        // listeners survive a reload.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio257496);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {

            // Autoplay runs when the service is stopped, or when it is paused on a different
            // playlist. autoPlayTrack is cleared either way, so it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean autoActive = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !autoActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without an autoplay track, playback starts at track 0 only if
                // startPlaylistPending was set. The flag is then cleared.
                if (! startPlaylistPending) return;

                boolean autoActive = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !autoActive)) {
                    playTrack(0);
                }
            }

            startPlaylistPending = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // This file holds the PLAYLIST_MODE and REPEAT_MODE keys that the shuffle and repeat
        // setters write.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        // A saved name must be a ShuffleMode constant, or valueOf throws. Without a saved mode the
        // value comes from the playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    private void restoreListScroll() {
        // Reads the row saved by saveListState from the activity's own preferences, or 0 if none
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is saved as row 0. The playlist's
            // playback state and current track are stored alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound, a playlist exists, and the service holds the same
        // list.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean paused) {

        // Callers pass true for the Preparing and Playing states. When the argument is true and
        // this playlist is the service's, play is hidden and pause shown; otherwise the reverse.
        boolean isPlaying = paused && isPlaylistActive();

        // Play / Pause
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            // For -1, the primary color of the toolbar theme is used. If the theme attribute does
            // not resolve, themeColor keeps its previous value. The accent color is then worked
            // out from the same theme.
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time text take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. A non-empty one replaces the text of the single
        // shared toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String time) {
        // The time view is looked up lazily and cached. onStop does not clear it, unlike the title
        // view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //-------- Service connections

    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The binder must be a ServiceBinder. Its serviceRef gives the AudioService, which is
            // then used to refresh the controls.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef
                    .get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service is playing something. Make sure we're sync'd up with it.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // We're looking at the currently playing playlist, so track it.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service is idle, give it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay track takes priority over a pending start at track 0. Both
                // flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaylistPending = false;

                } else if (startPlaylistPending) {
                    playTrack(0);
                    startPlaylistPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its stale reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cache service is told which cache file is current, and the activity's own cache
            // file is loaded through loadIfNotMissing.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257496_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheStatusListener drops the listener along with the lost connection.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };


}
