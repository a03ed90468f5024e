/*
 * Shows a radio playlist with play, pause and stop controls, drives playback through a bound
 * AudioService, and offers per-track actions such as track info, sharing, caching and setting
 * ringtones. The list comes either straight from resource arrays or, when expandable, from
 * Radio257481_PlaylistManager. That service is started with LOAD, EXPAND or SAVE intents and
 * answers with local broadcasts that install a new list. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them. The playlist and audioService
 * fields are the shared state, and most handlers first check that the service plays this
 * activity's list.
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

public class Radio257481 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the analytics event name from the activity type word: "Radio" lowercased plus
     * "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same localized title resource that onCreate puts on the toolbar, so the
        // analytics title and the visible title agree.
        return getString(com.welletec.biblia.nvi.emportugues.R.string.Radio257481_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label; getEventName lowercases the same word to build its event name.
        return "Radio";
    }

    // -------------------------------------------------------------------------
    // Member variables
    // -------------------------------------------------------------------------
    private static boolean firstLaunch = true;

    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable passes it this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set to true when the platform asks for a non-configuration instance during a configuration
     * change, and cleared again by onPause.
     */
    private boolean retainingInstance;

    /**
     * Stays -1 until onCreate reads the default display's rotation, so -1 means the rotation was
     * never read.
     */
    private int displayRotation = -1;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; onStop unbinds only when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so onStart does not bind a second time while the
     * connection is still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Service instance taken from the binder. It can be null when the binder's reference yields
     * nothing, and it keeps its value across onStop until onDestroy clears it, so callers test it
     * for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service only through serviceRef, whose get() can return null,
            // which is why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI based on state of service and if it's playing music.
            updateNowPlayingUi();
            // A service that is paused on this activity's list starts the time label blinking, the
            // same cue the Paused broadcast gives.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The service may already be playing music, in which case its
            // playlist took precedence over ours (if we had one).
            if (playlist != null && audioService != null) {
                // An empty service list counts like a missing one and is replaced by ours in the
                // else branch; a non-empty one is adopted only when isSameAs says it is the same
                // list, and otherwise both lists stay as they are.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own instance makes the activity, the adapter and the
                    // service share one Playlist object, so index and state changes made by the
                    // service show in the rows without copying.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // If we have a current list and it's the same as the
                        // service's list, then simply switch to the service's list.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service has no list, set it to our list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we have a pending request to play a track.
                if (autoPlayTrackIndex >= 0) {
                    // A track index from the launching intent wins over the generic
                    // autoPlayPending request. Both are consumed here, so a later reconnection
                    // does not start playback again.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Without a specific index, a pending autoplay request starts the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListener adLoader;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio connection: the cache service is read from
            // serviceRef and the bound flag is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Points the service at its current file name first, then asks it to load this
            // activity's own cache file through loadIfNotMissing; both calls run in this order on
            // every connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257481_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops the cache listener reference.
            cacheBound = false;
            adLoader = null;
        }
    };

    /**
     * Each receiver field is null while unregistered: onStart creates and registers only null
     * ones, and onStop unregisters and nulls them, so a receiver is not registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts reach only receivers in this process; the manager is obtained once in
     * onCreate and used for every register and unregister call.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * View fields are looked up lazily by the setters below; trackTitleView and seekBar are nulled
     * in onStop so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop so its background pass does not keep running after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    /**
     * Toolbar background color last applied to the controls; only set when onToolbarSwatchReady
     * receives a value other than -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string by the audio receiver to decide whether a
     * title is showing.
     */
    private String statusText;

    /**
     * View showing the track info dialog contents.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view: written to the bundle only while the dialog
     * shows, restored in onCreate with default 0, applied in onPrepareDialog, and reset to 0
     * whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be shown; its OK button and cancel clear it, and
     * onPrepareDialog leaves the dialog unfilled while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Texts of the info dialog sections, filled by setTrackInfo and saved across recreation; a
     * null or empty value hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null from the context menu choice until showTrackInfo
     * or a cancel; a restored non-null value marks a fetch that was under way before recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A live item whose uri equals this value gets empty metadata at once instead of a fetch.
     * Volatile makes a write from any thread visible to the others; the value is saved and
     * restored under the "LastBad7Html" key.
     */
    volatile String lastFailedStreamUri;
    // Flag to tell us that we have to refresh the menu item when ready.
    private boolean needRefreshAction;
    /**
     * True when the resource arrays need expanding by the playlist manager; the list is then
     * loaded, expanded and saved through that service and its JSON file instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a list and the service exist; consumed by
     * onServiceConnected or refreshList, and ignored while autoPlayTrackIndex is set.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu, kept only when needRefreshAction is set so
     * showRefreshItem can swap in a progress view; null before the menu is created.
     */
    private MenuItem refreshMenuItem;
    // Show the refresh progress once the menu item is available.
    private boolean progressWhenReady;
    /**
     * Index handed to StationNames.getName for the share text used when no track text can be
     * built.
     */
    int lastPlayedIndex = -1;
    /**
     * Ringtone request waiting for a permission: type 1 ringtone, 2 notification sound, 3 alarm,
     * plus the track position, with -1 meaning none. They survive the confirmation dialog,
     * settings screen and permission prompt, and the type doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the current toast
     * instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColor, which runs at the end of onCreate;
     * themeColor tints the control icons and texts.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * Track to start once list and service are ready, read from the "AutoPlayTrack" intent extra;
     * -1 means none, and whichever of onServiceConnected or refreshList uses it resets it.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes array resource.
        return getResources().getStringArray(
                com.welletec.biblia.nvi.emportugues.R.array.activity_000_classes);
    }

    /**
     * Current list, or null until onCreate builds it or the playlist manager delivers it.
     * onServiceConnected may swap it for the service's own instance, and the adapter and the
     * service receive the same object.
     */
    private Playlist playlist;

    /**
     * Gate the ringtone, notification, alarm and share context entries: onCreateItemContextMenu
     * adds an entry only when its flag is true, and onContextItemSelected checks the flag again
     * before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays, pinned to the toolbar, or is
     * removed.
     */
    private boolean showShareAction = false;
    /**
     * Visibility the next blink applies to the time label; flipped on every blink.
     */
    private boolean labelVisible = false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted from task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks the current time field while playback is paused.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when labelVisible is set and hides it otherwise, then
            // flips the flag; starting from false the ticks go hide, show, hide. How often ticks
            // run is left to Blinker, and nothing happens until the label has been looked up.
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time field once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position on each run and reposts itself after 1000 ms only while
            // the service is playing, so the loop ends by itself at pause or stop. A position of
            // -1 means no media and shows as 0:00. With a seek bar the repost goes through the
            // seek bar, otherwise through the time label.
            if (audioService != null) {
                if (seekBar != null) {
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        // No music, don't try to read its position.
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                } else {
                    // No music, don't try to read its position.
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // -------------------------------------------------------------------------
    // Event handling
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.welletec.biblia.nvi.emportugues.R.string.Radio257481_activity_title);

        // Inflate the music controls.
        ViewStub v = (ViewStub) findViewById(com.welletec.biblia.nvi.emportugues.R.id.music_controls);
        // The music controls live in a ViewStub, and inflating replaces the stub with
        // radio_controls. Passing -1 (View.NO_ID) to setInflatedId keeps the id declared inside
        // the inflated layout rather than overriding it. When inflation yields no view the stub is
        // hidden.
        if (v != null) {
            v.setLayoutResource(com.welletec.biblia.nvi.emportugues.R.layout.radio_controls);
            v.setInflatedId(-1);
            View view = v.inflate();
            if (view == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Wire up click targets.
        if (playButton == null) {
            // In onCreate these fields are still null, so each button is looked up once here; the
            // activity is the click listener for all three, and onClick tells them apart by view
            // id.
            playButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.recycler);
        // The recycler must exist in the layout, since it is used here without a null check. A
        // fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state shows either an open info dialog or a fetch in
        // progress; it selects an immediate playlist load further down.
        boolean restoredShowingTrackInfo;
        if (savedInstanceState != null) {
            // Restore saved instance state.
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            // Keys here must match those written in onSaveInstanceState exactly; a missing key
            // yields null, false or the given default.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text.
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes into the title at once, so it survives recreation before the
            // service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore flags concerning refresh menu item.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track should start by itself.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, the arrays decide the path: expandable lists
        // are requested from the manager and arrive later through PlaylistManagerReceiver, leaving
        // playlist null for now, while other lists are built here at once.
        if (!Radio257481_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_types,
                    com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_files);
            if (playlistExpandable) {
                // The age 86400000 ms is 24 hours; 0 is passed whenever the info dialog was open
                // or a fetch was under way before recreation. Example: after a rotation with the
                // dialog open, restoredShowingTrackInfo is true and the age passed is 0.
                needRefreshAction = true;
                // Refresh immediately when showing or fetching track info, otherwise once a day.
                requestPlaylistLoad(!showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
                // Same id and mode choices as expandPlaylist, so both paths produce lists with the
                // same identity and settings; shuffle comes from stored preferences and repeat
                // starts off.
                px.id = "Radio257481/radio_playlist_1542";
                Playlist.PlaylistExpander loaded = px.withResources(this,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_files,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_titles,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_descriptions,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // audioService is still null here, since binding starts in onStart, so the
                // following refreshList only installs the adapter and restores the scroll
                // position; autoplay waits for onServiceConnected.
                playlist = loaded.build();

                // Set the adapter.
                refreshList();
            }
        } else {
            // A load is already running in the manager: on a fresh start the expandable flag is
            // recomputed from the arrays, while on recreation it came from the bundle. The list
            // itself will arrive through the receiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_types,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_files);
            }
            // While expanding, a spinner is requested; the menu does not exist yet, so
            // showRefreshItem only records progressWhenReady for onCreateOptionsMenu to apply.
            if (Radio257481_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(com.welletec.biblia.nvi.emportugues.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the color from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(com.welletec.biblia.nvi.emportugues.R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a preference changed elsewhere applies when the user returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding. The START action and player type
        // extra 3 travel with the bind intent, BIND_AUTO_CREATE creates the service if it is not
        // running, and onServiceConnected completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent(
                    "com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Set up to receive broadcasts from the service.
        if (audioServiceReceiver == null) {
            // Five service actions are routed to AudioServiceReceiver, which ignores them unless
            // the service plays this activity's list.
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
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager;
            // PlaylistManagerReceiver turns them into list swaps, new expansions and spinner
            // changes.
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop and is cleared only in onDestroy, so after a restart this
        // refreshes the controls from the previous service reference before the new connection
        // arrives; on a first start it does nothing.
        updateNowPlayingUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean isPlaybackActive() {
        // True only when the service exists and plays this activity's list according to isSameAs;
        // a null playlist gives false. The controls, the audio receiver and previous/next handling
        // depend on this test.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refresh the list rather than recreate from scratch.
     */
    private void refreshList() {
        // Creates the adapter on first use, with this activity as item click and context menu
        // listener, and afterwards only swaps in the current list; then it scrolls back to the
        // saved position. Autoplay runs only when both list and service exist.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    com.welletec.biblia.nvi.emportugues.R.layout.audio_list_row_radio257481));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Play the requested item if pending.
        if (playlist != null && audioService != null) {
            // A requested index starts only when the service is stopped, or paused on a different
            // list, so a session already running or paused on this list is not interrupted; the
            // index is reset either way. Example: service paused on this list and index 2
            // requested, nothing starts and the index becomes -1.
            if (autoPlayTrackIndex >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no pending request there is nothing to clear, so the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and a playback snapshot go to this activity's preferences before it
        // leaves the foreground; restoreListPosition reads the position back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Stops in a fixed order: saves an expandable list unless the manager is already saving,
        // cancels the cache pass, unbinds the service if bound, unregisters the three receivers
        // and forgets the lazily found views.
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio257481_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only when the connection completed; both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        // Allow these to be looked up again.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and progressWhenReady so no stale progress view is requested when the
        // menu is built again.
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists react to a restart: the manager's stored status EXPANDED triggers
        // a new expansion, SAVED requests a load with a 24-hour maximum age, and any other status
        // changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257481_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The info item is stored only while being fetched, and the dialog scroll offset only
        // while the dialog shows with its scroll view present; otherwise onCreate falls back to no
        // item and offset 0.
        super.onSaveInstanceState(savedInstanceState);

        // Save track info state.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.scrollview);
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

        // Save flags concerning refresh menu item.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Starts the manager with the LOAD action, the JSON file name and a maximum age in
        // milliseconds; onCreate passes 0 after an interrupted info view and 86400000 (24 hours)
        // otherwise, and onRestart passes 86400000.
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.action.LOAD",
                null, this, Radio257481_PlaylistManager.class);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257481_playlist.json");
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task.
        if (trackInfoTask != null) {
            // Cancels any info fetch and clears the item and the service reference before
            // super.onDestroy; the service itself was already unbound in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -------------------------------------------------------------------------
    // Dynamic UI event handling
    // -------------------------------------------------------------------------

    /**
     * Event handler for item click.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other
        // position starts that track.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Event handler for context menu creation.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the list position in the item id, which onContextItemSelected
        // decodes. An invalid position or missing list leaves the menu empty; a null item gets the
        // generic header and the allowed actions but no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_title);
            }

            // Setting a ringtone is not offered on devices without telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position, so -1 marks an entry not created here, and it goes
        // to the default handling.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Remembers the item and shows progress dialog 3; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                // Ringtone, notification and alarm share one path: with system settings writable
                // the storage permission step runs at once, otherwise the user is sent to the
                // settings screen first and onActivityResult resumes with the same type and
                // position.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4: {
                // Shares a text line for the chosen item, falling back to the station name when
                // the built text is empty; a missing list or item shows an error toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to,
                                        StationNames.getName(this, lastPlayedIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    com.welletec.biblia.nvi.emportugues.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }
            // Downloads a non-live item and plays it afterwards. The play intent, carrying track
            // index, player type, list id, manager prefix and title, is wrapped in a PendingIntent
            // the cache fires after the download; a second PendingIntent wraps a manager load
            // intent so the service can rebuild the list.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps them apart, since
                        // PendingIntents whose intents differ only in extras and share a request
                        // code count as the same one, and flag 0 would hand back the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Cache this item and then start playing it.
                        Intent playIntent = new Intent(
                                "com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null)
                            playIntent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257481_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        // Tell the AudioService how to recover the playlist if necessary.
                        Intent manageIntent = Radio257481_PlaylistManager.newLoadIntent(
                                this, "Radio257481_playlist.json");
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), manageIntent, 0));

                        // Executed after the track is downloaded.
                        PendingIntent triggerIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if (triggerIntent == null) {
                            Toast.makeText(
                                    this,
                                    com.welletec.biblia.nvi.emportugues.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with the autoplay flag and the trigger
                            // starts the cache service.
                            if (audioCacheService != null) {
                                // We have the cache, can call directly.
                                audioCacheService.download(audioItem.uri, false, true, triggerIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", triggerIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            }
            // Download only: the same item checks as above, but AUTOPLAY false and no trigger, or
            // downloadDefault when the cache service is bound.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // We have the cache, can call directly.
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both groups simply play the chosen track.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the position is the service's current track on this
                // list; pausing or stopping another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // For the playing track, playback stops before its cached size is reset to 0; for
                // any other track only the size is reset, which needs the cache service. The rows
                // redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Deletes the cached file for the item, directly when the cache service is bound,
                // otherwise through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            // We have the cache, can call directly.
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays, pinned to the toolbar, only when showShareAction is set; refresh stays only
        // when needRefreshAction is set, and its reference is kept for showRefreshItem. A spinner
        // requested before the menu existed (progressWhenReady) is applied here.
        MenuInflater mi = getMenuInflater();
        mi.inflate(com.welletec.biblia.nvi.emportugues.R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(com.welletec.biblia.nvi.emportugues.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.welletec.biblia.nvi.emportugues.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.welletec.biblia.nvi.emportugues.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.welletec.biblia.nvi.emportugues.R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.welletec.biblia.nvi.emportugues.R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ok records whether this method handled the item; the shuffle cases leave it false, so
        // the base handler also receives those items.
        boolean ok = false;
        switch (item.getItemId()) {
            case com.welletec.biblia.nvi.emportugues.R.id.goto_current_track: {
                // This entry always answers with the no-current-track message.
                Toast.makeText(this,
                        com.welletec.biblia.nvi.emportugues.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                ok = true;
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.refresh: {
                // The scroll position is saved before expanding so refreshList returns to it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_all: {
                // Repeat changes need a list; without one ok stays false and the base class
                // receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.share: {
                // Share the playing or last played track.
                String text = "";
                // The service's now-playing line is used unless it is empty or the no_track text,
                // and a remote current item adds its uri. Without a service track the list's
                // current item is described instead. Example: line "Song" and remote uri u give
                // listening_to("Song"), a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0
                            && !titleString.equals(getString(com.welletec.biblia.nvi.emportugues.R.string.no_track))) {
                        text = getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to, titleString);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the station name for lastPlayedIndex.
                String shareText = text.length() == 0
                        ? getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to,
                        StationNames.getName(this, lastPlayedIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                ok = true;
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.stop: {
                // Stop is reported as handled even without a service.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ok = true;
                break;
            }
            default:
                break;
        }
        return ok || super.onOptionsItemSelected(item);
    }

    // -------------------------------------------------------------------------
    // Dynamic UI content creation
    // -------------------------------------------------------------------------

    /**
     * Create and return dialog contents.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        // Managed dialogs: the platform calls this once per id and keeps the dialog, calling
        // onPrepareDialog on each showDialog until removeDialog discards it. Id 2 is the info
        // dialog and id 3 the progress dialog.
        Dialog d;

        switch (dialogID) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(com.welletec.biblia.nvi.emportugues.R.layout.audio_track_info,
                                null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds it afresh.
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(com.welletec.biblia.nvi.emportugues.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                d = super.onCreateDialog(dialogID);
                break;
        }
        return d;
    }

    /**
     * Prepare dialog contents.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        switch (dialogID) {
            case 2: {
                // Every section follows one rule: a non-empty string makes heading, divider line
                // and text visible, otherwise all three are GONE; the title falls back to
                // track_has_no_title. setTrackInfo sets artist, album and year to empty, so after
                // a fetch those three sections are hidden.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView trackTitle = (TextView) trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.welletec.biblia.nvi.emportugues.R.string.track_has_no_title));
                }
                // Artist is optional.
                View artistHeading = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // Album is optional.
                View albumHeading = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                // Year is optional.
                View yearHeading = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                // Shoutcast information is optional.
                View shoutcastHeading = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                // Description is optional.
                View descriptionHeading = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Now scroll to the saved position.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(com.welletec.biblia.nvi.emportugues.R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the scroll view has
                        // content to scroll within; it is applied only when a description is
                        // present.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;
            case 3: {
                // Track info is fetched by source. Live streams use StreamInfoTask unless
                // their uri equals lastFailedStreamUri, which shows empty metadata at once. Assets are
                // read through a file descriptor, and everything else goes to RemoteTrackInfoTask.
                // Every path ends in showTrackInfo or in removing dialog 3.
                final AudioItem item = gettingTrackInfoItem;
                // A null item means nothing is being fetched; the dialog is then removed through
                // the handler, so the removal runs after this showDialog call returns.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // With lastFailedStreamUri null any non-null uri counts as different, so a
                        // live stream is fetched unless its uri is null or matches the stored one.
                        if (isDifferentFromLastHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{
                                    item.uri
                            });
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses "a.mp3" as is. openFd throws IOException when
                            // the asset cannot be opened as a file descriptor, for instance when
                            // it is stored compressed.
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // Assets in a folder are addressed as folder/name.
                            String path = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + assetName : assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and dialog 3 removed through
                            // the handler, so no info dialog appears.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every other item is fetched remotely by its uri.
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{
                            item.uri
                    });
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // True when the uri is non-null and differs from lastFailedStreamUri.
        return html != null && !html.equals(lastFailedStreamUri);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Fetch state is cleared at once, while the dialog swap is posted to the main-thread
        // handler: the progress dialog goes first, the info is filled, the scroll offset resets to
        // 0, and dialog 2 is shown with showingTrackInfo set so onPrepareDialog fills it.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // Run this in the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    // Show the dialog independent of the progress dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Builds the texts that onPrepareDialog reads for dialog 2.
        String shoutcast;
        // Compared by reference with StreamMetadata.empty(), the value passed for live streams
        // whose uri equals lastFailedStreamUri. Only real metadata adds the stream title and server lines.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Song" give "Station", two line
            // separators, then "Song"; an empty song title leaves only the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // A non-zero status shows online, zero shows offline. Five lines follow: status,
            // current and unique listeners, peak, maximum and bitrate, each separated by the
            // platform line separator.
            shoutcast = getString(metadata.status != 0
                    ? com.welletec.biblia.nvi.emportugues.R.string.metadata_status_online
                    : com.welletec.biblia.nvi.emportugues.R.string.metadata_status_offline)
                    + newline
                    + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + newline
                    + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + newline
                    + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showRefreshItem() {
        // With the menu item present, an indeterminate progress view replaces it and nothing stays
        // pending; without it, progressWhenReady asks onCreateOptionsMenu to do this later.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshItem() {
        // Removing the action view restores the normal refresh entry, and any pending spinner
        // request is dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the listening_to sentence for one item. The parenthesis lists the present parts
        // of artist, album and year in that order: title "T" with artist "A" and year "Y" gives "T
        // (A, Y)", album "B" alone gives "T (B)", year alone gives "T (Y)". Remote items append a
        // space and the uri. Without a title the uri is used, and with neither the sentence is
        // formatted with an empty string.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Artist, album and year are optional.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text += year;
                        }
                    } else {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    title = text + ")";
                }
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                s = item.uri;
            }
        }
        return getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to, s);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to this list and to the service's list, which may be the same object,
        // and stores its enum name under PLAYLIST_MODE for getPlaylistMode; commit writes
        // synchronously. A toast appears only for a non-empty message, and the options menu passes
        // null.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode rather than by editing its list, and the enum
        // name is stored under REPEAT_MODE. Lists delivered by the playlist manager start at OFF
        // regardless.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent back) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not used; whether settings are writable now decides. If so and a
        // request is pending, the storage permission step continues; if not, the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // WRITE_SETTINGS permission not granted back from settings
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, back);
    }

    // Request permission for ringtone use.
    private void setRingtoneWithPermission(int permissionType, int position) {
        // Second step of a ringtone request. It records the request and, if storage permission is
        // missing, either shows the rationale first or asks at once, passing the type (1 to 3) as
        // request code so onRequestPermissionsResult can resume. With permission already granted,
        // the type maps to a RingtoneManager type and the pending request is cleared.
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission.
                String message = getString(com.welletec.biblia.nvi.emportugues.R.string.file_save_permission_request);
                showConfirmationDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257481.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // We already have permission to write to storage.
        switch (permissionType) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int permissionType, int position) {
        // First step when settings are not writable: after confirmation the system screen for this
        // app's write-settings access opens with request code 50; declining or cancelling clears
        // the pending request.
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;
        String message = getString(com.welletec.biblia.nvi.emportugues.R.string.write_settings_permission_request);
        showConfirmationDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmationDialog(String promptText,
                                        DialogInterface.OnClickListener normalListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // the dialog in other ways goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, normalListener)
                .setNegativeButton(android.R.string.cancel, normalListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Build.VERSION_CODES.M is API 23, the first level with Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // No runtime permission needed for older versions.
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. An
        // empty result array means the request was cancelled and nothing is set. The pending
        // request is cleared afterwards on every path, including the default one.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only a reported phone type of
        // NONE gives false.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id. Play hands this list to the service and starts the
        // list's current index, or 0 without a list; pause and stop only send service actions.
        if (view != null) {
            int viewID = view.getId();
            if (viewID == com.welletec.biblia.nvi.emportugues.R.id.play) {
                if (audioService != null) {
                    // Set the playlist to make sure we're playing the right one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Start or resume the current track.
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == com.welletec.biblia.nvi.emportugues.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewID == com.welletec.biblia.nvi.emportugues.R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
            } else if (viewID == com.welletec.biblia.nvi.emportugues.R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the list's cursor moves and the rows redraw, and without a list
                // an error toast shows.
                if (isPlaybackActive()) {
                    startService(
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this,
                            com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewID == com.welletec.biblia.nvi.emportugues.R.id.next) {
                if (isPlaybackActive()) {
                    startService(
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this,
                            com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewID == com.welletec.biblia.nvi.emportugues.R.id.indicator_shuffle) {
                // Toggles the stored mode: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(com.welletec.biblia.nvi.emportugues.R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(com.welletec.biblia.nvi.emportugues.R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (viewID == com.welletec.biblia.nvi.emportugues.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing list or mode
                // counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.welletec.biblia.nvi.emportugues.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.welletec.biblia.nvi.emportugues.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.welletec.biblia.nvi.emportugues.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Start playing the specified track.
     *
     * @param itemIndex zero-based index.
     */
    private void playTrack(int itemIndex) {
        // Marks the index on the list first, then looks the item up through the adapter; without
        // an item or a service nothing is sent. The service gets this list, player type 3 and the
        // PLAY action with the index.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // Start the playback service and tell it to begin playing the new track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Nulling the title view makes updateNowPlayingUi write the new title, since it sets
            // the title only while that view is unknown.
            trackTitleView = null;
            // If not bound yet, the same play intent is used to bind, and onServiceConnected then
            // refreshes the controls, so this returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Update the title, time and buttons from the state of the service.
     */
    void updateNowPlayingUi() {
        // Does nothing until the service plays this list. The title is written only while the
        // title view is not yet known, otherwise broadcasts keep it current; a position of -1
        // shows 0:00, and a playing service starts the once-a-second progress loop.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int milliseconds = audioService.getPosition();
                setCurrentTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown and play hidden only while the service is playing this list; in every
        // other case play shows and pause hides.
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        // The label is found once and kept; a missing view leaves the text unshown.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so the text is saved even while the title
        // view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Leaves the label visible after stopping; without a looked-up label nothing is stopped.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void resetProgress() {
        // seekBar is assigned only here, so the seek bar branches elsewhere apply once a reset has
        // found it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.welletec.biblia.nvi.emportugues.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service, a non-empty name, and an existing file at the path the
        // service reports for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void setRingtoneFromItem(int position, int type) {
        // Checks run in order: mounted storage, a list, a valid index and item, not a live stream,
        // and telephony for the ringtone type. Only then is SetRingtoneService started with the
        // item, the list folder and the type; each failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        com.welletec.biblia.nvi.emportugues.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                com.welletec.biblia.nvi.emportugues.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            com.welletec.biblia.nvi.emportugues.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            com.welletec.biblia.nvi.emportugues.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Maps the three RingtoneManager types used here to their names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.welletec.biblia.nvi.emportugues.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.welletec.biblia.nvi.emportugues.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.welletec.biblia.nvi.emportugues.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Builds a list with the same id and modes as onCreate, hands it to the manager through
        // its static setter, and sends the four array resource ids and the JSON file name with
        // SAVE_AFTER_EXPANDING set. The spinner shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING
        // status or onStop hides it.
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257481_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Radio257481/radio_playlist_1542";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        Radio257481_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.welletec.biblia.nvi.emportugues.R.array.Radio257481_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257481_playlist.json");
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    private void restoreListPosition() {
        // Reads the position from this activity's own preferences; 0, the top, when none was
        // saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and -1, when no row is fully visible, becomes
            // 0. The list's playback state name and current index are stored too, and commit
            // writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private void savePlaylist() {
        // The list is published through the manager's static setter before the SAVE intent starts
        // the service, so the service finds it when it runs.
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.action.SAVE",
                null, this, Radio257481_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257481_playlist.json");
        Radio257481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showToast(String text) {
        // Empty or null text is ignored; the toast is created once with empty text and reused
        // afterwards.
        if (text != null && text.length() > 0) {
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
     * Keeps the playlist the service is playing in step with a newly loaded one.
     */
    private void setCurrentPlaylistFromService(Playlist newPlaylist) {
        // Both callers set playlist to newPlaylist first, so the matches test compares the service
        // list with the new list. When they do not match, the service keeps its own list unless it
        // isSameAs the new one, in which case the position is carried over. The playback state is
        // then copied and the new list handed to the service, which also happens when the service
        // has no list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri. Example: the playing item sat at index 4 but appears at index 2
                    // of the new list, so index 2 becomes current. An index not valid in the new
                    // list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before the task runs; the background pass reads the list and both
         * services through it.
         */
        Radio257481 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When external storage is not mounted, every cached file is treated as
                // missing. Flags are then cleared rather than trusted.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean sameTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty(), and the mirror step below needs sameTrack, so it is
                    // skipped.
                    AudioItem currentItem = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem == null)
                            continue;
                        String audioUri = playlistItem.uri;
                        boolean itemIsCurrent = playlistItem.isSameAs(currentItem);

                        // Check the item's cache status if it exists in the cache.
                        if (activity.audioCacheService.isCached(audioUri)) {
                            CacheItem item = activity.audioCacheService.getItem(audioUri);
                            if (item.flagged) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(item.fileName))) {
                                    // The file is gone, so reset the cached flag.
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                    cacheChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // With a network connection, QUEUED downloadable non-live items are
                            // passed to downloadDefault; PLAYING or STREAMING entries that are not
                            // the current track of this list become STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameTrack || !itemIsCurrent)) {
                                // The item is not actually playing.
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // Mirror the player state on the current item.
                        if (sameTrack && itemIsCurrent) {
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused; any other player state leaves the entry
                            // as it is.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(audioUri, newState);
                            cacheChanged = true;
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem == null)
                            continue;
                        String audioUri = playlistItem.uri;
                        if (activity.audioCacheService.isCached(audioUri)) {
                            CacheItem item = activity.audioCacheService.getItem(audioUri);
                            if (item.flagged) {
                                if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(audioUri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The rows redraw only when the pass changed something and was not cancelled.
            Boolean cacheChanged = (Boolean) object;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the broadcasts of the audio service and updates the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this list.
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the exact name of a PlaybackState constant for
                // valueOf. Preparing shows the new title and clears time and seek bar, Stopped
                // resets progress and clears the title, Playing refreshes everything, Paused
                // starts blinking; every state change redraws the rows.
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        // New track is starting; set the title and clear the timer.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(com.welletec.biblia.nvi.emportugues.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // We changed state, so refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position defaults to 0 when the extra is missing.
                    int milliseconds = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                    return;
                }
                int milliseconds = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(milliseconds));
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. When the service is stopped and the
                // title shows anything other than no_track, the incoming text is replaced by an
                // empty string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // When stopped, do not overwrite the text already shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.welletec.biblia.nvi.emportugues.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(com.welletec.biblia.nvi.emportugues.R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR does something here: its message, if present, becomes the title;
            // TRACK_CHANGED is ignored.
            if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both install the manager's list. playing is worked out before
            // the swap: false without a service or when the service holds a list other than the
            // old one, true when the service has no list or the same one. The new list starts with
            // repeat OFF and the stored shuffle mode.
            boolean playing = true;
            if ("com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the new list to the service if it plays the list being replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playing = false;
                }

                // Repeat mode always starts off.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio257481_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromService(playlist);
                    // refreshList installs the adapter and runs any pending autoplay, and the
                    // loaded list is then saved back through the manager.
                    refreshList();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Same as onServiceConnected: a service paused on this list starts the
                    // blinking.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Without a saved list, the arrays are expanded instead.
                expandPlaylist();
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playing = false;
                }

                // Repeat mode always starts off.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio257481_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromService(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is finished, so the spinner goes; saving was requested with the EXPAND
                // intent.
                hideRefreshItem();
                return;
            }
            // Only ERROR is handled: its STATUS extra must be a PlaylistStatus name, and
            // ERROR_EXPANDING hides the spinner, while other statuses change nothing.
            if (!"com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.welletec.biblia.nvi.emportugues.Radio257481.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions; neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    // -------------------------------------------------------------------------
    // UI implementation
    // -------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, since onCreate uses it without a null check.
        setContentView(com.welletec.biblia.nvi.emportugues.
                R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarForeColor) {
        // -1 means no toolbar background color; the controls then keep their background and only
        // the foreground color is applied.
        if (toolbarBackColor != -1) {
            toolbarColor = toolbarBackColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(com.welletec.biblia.nvi.emportugues.R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarForeColor);
    }

    private void applyThemeColor(int toolbarForeColor) {
        // -1 asks for the primary color of the theme named by toolbar_theme; if that attribute
        // does not resolve, themeColor keeps its previous value. The accent falls back to
        // themeColor unless the theme supplies a secondary color. SRC_IN paints the icons in the
        // solid color while keeping their shapes.
        if (toolbarForeColor == -1) {
            // Take the color from the toolbar theme.
            int themeResId = ThemeUtils.resolveThemeAttr(this,
                    com.welletec.biblia.nvi.emportugues.R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarForeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = toolbarForeColor;
            }
        } else {
            themeColor = toolbarForeColor;
        }
        themeAccentColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this,
                com.welletec.biblia.nvi.emportugues.R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView v = (ImageView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.play);
        if (v != null) {
            v.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.pause);
        if (v != null) {
            v.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        v = (ImageView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.stop);
        if (v != null) {
            v.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    // -------------------------------------------------------------------------
    // Utility methods
    // -------------------------------------------------------------------------

    private SharedPreferences getAppPreferences() {
        // One named preferences file holds the audio settings, separate from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the current playlist mode (sequential or shuffle).
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the stored PLAYLIST_MODE name, then this list's mode, then the service's,
        // then SEQUENTIAL. The stored text must be a ShuffleMode constant name for valueOf.
        Playlist.ShuffleMode defaultValue = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", null);
            if (name != null) {
                defaultValue = Playlist.ShuffleMode.valueOf(name);
            }
        }
        if (defaultValue == null) {
            if (playlist != null)
                defaultValue = playlist.shuffleMode;
            else if (audioService != null)
                defaultValue = audioService.getShuffleMode();
            else
                defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defaultValue;
    }
}
