/*
 * Presents a radio playlist in a list and drives playback through a bound AudioService, while
 * downloads and cache state go through an AudioCacheService or through intents sent to it. The
 * playlist either comes straight from resource arrays in onCreate or is requested from
 * Radio257541_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field, a synced service playlist and a refreshed adapter. onStart
 * binds the player service and registers three local receivers; onStop saves, unbinds and
 * unregisters them, so broadcasts reach this screen only between those calls. The playlist field
 * is the shared state: isPlayingThisPlaylist compares it with the service's playlist, and most UI
 * updates act only when the two match.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back, so list taps and menu choices all end up in playItem
 * or onContextItemSelected.
 */
public class Radio257541 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch colour; only onToolbarSwatchReady writes it, and only when the
     * swatch is not -1.
     */
    private int swatchColor;
    /**
     * Index handed to StationNames.getName when the share text has nothing better, so -1 is what
     * that lookup receives unless something assigns it.
     */
    int stationIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257541_activity_title);
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still point at the service while no receivers are listening.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheConnection; when it is null, the cache actions in onContextItemSelected
     * fall back to startService intents that carry the same request.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync started for this screen does not outlive its
     * visible period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist this screen shows; it may be the very instance the service holds, after
     * onServiceConnected or syncPlaylist adopts it, so edits to its index or modes are seen by
     * both.
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    /**
     * True when the track type and file arrays describe a playlist that the manager must expand;
     * in that case the playlist is loaded or expanded by the manager, and onStop and onRestart
     * save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both playlist and service are ready; every consumer
     * resets it, and onCreate starts it false.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration change retains state and reset on the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was wanted before the options menu existed;
     * onCreateOptionsMenu starts the spinner when this is set, and the flag survives recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists need
     * it.
     */
    private boolean needRefreshAction;

    /**
     * pendingType and pendingIndex carry a set-as request (1 ringtone, 2 notification, 3 alarm)
     * across the permission dialog, the system permission prompt and the write-settings screen; -1
     * means nothing is pending, and every outcome resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colour for the icons and the accent; applyColor overwrites it at the end of
     * onCreate when the toolbar theme attribute resolves.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, saved and restored across recreation and compared with the
     * no-track string when playback stops.
     */
    private String statusText;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested marks a bind
     * already asked for, so onStart does not bind twice while the connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * View of the track-info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; while it is non-null, onSaveInstanceState stores it as a
     * parcelable and onCreate then treats the track-info view as showing.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNewHtml rejects, so a live stream with this uri gets no new fetch; volatile, so a
     * write made on one thread is visible when another thread reads it.
     */
    volatile String lastFailedStreamUri;
    /**
     * Strings shown by the track-info dialog; showTrackInfo fills them, onPrepareDialog hides any
     * row whose string is null or empty, and all of them survive recreation through the saved
     * state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; it also selects a
     * max age of 0 for the first load after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Each flag gates both the context-menu entry that onCreateItemContextMenu adds and the
     * matching branch of onContextItemSelected.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = false;
    private boolean showShare = false;
    /**
     * Toggled on every blink, so it stores the visibility the next blink step will apply.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is being constructed, so it posts onto the main looper; the
     * track-info listeners use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; whichever of
     * onServiceConnected and setupAdapter first finds the service and the playlist both ready
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the bind made in onStart or playItem: on connect it stores the service, refreshes
     * the now-playing views and reconciles which playlist object the service and this screen
     * share.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef reference may yield null, which is
            // why the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it only updates the views when the
            // service already holds a playlist that isSameAs this one.
            updateNowPlaying();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    // if paused, start blinking time text
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            // sync up our playlist with the service's playlist
            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no playlist (give it ours), it has an equivalent
                // one (adopt its instance so both sides share one object), or it has another one
                // (leave both untouched, and isPlayingThisPlaylist stays false).
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // service has no playlist yet, but we do
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // service has the same playlist; use its instance
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter must be pointed at the service's instance too, otherwise the
                    // list would keep showing the replaced object's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over autoPlayFirst; both are reset so that a later rebind
                // after onStop and onStart does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playItem(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it sets the service's current file to
     * "audio_cache.dat" and asks it to load "Radio257541_cache.dat", and on disconnect it drops
     * the cache listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Alternates the time text's visibility on each tick. With timeVisible starting false, the
     * first tick hides the text and sets the flag true, and the second shows it and sets it false;
     * callers that stop the blinker set VISIBLE themselves because it may stop on a hidden tick.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // blink time text next to seek bar when paused
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it reports playing, writing to the seek bar
     * when one exists and otherwise only to the time text; as soon as isPlaying is false the
     * runnable stops reposting itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as "0:00"
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The repost is tied to the view so that the runnable only runs while that
                        // view is attached.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    // must be streaming, no seek bar

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen in a fixed order: inflate the controls, find the buttons and the list,
     * restore saved state, read the auto-play extra, then either obtain the playlist or attach to
     * a load that is still running, and finally set up volume, ads and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257541_activity_title);

        // With an inflated id of View.NO_ID the ViewStub leaves the inflated root with whatever id
        // its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and lazily again in updatePlayPause, so both paths
        // share the same cached references.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout is expected to contain this RecyclerView; the later code dereferences it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys; a pending fetch item counts
        // as showing track info, which makes the playlist request below use a max age of 0.
        if (savedInstanceState != null)
        {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title through setTrackTitle also writes statusText again, so the
                // title survives further recreations.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Defaults to -1, meaning no track should start by itself.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives later as a broadcast to PlaylistManagerReceiver.
        boolean refreshing = Radio257541_PlaylistManager.isLoadingOrExpanding(this);
        if (!refreshing)
        {
            // if the playlist defines a package track list, we're expandable
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio257541_track_types, R.array.Radio257541_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // only reload the playlist if it is older than a day
                loadPlaylist(showingTrackInfo || isShowingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // else we're not expandable; generate playlist from resources

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id, modes and owner match expandPlaylist, so a playlist built from
                // resources here and one expanded by the manager are set up the same way.
                expander.id = "Radio257541/radio_playlist_1580";
                Playlist.PlaylistExpander filled = expander.withResources(this,
                    R.array.Radio257541_track_files,
                    R.array.Radio257541_track_titles,
                    R.array.Radio257541_track_descriptions,
                    R.array.Radio257541_track_types);
                // The class name serves as the owner class name in both places where playlists
                // are built.
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                // This branch gets a complete playlist at once, so the adapter is set up here; in
                // the expandable branch that happens only when the manager's broadcast arrives.
                playlist = filled.build();

                setupAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flags are computed here; after recreation they
            // already came from the bundle and are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257541_track_types, R.array.Radio257541_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Puts the refresh spinner back for an expansion that outlived the previous instance;
            // before the menu exists, startRefresh only records the request.
            if (Radio257541_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColor to take the colours from the toolbar theme; onToolbarSwatchReady
        // later calls it again with the font colour.
        applyColor(-1);
    }

    /**
     * Sets iconColor, then derives accentColor from the toolbar theme's secondary colour with
     * iconColor as the fallback argument, and tints the play, pause and stop icons and the two
     * text views. For -1 without a toolbar theme attribute, iconColor keeps its previous value;
     * SRC_IN paints the colour only where the icon has pixels.
     */
    private void applyColor(int color)
    {
        // -1 means take the color from the toolbar theme
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context toolbarThemeRes = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getPrimaryColor(toolbarThemeRes);
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }

        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarThemeRes = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(toolbarThemeRes, iconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is not older than
     * maxAgeMillis; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the
     * receiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.action.LOAD", null,
            Radio257541.this, Radio257541_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257541_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager a playlist skeleton through its static current-playlist slot, then starts
     * the EXPAND action with the resource array ids it should fill the skeleton from and the file
     * it should save to. The finished playlist arrives as PLAYLIST_EXPANDED, and the spinner runs
     * until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio257541_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257541/radio_playlist_1580";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The skeleton must be in place before startService, because the manager reads it from
        // this static slot rather than from the intent.
        Radio257541_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257541_track_files);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257541_track_titles);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257541_track_descriptions);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257541_track_types);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257541_playlist.json");

        // save after expanding
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the saved position and possibly starts auto-play. Auto-play happens only when the service
     * is stopped, or paused on a different playlist. For example, a service paused on this same
     * playlist is not restarted, though autoPlayTrack is still reset to -1.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio257541));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playItem(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playItem(0);
                }
            }
            else
            {
                // With neither auto-play request pending there is nothing to reset, so the method
                // returns early.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * On returning from the stopped state an expandable playlist is refreshed: an EXPANDED status
     * triggers a new expansion, SAVED reloads it if it is more than a day old, and any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio257541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // only reload the playlist if it is older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Named private preferences holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences,
     * which restoreListIndex uses, the file does not depend on the activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in priority order: the saved preference, then the current playlist,
     * then the service, then SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the
     * stored string names no constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, persists it synchronously with commit, and shows the message only when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter rather than its playlist field. A playlist
     * later delivered by the manager is set back to RepeatMode.OFF by PlaylistManagerReceiver
     * whatever is stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Scrolls to the first fully visible position that saveListState recorded in this activity's
     * own preferences, or to 0 when none was saved.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION, as with an empty list, is saved as 0)
     * together with the playlist's playback state name and current index; it is called from
     * onPause and before a manual refresh.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePos == RecyclerView.NO_POSITION)
            {
                visiblePos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visiblePos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());

                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Same static handoff as expandPlaylist: the manager receives the playlist through
     * setCurrentPlaylist and the file name through the SAVE intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.action.SAVE", null,
            this, Radio257541_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257541_playlist.json");
        Radio257541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a service is known, a playlist exists and the two playlists are isSameAs;
     * most UI updates and the whole AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M) writing system settings needs a permission granted on a settings screen;
     * earlier versions grant it at install, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE; setAs and the ringtone menu entry both depend on this result.
     */
    private boolean isNotPhone()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with a null or empty path; otherwise it checks that the
     * file at the cache service's item path exists.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null uri, and for the uri stored in lastFailedStreamUri.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Builds the long-press menu for one row; each entry uses the row position as its item id, so
     * onContextItemSelected reads the position back from getItemId, while the group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) selects the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isNotPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the set-as types that setAsWithPermission passed as request
     * codes. An empty result array (a cancelled request) or a denial does nothing, and pendingType
     * and pendingIndex are reset after every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int type = -1;
        switch (requestCode)
        {
        case 1:
            // if request was canceled, the results will be empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                type = RingtoneManager.TYPE_RINGTONE;
                setAs(pendingIndex, type);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAs(pendingIndex, type);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                type = RingtoneManager.TYPE_ALARM;
                setAs(pendingIndex, type);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Runs the set-as request once storage write permission is held; otherwise it stores the
     * request in pendingType and pendingIndex and asks for the permission, first showing a
     * rationale dialog when the platform says one is due. The type doubles as the permission
     * request code, so onRequestPermissionsResult can map it back.
     */
    private void setAsWithPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingType as the request code because the listener runs
                            // later, after the method's own parameters are out of reach.
                            ActivityCompat.requestPermissions(Radio257541.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps the menu types onto RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other value sets nothing, and the pending
            // fields are cleared either way.
            int mappedType = -1;
            switch (type)
            {
            case 1:
                mappedType = RingtoneManager.TYPE_RINGTONE;
                setAs(index, mappedType);
                break;
            case 2:
                mappedType = RingtoneManager.TYPE_NOTIFICATION;
                setAs(index, mappedType);
                break;
            case 3:
                mappedType = RingtoneManager.TYPE_ALARM;
                setAs(index, mappedType);
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart through the which argument, so Cancel
     * lands in the listener's default branch and clears the pending request, just as dismissing
     * the dialog does through cancelListener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then on OK opens the system screen for changing this app's
     * write-settings permission with request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:com.welletec.biblia.nvi.emportugues");
                    intent.setData(uri);
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Receives the broadcasts from SetRingtoneService that report whether a sound was set; it is
     * registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Request 50 is the write-settings screen. If access was granted and a request is still
     * pending, it goes through setAsWithPermission again, since storage permission may still be
     * missing; otherwise the request is dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                {
                    setAsWithPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and the phone-type rule for ringtones, showing a long toast and stopping at the
     * first failure. Only then does it hand the item, the playlist folder and the RingtoneManager
     * type to SetRingtoneService.
     */
    private void setAs(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Rejects only TYPE_RINGTONE, and only when isNotPhone is false, i.e. when a
        // TelephonyManager exists and reports PHONE_TYPE_NONE.
        if (!isNotPhone() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types that setAs receives from its callers; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int stringId = -1;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts, then appends the uri for
     * remote items. For example, title "Hino", artist "Coro", no album and year "1999" gives "Hino
     * (Coro, 1999)", and the remote form adds " " plus the uri. Without a title the uri alone is
     * used, and the result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem selectedItem)
    {
        String nowPlaying = "";

        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }
                nowPlaying = title;

                if (selectedItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += selectedItem.uri;
                }
            }
            else
            {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Usually called from a TrackInfoTask.Listener, possibly off the UI thread. Clearing trackInfoTask
     * and trackInfoItem first stops onSaveInstanceState from recording a fetch as still running.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog (id 3) before the info dialog (id 2) is shown,
                    // so only one of them is on screen.
                    removeDialog(3);
                    String shoutcast = "";
                    // The reference comparison skips this block for the shared empty() instance,
                    // which onPrepareDialog passes for a stream that is not fetched again.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String br = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song title; without one it is just the item title.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0
                                ? item.title + br + br + metadata.getSongTitle() : item.title);
                        int currentListeners = metadata.currentListeners;
                        int totalListeners = metadata.uniqueListeners;
                        int peakListeners = metadata.peakListeners;
                        int maxListeners = metadata.maxListeners;
                        int bitrate = metadata.bitrate;
                        boolean online = metadata.status != 0;

                        shoutcast =
                                getString(online ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + br;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                currentListeners, totalListeners) + br;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                peakListeners) + br;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                maxListeners) + br;
                        shoutcast += getString(R.string.metadata_bitrate, bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows;
                    // only title, stream statistics and description are shown for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts scrolled to the top, while a recreated one uses the
                    // offset saved in onSaveInstanceState.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped row
     * is played.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playItem(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches long-press menu choices by group id, reading the row position from the item id.
     * Play, pause and stop only reach the service when it holds this playlist and the row is its
     * current track; the cache actions (11 download and play, 12 download, 13 cancel, 18 reset
     * size, 19 delete) go through the cache service, or through intents when it is not connected.
     * Handled groups return true; unknown groups and id -1 go to super.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        case 14:
        case 15:
            playItem(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        // Cancels the download of the row's uri, but only through a connected cache service; no
        // intent fallback is sent for this action.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    String uri = audioItem.uri;

                    audioCacheService.cancelDownload(uri);
                }
            }
            break;

        // Downloads the item and then starts it. The PLAY intent is wrapped in a PendingIntent
        // that the cache fires when the download finishes; it carries the track index, the
        // playlist id and a PendingIntent that reloads the saved playlist, so the service can
        // rebuild the playlist.
        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    int requestCode = IdGenerator.next();

                    Playlist play = playlist;
                    String uri = audioItem.uri;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null,
                        this, AudioService.class);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    if (play != null)
                    {
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", play.id);
                    }
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio257541_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                    }

                    Intent load = Radio257541_PlaylistManager.createLoadIntent(this, "Radio257541_playlist.json");
                    PendingIntent refreshIntent = PendingIntent.getService(this, IdGenerator.next(), load, 0);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", refreshIntent);

                    // Request codes come from IdGenerator.next. Two PendingIntents that differ
                    // only in extras would otherwise match and, with flags 0, the existing one
                    // (with its old track index) would be returned.
                    PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPending != null)
                    {
                        if (audioCacheService != null)
                        {
                            // ask the cache to download the item
                            audioCacheService.download(uri, false, true, playPending);
                        }
                        else
                        {
                            // send the cache a request to download the item
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", playPending);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same download without the play intent, so the file is cached but nothing starts.
        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        // ask the cache to download the item
                        audioCacheService.downloadDefault(audioItem.uri);
                    }
                    else
                    {
                        // send the cache a request to download the item
                        intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        // ask the cache to clear the item
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        // send the cache a request to clear the item
                        intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        // Sets the cached size of the row's uri to 0. If this is the service's current track in
        // this playlist, playback is stopped first; the list is redrawn only when a cache service
        // was there to record the change.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean modified = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    modified = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    modified = true;
                }
                if (modified)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Set-as entries go to setAsWithPermission when settings may be written, and otherwise
        // through requestWriteSettings first; the same position and type survive the detour
        // through the pending fields.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setAsWithPermission(1, position);
                }
                else
                {
                    requestWriteSettings(1, position);
                }
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setAsWithPermission(2, position);
                }
                else
                {
                    requestWriteSettings(2, position);
                }
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setAsWithPermission(3, position);
                }
                else
                {
                    requestWriteSettings(3, position);
                }
            }
            break;

        // Shares the row's description as plain text, falling back to the station name when the
        // text is empty; missing playlists or items produce a toast and no share.
        case 4:
            if (shareEnabled)
            {
                intent = null;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        String nowPlaying = getNowPlayingText(selectedItem);
                        if (nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        // Only records the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog, which showDialog calls.
        case 6:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                {
                    this.trackInfoItem = track;

                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);

        }

        return true;
    }

    /**
     * Shows share as an action button when showShare is set and removes it otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed (startProgressWhenReady) starts here, once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave processed false, so super still receives the item after the mode is
     * set. Repeat choices count as handled only when a playlist exists, and unknown items fall
     * through to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        Intent intent;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                processed = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                processed = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                processed = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Saves the list position first, because the expanded playlist replaces the adapter's data
        // and setupAdapter then scrolls back to the saved index.
        case R.id.refresh:
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Takes the share text from the service when it has a track (its now-playing text, unless
        // that is the no-track string, plus the uri for remote items), otherwise from the
        // playlist's current item, and finally from the station name.
        case R.id.share:
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null)
            {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1)
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (nowPlaying.length() == 0)
            {
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257541.this,
                    audioService.getClass());
                startService(stopIntent);
            }
            break;

        default:
            processed = false;
            break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type preference, binds to AudioService once (BIND_AUTO_CREATE creates it if
     * needed), registers the service, ringtone and playlist-manager receivers on the local
     * broadcast manager, and refreshes the now-playing views. Each registration is guarded by a
     * null field, which onStop resets after unregistering.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent start = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
                start.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters all three receivers and stops the spinner. The
     * cached title view and seek bar are dropped so the next lookups find them again, and
     * updateNowPlaying rewrites the title because the view is null.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable)
        {
            boolean managerRequest = Radio257541_PlaylistManager.isSavingOrExpanding(this);
            if (!managerRequest)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Resetting bindRequested lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the dialog's
     * scroll view only while track info is showing; otherwise no offset is written and onCreate
     * uses its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so returning to the screen or recreating it scrolls
     * back to where the user was.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Cancels any running track-info fetch and clears the item and the service reference before
     * the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the managed dialogs: 2 is the track-info dialog, whose view is kept in trackInfoView,
     * and 3 is an indeterminate progress dialog shown while info is fetched. Cancelling the
     * progress dialog cancels the fetch and removes the dialog, so the next showDialog(3) builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear the flag, so a dismissed dialog is not saved as
                    // showing.
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, okListener)
                .setOnCancelListener(cancelListener)
                .create();
            break;

        case 3:
            ProgressDialog progressDlg = new ProgressDialog(this);
            dialog = progressDlg;
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            };
            progressDlg.setOnCancelListener(listener);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For dialog 3, starts the fetch that matches the item: stream info for live streams, asset
     * info for items inside the APK assets, remote info otherwise. Each task reports to a listener
     * that calls showTrackInfo or clears the fetch state. For dialog 2, it fills the rows from the
     * trackInfo strings and hides any row whose value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 3:
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream whose uri equals lastFailedStreamUri is not fetched again. Its dialog
                        // is shown with empty metadata instead.
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                // Error path: clears the fetch state and removes the progress
                                // dialog on the main thread, because the listener may be called
                                // from the task's thread.
                                public void error(String message)
                                {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            public void error(String message)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder when there is one:
                        // folder "audio" and uri "track1.mp3" open "audio/track1.mp3".
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;

                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item, for example when the dialog comes back without a fetch
                    // behind it, the dialog is removed; the removal is posted, so it runs after
                    // the current showDialog call has returned.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            break;

        case 2:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's layout pass has
                            // measured the text, which scrollTo needs in order to reach the saved
                            // offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        }
    }

    /**
     * Handles the control buttons. Play gives the service this playlist and starts the current
     * index (0 without a playlist). Previous and next go to the service when it holds this
     * playlist; otherwise they only move the local cursor and redraw the list. The shuffle and
     * repeat indicators cycle modes with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, Radio257541.this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, Radio257541.this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, Radio257541.this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, Radio257541.this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                        .audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
                        .audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
                }
            }
        }
    }

    /**
     * Applies the manager's answers: a loaded or expanded playlist replaces the field, has repeat
     * reset to OFF and shuffle taken from getShuffleMode, is synced into the service and given to
     * the adapter. A failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The samePlaylist test below is computed before the field is replaced, so it compares
            // the service with the old playlist. It is true when the service is bound and holds
            // either no playlist or one that isSameAs with ours. By precedence it reads as
            // !(service == null || (servicePlaylist != null && !same)).
            if ("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // hand the loaded playlist to the service unless it plays another one
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Called while the old playlist is still in the field, so without a saved
                // preference the old playlist's shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio257541_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is saved right away; the expanded branch skips this
                    // because the EXPAND request asked the manager to save after expanding.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        // samePlaylist is false when audioService is null, so this dereference
                        // only happens with a service present.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // if paused, start blinking time text
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Radio257541_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefresh();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257541.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Hands newPlaylist to the bound service and carries over the service's position. If the
         * service holds a different playlist (different isSameAs), it returns early and the
         * service keeps playing what it had. If the service holds no playlist, the new one is
         * handed over directly.
         */
        private void syncPlaylist(Playlist newPlaylist)
        {
            // Called after the field already holds newPlaylist, so matches(playlist) and
            // matches(newPlaylist) compare against the same object.
            if (audioService != null && newPlaylist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.ensureInitialized();

                    if (!servicePlaylist.matches(playlist))
                    {
                        if (!servicePlaylist.isSameAs(newPlaylist))
                        {
                            return;
                        }

                        // update the current track index to the track the service is on
                        int index = servicePlaylist.getCurrentIndex();
                        // Trusts the service playlist's index only if its item there is the item
                        // the service reports as current. Otherwise it searches the new playlist
                        // for that item, first with indexOf and then by uri; if neither finds it,
                        // or the service has no current item, the index is -1, which isValidIndex
                        // rejects, so the new playlist keeps its own index.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                index = newPlaylist.indexOf(item);
                                if (index == -1)
                                {
                                    // if not found, match by uri
                                    index = newPlaylist.indexOfUri(item.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(index))
                        {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Copies the service's playback state so the list shows the same playing,
                    // paused or stopped state the service has.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the font colour always goes to
     * applyColor, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int fontColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyColor(fontColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, dropping every one of them while the service
     * is not on this playlist. STATE_CHANGED updates the title, the time, the buttons and the
     * blinker and redraws the list; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the state extra names no
                // PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPause(true);
                    if (blinker != null && timeCurrentView != null)
                    {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPause(false);
                    if (blinker != null && timeCurrentView != null)
                    {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // Clears the title when playback stops, unless it already shows the no-track
                    // string.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Paused:
                    updatePlayPause(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayPause(true);
                    if (blinker != null && timeCurrentView != null)
                    {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A position extra that is missing reads as 0, which shows as the start of the
                    // track.
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // An incoming text is blanked while the service is stopped, so a late
                    // now-playing update does not put a title back after Stopped cleared it.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist, and play
     * otherwise; for example, playing=true while the service plays another playlist still shows
     * play.
     */
    private void updatePlayPause(boolean playing)
    {
        boolean plays = false;
        if (playing)
        {
            if (isPlayingThisPlaylist())
            {
                plays = true;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (plays)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (plays)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts an indeterminate progress view in place of the refresh icon. Without the menu item it
     * sets startProgressWhenReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefresh()
    {
        boolean progress;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progress = false;
        }
        else
        {
            // no menu item yet; start progress once the menu is created
            progress = true;
        }
        this.startProgressWhenReady = progress;
    }

    /**
     * Restores the refresh icon and cancels any deferred start, so a menu built later does not
     * show a spinner.
     */
    private void stopRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Only acts while the service holds this playlist. It sets the title just when trackTitleView
     * is null (after onStop or playItem), shows the position or "0:00", starts the one-second
     * progressUpdater while the service is playing, and syncs the play and pause buttons.
     */
    void updateNowPlaying()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the local cursor first, then asks the service to play the index, but only when the
     * adapter has an item there and a service is known. The PLAY intent doubles as the bind intent
     * when the connection is gone; otherwise the views refresh right away.
     */
    private void playItem(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                Radio257541.this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view lets updateNowPlaying write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Reuses one Toast and only changes its text; null or empty strings show nothing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the external storage, the network and
     * what the service is playing, off the UI thread. It returns true if any record changed, and
     * onPostExecute then redraws the list. The radio field must be set before execute, since
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257541 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean doneSyncing = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean hasNetworkConnection = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean serviceIsSamePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for its
                    // track, so isSameTrack below does not match this playlist's tracks to it.
                    AudioItem serviceTrack = serviceIsSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        boolean isSameTrack = track.isSameAs(serviceTrack);

                        // if the uri is cached
                        if (radio.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            // A flagged item stays flagged only with storage mounted and its
                            // file still present. A DOWNLOADED item becomes flagged under those
                            // conditions and otherwise falls back to NONE.
                            if (cacheItem.flagged) {
                                // unflag unless storage is mounted and the cached file exists
                                if (!(storageMounted && radio.cachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    doneSyncing = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doneSyncing = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED items restart their download only with a network connection
                            // and only for downloadable, non-live tracks. Items still marked
                            // PLAYING or STREAMING that are not the service's track are set to
                            // STOPPED.
                            if (hasNetworkConnection && cacheState == CacheItem.CacheState.QUEUED) {
                                // this item is queued for downloading
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    radio.audioCacheService.downloadDefault(track.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!serviceIsSamePlaylist || !isSameTrack)) {
                                // marked as playing, but the service is not playing this track
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                doneSyncing = true;
                            }
                        }

                        // if the audio service is serving the same playlist and the same track
                        if (serviceIsSamePlaylist && isSameTrack) {
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; when stopped, the loop moves on without
                            // touching its record.
                            CacheItem.CacheState state;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }

                            radio.audioCacheService.setItemStatus(uri, state);
                            doneSyncing = true;
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run, since there is no
                    // current track to compare against.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            // if the uri is cached
                            if (radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    // unflag unless storage is mounted and the cached file exists
                                    if (storageMounted && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                doneSyncing = true;
                            }
                        }
                    }
                }
            }
            return doneSyncing;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean, so a cancelled task, or one that changed
            // nothing, leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
