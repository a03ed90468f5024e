/*
 * Runs a radio-station screen: it lists the station's tracks in a RecyclerView, drives playback
 * through a bound AudioService, and manages cached copies, ringtones and a track-info dialog from
 * each row's context menu. onCreate either builds the playlist directly from resource arrays or
 * asks Radio257540_PlaylistManager to load a saved JSON copy. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist that syncServicePlaylist
 * hands to the service. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so code touching audioService must allow for it
 * being null. Ringtone requests cross several asynchronous steps, so the request code and row wait
 * in pendingRequestCode and pendingItemIndex until the write-settings screen and the storage
 * permission prompt report back.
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
 * The activity passes itself to PlaylistAdapter as both row-click and context-menu listener, so
 * row taps land in onItemClick and long-press menus are built in onCreateItemContextMenu, while
 * the play, pause and stop buttons report to onClick.
 */
public class Radio257540 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Compared by differsFromLastHtml: a live stream whose URI equals this value gets its info
     * dialog with empty metadata instead of a new status-page fetch. It is declared volatile and
     * survives recreation through the saved-state bundle.
     */
    volatile String lastFailedStreamUri;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
     * comes from the manager service rather than being built in place, onStop saves it, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 if nothing else is
     * playing; each path that acts on it sets it back to false.
     */
    private boolean refreshOnStart;

    private boolean retainingConfig;

    /**
     * Its adapter is a PlaylistAdapter created in refreshPlaylistView; several methods cast
     * getAdapter() to that type, and playTrack reads the item to play from the adapter rather than
     * from playlist.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh action while the options menu contains it and null otherwise, so
     * showRefreshMenu can swap its action view for a progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu shows
     * the spinner once refreshMenuItem is found, and the flag is kept in the saved state so a
     * rotation in the middle of a refresh keeps the spinner.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable whenever it computes that value.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog (id 2) should be up; its OK and cancel handlers clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate uses it to accept a saved
     * playlist of any age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details the progress dialog (id 3) is fetching; it is saved as a parcelable
     * so a recreated activity still knows a fetch was under way, and completion and cancel paths
     * set it back to null.
     */
    AudioItem pendingItem;
    /**
     * The fetch currently running, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; the completion callbacks clear it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Content of the info dialog, written either by the fetch callbacks or by fillTrackInfo and
     * read in onPrepareDialog; all of these fields go into the saved state so the dialog can be
     * rebuilt after recreation, with the description's scroll offset restored by a posted scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated when dialog 2 is created and reused by onPrepareDialog, and by onSaveInstanceState,
     * which reads the description's scroll offset from it.
     */
    private View trackInfoView;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread, so the fetch callbacks post their dialog changes through it to run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Local broadcasts from the audio, playlist-manager and ringtone services arrive through this
     * manager; the receivers are registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Taken from the binder when audioConnection connects, and null before that and after
     * onDestroy, so code that calls it first checks for null or goes through
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind already requested, so onStart does not issue a second
     * bindService while one is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Set by cacheConnection; where it is null, the context-menu cache actions send intents to
     * AudioCacheService instead of calling the service directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop; the task's loop checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheHelper;

    private static boolean firstLaunch = true;

    /**
     * The playlist shown in the list; it may be replaced by the service's own instance when the
     * service connects and by the manager's copy when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * These flags gate the ringtone, notification, alarm and share actions twice:
     * onCreateItemContextMenu adds an entry only when its flag is set, and onContextItemSelected
     * acts only when it is still set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu instead of
     * pinning it to the action bar.
     */
    private boolean shareOnActionBar = false;
    /**
     * Flipped by each blinker tick, so consecutive ticks alternately show and hide the
     * current-time text.
     */
    private boolean titleVisible = false;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver =
            new AndromoActivity.ParentChecker();

    private ImageButton playButton, pauseButton, stopButton;
    /**
     * toolbarColor comes from the swatch in onToolbarSwatchReady; primaryColor and accentColor
     * start at a fixed value and are replaced in applyToolbarColor, which onCreate calls with -1
     * to take the theme's colours.
     */
    private int toolbarColor, primaryColor = -536870913,
            accentColor = -536870913;

    /**
     * Both are -1 when no ringtone request is waiting; otherwise they hold the request code (1
     * ringtone, 2 notification, 3 alarm) and the row position across the confirmation dialog, the
     * system permission prompt and the write-settings screen, and each outcome resets them.
     */
    private int pendingRequestCode = -1, pendingItemIndex = -1;

    /**
     * Passed to StationNames.getName to build the fallback share text when no track description is
     * available.
     */
    int stationId = -1;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start once the service connects or the list refreshes, read from the launching
     * intent's "AutoPlayTrack" extra; -1 means none, and it is reset to -1 after one use.
     */
    private int autoPlayIndex = -1;

    /**
     * Cached lookup; playTrack and onStop set it back to null, and updatePlaybackUi writes the
     * service's now-playing text only while it is null, so those two places decide when the title
     * is refreshed from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    // PlayerType that depends on user preferences
    private PlayerType streamType = PlayerType.STREAM;

    // Toggles the visibility of the current time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick applies the current visibility state and then flips it, so ticks alternate
        // visible and invisible; the view is looked up lazily by setCurrentTimeText and may still
        // be null.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service's position, shows it in the seek bar when there is one and in the time
     * text, then posts itself again one second later only while the service reports playing, so
     * the loop ends by itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on that text view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;

    /**
     * On connect it refreshes the UI, then reconciles playlists: if the service already holds this
     * same playlist the activity adopts the service's instance, and a service with no playlist or
     * an empty one receives this activity's playlist; finally it may start a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the
            // checks below allow for a null result.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Connecting while a track of this playlist is paused starts the blinking time display
            // at once rather than waiting for the next state broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy of this playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Both sides now share one instance, so index and playback-state changes
                        // the service makes to it are the ones this activity's list reads.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds nothing or an empty list, so it takes this one; a service
                    // busy with a different, non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play row wins over refreshOnStart, and the return skips the
                // track-0 start so only one play request is sent.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshOnStart = false;
                    return;
                }
                if (refreshOnStart) {
                    playTrack(0);
                    refreshOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same pattern as the audio connection; the cache service is then pointed at its
            // working file and handed this station's cache file through loadIfNotMissing.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio257540_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped together with the bound flag so nothing keeps a helper tied
            // to the disconnected service.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases "Radio" and joins it to "event" with an underscore, giving "radio_event".
     */
    private static String analyticsEventName() {
        return ("Radio").toLowerCase() + '_' + "event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * A primaryColor of -1 means no swatch colour, so the music controls keep their background;
     * the accent swatch is what applyToolbarColor turns into the button and text tint.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * With -1 the primary colour is read from the theme named by the toolbar_theme attribute, and
     * if that attribute does not resolve the previous primaryColor stays. The accent starts as the
     * primary colour and becomes the theme's secondary colour for it when the theme resolves. The
     * play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape but
     * replaces its colour, and the title and time texts take the same primary colour.
     */
    private void applyToolbarColor(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int colorRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorRes != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, colorRes);
                primaryColor = ThemeUtils.getPrimaryColor(themeColor);
            }
        } else {
            primaryColor = newPrimaryColor;
        }
        accentColor = primaryColor;
        int colorRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorRes != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, colorRes);
            accentColor = ThemeUtils.getSecondaryColor(themeColor, primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        // The local named seekBar holds the stop button here and shadows the field only inside
        // this method.
        ImageView seekBar = (ImageView)findViewById(R.id.stop);
        if (seekBar != null) {
            seekBar.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the saved state carries a pending fetch, so the playlist load below accepts a
        // saved copy of any age.
        boolean trackInfoVisible = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the view title
        setToolbarTitle(R.string.Radio257540_activity_title);

        // The controls come from a ViewStub; setInflatedId(-1), the View.NO_ID value, lets the
        // inflated root keep the id from radio_controls, and a failed inflation hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Button lookups come after the stub inflation so views it added can be found; each button
        // found reports clicks to onClick.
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

        // Initialize the RecyclerView
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        
        // This is performance improvement if changes in content do not change layout size
        playlistView.setHasFixedSize(true);
        
        // RecyclerView needs a LayoutManager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The keys read here mirror those written in onSaveInstanceState; values missing from the
        // bundle come back as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A surviving pendingItem means an info fetch was under way, which also makes the
            // playlist load below accept a saved copy of any age.
            if (pendingItem != null) {
                trackInfoVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once so the title is not blank until the
            // service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to auto-play, consumed once by the connection callback or by
            // refreshPlaylistView.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshOnStart = false;

        // Load or build the playlist unless the playlist manager is already busy with it
        if (!Radio257540_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257540_track_types, R.array.Radio257540_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age, in milliseconds, handed to the manager with the load request;
                // 86400000 ms is 24 hours.
                long maxAge = 86400000L;
                // While track info is shown, load the saved playlist regardless of its age
                if (showingTrackInfo || trackInfoVisible) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A playlist that needs no expansion is built here synchronously from the file,
                // title, description and type arrays under the same id that startPlaylistExpand
                // uses, so no manager broadcast is involved.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Radio257540/radio_playlist_1579";
                Playlist.PlaylistExpander expander = pe.withResources(this, R.array.Radio257540_track_files,
                        R.array.Radio257540_track_titles,
                        R.array.Radio257540_track_descriptions,
                        R.array.Radio257540_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle follows currentPlaybackMode, which prefers the saved preference, while
                // repeat always starts off.
                expander.shuffleMode = currentPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Attaches or updates the adapter, restores the scroll position and may start
                // auto-play if the service is already connected.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257540_track_types, R.array.Radio257540_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the options menu does not exist yet, showRefreshMenu only records the request and
            // onCreateOptionsMenu shows the spinner later.
            if (Radio257540_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme's colours until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColor(-1);
    }

    /**
     * Builds the line used for sharing, wrapped in the listening_to string. With a title, the
     * non-empty album, year and artist follow in parentheses joined by ", ": title "Song", album
     * "Live", no year, artist "Band" gives "Song (Live, Band)". A remote item then gets a space
     * and its URI appended. Without a title only the URI is used, and a null item yields the
     * format applied to an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String subtitle = item.year;
                String artist = item.artist;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveSubtitle = (subtitle != null) && (subtitle.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveDetails = haveAlbum || haveSubtitle || haveArtist;
                result = title;
                if (haveDetails) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveSubtitle) {
                            result += ", " + subtitle;
                        }
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                    } else if (haveSubtitle) {
                        result += subtitle;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                    } else if (haveArtist) {
                        result += artist;
                    }
                    result += ")";
                }

                if (item.isRemote()) {
                    result = result + (result.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                String assetName = item.uri;
                if (assetName != null && assetName.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request first because every path below may finish later in a dialog or
     * permission callback. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose
     * OK button requests the permission or requests it directly, and onRequestPermissionsResult
     * completes the job. With the permission already held, codes 1, 2 and 3 set the ringtone,
     * notification or alarm sound right away, and any other code only clears the pending state.
     */
    private void ensureStoragePermissionThenSet(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, still holding the code
                                // stored above, so the result arrives under the same code.
                                ActivityCompat.requestPermissions(Radio257540.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                // The callback method gets the result of the request
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Don't need to do anything for No button
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Don't need to do anything for canceled dialog
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The callback method gets the result of the request
            }
        } else {
            // Permission is already available
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The result carries no row index, so the row comes from pendingItemIndex stored before the
     * prompt. An interrupted request has an empty grantResults and is treated as a denial. The
     * pending fields are cleared afterwards for every code, including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, int[] grantResults)
    {
        // grantResults is empty if the request is interrupted
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, set the ringtone.
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                } else {
                    // Permission denied. Nothing to do.
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, set the notification sound.
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // Permission denied. Nothing to do.
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, set the alarm.
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                } else {
                    // Permission denied. Nothing to do.
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist with maxAge in milliseconds; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which starts an expansion on the latter.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.action.LOAD", null,
                this, Radio257540_PlaylistManager.class);
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257540_playlist.json");
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Checks run in order and the first failure shows a long toast: storage not mounted, no
     * playlist, invalid row, live stream, or a ringtone on a device without telephony. Otherwise
     * the item, the playlist's folder and the type go to SetRingtoneService. type must be one of
     * the three RingtoneManager types, since getRingtoneTypeName throws for any other value on the
     * storage and live-stream paths.
     */
    private void startSetRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Moves the playlist's cursor even when no service is connected, so the list still shows the
     * chosen row. Playing needs both an adapter item at that index and a connected service; the
     * service then gets this playlist and a start intent carrying the index, and a started service
     * keeps running after this activity unbinds. Clearing trackTitleView lets the next
     * updatePlaybackUi write the new now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3; 
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            // The bind reuses the play intent; once it connects, the connection callback refreshes
            // the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only also reports false.
     */
    private static boolean isExternalStorageMounted() {

    /* Checks if external storage is available for read and write */
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameResId);
    }

    /**
     * Also remembers the text in statusText, which is saved with the instance state and compared
     * against the no_track string by the audio receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use and skips the write when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
     * intent starts, and is written under the same file name that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.action.SAVE", null,
                this, Radio257540_PlaylistManager.class);
        saveIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257540_playlist.json");
        Radio257540_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * it, so the ringtone option is not hidden in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state; the audio
     * receiver and updatePlaybackUi ignore the service otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause ends up visible: pause only while the service plays this
     * activity's playlist, play in every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless the service holds this playlist. With a track loaded it shows the
     * position, "0:00" when the service reports -1, and starts the one-second progress loop while
     * playing; without one it resets the time. The title is taken from the service only while
     * trackTitleView is null.
     */
    void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Needs the time view to exist, and forces it visible after stopping so a blink cannot leave
     * the time hidden.
     */
    private void stopBlinking() {
        if ((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar on first use, then zeroes both it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Handles the audio service's local broadcasts, but only while the service holds this
     * playlist; every other broadcast is dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // If it's not the current playlist, we don't care
                return;
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // On stop the title is blanked unless it already shows the no_track text,
                    // which is left in place.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new now-playing text and the pause button and resets the
                    // position display before any position arrives.
                    case Preparing: {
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
                    default: {
                        break;
                    }
                }
                // Every state change redraws all rows so they pick up the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only when it has been found; the time text is updated
                // either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text that arrives while the service is
                // stopped is blanked unless the title already shows no_track. For example, with
                // the title showing "Song A" and the service stopped, a new text "Song B" clears
                // the title instead of showing it.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) && (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress shown
     * while fetching. showDialog creates each once and calls onPrepareDialog before every show, so
     * their content is filled there; removeDialog discards one so the next showDialog builds it
     * anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Inflated without a parent because the AlertDialog supplies the container; the
                // view is kept in trackInfoView for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog, so a later request creates and prepares a fresh one; with no
                // task running this handler changes nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the view; for dialog 3 it starts the fetch
     * for pendingItem, choosing a stream, asset or remote task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // For artist, album, year, stream status and description alike, the heading,
                // divider line and text appear only when the value is non-empty and are removed
                // from the layout otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the pending layout; before the
                            // description is measured the ScrollView has no room to reach the
                            // saved offset.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem ai = pendingItem;
                // With no item to fetch the progress dialog is removed, posted rather than done
                // immediately because the dialog is being prepared for display at this moment.
                if (ai == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    if (ai.type.isLiveStream()) {
                        // Live stream: fetch the server's status page unless it failed before
                        if (!differsFromLastHtml(ai.uri)) {
                            showTrackInfo(ai, StreamMetadata.empty());
                        } else {
                            pendingItem = ai;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(ai, metadata);
                                }
                            };
                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // handler can stop it; its listener ends in showTrackInfo.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { ai.uri });
                        }
                    } else {
                        // Files report title, album, artist and year through the four-string
                        // callback.
                        pendingItem = ai;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                    final String artist, final String year) {
                                // The dialog swap is posted through handler so it runs on the UI
                                // thread whatever thread delivers the callback; stream status is
                                // left blank and the description comes from the playlist item.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ai.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (ai.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when it is set:
                                // folder "audio" and URI "track.mp3" open "audio/track.mp3", while
                                // a null or empty folder leaves the URI unchanged.
                                String fullPath = ai.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fullPath = folder + "/" + fullPath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still opens with the
                                // item's own title and description and no stream data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(ai, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read from its
                            // URI as a remote file.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { ai.uri });
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Ends a stream fetch: clears the running task and pending item, then on the UI thread swaps
     * the progress dialog for the info dialog filled from the item and metadata, starting at the
     * top of the description.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Metadata identical to StreamMetadata.empty() counts as none. With metadata, a non-empty song
     * title goes under the item title after two line separators, so "Radio" and "Tune" give
     * "Radio", a blank line, then "Tune"; the status block lists online state, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + newline + newline + metadata.getSongTitle() : item.title;
            // A non-zero status reads as online. The status lines are joined with the
            // platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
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

    private boolean differsFromLastHtml(String url) {
        // True only for a non-null URI that differs from lastFailedStreamUri. A null URI is treated like
        // the last failed one and skips the fetch.
        return ((url != null) && (!url.equals(lastFailedStreamUri)));
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on storage and
     * with what the audio service is doing, and returns whether any record changed so
     * onPostExecute can redraw the list. host must be set before execute, because the background
     * pass reads every service and the playlist through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257540 host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without both a playlist and a cache service nothing is checked and false is
            // returned.
            if ((host.playlist != null) && (host.cacheService != null)) {
                // Get current settings, so that if they change while this loop is being
                // executed, we still update the status properly.
                boolean storageMounted = isExternalStorageMounted();
                // anyIsQueued holds whether the network is connected; queued items below start
                // downloading only when it is true.
                boolean anyIsQueued = NetworkState.isConnected();
                if (host.audioService != null) {
                    changed = false;
                    // When the service holds another playlist, servicePlaying is false, current is
                    // AudioItem.empty(), and the status update for the playing item below is
                    // skipped.
                    boolean servicePlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem current = servicePlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it between items.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (host.cacheService.isCached(key)) {
                                CacheItem ci = host.cacheService.getItem(key);
                                if (ci.flagged) {
                                    // Drop the keep flag unless the cached file is still there
                                    boolean exists = storageMounted && (host.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(host.cacheService.getItemPath(ci.fileName))).exists();
                                    if (!exists) {
                                        host.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Keep it if the cached file exists, otherwise reset its state
                                    boolean exists = storageMounted && (host.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(host.cacheService.getItemPath(ci.fileName))).exists();
                                    if (exists) {
                                        // Flag for retention (keep indefinitely)
                                        host.cacheService.setItemFlag(key, true);
                                    } else {
                                        host.cacheService.setItemStatus(key,
                                            CacheItem.CacheState.NONE);
                                    }
                                    // Either outcome counts as a change, since a flag or a status
                                    // was written.
                                    changed = true;
                                }

                                CacheItem.CacheState status = ci.state;
                                // A queued download is started through downloadDefault only while
                                // connected and only for downloadable, non-live items.
                                if (anyIsQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadDefault(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!servicePlaying || !isCurrent)) {
                                    // Stop playing this item
                                    host.cacheService.setItemStatus(key,
                                        CacheItem.CacheState.STOPPED);
                                    // A record still marked playing or streaming is set to STOPPED
                                    // when the service is not playing that item on this playlist.
                                    changed = true;
                                }
                            }
                            // If we're playing this item, update the status
                            if (servicePlaying && isCurrent) {
                                // The playing item's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and in any other
                                // state continue leaves it untouched.
                                CacheItem.CacheState newStatus;
                                if (host.audioService.isPlaying()) {
                                    newStatus = host.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                } else if (host.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                host.cacheService.setItemStatus(key, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; playback states are not
                    // touched.
                    changed = false;
                    int count = host.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (host.cacheService.isCached(key)) {
                                CacheItem ci = host.cacheService.getItem(key);
                                if (ci.flagged) {
                                    // Drop the keep flag unless the cached file is still there
                                    boolean exists = storageMounted && (host.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(host.cacheService.getItemPath(ci.fileName))).exists();
                                    if (!exists) {
                                        host.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageMounted && (host.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(host.cacheService.getItemPath(ci.fileName))).exists();
                                    if (exists) {
                                        // Flag for retention (keep indefinitely)
                                        host.cacheService.setItemFlag(key, true);
                                    } else {
                                        host.cacheService.setItemStatus(key,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return changed;
        }

        /**
         * The redraw is skipped when the task was cancelled or nothing changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && (host.playlistView != null)) {
                RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity-private getPreferences file that stores the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // Writing system settings needs an explicit grant only from Android 6 (Marshmallow) on
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Request 50 is the write-settings screen opened by ensureWriteSettingsPermission. Its result
     * code is ignored and the permission is checked directly; when it is granted and a request is
     * still pending, the flow continues with the storage-permission step using the stored code and
     * row.
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {
        if (request == 50) {
            // Check to see if permission was granted
            if (canWriteSettings()) {
                // Permission is granted.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Permission denied. Nothing to do.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(request, response, data);
    }

    /**
     * Asks the user to allow writing system settings; OK opens the system screen for this package
     * under request code 50 and onActivityResult resumes from there, while Cancel or dismissal
     * drops the pending request.
     */
    private void ensureWriteSettingsPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData
                            (Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Don't need to do anything for No button
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Don't need to do anything for canceled dialog
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel, so it tells them apart by its which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l,
            DialogInterface.OnCancelListener c) {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(message);
        b.setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c).create().show();
    }

    /**
     * Share is pinned to the action bar only when shareOnActionBar is set and removed otherwise;
     * refresh is kept only when needRefreshAction is set, and a spinner requested earlier is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view; without a menu item yet it
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any spinner still waiting for the menu.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * The info dialog's scroll offset is captured only while it is showing, and pendingItem only
     * when a fetch is under way; onCreate falls back to 0 and null for them.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastFailedStreamUri);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    out.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressPending);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Precedence: a saved PLAYLIST_MODE preference, then the activity's playlist, then the
     * service's, then SEQUENTIAL. A saved name must match a Playlist.ShuffleMode constant, because
     * valueOf throws otherwise.
     */
    private Playlist.ShuffleMode currentPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Context-menu items carry the playlist row as their item id and the action as their group id;
     * an id of -1 is left to the superclass. Groups 1, 2 and 3 first secure the write-settings
     * permission and then the storage permission before setting a ringtone, notification or alarm
     * sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    // If we can write to system settings, proceed. Otherwise, prompt for it.
                    if (canWriteSettings()) {
                        // Writing settings is already allowed, so only the storage permission
                        // remains.
                        ensureStoragePermissionThenSet(1, position);
                    } else {
                        ensureWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, position);
                    } else {
                        ensureWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, position);
                    } else {
                        ensureWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    // Sharing sends plain text built by describeTrack, falling back to a
                    // listening_to line with the station name when that text is empty; a missing
                    // playlist or row shows a toast instead.
                    Intent i = null;
                    int errorMessageId = -1;
                    if (playlist == null) {
                        errorMessageId = R.string.error_no_playlist;
                    } else {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String s = describeTrack(ai);
                            if (s.length() == 0) {
                                String radioName = StationNames.getName(this, stationId);
                                s = getString(R.string.listening_to, radioName);
                            }
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    if (errorMessageId != -1) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    } else if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // The item is stored before dialog 3 opens because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                break;
            }
            case 16: {
                // Pause the track
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop are sent only when the service holds this playlist and this
                    // row is its current index; otherwise the selection has no effect.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop the track
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Remove from cache
                if ((audioService != null) && (playlist != null)) {
                    // Removing a cached entry sets its recorded size to 0, stopping playback first
                    // when this row is the one playing; the list is redrawn only when the cache
                    // service was reachable.
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // If we're playing this, stop it, then remove it from the cache
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete from storage
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes as an intent to
                        // AudioCacheService through the application context; otherwise it is
                        // called directly.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 11: {
                // Download and play once the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped.
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        // Not a cacheable file, do nothing
                    } else {
                        // Builds the play intent handed to the cache service for when the download
                        // finishes: it names the row, player type, playlist id, manager action
                        // prefix and title, and carries a PendingIntent that reloads the saved
                        // playlist. Fresh request codes from IdGenerator keep these PendingIntents
                        // distinct, since with flags 0 an equal intent under the same request code
                        // returns the existing PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String currentTitle = null;
                        if (audioItem != null) {
                            currentTitle = audioItem.title;
                        }
                        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null,
                            this, AudioService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257540_PlaylistManager.getActionPrefix());
                        if ((currentTitle != null) && (!currentTitle.isEmpty())) {
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE",
                                currentTitle);
                        }

                        Intent loadIntent = Radio257540_PlaylistManager.createLoadIntent(this,
                            "Radio257540_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);
                        PendingIntent kickoffIntent = PendingIntent.getService(this,
                            requestCode, intent, 0);
                        if (kickoffIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent asks AudioCacheService to download with the autoplay flag
                            // and kickoffIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, kickoffIntent);
                            } else {
                                Intent dlIntent = new Intent(
                                        "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                    audioItem.uri);
                                dlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                    kickoffIntent);
                                startService(dlIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download with background default settings
                if (playlist != null) {
                    // Downloads with the cache service's default settings and no autoplay, by
                    // direct call when bound or by intent otherwise.
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        // Not a cacheable file, do nothing
                    } else if (cacheService == null) {
                        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.downloadDefault(audioItem.uri);
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache service; without it the selection does
                        // nothing.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play or Resume track
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above returns true so the selection is not passed on.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle items leave handled false, so the superclass also receives them; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the list position before re-expanding so refreshPlaylistView can scroll
                // back to it when the rebuilt list arrives.
                saveScrollPosition();
                startPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop the track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Shared text prefers the service's now-playing text, skipped when it is the
                // no_track text, plus the URI of a remote current item; then the playlist's
                // current item; then a listening_to line with the station name.
                String detail = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        detail = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && ai.isRemote()) {
                        detail = detail + (detail.length() > 0 ? " " : "") + ai.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    detail = describeTrack(playlist.getCurrentItem());
                }
                String text = detail.length() != 0 ? detail :
                        getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row and the playlist's state whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Only expandable playlists react: an EXPANDED status triggers a fresh expansion, a SAVED
     * status a reload with the 24-hour age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257540_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds and unregisters the receivers. The cached title view and seek bar are dropped
     * so the next start looks them up again, and the refresh spinner is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257540_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Refreshes the player type from preferences, binds the audio service with a START intent
     * unless a bind exists or is pending, and registers each receiver only if it is not already
     * registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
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
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Binding completes asynchronously, so right after a new bind this finds no service and
        // does nothing; the connection callback then refreshes the UI.
        updatePlaybackUi();
    }

    /**
     * Set when the activity hands over state for a configuration change; the next onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first completely visible row, 0 when none is, along with the playlist's playback
     * state name and current index; commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save the current position in the list
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Each entry uses the row position as its item id so onContextItemSelected can find the row;
     * group 6 is track info, 1 ringtone (only with telephony), 2 notification sound, 3 alarm sound
     * and 4 share. Invalid rows get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                    position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other row is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        switch (id) {
            // Play hands the service this playlist and starts the playlist's current index, or 0
            // without a playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local playlist's cursor moves and the list is redrawn.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // currentPlaybackMode, not only the playlist's field.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, saves it under PLAYLIST_MODE where currentPlaybackMode looks first, and shows the
     * text as a toast when given; menu callers pass null and show nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPl = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPl != null) {
            currentPl.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sends the mode to the service, sets it on the activity's playlist and saves it under
     * REPEAT_MODE; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Creates the shared toast on first use, then only replaces its text and shows it again.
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

    /**
     * Last text put in the track title; saved with the instance state.
     */
    private String statusText;
    /**
     * Looked up lazily by resetSeekBar and cleared in onStop; other code skips seek-bar updates
     * while it is null.
     */
    private SeekBar seekBar;

    /**
     * Creates the adapter on the first call, with this activity as its listeners and the station's
     * row layout, and afterwards only swaps its playlist; the saved scroll position is then
     * applied. With a connected service, a pending auto-play row or refreshOnStart starts playback
     * only if the service is stopped, or paused on a different playlist, so playback already
     * running is left alone. autoPlayIndex is consumed either way.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            int rowResId = R.layout.audio_list_row_radio257540;
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, rowResId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (refreshOnStart) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshOnStart = false;
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist listOnService = audioService.getPlaylist();
            if (listOnService != null) {
                Playlist.ensureInitialized();
                // matches and isSameAs are separate checks. When the service's list already matches
                // this activity's playlist, only the player state below is copied. The index
                // search runs only when the new list isSameAs the one the service holds.
                if (!listOnService.matches(playlist)) {
                    if (!listOnService.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's own index is -1 or points at a different item from the
                    // one it is playing, the playing item is looked up in the new list by equality
                    // and then by URI; a playing item found by URI at row 4 makes 4 the new list's
                    // current index, and an index still -1 leaves the new list's cursor alone.
                    int index = listOnService.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(
                            listOnService.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied onto the new list whenever the service
                // had a list, even when no index was searched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up with the new list in every case except the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies manager results. After a load or expansion the new list replaces playlist with
     * repeat reset to OFF and shuffle from currentPlaybackMode, goes to the service through
     * syncServicePlaylist and into the adapter. A failed load starts an expansion, and an
     * expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service had no playlist or
                // held the previous one, in which case it is given the new list again below.
                boolean playlistMatches = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                Playlist list = Radio257540_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only a load writes the list back at once; an expansion relies on the
                    // SAVE_AFTER_EXPANDING request sent by startPlaylistExpand.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so build it again
                startPlaylistExpand();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistMatches = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                Playlist list = Radio257540_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing when playlist is saved
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes a new playlist, built with the station's id and modes but without resource arrays,
     * through setCurrentPlaylist, then asks the manager through the application context to expand
     * it from the four resource arrays, save it to the JSON file and announce PLAYLIST_EXPANDED;
     * the refresh spinner runs until that or an error broadcast arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257540.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio257540_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Radio257540/radio_playlist_1579";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = currentPlaybackMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = this.getClass().getName();
        Radio257540_PlaylistManager.setCurrentPlaylist(pe.build());

        int filesResId = R.array.Radio257540_track_files;
        int titlesResId = R.array.Radio257540_track_titles;
        int descriptionsResId = R.array.Radio257540_track_descriptions;
        int trackTypesResId = R.array.Radio257540_track_types;
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257540_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }
}
