/*
 * Screen for a radio track list. It either builds the list from resource arrays or has
 * Radio257551_PlaylistManager load, expand and save it, shows it through a PlaylistAdapter, and
 * drives playback by binding to AudioService and sending it action intents. The playlist field and
 * the bound audioService are the shared state, and most handlers first check isPlayingThisPlaylist
 * so that playback of another list leaves this screen untouched. onStart binds the service and
 * registers three local broadcast receivers; onStop saves, unbinds and unregisters them, and the
 * service and manager report back through those receivers. Context menu actions set ringtones
 * after permission checks, share, fetch track info through managed dialogs and background tasks,
 * or drive AudioCacheService downloads.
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
import java.lang.ref.WeakReference;

public class Radio257551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Name of the SharedPreferences file opened by getPrefs, which holds the shuffle and repeat
     * mode names. It is separate from the activity-private file from getPreferences that
     * saveScroll and restoreScroll use.
     */
    private static final String ACTIVITY_PREFS_NAME = "com.welletec.biblia.nvi.emportugues.AudioActivity";

    /**
     * Key under which saveScroll stores the first fully visible row and restoreScroll reads it
     * back, defaulting to row 0.
     */
    protected static final String LAYOUT_MANAGER_STATE_PREF_NAME = "listIndex";

    /**
     * Managed dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once,
     * and onPrepareDialog fills it in or starts the fetch each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids carry the chosen action, while the menu item id carries the track index
     * (onCreateItemContextMenu passes the index as the item id), so onContextItemSelected recovers
     * both from one MenuItem.
     */
    private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_GET_INFO = 6;

    /**
     * Cache-related group ids handled in onContextItemSelected; each one acts on the track whose
     * index is the menu item id.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_QUEUE = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE_QUEUE_SKIP = 15;
    private static final int CONTEXT_MENU_GROUP_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_CLEAR = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Used both as runtime permission request codes and as pendingRequestCode values;
     * handleRingtoneRequest and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int MAKE_RINGTONE_REQUEST_CODE = 1;
    private static final int MAKE_NOTIFICATION_REQUEST_CODE = 2;
    private static final int MAKE_ALARM_REQUEST_CODE = 3;

    /**
     * Result code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request.
     */
    private static final int APP_SETTINGS_REQUEST_CODE = 50;

    /**
     * Start value of toolbarTint and toolbarSwatch until applyToolbarColor assigns them.
     */
    private static final int TOOLBAR_TINT_NOT_SET = 0xdfffffff;

    /**
     * Assigned to audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
     * hands its list to the service or binds it.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * 86400000 ms, that is 24 hours, passed as the max age to loadPlaylist on a normal create and
     * on restart after a SAVED status.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so the info dialog, its
     * fetched text and its scroll position survive recreation.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * These let the refresh spinner request, the refresh menu item and the expandable flag survive
     * recreation without recomputing them while the manager is still loading.
     */
    private static final String STATE_START_PROGRESS_ANIMATION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Saved title text; onCreate puts it back through setTrackTitle.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Written by saveScroll into the activity-private preferences next to the scroll index.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_NUMBER = "currentTrack";

    /**
     * Keys in the getPrefs file: getPlaylistMode reads the shuffle mode name, and setRepeatMode
     * writes the repeat mode name.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Station index passed to StationNames.getName when no share text can be built from a track;
     * it starts at -1.
     */
    int currentTrackIndex = -1;
    /**
     * The ringtone action and track waiting on a settings or storage permission grant, kept
     * because neither onActivityResult nor onRequestPermissionsResult carries the track. -1 in
     * both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cache file made current on the cache service as soon as it connects.
     */
    private static final String DEFAULT_CACHE_FILE = "audio_cache.dat";
    /**
     * Intent extra holding the track index to start once the service and list are ready; -1 when
     * absent.
     */
    private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing so that it
     * can be saved and restored, and the Stopped handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat toggles updates one
     * toast's text.
     */
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * toolbarTint colors the control icons and the title and time texts; toolbarSwatch holds the
     * secondary color derived from it; toolbarColor is the background given to the music controls.
     */
    private int toolbarTint = TOOLBAR_TINT_NOT_SET;
    private int toolbarSwatch = TOOLBAR_TINT_NOT_SET;
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
     * stops onStart from binding a second time while a bind is pending; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It picks the load path
     * over the direct build in onCreate, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or refreshList runs with a service
     * present; both paths clear it afterwards.
     */
    private boolean pendingPlaylistReload;
    /**
     * All start false; each one gates its context menu entry or the share action button, and the
     * ringtone, notification, alarm and share handlers check it again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toggled by the blinker on every tick so the time text alternates between visible and
     * invisible.
     */
    private boolean progressVisible = false;
    /**
     * Refresh item found in onCreateOptionsMenu when needRefresh is set, null when the item is
     * removed; showRefreshItem puts an indeterminate progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu item existed, so onCreateOptionsMenu shows
     * it as soon as the item is created.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable lists.
     */
    private boolean needRefresh;

    /**
     * Created with the thread that constructs the activity, so posted actions run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from audioService.getPosition(), then reposts itself
     * every UPDATE_INTERVAL (1000 ms) only while the service is playing, so the loop ends on the
     * first tick after playback stops. A position of -1 means none is known and is shown as 0:00.
     * updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText(STARTING_TIME_TEXT);
                    }
                    // The reposting goes through the seek bar when one exists and through the time
                    // view otherwise; either view's queue runs it on the main thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText(STARTING_TIME_TEXT);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * True while the track info dialog is on screen; it is saved in the bundle and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved from the live view and restored after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog, filled by showTrackInfo and carried through the state bundle;
     * null or empty values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Setting it before showDialog is the input that
     * onPrepareDialog reads, and it is saved as a Parcelable while a fetch is running.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URL for which onPrepareDialog skips the network fetch. It is volatile so that
     * a value written from another thread is seen at once.
     */
    volatile String lastFailedStreamUri;

    /**
     * Consumed by onServiceConnected or refreshList, whichever first runs with both list and
     * service present, and then reset to -1 so the track plays once.
     */
    private int autoPlayTrack = -1;
    private boolean resumeFlag;

    private int displayRotation = -1;

    /**
     * List shown on screen. onServiceConnected may replace it with the service's own instance, and
     * the manager broadcasts replace it with the loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's weak reference, so it can be null even after connecting; it is also
     * nulled in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. The cache handlers fall back to sending intents to AudioCacheService
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheListener pendingTask;

    /**
     * Views found lazily on first use; onStop drops seekBar and trackTitleView so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask loadTask;

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds only a weak reference to the service, so get() can return null and
            // every later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // If the service is already paused on this list, the elapsed time starts blinking at
            // once so the paused state shows without waiting for a broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlayList = audioService.getPlaylist();

                    // Three cases: a service with no list, or an empty one, gets ours. A service
                    // on the same list lends its instance, so the current index and state on
                    // screen match playback. A service on another list is left alone.
                    if (servicePlayList == null || servicePlayList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlayList)) {
                        playlist = servicePlayList;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the same instance so the rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlayList);
                        }
                    }

                    // A requested track wins over a pending reload, and both are cleared so a
                    // later reconnect does not restart playback. playTrack hands this list to the
                    // service even when it was playing another one.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistReload = false;
                    } else if (pendingPlaylistReload) {
                        playTrack(0);
                        pendingPlaylistReload = false;
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The current file is set before the load call, so the load runs against the default
            // cache file already in place.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(DEFAULT_CACHE_FILE);
            audioCacheService.loadIfNotMissing("Radio257551_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A disconnect drops the pending cache listener.
            pendingTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The flag is applied before it is flipped, so with progressVisible false the first
            // tick hides the time. Code that stops the blinker forces the view back to VISIBLE.
            if (timeCurrentView != null) {
                if (progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" parent name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(com.welletec.biblia.nvi.emportugues.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(com.welletec.biblia.nvi.emportugues.R.string.Radio257551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A background of -1 keeps the controls' current color; any other value paints the music
     * controls. The text color always goes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(text);
    }

    /**
     * With -1 the tint comes from the toolbar theme's primary color, and it stays unchanged when
     * the theme attribute does not resolve. The secondary color is then derived from the tint and
     * stored in toolbarSwatch. Play, pause and stop icons plus the title and time texts get the
     * tint, and views missing from the layout are skipped.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTint = toolbarColor;
            }
        } else {
            toolbarTint = toolbarColor;
        }

        // With no toolbar theme, the swatch is simply the tint itself.
        int softColor = toolbarTint;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            softColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);
        }

        toolbarSwatch = softColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and fills it with the tint color.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed load, the ad is loaded into the content ad layout again.
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(com.welletec.biblia.nvi.emportugues.R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.welletec.biblia.nvi.emportugues.R.string.Radio257551_activity_title);

        // The controls area is a ViewStub filled with the radio_controls layout. NO_ID keeps the
        // id that the inflated root has in its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        View layout;

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached yet. The activity is the click listener, and
        // onClick dispatches on the view id.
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

        // The recycler must exist in audio_main: the code here and in playTrack and
        // onServiceConnected calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingLastTrackInfo = false;

        // On recreation, the dialog and title state come back first. A restored gettingTrackInfo
        // means a fetch was running, which marks showingLastTrackInfo for the max-age choice
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_DIALOG);
            lastFailedStreamUri = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (gettingTrackInfo != null) {
                showingLastTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // A missing scroll value defaults to 0, the top of the description.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean(STATE_START_PROGRESS_ANIMATION);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // autoPlayTrack is -1 when the extra is absent.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // A reload request from an earlier instance is not carried over.
        pendingPlaylistReload = false;

        // When the manager is already loading, no second load starts: a fresh start only computes
        // the expandable flag, while a recreation keeps the saved flags, and the spinner is shown
        // if an expansion is running. Otherwise expandable lists are loaded through the manager
        // and fixed lists are built here directly.
        if (Radio257551_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_types,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio257551_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // For example, an expandable list with no info dialog up loads with the 24-hour max
            // age; when the dialog was showing or being fetched, it passes 0 instead.
            playlistExpandable = Playlist.isExpandable(this, com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_types,
                    com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = 0;

                if (!showingTrackInfo && !showingLastTrackInfo) {
                    maxAge = PLAYLIST_MAX_AGE;
                }

                loadPlaylist(maxAge);
            } else {
                // The fixed list uses the same id and settings as expandPlaylist's template:
                // automatic source, shuffle mode from preferences, repeat off, and this class as
                // owner. It is shown right away through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257551/radio_playlist_1590";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_files,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_titles,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_descriptions,
                        com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(com.welletec.biblia.nvi.emportugues.R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout);

        // The display rotation is stored at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme's default colors now that the controls are inflated;
        // onToolbarSwatchReady may repaint them later.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.welletec.biblia.nvi.emportugues.R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are non-empty, appends the URI for
     * remote items, and uses the URI alone when the title is empty. The result is always the
     * listening_to string with that text as its argument, so even a null item gives that string
     * with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if ( item != null ) {
            String storyName = item.title;

            if ( storyName != null && storyName.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Example: title "A", no artist, album "B", year "1999" gives "A (B, 1999)"; with
                // only a year it gives "A (1999)"; with no extra parts, just "A".
                if ( haveArtist || haveAlbum || haveYear ) {
                    storyName += " (";

                    if ( haveArtist ) {
                        storyName += artist;

                        if ( haveAlbum ) {
                            storyName += ", " + album;
                        }

                        if ( haveYear ) {
                            storyName += ", " + year;
                        }
                    } else {
                        if ( haveAlbum ) {
                            storyName += album;

                            if ( haveYear ) {
                                storyName += ", " + year;
                            }
                        } else if ( haveYear ) {
                            storyName += year;
                        }
                    }

                    storyName += ")";
                }

                nowPlaying = storyName;

                // For a remote item "A (B, 1999)" becomes "A (B, 1999) " followed by the item URI.
                if ( item.isRemote() ) {
                    if ( nowPlaying.length() > 0 ) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                String s = item.uri;

                if ( s != null && s.length() > 0 ) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString( com.welletec.biblia.nvi.emportugues.R.string.listening_to, nowPlaying );
    }

    @Override
    public final void onItemClick(final int item) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (item < 0) {
            return;
        }

        playTrack(item);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll position. OK and cancel both clear showingTrackInfo, so a
            // recreation does not reopen the dialog.
            case DIALOG_TRACK_INFO:{
                trackInfoView = LayoutInflater.from(this).inflate(com.welletec.biblia.nvi.emportugues.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Cancelling the spinner cancels the running fetch, forgets the item and removes the
            // dialog, so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.welletec.biblia.nvi.emportugues.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are prepared on every showDialog. The info dialog is filled from the
        // trackInfo fields here, and the spinner dialog starts the fetch that ends in
        // showTrackInfo or a posted fallback.
        super.onPrepareDialog(id, dialog);

        final View view;
        TextView textView;

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(com.welletec.biblia.nvi.emportugues.R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_text);

                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are GONE. showTrackInfo blanks artist, album and year, so those sections stay
                // hidden for its results.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.scrollview);
                        if (scroll != null) {
                            // Posting the scroll delays it until after the dialog's layout pass,
                            // when the scroll range exists. The saved offset is only restored when
                            // a description is shown.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are fetched by URL unless the URL equals lastFailedStreamUri. Asset
            // items open a file descriptor from the playlist folder, and other items are fetched
            // remotely. With no item set, the spinner is dismissed through a posted action.
            final AudioItem info = gettingTrackInfo;

            if (info != null) {
                boolean isLive = info.type.isLiveStream();

                if (isLive) {
                    String uri = info.uri;
                    // A live URL equal to lastFailedStreamUri skips the network fetch and shows the dialog
                    // with empty metadata at once. A null uri also takes that path, because
                    // isNewBadHtml returns false for null.
                    if (isNewBadHtml(uri)) {
                        gettingTrackInfo = info;

                        // gettingTrackInfo is set again and the task stored, so that state saving
                        // keeps the item and cancelling the spinner or destroying the screen stops
                        // the fetch.
                        Radio257551$15 listener = new Radio257551$15(this, info);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{uri});
                    } else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(info, metadata);
                    }
                } else {
                    gettingTrackInfo = info;

                    Radio257551$16 listener = new Radio257551$16(this, info);

                    if (info.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String fileName = info.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // The playlist folder is prefixed to asset names: folder "audio" and
                            // URI "a.mp3" open "audio/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new AssetFailedAction(this, info));
                            }
                        }
                    } else {
                        // Any other non-live item is passed to the remote task by its URI.
                        String uri = info.uri;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{uri});
                    }
                }
            } else {
                // Nothing to fetch: the spinner is removed from a posted action, after this
                // prepare call returns.
                if (handler != null) {
                    handler.post(new NoTrackAction(this));
                }
            }
        }
    }

    /**
     * Holds the activity through a WeakReference so a queued action does not keep a destroyed
     * screen alive; if the activity is gone, run does nothing.
     */
    private final static class NoTrackAction implements Runnable {
        private WeakReference<Radio257551> activityRef;

        NoTrackAction(Radio257551 activity) {
            activityRef = new WeakReference<Radio257551>(activity);
        }

        @Override
        public void run() {
            Radio257551 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Fallback for an asset that could not be opened: clears the pending item, removes the spinner
     * and shows the info dialog with the item's own title and description.
     */
    private final static class AssetFailedAction implements Runnable {
        private WeakReference<Radio257551> activityRef;
        private AudioItem item;

        AssetFailedAction(Radio257551 activity, AudioItem item) {
            activityRef = new WeakReference<Radio257551>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Radio257551 activity = activityRef.get();
            if (activity != null) {
                activity.gettingTrackInfo = null;
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                activity.showTrackInfo(item, StreamMetadata.empty());
            }
        }
    }

    /**
     * Example: with lastFailedStreamUri null, any non-null URL returns true and is fetched; once
     * it equals the stored value, false is returned and the fetch is skipped.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    /**
     * Play hands this list to the service and asks it to play the list's current index, or 0 when
     * there is no list. Pause and stop send the service's own actions. Previous and next go to the
     * service only when it plays this list; otherwise they just move the list's position and
     * redraw the rows without playing.
     */
    @Override
    public void onClick(View v) {
        if ( v != null ) {
            int id = v.getId();

            if ( id == R.id.play ) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    // Action names and the target class come from the service instance, so the
                    // intent reaches the same service that is bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if ( id == R.id.stop ) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if ( id == R.id.prev ) {
                // isPlayingThisPlaylist returns true only with a non-null service, so audioService
                // is safe to use in this branch.
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF, so the first tap turns on repeat of the current song.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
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
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The track index is passed as every item's id, so onContextItemSelected gets it from
        // getItemId. The info entry needs an item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_GET_INFO, index, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, index, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_ringtone);

            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, index, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM, index, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means no track and goes straight to the base class.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            Intent intent;
            AudioItem audioItem;
            boolean isCurrent;

            switch (groupId) {
                // Ringtone, notification and alarm each need write-settings access first. Without
                // it, requestWriteSettings remembers the action and track and opens the system
                // screen; with it, handleRingtoneRequest goes on to the storage permission.
                case CONTEXT_MENU_GROUP_SET_AS_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(MAKE_RINGTONE_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(MAKE_RINGTONE_REQUEST_CODE, trackIndex);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(MAKE_NOTIFICATION_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(MAKE_NOTIFICATION_REQUEST_CODE, trackIndex);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_SET_AS_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(MAKE_ALARM_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(MAKE_ALARM_REQUEST_CODE, trackIndex);
                        }
                    }

                    break;
                }

                // The share text comes from getNowPlayingText for the chosen track; an empty
                // result is replaced by the station name. No intent is sent when the list or item
                // is missing, and a toast explains why instead.
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        String shareText = "";
                        Intent sendIntent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, currentTrackIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_PLAY: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        // Only downloadable, non-live items can be cached and played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a play intent for AudioService carrying the track, player
                            // type, playlist id, manager action prefix, optional title and a
                            // pending manager load intent. It is then wrapped in a PendingIntent
                            // that the cache service fires once the download is done.
                            int intentId = IdGenerator.next();
                            Playlist cachePlaylist = playlist;
                            String title = audioItem.title;

                            intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", PLAYER_TYPE);

                            if (cachePlaylist != null) {
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", cachePlaylist.id);
                            }

                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257551_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }

                            Intent loadIntent =
                                    Radio257551_PlaylistManager.createLoadIntent(this, "Radio257551_playlist.json");
                            // Each PendingIntent gets its own IdGenerator request code, so the
                            // load and play intents stay distinct and neither replaces the other.
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, intentId, intent, 0);

                            // When the cache service is not bound, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                            // attached.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);

                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // A plain download without autoplay: a direct call when the cache service is
                // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; with it unbound, nothing happens.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Both queue entries just play the chosen track now.
                case CONTEXT_MENU_GROUP_CACHE_QUEUE:
                case CONTEXT_MENU_GROUP_CACHE_QUEUE_SKIP: {
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_PAUSE: {
                    if ( audioService != null && playlist != null ) {
                        // Pause and stop act only when the chosen row is the current index of a
                        // list the service also plays; other rows are ignored.
                        isCurrent = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );

                        if ( isCurrent ) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);

                            intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_STOP: {
                    if ( audioService != null && playlist != null ) {
                        isCurrent = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );

                        if ( isCurrent ) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);

                            intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_CLEAR: {
                    boolean refresh = false;

                    if ( audioService != null && playlist != null ) {
                        isCurrent = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );

                        // For the playing track, playback is stopped before its cached size is
                        // reset to 0; for other tracks only the size is reset. The rows are
                        // redrawn when either branch ran.
                        if ( isCurrent ) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if ( audioCacheService != null ) {
                                audioCacheService.setItemSize( playlist.getUri( trackIndex ), 0 );
                            }

                            refresh = true;
                        } else if ( audioCacheService != null ) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }

                        if ( refresh ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletion goes directly to the bound cache service, or through a DELETE intent
                // when it is not bound.
                case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                    if ( playlist != null ) {
                        audioItem = playlist.getItem( trackIndex );

                        if ( audioItem != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteItem( audioItem.uri );
                            } else {
                                intent = new Intent( "com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri );
                                startService( intent );
                            }
                        }
                    }

                    break;
                }

                // Setting gettingTrackInfo before showDialog is what lets onPrepareDialog start
                // the fetch for this item.
                case CONTEXT_MENU_GROUP_GET_INFO: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks led to no action.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the ringtone type, and the track comes from pendingTrackIndex
        // because the callback carries only the code. Example: code 2 granted sets
        // pendingTrackIndex as the notification sound.
        switch (requestCode) {
            case MAKE_RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case MAKE_NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case MAKE_ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Any result, including codes handled by the base class, clears the pending action and
        // track.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is stored only while a fetch is running, so onCreate can tell a
        // restored fetch from none.
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastFailedStreamUri);
        outState.putBoolean(STATE_TRACK_INFO_DIALOG, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_ANIMATION, progressStarted);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. BIND_AUTO_CREATE creates the service if needed, and the
        // connection object receives the service once it is up.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", PLAYER_TYPE );

            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so every start registers it afresh. These five actions are the service's state,
        // text, position, track and error broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts for this
        // screen's playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This does nothing until audioService is set; on a first start, onServiceConnected calls
        // it again once connected.
        updatePlaybackUi();
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another list, so that playback does
            // not change this screen.
            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals( action ) ) {
                // valueOf needs the extra to be an exact PlaybackState name; a missing or unknown
                // name throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( intent.getStringExtra( "com.welletec.biblia.nvi.emportugues.extra.STATE" ) );
                intent.getIntExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0 );
                RecyclerView.Adapter adapter;

                switch ( playbackState ) {
                    // Preparing shows the now-playing title and the pause button, stops any
                    // blinking and resets progress to 0:00. Playing refreshes the whole UI, which
                    // also restarts the progress loop. Paused shows play and starts blinking.
                    // Stopped resets progress, shows play and clears the title unless it is
                    // no_track.
                    case Preparing: {
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ( progressBlinker != null && timeCurrentView != null ) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setTimeText(STARTING_TIME_TEXT);
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ( progressBlinker != null && timeCurrentView != null ) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if ( progressBlinker != null ) {
                            progressBlinker.start();
                        }

                        break;
                    }

                    case Stopped: {
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setTimeText(STARTING_TIME_TEXT);
                        updatePlayPauseButtons(false);

                        if ( progressBlinker != null && timeCurrentView != null ) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }

                        if ( statusText != null && !statusText.equals( getString( com.welletec.biblia.nvi.emportugues.R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row reflects the new playback
                // state.
                adapter = recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals( action ) ) {
                int position;

                if ( seekBar != null ) {
                    position = intent.getIntExtra( "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra( "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0 );
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ( "com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlaying = intent.getStringExtra( "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT" );
                boolean showEmpty = false;

                if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        showEmpty = true;
                    }
                }

                // Empty text becomes no_track. While the service is stopped, a title other than
                // no_track is cleared instead: for example "Song" arriving after a stop with the
                // title "Old" shows an empty title.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString( com.welletec.biblia.nvi.emportugues.R.string.no_track );
                } else if (showEmpty && statusText != null && !statusText.equals( getString( com.welletec.biblia.nvi.emportugues.R.string.no_track ) )) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ( "com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals( action ) ) {

            } else if ( "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals( action ) ) {
                // The error text replaces the title; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra( "com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE" );

                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * With the menu item present, the spinner appears now and progressStarted is false. Without
     * it, progressStarted becomes true so onCreateOptionsMenu calls this again once the item
     * exists.
     */
    private void showRefreshItem() {
        boolean visible = true;

        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            visible = false;
        }

        progressStarted = visible;
    }

    /**
     * Clears the spinner and the deferred request together.
     */
    private void hideRefreshItem() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        }

        progressStarted = false;
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether to push the new list to the service is decided against the old playlist,
            // before the field is replaced: only when the service has no list or is already on
            // this one. It is false whenever audioService is null, which makes the later service
            // calls safe.
            boolean updateService = false;

            if ("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    updateService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list takes repeat OFF and the saved shuffle mode, is matched to the
                // service's current track, shown and saved back.
                Playlist xml = Radio257551_PlaylistManager.getCurrentPlaylist();

                if (xml != null) {
                    playlist = xml;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    // A service that is already paused on this list gets the blinking time as on
                    // connect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    updateService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same handling as a load, except that the expand request already asked the
                // manager to save, and the spinner is hidden once done.
                Playlist xml = Radio257551_PlaylistManager.getCurrentPlaylist();

                if (xml != null) {
                    playlist = xml;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                hideRefreshItem();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // valueOf needs an exact PlaylistStatus name. Only ERROR_EXPANDING changes the
                    // screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's current track when it already plays an equivalent playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The callers set the playlist field to newPlaylist before calling, so matches and
        // isSameAs compare the service's list with the same new list. When the lists only count as
        // the same, the service's current track is carried over to the new list's index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated list is left untouched, and the new list is
                    // not pushed.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept only if its item is the one the service
                    // plays. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI; with no current item the index is -1.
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

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state so the rows show the right
                // playing or paused mark.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no list, or one on the same list, always ends up with the new list
            // and this screen's player type.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving one.
        if ( playlistExpandable && !Radio257551_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }

        if ( loadTask != null ) {
            loadTask.cancel( true );
            loadTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if ( serviceBound ) {
            unbindService( playlistConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi read the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        // saveScroll stores the row position and list state before the screen leaves the
        // foreground.
        saveScroll();
        resumeFlag = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. EXPANDED makes them expand again, and
        // SAVED makes them reload with the 24-hour max age; other statuses leave the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257551_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped before the base
        // class tears the screen down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is granted now and an action is pending,
        // it goes on to the storage permission check; if access is still missing, the pending
        // action is dropped.
        if (requestCode == APP_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // From API 23 the user must grant write access through system settings; older versions
        // need no grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettings(final int requestCode, int trackIndex) {
        // The action and track are stored first because the result returns through
        // onActivityResult, which has no track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(com.welletec.biblia.nvi.emportugues.R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        grantIntent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(grantIntent, APP_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.welletec.biblia.nvi.emportugues.R.menu.radio_list_options_menu, menu);

        // With shareActionAllowed, the share item is shown in the action bar with its icon;
        // otherwise it is removed.
        if (shareActionAllowed) {
            MenuItem item = menu.findItem(com.welletec.biblia.nvi.emportugues.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.welletec.biblia.nvi.emportugues.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.welletec.biblia.nvi.emportugues.R.id.share);
        }

        // The refresh item exists only when needRefresh is set, and a spinner requested earlier is
        // shown now that the item is there.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.welletec.biblia.nvi.emportugues.R.id.refresh);

            if (progressStarted) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.welletec.biblia.nvi.emportugues.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position, then rebuilds the list from the resources with
            // the spinner showing.
            case com.welletec.biblia.nvi.emportugues.R.id.refresh: {
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case com.welletec.biblia.nvi.emportugues.R.id.share: {
                String nowPlaying = "";

                // Share prefers the service's now-playing text when it has a track and appends the
                // URI for a remote item. Otherwise it uses the list's current item, and finally
                // the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // A title equal to no_track counts as nothing playing and is left out.
                    if (title != null && title.length() > 0 && !title.equals( getString( com.welletec.biblia.nvi.emportugues.R.string.no_track ) )) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                } else {
                    // Example: with no service track and a current index of -1, nowPlaying stays
                    // empty and the station name fallback below is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        nowPlaying = getNowPlayingText(currentItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, currentTrackIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                result = true;

                break;
            }

            case com.welletec.biblia.nvi.emportugues.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }

            case com.welletec.biblia.nvi.emportugues.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case com.welletec.biblia.nvi.emportugues.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            // The repeat menu options act only when a list exists.
            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case com.welletec.biblia.nvi.emportugues.R.id.goto_current_track: {
                Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * STARTING_TIME_TEXT is shown when no position is known. UPDATE_INTERVAL is the delay in
     * milliseconds between progress updates.
     */
    private static final String STARTING_TIME_TEXT = "0:00";
    private static final int UPDATE_INTERVAL = 1000;

    private SharedPreferences getPrefs() {
        // A private preferences file shared by every instance of this screen.
        return getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // A saved shuffle name wins, and valueOf throws if it is not a ShuffleMode name. Without
        // one, the mode comes from the list, then the service, and finally defaults to SEQUENTIAL.
        String savedMode = prefs != null ? prefs.getString(KEY_PLAYLIST_MODE, null) : null;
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

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the list exist and the service's list isSameAs this
        // one; many handlers use it to ignore playback of other lists.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            return playlist.isSameAs(servicePlaylist);
        } else {
            return false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.action.SAVE", null, this, Radio257551_PlaylistManager.class);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257551_playlist.json");
        // The list travels through setCurrentPlaylist rather than the intent and is set before the
        // service is started.
        Radio257551_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void restoreScroll() {
        // getPreferences opens the preferences private to this activity class; with no saved value
        // the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LAYOUT_MANAGER_STATE_PREF_NAME, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list, row 0 is stored.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LAYOUT_MANAGER_STATE_PREF_NAME, listIndex);

                    if (playlist != null) {
                        // The list's playback state name and current index are stored with the
                        // scroll position.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK_NUMBER, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on this thread before returning.
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this screen as context, click listener and
        // context-menu listener; later calls only swap the list.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257551) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        restoreScroll();

        // Without a service nothing is consumed, so onServiceConnected can still start the
        // requested track later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Starts only when the service is stopped, or paused on another list; current
                // playback and a pause on this list are never interrupted.
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingPlaylistReload) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }

            pendingPlaylistReload = false;
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager for the saved JSON list no older than the given age;
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.action.LOAD", null, this, Radio257551_PlaylistManager.class);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257551_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257551_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257551/radio_playlist_1590";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager gets a template playlist with only id, source, modes and owner set, while
        // the track resources travel as array ids in the intent.
        Radio257551_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_files );
        intent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_titles );
        intent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_descriptions );
        intent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.welletec.biblia.nvi.emportugues.R.array.Radio257551_track_types );
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257551_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService( intent );
        // The spinner stays until EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshItem();
    }

    private void setTrackTitle(String title) {
        // The text is stored even if the view is missing, so it is saved and restored with the
        // activity state.
        statusText = title;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText( statusText );
        }
    }

    private void setTimeText(String text) {
        // The time view is cached on first use and kept across stops.
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if ( timeCurrentView != null ) {
            timeCurrentView.setText( text );
        }
    }

    private void playTrack(int trackNumber) {
        // The index is set on the list before anything else, so the list keeps the choice even if
        // nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // The item comes from the adapter; without an adapter or an item at that index, nothing is
        // played. recyclerView must already exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem( trackNumber );
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackNumber);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // title from the service.
            trackTitleView = null;

            // Not bound yet: the play intent also serves as the bind intent, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch state is cleared at once; the dialog work itself is posted to the handler's
        // thread.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String liveStatus = "";

                    // Metadata counts as real only when it is not the same object as
                    // StreamMetadata.empty().
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title is placed below the track title after a blank line; for
                        // example "News" with the song "Intro" becomes "News", an empty line, then
                        // "Intro".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists online or offline status (from a non-zero
                        // status), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        liveStatus = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator + getString( R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) +
                                lineSeparator + getString( R.string.metadata_peak_listeners, metadata.peakListeners ) +
                                lineSeparator + getString( R.string.metadata_max_listeners, metadata.maxListeners ) +
                                lineSeparator + getString( R.string.metadata_bitrate, metadata.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // the description comes from the item.
                    trackInfoShoutcast = liveStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens the dialog at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a list, a valid index with an item, no live
        // stream, and telephony for the ringtone type. Each failure shows a toast; otherwise
        // SetRingtoneService gets the item, folder and type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int id;

        // Every caller in this class passes one of the three RingtoneManager types; any other
        // value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by whichButton; dismissing with
        // back calls the cancel listener.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( onCancelListener )
                .create().show();
    }

    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        // The action and track are stored first so the permission callback and the rationale
        // dialog can pick them up.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog comes first when the system asks for one,
        // and its OK requests the permission with the pending code; otherwise the permission is
        // requested at once.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showPermissionDialog(getString(com.welletec.biblia.nvi.emportugues.R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Radio257551.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        } else {
            // Permission held: the request code picks the type right away, for example code 3 sets
            // the track as the alarm sound, and the pending pair is cleared.
            switch (requestCode) {
                case MAKE_RINGTONE_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MAKE_NOTIFICATION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MAKE_ALARM_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to this list, to the service's list (which may be the same object), and to
        // preferences so getPlaylistMode returns it later.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the toggle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the local list through its field, and
        // the mode name is then saved to preferences.
        if (audioService != null) {
            audioService.setRepeatMode( repeatMode );
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Reuses one Toast, created on first use, and replaces its text before each show.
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

    void updatePlaybackUi() {
        // Does nothing without a service or while the service plays another list.
        if (audioService == null) {
            return;
        }

        if (isPlayingThisPlaylist()) {
            if ( audioService.hasTrack() ) {
                // The title is fetched only when the title view is not cached, which is the case
                // on first use, after onStop and after playTrack.
                if ( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if ( position != -1 ) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(STARTING_TIME_TEXT);
                }

                // While playing, the one-second progress loop is started again from the time view.
                if ( audioService.isPlaying() ) {
                    if ( timeCurrentView != null ) {
                        timeCurrentView.postDelayed( progressUpdater, UPDATE_INTERVAL );
                    }
                }
            } else {
                setTimeText(STARTING_TIME_TEXT);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and on this list; play and pause are always the
        // opposite of each other.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Background reconciliation of cache records with files on storage and with the service's
     * playback, returning whether any record changed; onPostExecute then redraws the rows. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257551 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if ( activity.playlist != null && activity.audioCacheService != null ) {
                // With storage unmounted no file counts as existing, so every flagged record loses
                // its flag and every DOWNLOADED record is reset to NONE.
                boolean storageMounted = isExternalStorageMounted();
                boolean online = NetworkState.isConnected();

                if ( activity.audioService != null ) {
                    boolean serviceActive = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // serviceItem stays AudioItem.empty() while the service plays another list,
                    // and the later checks also require serviceActive.
                    AudioItem serviceItem = AudioItem.empty();

                    if ( serviceActive ) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }

                    int listSize = activity.playlist.size();

                    // Cancellation is checked before each item, so cancel(true) from onStop stops
                    // the loop between records.
                    for ( int index = 0; index < listSize && !isCancelled(); ++index ) {
                        AudioItem item = activity.playlist.getItem( index );

                        if ( item != null ) {
                            String fileName = item.uri;
                            boolean currentItem = item.isSameAs( serviceItem );
                            CacheItem cacheItem;

                            if (activity.audioCacheService.isCached(fileName)) {
                                cacheItem = activity.audioCacheService.getItem(fileName);

                                // A flagged record whose file is gone loses its flag. An unflagged
                                // DOWNLOADED record gets the flag if its file exists, or falls
                                // back to NONE if not.
                                if (cacheItem.flagged) {
                                    boolean fileExists = false;

                                    if (storageMounted) {
                                        if ( activity.audioCacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty() ) {
                                            String path = activity.audioCacheService.getItemPath( cacheItem.fileName );

                                            fileExists = new File(path).exists();
                                        }
                                    }

                                    if ( !fileExists ) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (storageMounted) {
                                        if ( activity.audioCacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty() ) {
                                            String path = activity.audioCacheService.getItemPath( cacheItem.fileName );

                                            fileExists = new File( path ).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // When online, queued items that are downloadable and not live
                                // start downloading. A record marked playing or streaming that is
                                // not the service's current item is set to STOPPED.
                                if ( online && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadDefault( item.uri );
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!serviceActive || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the service's current item on this list gets a live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change otherwise.
                            if ( !serviceActive || !currentItem ) {
                                continue;
                            }

                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setItemStatus( fileName, CacheItem.CacheState.STREAMING );
                                } else {
                                    activity.audioCacheService.setItemStatus( fileName, CacheItem.CacheState.PLAYING );
                                }
                            } else if ( activity.audioService.isPaused() ) {
                                activity.audioCacheService.setItemStatus( fileName, CacheItem.CacheState.PAUSED );
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run: flagged records with an existing
                    // file and unflagged records not in DOWNLOADED state are skipped unchanged.
                    int listSize = activity.playlist.size();

                    for ( int index = 0; index < listSize && !isCancelled(); ++index ) {
                        AudioItem item = activity.playlist.getItem( index );

                        if ( item != null ) {
                            String fileName = item.uri;
                            CacheItem cacheItem;

                            if (activity.audioCacheService.isCached(fileName)) {
                                cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.flagged) {
                                    boolean fileExists = false;

                                    if (storageMounted) {
                                        if ( activity.audioCacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty() ) {
                                            String path = activity.audioCacheService.getItemPath( cacheItem.fileName );

                                            fileExists = new File(path).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = false;

                                    if (storageMounted) {
                                        if ( activity.audioCacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty() ) {
                                            String path = activity.audioCacheService.getItemPath( cacheItem.fileName );

                                            fileExists = new File( path ).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus( fileName, CacheItem.CacheState.NONE );
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the rows as they are.
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
