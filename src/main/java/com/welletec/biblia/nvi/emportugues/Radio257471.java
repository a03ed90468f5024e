/*
 * Drives a radio playlist screen. It shows a Playlist in a RecyclerView, sends play, pause, stop
 * and track requests to a bound AudioService as startService intents, and follows the service's
 * state through local broadcasts. The playlist is either built at once from four string-array
 * resources or, when those resources mark it expandable, loaded or expanded by the
 * Radio257471_PlaylistManager service, which hands it over through its static current playlist and
 * announces the result by broadcast. onStart binds the audio service and registers three
 * receivers, and onStop saves, unbinds and unregisters them; the fields audioService, playlist and
 * the lazily found views are shared by every callback in between. Track details come from
 * background tasks whose results are posted to the handler and shown in managed dialogs, and
 * set-as-sound actions pass through a write-settings screen and a storage permission request, with
 * pendingRequestCode and pendingItemId carrying the request across both.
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
 * The activity is its own listener: the transport buttons call onClick, while PlaylistAdapter rows
 * call onItemClick and onCreateItemContextMenu. Adapter positions are used directly as playlist
 * indices throughout.
 */
public class Radio257471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These are managed-dialog ids for showDialog and removeDialog. onCreateDialog builds each
     * dialog once, and onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * This is the request code for the system write-settings screen started by
     * startActivityForResult; onActivityResult matches it and resumes the pending set-as-sound
     * request.
     */
    private static final int REQUEST_WRITE_PERMISSIONS = 50;

    /**
     * Each of these codes names the kind of sound and is also used as the permission request code.
     * That lets onRequestPermissionsResult tell ringtone, notification and alarm apart without any
     * other state.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * These are context-menu group ids. Each menu entry uses one of them as its group and the row
     * position as its item id, and onContextItemSelected decodes both.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_AS_PLAYLIST = 14;
    private static final int MENU_PLAY_AS_PODCAST = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_STOP_AND_DELETE_TRACK = 18;
    private static final int MENU_DELETE = 19;

    private static boolean sInitialized = true;

    /**
     * A single static checker shared by all instances; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the main color from the last toolbar swatch; onToolbarSwatchReady applies it as the
     * control bar background.
     */
    private int swatchColor;
    /**
     * Holds the last text passed to setTrackTitle, even if no title view was found. It is saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared only in onDestroy, so the reference is kept across
     * the unbind in onStop. Nearly every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered; the null checks in onStart and onStop keep registration and
     * unregistration paired one to one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service connection. When audioCacheService is null, the download and delete
     * menu actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Registered for the ringtone service's result and error broadcasts between onStart and
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private Radio257471.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the track info dialog's content. They are filled before
     * showDialog(DIALOG_TRACK_INFO), so onPrepareDialog can rebuild the dialog after the activity
     * is recreated from saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose details are being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read in onPrepareDialog, cleared when a result
     * arrives or the fetch is cancelled, and saved as a Parcelable so a rotation can resume the
     * fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details task, if any. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream URI that isNewHtml treats as not worth querying. It is volatile, is saved and
     * restored through instance state, and is compared by string equality.
     */
    volatile String lastFailedStreamUri;

    /**
     * Tells whether the playlist comes from the playlist manager. If true, onStop saves it and
     * onRestart reloads or re-expands it; if false, onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service and playlist are both available. It is reset in
     * onCreate and cleared after the one attempt.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu is not built yet or the item was removed.
     * showRefreshAction and hideRefreshAction swap a progress view onto it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu applies it, and the value survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and a saved
     * true value makes onCreate request a fresh playlist load with no maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The activity's current playlist. It may be replaced by the service's own instance when the
     * two are the same playlist, so index changes made by the service show up here.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener pendingInfoRequest;

    /**
     * The views are found lazily by id. trackTitleView and seekBar are nulled in onStop and
     * playTrack so the next use looks them up again, and a null trackTitleView also makes
     * updateNowPlayingUi rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until set. It is passed to StationNames.getName for the share text.
     */
    int currentRadioId = -1;

    /**
     * -1 means no request is waiting. These values carry a set-as-sound request through the
     * permission dialog, the system permission prompt and the write-settings screen; every exit
     * path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * These are initial color values; applyThemeColor replaces accentColor and toolbarColor.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;

    /**
     * bindRequested blocks a second bindService while a bind is in flight. onStop resets both
     * flags after unbinding so the next onStart binds again.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags control which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on their selection. shareActionEnabled decides whether the share
     * item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * The blink phase. Each blinker tick shows the time view when this is true and then flips it.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so results from background tasks can be posted here to touch
     * dialogs and views on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever
     * of the service connection or refreshPlaylistView first has both service and playlist
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the service's whenever a bind completes, then
     * carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Takes the service instance held by the binder's serviceRef; the binder must be a
            // ServiceBinder, or the cast throws.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            audioServiceBound = true;

            // The UI is refreshed before reconciling playlists, so the buttons and time reflect
            // the service even when the playlist step below changes nothing.
            updateNowPlayingUi();

            // Fix case where calling activity was restarted
            // while Paused
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no playlist or an empty one, it takes this activity's playlist
            // with auto-play off. If the service has a different, non-empty playlist, that
            // playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance, so the current index and playback state shown match
                    // what is playing, and the adapter is pointed at that instance too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) (playlistView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested track from the intent wins over the generic pending auto-play, and
                // either is used only once. Unlike refreshPlaylistView, this path does not check
                // whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect it records the cache service and points it at its cache files; on disconnect it
     * clears the bound flag and the pending info request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current file is set before the load call, so the load happens with that file
            // already selected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257471_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Drops the info request that was waiting on this connection, since that connection no
            // longer exists.
            cacheBound = false;
            pendingInfoRequest = null;
        }
    };

    // Toggles the elapsed time text on and off
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Blinker runs this repeatedly while the player is paused. Each run sets the time
            // view's visibility from timeVisible and then inverts it, so the elapsed time flashes.
            // Nothing happens while the view is still unknown.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 is shown as
     * "0:00".
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // A position of -1 is also passed to setProgress as is; only the text is
                    // replaced by "0:00".
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling is posted on the view, so the callbacks run on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // No seekbar: only the time text is updated and
                    // polled every second
                    int time = audioService.getPosition();
                    // The branch without a seek bar updates only the time text, using the same -1
                    // rule and the same one-second rescheduling.
                    if (time != -1) {
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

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
        return getString(R.string.Radio257471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Names of the parent activity classes, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the event key; for example "Radio".toLowerCase() gives "radio", and appending
     * "_event" yields "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The order of steps matters. The views must exist before state is restored, because restoring
     * may call setTrackTitle. The playlist decision needs the restored flags, because
     * showingTrackInfo and haveSavedInfo choose the load's maximum age. The theme colors are
     * applied last, once the inflated controls can be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used both to receive service updates and to register the receivers
        // in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257471_activity_title);

        // Swaps the music_controls stub for the radio_controls layout. With NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout; the stub is hidden if inflation
        // returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID stops the stub from overriding the inflated root's id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each transport button is looked up only if not yet known, and only buttons that exist
        // get this activity as their click listener.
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

        // The recycler gets a linear layout manager; saveScrollPosition and restoreScrollPosition
        // read and set its first row.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True when the saved state shows the info dialog was open or a details fetch was in
        // progress. In that case the playlist load below is asked for with a maximum age of 0
        // instead of a day.
        boolean haveSavedInfo;

        // Restores the fields written in onSaveInstanceState under the same keys; a missing key
        // gives null, false or 0.
        if (savedInstanceState != null) {
            haveSavedInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveSavedInfo;
            // The key string is used exactly as onSaveInstanceState writes it.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveSavedInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is pushed back to the view at once, so the control bar does not show
            // stale text before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveSavedInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which means no requested track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before the playlist is set up, so a stale true value cannot start track 0
        // unasked.
        autoPlayPending = false;

        // When the manager is idle, this activity starts the work. An expandable playlist is
        // requested from the manager, and a fixed one is built here at once. When the manager is
        // busy, the result arrives later by a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Radio257471_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257471_track_types, R.array.Radio257471_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a fresh start accepts a saved playlist up to a day old.
                // With an info dialog involved, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !haveSavedInfo) ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // The non-expandable path builds the playlist from the track file, title,
                // description and type arrays, using the same id as expandPlaylist, repeat off and
                // the saved shuffle mode, and shows it straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257471/radio_playlist_1535";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257471_track_files, R.array.Radio257471_track_titles, R.array.Radio257471_track_descriptions, R.array.Radio257471_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // This also handles a pending auto-play if the service is already bound.
                refreshPlaylistView();
            }

        } else {
            // PlaylistManager has a playlist loaded or being loaded

            if (savedInstanceState == null) {
                // Activity was not being reconstructed
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257471_track_types, R.array.Radio257471_track_files);
            }

            // While the manager is busy and the activity is fresh, both refresh flags are set from
            // the resources; after recreation they keep their restored values. The spinner is
            // shown only while an expansion is still running.
            if (Radio257471_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation; it stays -1 if there is no default display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes every field that onCreate reads back, under the same keys, so a recreated activity
     * can rebuild the title, the refresh spinner and an open or pending info dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate then reads null for it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroll position to keep the same scroll location
        // when reconstructing the activity
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is saved only while the dialog is showing. Otherwise the key is
            // absent and onCreate falls back to 0.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved even when no dialog is open, so a later onPrepareDialog after
        // recreation has the last values.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once per start and registers the three receivers that keep the
     * screen in step with the service, the ringtone service and the playlist manager.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so repeated starts before the connection arrives do not stack
        // binds. BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            // The player type extra is given the value 3, the same value the code assigns to
            // audioService.playerType elsewhere.
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Only these five actions in the default category reach the receiver; TRACK_CHANGED is
        // among them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio257471.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's success and error actions.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio257471.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // These actions carry the playlist manager's load, save, expand and error results back to
        // this screen.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio257471.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes from whatever service reference is already held; the connection callback
        // refreshes again once the bind completes.
        updateNowPlayingUi();

    }

    /**
     * Undoes onStart in reverse: it saves, cancels background work, unbinds, unregisters, then
     * drops cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved here, but not while the manager is already saving or
        // expanding, so no second save starts during that work.
        if (playlistExpandable && !Radio257471_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true allows the running task to be interrupted; the loop in
        // doInBackground also checks isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again; audioService itself is kept.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled, so the onStart checks register it afresh next
        // time.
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

        // Nulling these forces a fresh lookup after restart, and a null trackTitleView makes
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and progressWhenReady; needRefreshAction stays as it was.
        hideRefreshAction();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration-change retain is under way; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The details task is cancelled before super.onDestroy, so a late result does not try to show
     * a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Dropping the pending item and service reference here is the only place audioService is
        // cleared.
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reloads the ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the options menu from radio_list_options_menu, then removes or adjusts the share and
     * refresh items according to the flags, before passing to the base class's three-argument
     * variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is always shown as an action with the share icon; otherwise the item
        // is removed.
        if (shareActionEnabled) {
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

        // Keeps the refresh item only when needed. A spinner requested before the menu existed is
        // applied now through showRefreshAction, which then clears progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's variant taking the inflater, the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items that are not marked processed fall through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // The repeat items count as handled only when a playlist exists. The shuffle items never
        // set processed, so they also reach the base class after changing the mode.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Asks the service to stop by starting it with its stop action; the item counts as
            // handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The list position is stored before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            // Builds the share text in order: the service's now-playing text, plus the URI for a
            // remote track; failing that, the playlist's current item label; failing that, the
            // station name for currentRadioId.
            case R.id.share:
                String message = "";

                // For example, with now-playing text "Song A" and a remote track, the message is
                // the listening_to text for "Song A", followed by a space and the track URI. A
                // now-playing text equal to the no_track string is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += track.uri;
                        }
                    }
                } else {
                    // -1 from getCurrentIndex means nothing is selected, so no label is built.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                // If nothing produced text, the message falls back to the station name returned by
                // StationNames.getName for currentRadioId.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, currentRadioId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                processed = true;
                break;
        }

        // Handled items return true; everything else goes to the base class.
        return processed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * A private preferences file shared by the repeat and shuffle settings; getShuffleMode reads
     * the key that setShuffleMode writes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the saved preference, the activity's playlist, the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // The saved value is the enum constant's name() written by setShuffleMode, so valueOf maps
        // it back; a name that is not a constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // A playlist or service mode is used only when nothing was saved.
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
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The result comes
     * back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257471_PlaylistManager.class);
        // The descriptor uses the same id, source, modes and owner as the one built in onCreate,
        // so the expanded playlist counts as the same playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257471/radio_playlist_1535";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The descriptor is handed over through the manager's static current playlist before the
        // intent is sent, so it is in place when the service handles EXPAND.
        Radio257471_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257471_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257471_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257471_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257471_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257471_playlist.json");
        // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows now if the menu exists, or once onCreateOptionsMenu runs.
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist and restores the saved scroll row. Once both service
     * and playlist exist, it then consumes any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once with this activity as its listeners; later calls only swap
        // its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_radio257471));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveScrollPosition, so a refresh or reload does not jump back
        // to the top.
        restoreScrollPosition();

        // Nothing is played without both a playlist and a service; the request then waits for the
        // service connection.
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or is paused on a different
            // playlist. The request is cleared either way, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending generic auto-play there is nothing left to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            // Cleared after any attempt, whether or not the service let the track start.
            autoPlayPending = false;
        }
    }

    /**
     * Hands the current playlist to the manager through its static field and asks it to write the
     * same JSON file that LOAD reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.action.SAVE", null, this, Radio257471_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257471_playlist.json");
        // The static hand-over must come before startService, so the manager saves this playlist.
        Radio257471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's own preferences; the default
     * is 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when no position was ever saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row for restoreScrollPosition, plus the playlist's playback
     * state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION (-1) is returned when no row is fully visible, and is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this method
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age in
     * milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.action.LOAD", null, this, Radio257471_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257471_playlist.json");
        // onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True when the service's playlist is equivalent to this activity's. It does not mean audio is
     * playing, only that the service's state belongs to this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only for the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 on, writing system settings needs the user's grant; on older versions it is
     * allowed, so the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Ringtone entries and actions are refused when this returns false.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens. If the service has no playlist, the
        // new one is handed over as is; if the service has one, the new playlist first takes the
        // service's current track and playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist matches the activity's current playlist, the index
                // step is skipped and only the playback state is copied. If it matches neither
                // that nor the new playlist, the method returns and leaves the service's playlist
                // in place.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI. For example, index -1 with the current item at
                    // position 5 in the new list gives 5.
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
                    // An index that is not valid in the new playlist, such as -1, leaves the new
                    // playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state makes the adapter show the same playing or
                // paused row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The playlist is set on the service even when the index step was skipped, together
            // with the player type value 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, stores its name under
     * "REPEAT_MODE", and shows the text only if given. The options menu passes null, and the
     * repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes synchronously before the toast is shown.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // An empty or null text shows no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist object, then saves
     * its name under "PLAYLIST_MODE", which getShuffleMode reads first, so the choice persists
     * across launches.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be a different instance from the activity's, so both are
        // updated.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // The stored name round-trips through Playlist.ShuffleMode.valueOf in getShuffleMode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the title, time, poll loop and buttons, but only when the service's playlist is this
     * screen's; otherwise the controls are left untouched.
     */
    void updateNowPlayingUi() {
        // isPlaylistPlaying also checks audioService for null; the explicit check keeps the later
        // calls obviously guarded.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only when trackTitleView is null, which happens after
                // onStop or playTrack nulls it. After that, NOW_PLAYING_TEXT_CHANGED broadcasts
                // keep the title current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setCurrentTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The buttons are set from the service's playing flag even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; clicks on null views or
     * unknown ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, which can be -1 when nothing is selected. With no playlist, index 0 is sent.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 applies only when no playlist exists.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local selection moves, and the list is redrawn so the
                // highlighted row changes.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (itemId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the resolved mode, so a saved
                // preference decides which way the first tap goes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
                // reads as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Looks up the time view on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String nowPlaying) {
        statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when the service is playing and its
     * playlist is this screen's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // If a different playlist is playing, this screen shows play even though the service
        // reports playing.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the scroll row on every pause and ends the retain window started in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For an expandable playlist, returning to the screen refreshes the ad and repeats the
     * manager's last stage. An EXPANDED status triggers a new expansion; a SAVED status reloads
     * with a 24-hour age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists built from resources need no reload.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257471_PlaylistManager.readStatus(this);

            // The status is read from the manager, not from this activity's fields, so it reflects
            // work done while the screen was stopped.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Puts a progress view on the refresh item if it exists. Otherwise it sets progressWhenReady,
     * so onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshAction() {
        boolean wantProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            wantProgress = false;
        }

        // False once the spinner is really showing, so onCreateOptionsMenu does not apply it
        // twice.
        progressWhenReady = wantProgress;
    }

    /**
     * Removes the progress view and any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
     * playlist, a missing saved playlist triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles a loaded playlist: the manager's playlist is adopted with repeat OFF and the
            // saved shuffle mode, synced to the service, shown and saved again.
            if ("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one equivalent to the old playlist, meaning the new one
                // should go to the service.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio257471_PlaylistManager.getCurrentPlaylist();
                // If the manager has no current playlist, nothing changes.
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving writes the forced repeat and shuffle modes back to the file.
                    savePlaylist();
                    // Repeats the hand-over for the case where syncServicePlaylist returned early
                    // because the service's playlist differed.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // After a reload, a paused service makes the elapsed time blink again, as in
                    // the service connection.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Fix case where calling activity was restarted
                        // while Paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No fresh saved playlist was available, so one is built by expansion; its result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles an expanded playlist like a loaded one, without saving, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio257471_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257471.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum constant name and parsed with valueOf; only
                // ERROR_EXPANDING has an effect here.
                String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A string that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Selects the track locally and, when both the adapter's item and the service exist, hands the
     * playlist to the service and starts playback at that index. Otherwise only the local index
     * changes.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // Adapter positions equal playlist indices, so the same number selects the item here and
        // in the play intent.
        PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        // Auto-play is turned off before the explicit play request, so the service plays this
        // index only.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", track);
            startService(intent);

            // Nulling the title view makes the next updateNowPlayingUi write the new track's
            // title.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind, and the
            // connection callback then refreshes the UI. Otherwise the UI is refreshed now.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }

        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages.
     */
    private String getSoundTypeName(int setAsSoundTypeEnum) {
        int stringResId;
        switch (setAsSoundTypeEnum) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            // Only the three types are accepted; any other value throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + setAsSoundTypeEnum);
        }

        return getString(stringResId);
    }

    /**
     * Checks that storage is mounted, that a playlist exists, that the index is valid, and that
     * the item is not a live stream; for ringtones it also requires telephony. It then asks
     * SetRingtoneService to install the item, whose result comes back as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setAsSound(int itemId, int setAsSoundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (currentItem != null) {
                    // Live streams cannot be set as a sound, and the message names the requested
                    // sound type.
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setAsSoundType)), Toast.LENGTH_LONG).show();

                        return;
                    } else if (!hasTelephony() && setAsSoundType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs telephony, so devices without a phone radio are
                        // refused; notification and alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // The service gets the item, the playlist folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", setAsSoundType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setAsSoundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The last step before setting a sound: it needs storage write permission. The request is
     * stored first so the dialog and permission callbacks can resume it, and the request code is
     * reused as the permission request code.
     */
    private void handleSetSoundRequest(final int requestCode, int itemId) {
        // Stored before any dialog or prompt, because those callbacks read the fields later
        // instead of the arguments.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // With the permission already granted, the request runs at once and the pending fields are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // An unknown request code falls through the switch and is simply cleared.
            pendingRequestCode = -1;
            pendingItemId = -1;
        } else {
            // When the system says a rationale is due, an explanatory dialog comes first, and only
            // OK goes on to the permission prompt. Otherwise the prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, so onRequestPermissionsResult gets the
                                // same code that was stored.
                                ActivityCompat.requestPermissions(Radio257471.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                        }
                    }
                };

                // Dismissing the dialog without a button drops the request, like Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * The same listener serves both buttons, and it tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        dlgBuilder.create().show();
    }

    /**
     * Runs the stored request when the matching permission was granted. grantResults can be empty
     * if the prompt was interrupted, which counts as a denial. The pending fields are cleared in
     * every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // Only the first result is checked, because exactly one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        // Cleared after all branches, including the one passed to super, so no stale request
        // survives.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The override does not call super, so the base class's handling of this event is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs before each showDialog. The info dialog is refilled from the trackInfo fields.
     * Preparing the progress dialog also starts the background fetch for pendingTrackItem, chosen
     * by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The fetch starts here, not in onCreateDialog, so it runs every time the progress dialog
        // is shown, including after recreation.
        switch (id) {
            // The five sections follow one rule: each optional section's heading, separator line
            // and text are shown when the value is non-empty, and all three are hidden otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title text; the title row
                        // itself is never hidden.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    // The artist section is hidden entirely when there is no artist, so no empty
                    // heading is left.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position; posting makes
                            // sure it scrolls to a valid position
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posting delays the scroll until the dialog's layout has run;
                                // scrolling before layout could hit an offset beyond the content.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A null pending item means there is nothing to fetch, and the progress dialog is
                // removed.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // For live streams, stream metadata is fetched unless the URI equals
                    // lastFailedStreamUri; in that case the dialog shows with empty metadata and
                    // no query.
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastFailedStreamUri is not queried again and shows
                        // empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // StreamInfoTask reports through the listener, and showTrackInfo posts
                            // the result to the main thread.
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Non-stream items have their tag fields read by an asset or remote task,
                        // chosen by item.isAsset().
                        pendingTrackItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // The listener may run off the main thread, so the fields shared
                                // with the dialog are set inside the posted runnable.
                                final String[] results = {title, album, artist, year};
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Posted so the dialog calls happen on the handler's
                                    // main-thread loop.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (results != null && results.length >= 4) {
                                                trackInfoTitle = results[0];
                                                trackInfoAlbum = results[1];
                                                trackInfoArtist = results[2];
                                                trackInfoYear = results[3];
                                                // Shoutcast text is blank for file tracks, so that
                                                // section is hidden, and the description comes from
                                                // the item itself.
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // An asset's path is the playlist folder joined to the URI. For example,
                        // folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A null playlist counts as having no folder.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch ends without a result
                                // dialog, and only the progress dialog is removed.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are read from their URI in the background.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Removal is posted, so it runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Turns stream metadata into the info dialog's title and message, on the main thread, after
     * removing the progress dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String dialogTitle;
                    String dialogMessage;
                    // Only the exact object returned by StreamMetadata.empty() counts as empty,
                    // because the comparison is by reference; null also takes the plain branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // The title is the item's title, followed by two line separators and the
                        // song title when one is present.
                        if (metadata.getSongTitle().length() > 0) {
                            dialogTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            dialogTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The message lines, in order, are online or offline status (online when
                        // status is not 0), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        dialogMessage = sb.toString();
                    } else {
                        dialogTitle = item.title;
                        dialogMessage = "";
                    }

                    // The message goes in the shoutcast slot, so only that section shows it;
                    // artist, album and year are blanked so their sections hide.
                    trackInfoTitle = dialogTitle;
                    trackInfoShoutcast = dialogMessage;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before the dialog opens, so a save during display
                    // keeps it.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URI held in lastFailedStreamUri.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFailedStreamUri);
    }

    /**
     * Builds each managed dialog once; it is reused until removeDialog is called for its id.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated without a parent and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later save does not reopen the
                // dialog.
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog shown while track details are fetched.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch task with interruption and forgets the item; without
                // a task, cancelling only dismisses the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog discards the dialog, so the next show builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Sets accentColor from the argument or, for -1, from the toolbar theme's primary color,
     * derives toolbarColor, and tints the play, pause and stop icons and the title and time texts
     * with accentColor.
     */
    private void applyThemeColor(int requestedColor) {
        // -1 means no explicit color. If the theme has no toolbar_theme attribute (the resolved
        // style is 0), accentColor keeps its previous value.
        if (requestedColor == -1) {
            int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // The theme attribute is resolved to a style id and wrapped in a themed context to
            // read its colors.
            if (style != 0) {
                // Colors come from the toolbar theme
                requestedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
                accentColor = requestedColor;
            }
        } else {
            accentColor = requestedColor;
        }
        // toolbarColor starts as the accent and is replaced by the theme's secondary color when a
        // toolbar theme exists.
        toolbarColor = accentColor;
        int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), accentColor);
        }
        // The icons use the SRC_IN mode, which keeps each icon's shape and replaces its color with
        // the accent.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 for mainColor means no swatch, so the control bar background is left as is.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int toolbarColor) {
        // The swatch color is applied only when one was found.
        if (mainColor != -1) {
            swatchColor = mainColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }

        // The parameter toolbarColor shadows the field. If it is -1, applyThemeColor falls back to
        // the toolbar theme.
        applyThemeColor(toolbarColor);
    }

    /**
     * A tap on a row plays that row's track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. Entries are added only for a valid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry needs a non-null item; with a null item, only the generic
                // header is set.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and reads the row position from the item id. Handled groups
     * return true even when their guard blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items added with id -1, from menus other than the row menu, go straight to the base
        // class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids are the MENU constants set in onCreateItemContextMenu; unknown groups go to
        // the base class.
        int groupId = item.getGroupId();
        // The pending item is set before showDialog, because onPrepareDialog reads it to start the
        // fetch.
        if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    pendingTrackItem = currentItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else if (groupId == MENU_RINGTONE) {
            // Setting a sound first needs write-settings access. Without it, the system settings
            // screen opens, and onActivityResult resumes with handleSetSoundRequest.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    handleSetSoundRequest(REQUEST_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                }
            }
        } else if (groupId == MENU_NOTIFICATION) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    handleSetSoundRequest(REQUEST_SET_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                }
            }
        } else if (groupId == MENU_ALARM) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    handleSetSoundRequest(REQUEST_SET_ALARM, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                }
            }
        } else if (groupId == MENU_SHARE) {
            // Shares the row's formatted label, falling back to the station name when the label is
            // empty.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        String message = formatTrackLabel(currentItem);
                        // An empty label falls back to the station name for currentRadioId.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, StationNames.getName(this, currentRadioId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (groupId == MENU_PLAY_AS_PLAYLIST) {
            // Both play groups start the row's track the same way.
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        } else if (groupId == MENU_PLAY_AS_PODCAST) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        } else if (groupId == MENU_PAUSE_TRACK) {
            // Pause and stop act only when the service holds this playlist and the row is its
            // current index, so another playlist's playback is never touched.
            if (audioService != null && playlist != null) {
                boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (canPause) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        } else if (groupId == MENU_STOP_TRACK) {
            if (audioService != null && playlist != null) {
                boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (canStop) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        } else if (groupId == MENU_STOP_AND_DELETE_TRACK) {
            // Stops the row's track if it is the service's current one, then sets its cache size
            // to 0 when the cache service is bound, and redraws the list if anything changed.
            boolean doUpdate = false;
            if (audioService != null && playlist != null) {
                boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (canStop) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    // The size is zeroed only when the cache service is bound.
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    doUpdate = true;
                } else if (audioCacheService != null) {
                    // A row that is not playing still has its cache size zeroed when the cache
                    // service is bound.
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    doUpdate = true;
                }
                if (doUpdate) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == MENU_DOWNLOAD) {
            // Downloads only downloadable, non-stream items, through the bound cache service if
            // any, or else by starting AudioCacheService with the URI.
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                // Live streams and non-downloadable items are skipped without a message.
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadDefault(downloadItem.uri);
                    } else {
                        // The unbound path passes only the URI with auto-play off.
                        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        // The complete media item will be found from the URI
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if (groupId == MENU_CANCEL_DOWNLOAD) {
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
            }
        } else if (groupId == MENU_DOWNLOAD_AND_PLAY) {
            // Downloads the item and plays it when done: a PendingIntent for AudioService carries
            // the position, playlist id, manager prefix and title, plus a nested PendingIntent
            // that reloads the saved playlist.
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator. PendingIntent
                    // equality ignores extras, so a shared code could make two requests collapse
                    // into one.
                    int requestCode = IdGenerator.next();
                    Playlist autoPlaylist = playlist;
                    String autoTitle = downloadItem.title;
                    Intent autoPlayIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    if (autoPlaylist != null) {
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", autoPlaylist.id);
                    }
                    autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257471_PlaylistManager.getActionPrefix());
                    if (autoTitle != null && !autoTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", autoTitle);
                    }
                    // The load intent lets the service reload this screen's playlist file when it
                    // plays the downloaded item.
                    Intent autoLoadIntent = Radio257471_PlaylistManager.createLoadIntent(this, "Radio257471_playlist.json");
                    // The nested PendingIntent takes a second, fresh request code, so it stays
                    // distinct from the play callback.
                    autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), autoLoadIntent, 0));
                    // Flags 0 means no special PendingIntent flags are set.
                    PendingIntent autoPlayCallback = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (autoPlayCallback != null) {
                        // A bound cache service gets the callback directly; otherwise it goes in
                        // the DOWNLOAD intent with auto-play on.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false, true, autoPlayCallback);
                        } else {
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // The complete media item will be found from the URI
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoPlayCallback);
                            startService(intent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == MENU_DELETE) {
            // Deletes the item's cached file through the bound service, or through a DELETE intent
            // carrying the URI.
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(downloadItem.uri);
                    } else {
                        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        // The complete media item will be found from the URI
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", downloadItem.uri);
                        startService(intent);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Reached by every handled group, whether or not its action ran.
        return true;

    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the URI for remote
     * items, and wraps the result in the listening_to string. For example, title "T", album "A",
     * artist "R" and an empty year give "T (A, R)".
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // With only a year, the label is "T (Y)". With no album, artist or year, the label
                // is just the title, without parentheses.
                if (haveAlbum || haveArtist || haveYear) {
                    label = title + " (";
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) {
                            label += ", " + artist;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveArtist) {
                        label += artist;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                } else {
                    label = title;
                }

                // For a remote item, a space and the URI follow the label.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // Without a title, the URI alone is used, or an empty label if the URI is empty
                // too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // The label is always wrapped in the listening_to resource, even when it is empty.
        return getString(R.string.listening_to, label);
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen. Cancel or
     * dismissal drops the request, and OK continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this package, and its result arrives
                        // with REQUEST_WRITE_PERMISSIONS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI uses the app's package name as a literal.
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, REQUEST_WRITE_PERMISSIONS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);

    }

    /**
     * After the write-settings screen, access is checked again instead of relying on the result
     * code. If granted, the stored request goes on to the storage permission step; if not, it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSIONS:
                // Both pending values must be set, so a result arriving without a stored request
                // does nothing.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        handleSetSoundRequest(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast, created with empty text on first use, and ignores null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Later calls only change the text and show it again.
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
     * Mirrors service broadcasts in the controls: state changes, position, now-playing text and
     * errors. It ignores all of them unless the service's playlist is this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from playback of another playlist are ignored, so they cannot overwrite
            // this screen's controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

                // The state arrives as a PlaybackState constant name; valueOf throws
                // IllegalArgumentException for any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and a steady "0:00" with a reset seek bar,
                    // and stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position, shows play, stops the blinking with the time
                    // visible, and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The no_track text is kept, and any other title is cleared.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything from the service, which also starts the
                    // one-second poll, and keeps the time steady.
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    // No seekbar: only the time text is updated
                    int time = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string instead.
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If the service is stopped and the status is not "No track", clear the track title
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a missing message changes
                // nothing.
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the
    // files on storage and with the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads this activity's playlist and services
         * through it.
         */
        Radio257471 activity;

        /**
         * Walks the playlist until done or cancelled. Items with a missing cached file are
         * unflagged, downloaded files are flagged or reset to NONE, queued downloads restart when
         * connected, and stale PLAYING or STREAMING states become STOPPED. The current item gets
         * STREAMING, PLAYING or PAUSED. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network state are read once, before the loop, and apply to every
                // item.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                // With a service, cache states are also matched to playback; without one, only the
                // file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent is used only together with playlistPlaying, so when another
                    // playlist is playing, the item it is compared with cannot change any result.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so onStop's cancel stops the walk
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item keeps its flag only if storage is mounted and its
                                // file exists.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged item is flagged when its file
                                    // exists, and reset to NONE otherwise; either way it counts as
                                    // a change.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download restarts only when the network is connected
                                // and the item is a downloadable non-stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    // Any item still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is set from the service. Streaming wins
                            // over playing, and paused gives PAUSED.
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // The current item is left alone when the service is neither
                                    // playing nor paused.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, flags are reconciled with files the same way, and only
                    // those changes count.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and a list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
