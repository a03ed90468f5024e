/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService.
 * Buttons and menu choices send action intents to the service, and local broadcasts from it come
 * back through AudioServiceReceiver to update the title, the time text and the play/pause buttons.
 * The playlist is either built at once from resource arrays or, when those arrays call for
 * expansion, loaded, expanded and saved as JSON by Radio257462_PlaylistManager, whose results
 * arrive through PlaylistManagerReceiver. Binding and receiver registration happen in onStart and
 * are undone in onStop, so service calls are guarded by null checks on audioService. Context-menu
 * actions fetch track details for a dialog, set a track as ringtone, notification or alarm sound
 * after permission checks, share text, or drive the audio cache, and the pendingPermission fields
 * carry the chosen sound type and track across the asynchronous permission steps.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own playback buttons, the row-click listener for the
 * playlist adapter and the builder of each row's context menu; refreshPlaylistView passes this
 * three times to PlaylistAdapter for those roles.
 */
@SuppressWarnings("unused")
public class Radio257462 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes this activity and the
     * key material to it.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Background colour reported by onToolbarSwatchReady; a swatch value of -1 there leaves this
     * field and the controls background unchanged.
     */
    private int swatchColor;

    /**
     * Passed to StationNames.getName to build the fallback share text used when no track text
     * could be built; it starts at -1.
     */
    int lastPlayedIndex = -1;

    /**
     * Sound request code (one of the PERMISSION_REQUEST_SET_* values) and playlist index waiting
     * for a permission answer. saveTrackAsSound and requestWriteSettingsPermission set both
     * together, and a cancel, a denial or a finished request puts both back to -1, which means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only in audioConnection.onServiceConnected from the binder; it stays null until binding
     * completes, so callers check it before use, and onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice, and onStop unregisters and clears each one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache service reference and its bound flag, both set by cacheConnection; most cache menu
     * actions fall back to starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries with the playlist; onStop cancels it so it does
     * not run on after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheSession;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained once in onCreate; all three receivers are registered with it, so they hear only
     * broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is found in onCreateOptionsMenu only when refreshNeeded is true.
     * refreshSpinning records a spinner request that arrived before that item existed, so
     * onCreateOptionsMenu can start the spinner once the menu is built; it is also kept across
     * recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * Starting tint colours for the controls; applyToolbarColors replaces them from the theme or
     * from the colour it is given.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * The activity's playlist. It is replaced by the service's instance when onServiceConnected
     * finds both are the same playlist, and by the manager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private Playlist playlist;

    /**
     * serviceBound turns true once onServiceConnected runs; bindingInProgress is true from the
     * bindService call on. onStart binds only when both are false, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * True when the playlist comes from expandable resources; onCreateOptionsMenu keeps the
     * refresh item only then.
     */
    private boolean refreshNeeded;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; showShareAction decides whether the share item stays in
     * the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * True while the track info dialog is meant to be shown; cleared by the dialog's OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists so onSaveInstanceState
     * can save it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Flipped on each blinkRunner run to alternate the time view between visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Views are found lazily by id. onStop sets trackTitleView and seekBar to null so they are
     * looked up again, and playTrack nulls trackTitleView so updateNowPlayingUi rereads the title
     * from the service.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG and filled by onPrepareDialog;
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are written by the track info callbacks and
     * showTrackInfo, saved in the instance state and read back in onCreate so the dialog can be
     * rebuilt after recreation; trackInfoScrollY restores how far its text was scrolled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;


    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending. The task callbacks
     * compare their own item with it, so a different item here tells a callback that its request
     * has been replaced.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track info dialog; cancelled by onDestroy and by cancelling the
     * progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose metadata lookup returned null; the progress dialog skips fetching for
     * this URI and shows the item with empty metadata. It is saved across recreation, and volatile
     * makes a write from the metadata callback visible to other threads.
     */
    volatile String lastFailedStreamUri;

    /**
     * Whether the resource arrays call for expansion, as reported by Playlist.isExpandable; saved
     * across recreation and read by onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Requests playback from index 0 once the playlist view and the service are both ready;
     * refreshPlaylistView and onServiceConnected clear it after checking.
     */
    private boolean startAtFirstTrack;
    /**
     * Set true by onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change; onPause puts it back to false.
     */
    private boolean configChanging;

    /**
     * Created on the thread that constructs the activity, the main thread, and used to post dialog
     * changes from the track info callbacks onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; consumed by
     * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /* Events */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257462_activity_title);

        // The stub in the shared layout is replaced by the radio controls; with NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set, and each is wired to onClick, which
        // dispatches on the view id.
        if (playButton == null) {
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

        // The layout must contain R.id.recycler, since the view is used without a null check.
        // Fixed size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the track info dialog was showing or a fetch was running before recreation; it
        // chooses the max age for the playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            // A fetch that was in progress at save time counts as pending even if the dialog
            // itself was not showing.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title here shows the last status at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index to play once the playlist and service are ready; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startAtFirstTrack = false;

        // Three paths: with the manager idle and expandable resources, the saved JSON is loaded
        // asynchronously; with it idle and plain resources, the playlist is built here at once;
        // with it busy, this activity waits for its broadcast and shows the spinner if an
        // expansion is running.
        if (!Radio257462_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257462_track_types,
                    R.array.Radio257462_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 86400000 ms, which is 24 hours, on a normal start, and 0 when the
                // track info dialog is showing or pending. A PLAYLIST_NOT_LOADED reply later
                // starts an expansion.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Built with the same id, source, shuffle, repeat and owner settings that
                // startPlaylistExpand uses, but filled directly from the four resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio257462/radio_playlist_1528";
                Playlist.PlaylistExpander loaded = builder.withResources(this,
                        R.array.Radio257462_track_files,
                        R.array.Radio257462_track_titles,
                        R.array.Radio257462_track_descriptions,
                        R.array.Radio257462_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flag, because a restored bundle already supplied
            // playlistExpandable and refreshNeeded; the chained assignment gives both the same
            // value.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257462_track_types, R.array.Radio257462_track_files);
            }
            // A load in progress leaves the spinner alone; only an expansion starts it.
            if (Radio257462_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference change made while the activity was stopped is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only once: bindingInProgress covers the gap until onServiceConnected sets
        // serviceBound. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Filter for the five playback broadcasts AudioServiceReceiver handles; any action
            // added here must match a string that receiver compares against.
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService arrive through this filter.
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns at once while the service is unbound; onServiceConnected calls it again once the
        // binder arrives.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion and returns; a SAVED status reloads the JSON with a 24-hour max age; any other
        // status does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the first fully visible row here lets refreshPlaylistView scroll back to it
        // later.
        saveListScroll();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio257462_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these forces a fresh findViewById after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and its item dropped before the parent destroys the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise no offset is saved and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: the permission is checked again instead
        // of reading resultCode. When granted with a request pending, the flow continues in
        // saveTrackAsSound, which checks storage permission next; otherwise the pending request is
        // dropped.
        if (requestCode == PERMISSION_REQUEST_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    saveTrackAsSound(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_REQUEST_SET_* value saveTrackAsSound asked with, so
        // it selects the sound type. Example: code 3, PERMISSION_REQUEST_SET_ALARM_SOUND, with a
        // granted first result starts SetRingtoneService for pendingPermissionItem with
        // RINGTONE_TYPE_ALARM, which is 4.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionItem, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionItem, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionItem, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every outcome, including denial and codes passed on to the parent.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // -1 means no swatch was found, so only the text and icon colours are reapplied.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the activity's playlist to the service before starting it, so the service
        // plays this list from its current index, or from 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop act on whatever the service is playing and need only a bound service.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, it moves the track; otherwise only the local
            // cursor moves and the list is redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, which reads
            // the stored preference first.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is stored in
     * refreshSpinning for that method to replay; once the item exists, its action view becomes the
     * progress layout.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshSpinning = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the normal refresh icon and clears any stored request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Stages a playlist built with this activity's id and settings, without withResources, in the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save it to Radio257462_playlist.json afterwards. The reply is a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the spinner runs until one arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257462_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio257462/radio_playlist_1528";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257462_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257462_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257462_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257462_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257462_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257462_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read Radio257462_playlist.json subject to maxAgeMillis; PLAYLIST_LOADED
     * delivers the list, and PLAYLIST_NOT_LOADED makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.action.LOAD",
                null, Radio257462.this, Radio257462_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257462_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist goes through the manager's static slot,
     * which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.action.SAVE",
                null, Radio257462.this, Radio257462_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257462_playlist.json");
        Radio257462_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * later only swaps the playlist into the existing adapter.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257462));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored even when the playlist is still null.
        restoreListScroll();

        // Autoplay needs both a playlist and a service; without them autoPlayTrack and
        // startAtFirstTrack stay set for onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        // A requested autoplay track is consumed here whether or not it plays. It plays only when
        // the service is stopped, or is paused on some other playlist.
        if (autoPlayTrack >= 0) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean matchingPlaylist = playlist.isSameAs(currentPlaylist);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !matchingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startAtFirstTrack) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean matchingPlaylist = playlist.isSameAs(currentPlaylist);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !matchingPlaylist)) {
                playTrack(0);
            }
        }
        // Cleared even when playback was not started, so a later refresh does not start from the
        // first track.
        startAtFirstTrack = false;
    }

    /**
     * Acts only while the service plays this playlist.
     */
    void updateNowPlayingUi() {
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.hasTrack()) {
            // The title is reread only when the view reference was cleared, by onStop or
            // playTrack; otherwise the broadcasts keep it current.
            if (trackTitleView == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            // A position of -1 means the service reports none, and the time shows 0:00.
            int time = audioService.getPosition();
            if (time != -1) {
                String timeString = TimeFormatter.format(time);
                setTimeText(timeString);
            } else {
                setTimeText("0:00");
            }
            // While playing, progressRunnable runs after one second and keeps reposting itself
            // until playback stops.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when the service is playing this playlist; playing
        // another list still shows play.
        boolean show_pause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /* Private methods */

    private String formatTrackText(AudioItem trackInfo) {
        // Builds share text for an item. With a title, the artist, album and year follow in
        // parentheses joined by commas, then a space and the URI for remote items. Example: title
        // Song, artist Ann, no album, year 1999, local item gives Song (Ann, 1999). Without a
        // title the URI alone is used; a null item gives an empty string. Either way the result
        // goes into the listening_to string.
        String formatted = "";

        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                String track = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;

                boolean has_track = (track != null && track.length() > 0);
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);

                if (has_track || has_album || has_year) {
                    title += " (";

                    if (has_track) {
                        title += track;
                        if (has_album) {
                            title += ", " + album;
                        }
                        if (has_year) {
                            title += ", " + year;
                        }
                    } else if (has_album) {
                        title += album;
                        if (has_year) {
                            title += ", " + year;
                        }
                    } else if (has_year) {
                        title += year;
                    }

                    title += ")";
                }

                if (trackInfo.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackInfo.uri;
                }
                formatted = title;
            } else {
                String url = trackInfo.uri;
                if (url != null && url.length() > 0) {
                    formatted = trackInfo.uri;
                }
            }
        }

        return getString(R.string.listening_to, formatted);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text still survives
        // recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        boolean granted = true;
        // Before API 23 there is no write-settings permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false, which hides the ringtone entry and blocks the ringtone type in
        // startSetRingtoneService.
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it must switch on which; dismissing with back
        // or a touch outside reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Null or empty text shows nothing. The toast is created once with empty text and then
            // reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's current playlist, which may
     * be another list, and stores its name where getShuffleMode reads it first. commit writes
     * synchronously. A null or empty message, as the menu actions pass, skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service, the local playlist, then the
     * PREF_REPEAT_MODE key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Any type other than the three RINGTONE_TYPE_* constants throws IllegalArgumentException, so
     * callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResource;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResource);
    }

    /**
     * Checks run in this order, each stopping with a toast: storage mounted, playlist present,
     * index valid, item not a live stream, and, for the ringtone type only, telephony present.
     * SetRingtoneService then gets the item, the playlist folder and the type, and its result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem info = null;
        if (playlist.isValidIndex(trackIndex)) {
            info = playlist.getItem(trackIndex);
        }
        if (info == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (info != null && info.type.isLiveStream()) {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, ringtoneName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() &&
                ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", info);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(intent);
    }

    /**
     * Records the request first because the permission answer arrives later in
     * onRequestPermissionsResult. Without storage permission, a rationale dialog is shown when the
     * platform asks for one, else the request goes out directly, with the sound code as request
     * code. With permission already granted, the service starts at once and the pending fields are
     * cleared.
     */
    private void saveTrackAsSound(int permissionRequest, int trackIndex) {
        pendingPermissionType = permissionRequest;
        pendingPermissionItem = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals permissionRequest here, so
                                        // the answer is routed the same way as a direct request.
                                        ActivityCompat.requestPermissions(
                                                Radio257462.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;

                                    // Any button other than OK drops the pending request.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // A code outside the three sound requests matches no case and starts nothing.
            switch (permissionRequest) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtoneService(trackIndex,
                            RINGTONE_TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex,
                            RINGTONE_TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(trackIndex,
                            RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Used when the system write-settings permission is missing. OK opens the system screen for
     * this app's package, and the answer returns in onActivityResult under
     * PERMISSION_REQUEST_ACTION_WRITE_SETTINGS; the other button or a cancel clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = trackIndex;

        DialogInterface.OnClickListener confirmListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, PERMISSION_REQUEST_ACTION_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                confirmListener, cancelListener);
    }

    /**
     * Named preference file holding the shuffle and repeat modes, shared with any code that opens
     * the same name; getPreferences, used for the scroll position, is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void restoreListScroll() {
        // Row index saved by saveListScroll, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible or the list is empty, is stored
            // as 0. Playback state and current index are saved alongside when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString( "playerState", playlist.playbackState.name());
                        editor.putInt( "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: stored preference, then the activity's playlist, then the service, then
        // SEQUENTIAL. A stored string that names no ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String storedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void applyToolbarColors(int color) {
        // With -1, the colour comes from the toolbar theme's primary colour, and if the theme
        // attribute is absent toolbarColor keeps its previous value. Any other value is used
        // directly.
        if (color == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getPrimaryColor(themeId);
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }

        // The accent starts as the main colour and is replaced by the theme's secondary colour
        // when the theme exists; the controls below are tinted with the main colour only.
        this.toolbarAccentColor = this.toolbarColor;

        int toolbarTheme =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(themeId, this.toolbarColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs this one; much of the playback UI
     * updates only when it holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Moves the cursor, then plays only if the adapter returns an item for that index and the
     * service exists; autoplay is switched off before the play intent is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio257462.this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view reference makes updateNowPlayingUi read the new title from the
            // service.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // updates the UI once the binder arrives.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service holds a different version of the same playlist, its current track is
        // located in the new list: first by the service's own index, checked against its current
        // item, then by item equality, then by URI. Example: a service index of 4 whose item
        // differs from getCurrentItem leads to indexOf, and if that gives -1, to indexOfUri on the
        // item's URI; a valid result becomes the new current index.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();

                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // A service playlist that matches neither the old nor the new one is left
                        // alone, and the service keeps it.
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks the file at the
     * path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Always returns radio_event.
     */
    static private String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257462_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @SuppressWarnings("unchecked")
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad layout again once the parent signals a delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry stores the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back. Entries appear only for a valid index, and the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(TRACK_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SAVE_AS_RINGTONE_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SAVE_AS_NOTIFICATION_SOUND_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SAVE_AS_ALARM_SOUND_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_AUDIO_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item becomes an always-visible action with a share icon when showShareAction
        // is true, and is removed otherwise.
        if (showShareAction) {
            MenuItem backMenuItem = menu.findItem(R.id.share);
            if (backMenuItem != null) {
                backMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (backMenuItem != null) {
                    backMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    backMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is looked up again after each inflation, and a spinner requested
        // earlier is started now.
        refreshMenuItem = null;
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        // The parent's three-argument variant receives the inflater and gives the final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved before re-expanding so the list can return to the same
            // row.
            case R.id.refresh:
                saveListScroll();
                startPlaylistExpand();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.share:
                String trackText = "";
                // Share text comes, in order, from the service's now-playing text unless it is the
                // no_track placeholder, plus the URI of a remote current item; otherwise from the
                // local playlist's current item through formatTrackText; otherwise from the
                // station-name fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += trackInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = formatTrackText(playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0 ?
                        getString(R.string.listening_to,
                                StationNames.getName(Radio257462.this, lastPlayedIndex)) :
                        trackText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the shuffle choices, so the parent's onOptionsItemSelected
            // also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices need a playlist; without one they fall through to the parent.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // The parent is asked only when no case above handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row position stored by onCreateItemContextMenu; NO_POSITION goes
        // straight to the parent.
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_MENU_GROUP:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null) {
                        trackInfoItem = info;
                        // Storing the item and showing PROGRESS_DIALOG starts the fetch, because
                        // onPrepareDialog begins it for trackInfoItem.
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                handled = true;
                break;

            case SAVE_AS_RINGTONE_MENU_GROUP:
                if (ringtoneAllowed) {
                    // Write-settings permission is obtained first; storage permission follows in
                    // saveTrackAsSound.
                    if (canWriteSettings()) {
                        saveTrackAsSound(PERMISSION_REQUEST_SET_RINGTONE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                handled = true;
                break;

            case SAVE_AS_NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                }
                handled = true;
                break;

            case SAVE_AS_ALARM_SOUND_MENU_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(PERMISSION_REQUEST_SET_ALARM_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND,
                                trackIndex);
                    }
                }
                handled = true;
                break;

            case SHARE_AUDIO_MENU_GROUP:
                if (shareAllowed) {
                    // The share intent stays null, after a toast, when the playlist or the item is
                    // missing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioInfo =
                                playlist.getItem(trackIndex);
                        if (audioInfo != null) {
                            String trackText = formatTrackText(audioInfo);
                            String shareText = trackText.length() == 0 ?
                                    getString(R.string.listening_to,
                                            StationNames.getName(Radio257462.this, lastPlayedIndex)) :
                                    trackText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) { // null if the item could not be found
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            case PLAY_CACHED_MENU_GROUP:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams can be cached and played
                    // this way.
                    if (info != null && info.isDownloadable() &&
                            !info.type.isLiveStream()) {
                        // Request code for the play PendingIntent; the nested load PendingIntent
                        // takes a second code from IdGenerator.next().
                        int requestId = IdGenerator.next();
                        final Playlist localPlaylist = playlist;
                        final String title = info.title;

                        // The following intent gets sent by the cache service once
                        // the requested track is cached
                        final Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                        if (localPlaylist != null) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }

                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257462_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }

                        // The play intent carries a PendingIntent that reloads this activity's
                        // saved playlist JSON.
                        final Intent playlistLoadIntent = Radio257462_PlaylistManager.createLoadIntent(
                                this, "Radio257462_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents whose intents differ only in extras and share a request
                        // code resolve to one instance, so a shared code would let one track's
                        // extras replace another's.
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0));

                        PendingIntent trackIntent =
                                PendingIntent.getService(this, requestId, playIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent carries the URI, autoplay true and the play intent.
                        if (trackIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(info.uri, false,
                                        true, trackIntent);
                            } else {
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", info.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                        trackIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;

            case DOWNLOAD_TRACK_MENU_GROUP:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null && info.isDownloadable() &&
                            !info.type.isLiveStream()) {
                        // Same download without a play intent, so nothing starts playing when it
                        // finishes.
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(info.uri);
                        } else {
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", info.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case CANCEL_DOWNLOAD_TRACK_MENU_GROUP:
                // Cancelling a download needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null) {
                        audioCacheService.cancelDownload(info.uri);
                    }
                }
                handled = true;
                break;

            case FORGET_FILE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null) {
                        // Deletes the cached entry directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(info.uri);
                        } else {
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", info.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case RESET_TRACK_MENU_GROUP:
                // For the track the service is playing from this playlist, playback stops and the
                // cached size is reset to 0; for any other track only the size is reset, which
                // needs a bound cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean listUpdateNeeded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        listUpdateNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(
                                playlist.getUri(trackIndex), 0);
                        listUpdateNeeded = true;
                    }

                    if (listUpdateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;

            case FORCEPLAY_STREAM_MENU_GROUP:
            case FORCEPLAY_CACHED_MENU_GROUP:
                // Both force-play groups take the normal playTrack path.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case PAUSE_TRACK_MENU_GROUP:
                // Pause and stop act only on the current track of the playlist the service is
                // playing; other rows are ignored, but the choice still counts as handled.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            case STOP_TRACK_MENU_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            default:
                // Unknown groups go to the parent.
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent; the view is kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next show builds a
                // fresh one; with no task running, cancelling changes nothing here.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs on each show. The title falls back to track_has_no_title; each other
                // section shows its heading, separator line and text only when its value is
                // non-empty, and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog's layout;
                                // trackInfoScrollY is 0 for fresh info or the saved offset after
                                // recreation.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // The fetch starts here, each time the progress dialog is prepared, for the item
                // stored by onContextItemSelected or restored in onCreate.
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // A URL equal to lastFailedStreamUri skips the fetch and shows the item with empty
                        // metadata.
                        if (isNotLastBadHtml(trackInfoItem.uri)) {
                            // The callback keeps its own item so it can tell whether trackInfoItem
                            // has since been replaced.
                            final AudioItem localTrackInfo = trackInfoItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    // In case the user cancelled the operation
                                    while (trackInfoItem != null && !localTrackInfo.isSameAs(trackInfoItem)) {
                                        // A different item is now pending, so this result is shown
                                        // with empty metadata and the newer request is dropped.
                                        trackInfoItem = null;
                                        showTrackInfo(localTrackInfo, StreamMetadata.empty());
                                        return;
                                    }

                                    // A failed lookup records the stream, so it is not asked again.
                                    if (metadata == null) {
                                        lastFailedStreamUri = localTrackInfo.uri;
                                    }
                                    showTrackInfo(localTrackInfo, metadata);
                                }
                            };
                            trackInfoItem = localTrackInfo;
                            trackInfoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) trackInfoTask).execute(localTrackInfo.uri);
                        } else {
                            // A known-bad stream: the dialog opens with only the item's own title
                            // and description.
                            showTrackInfo(trackInfoItem, StreamMetadata.empty());
                            return;
                        }
                    } else {
                        final AudioItem localTrackInfo = trackInfoItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // In case the user cancelled the operation
                                while (trackInfoItem != null && !localTrackInfo.isSameAs(trackInfoItem)) {
                                    // A different item is pending now, so this result is discarded
                                    // and only the progress dialog is removed.
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG);
                                            }
                                        });
                                    }
                                    return;
                                }

                                // Fields are reset first so values from an earlier track never
                                // carry over; a year of 0 means none and leaves the year empty.
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.getArtist();
                                    trackInfoDescription = trackInfo.getDescription();
                                    trackInfoAlbum = trackInfo.getAlbum();
                                    int year = trackInfo.getYear();
                                    if (year != 0) {
                                        trackInfoYear = String.valueOf(year);
                                    }
                                }
                                trackInfoTitle = localTrackInfo.title;
                                showingTrackInfo = true;
                                // Dialog changes go through the handler, removing the progress
                                // dialog before the info dialog is shown.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                                trackInfoItem = null;
                                trackInfoTask = null;
                            }
                        };

                        trackInfoItem = localTrackInfo;
                        // Asset items are opened from the APK's assets, prefixed with the playlist
                        // folder when it is set. Example: folder audio and URI a.mp3 give
                        // audio/a.mp3; a null or empty folder leaves a.mp3.
                        if (localTrackInfo.isAsset()) {
                            trackInfoTask = new AssetTrackInfoTask(listener);
                            try {
                                String prefix = (playlist != null) ? playlist.folder : null;
                                String fileName = localTrackInfo.uri;
                                if (prefix != null && !"".equals(prefix)) {
                                    fileName = prefix + "/" + fileName;
                                }
                                ((AssetTrackInfoTask) trackInfoTask).execute(
                                        getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the fetch and removes the
                                // progress dialog without showing any info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            // Other non-stream items go to RemoteTrackInfoTask by URI.
                            trackInfoTask = new RemoteTrackInfoTask(listener);
                            ((RemoteTrackInfoTask)trackInfoTask).execute(trackInfoItem.uri);
                        }
                    }
                } else {
                    // With no item, the progress dialog is removed through a post rather than
                    // during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the pending fetch at once, then builds the dialog text on the handler's thread. Null
     * or the empty sentinel gives just the item title; real metadata adds the song title after two
     * line separators and a block of status, listener counts and bitrate, one per line. Artist,
     * album and year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem trackInfo, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast = "";
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfo.title + lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfo.title;
                        }

                        // A non-zero status is shown as online, zero as offline.
                        shoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSeparator;

                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = trackInfo.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    // Fresh info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNotLastBadHtml(trackInfo.uri);
                }
            });
        }
    }

    private boolean isNotLastBadHtml(String url) {
        // False for a null URL, so such an item is never fetched; otherwise true unless it equals
        // the last failed URI.
        return (url != null && !url.equals(lastFailedStreamUri));
    }

    /**
     * Updates the seek bar and time text, then reposts itself one second later while the service
     * is playing; once playback stops the chain ends until updateNowPlayingUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int time = 0;
            String elapsedString;

            if (audioService == null) {
                return;
            }

            // Without a seek bar, only the time text is updated.
            if (seekBar != null) {
                time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    elapsedString = TimeFormatter.format(time);
                    setTimeText(elapsedString);
                } else {
                    seekBar.setProgress(time);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                time = audioService.getPosition();
                if (time != -1) {
                    elapsedString = TimeFormatter.format(time);
                    setTimeText(elapsedString);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            // If the service is paused on this playlist, the time text starts blinking.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one takes ours, without autoplay. If
                    // it already holds the same playlist, the activity adopts the service's
                    // instance so both share cursor and state, and the adapter shows it.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // A pending autoplay index wins over startAtFirstTrack; both are cleared after
                    // use.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startAtFirstTrack = false;
                    } else if (startAtFirstTrack) {
                        playTrack(0);
                        startAtFirstTrack = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Points the cache service at its current file, then calls loadIfNotMissing with this
            // activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257462_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag and cacheSession; audioCacheService keeps its reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the time view's visibility; the Paused state starts it, while Preparing,
     * Stopped and Playing stop it and make the view visible again.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about other playlists are ignored, including all broadcasts that arrive
            // before the service connects.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                // The state string must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException otherwise, and NullPointerException if the extra is
                // missing.
                String playerState = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button early and resets the
                        // time to 0:00.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position defaults to 0.
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is replaced by an
                // empty title while the service is stopped and the title is not already the
                // placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                // The error message replaces the title; a null message is ignored.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, in which case it receives the loaded one below.
                boolean playing =
                        (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist saved = Radio257462_PlaylistManager.getLoadedPlaylist();
                // The loaded list always gets repeat OFF and the stored shuffle mode, then is
                // synced with the service, shown, and saved back.
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved JSON, so the playlist is rebuilt from the resources.
                startPlaylistExpand();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is requested, since the
                // expansion was started with SAVE_AFTER_EXPANDING, and the spinner stops even when
                // no playlist arrived.
                boolean playing =
                        (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist saved = Radio257462_PlaylistManager.getLoadedPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257462.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString =
                        intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // Only ERROR_EXPANDING stops the spinner; a status name that matches no
                    // constant makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Overridden with an empty body, so the parent's onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /* Internal Classes */

    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads and updates from its background
         * thread.
         */
        Radio257462 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Without a playlist or a bound cache service, nothing is changed and false is
            // returned.
            Playlist currentPlaylist = activity.playlist;
            boolean cachePlaylistChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network are checked once per run, not once per item.
                boolean storageMounted = isExternalStorageMounted();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // The current item is taken only when the service plays this playlist;
                    // otherwise AudioItem.empty() is compared against each item instead.
                    boolean playlistIsCurrent =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem info = activity.playlist.getItem(i);

                        if (info != null) {
                            String url = info.uri;
                            boolean itemIsCurrent = info.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(url)) {
                                // If item is flagged but storage is unmounted or its file is missing, unflag it
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged item stays flagged only with storage mounted and its file
                                // present. An unflagged DOWNLOADED item is flagged in that case
                                // and reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cachePlaylistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cachePlaylistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With a network connection, queued downloadable non-stream items
                                // are requested again; a PLAYING or STREAMING mark on an item the
                                // service is not playing from this list becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (info.isDownloadable() && !info.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(info.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsCurrent || !itemIsCurrent)) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    cachePlaylistChanged = true;
                                }
                            }

                            // The item the service is playing from this list is marked STREAMING
                            // or PLAYING by how it plays, or PAUSED; in any other state it is
                            // skipped without recording a change.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                cachePlaylistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the flag and DOWNLOADED checks run, and items
                    // needing neither are skipped by continue.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem info = activity.playlist.getItem(i);

                        if (info != null) {
                            String url = info.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (storageMounted &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                cachePlaylistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed into a Boolean, which onPostExecute unboxes.
            return cachePlaylistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean cachePlaylistChanged = (Boolean) o;

            // The list is redrawn only when some cache entry changed and the task was not
            // cancelled.
            if (!isCancelled() && cachePlaylistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /* Private Constants */

    private static final String STATE_LIST_INDEX = "listIndex";

    /**
     * Permission request codes; the first three also name the sound type held in
     * pendingPermissionType, and 50 marks the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_ACTION_WRITE_SETTINGS = 50;

    /**
     * Sound types sent in the RINGTONE_TYPE extra; getRingtoneTypeName accepts only these three.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Keys in the getAudioPreferences file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each must stay distinct
     * from the others.
     */
    private static final int TRACK_MENU_GROUP = 6;
    private static final int SAVE_AS_RINGTONE_MENU_GROUP = 1;
    private static final int SAVE_AS_NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int SAVE_AS_ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_AUDIO_MENU_GROUP = 4;

    private static final int PLAY_CACHED_MENU_GROUP = 11;
    private static final int DOWNLOAD_TRACK_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_TRACK_MENU_GROUP = 13;
    private static final int FORGET_FILE_MENU_GROUP = 19;

    /**
     * Both force-play groups are handled by the same case.
     */
    private static final int FORCEPLAY_CACHED_MENU_GROUP = 15;
    private static final int FORCEPLAY_STREAM_MENU_GROUP = 14;
    private static final int RESET_TRACK_MENU_GROUP = 18;
    private static final int STOP_TRACK_MENU_GROUP = 17;
    private static final int PAUSE_TRACK_MENU_GROUP = 16;
}
