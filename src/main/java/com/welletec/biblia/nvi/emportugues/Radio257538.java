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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and as both listeners of the
 * PlaylistAdapter; refreshList passes `this` for each role when it builds the adapter.
 */
public class Radio257538 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the deprecated showDialog API; the progress dialog starts the info lookup in
     * onPrepareDialog, and showTrackInfo later removes it and shows the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. The group selects the action and the item id carries the track
     * index, so the small values that also appear as dialog ids or request codes never clash: they
     * live in separate namespaces.
     */
    private static final int CONTEXTMENU_INFO = 6;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_PLAY_ALT = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_CLEAR = 18;
    /**
     * Values 1 to 3 line up with the request codes below, which setSoundWithPermission and
     * onRequestPermissionsResult use to tell ringtone, notification and alarm apart.
     */
    private static final int CONTEXTMENU_SET_RINGTONE = 1;
    private static final int CONTEXTMENU_SET_NOTIFICATION = 2;
    private static final int CONTEXTMENU_SET_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    /**
     * Used both as ActivityCompat permission request codes and as the selector handed to
     * setSoundWithPermission; onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; it is kept away from 1 to 3 so
     * onActivityResult can tell it from the storage-permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int CONTEXTMENU_DOWNLOAD = 11;
    private static final int CONTEXTMENU_CACHE = 12;
    private static final int CONTEXTMENU_SAVE = 13;
    private static final int CONTEXTMENU_UNCACHE = 19;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady receives a real color, that is, anything other than -1.
     */
    private int toolbarColor;
    /**
     * Last text written to the title by setTrackTitle; saved across recreation, and compared with
     * the no_track string so that a stop does not blank that text.
     */
    private String statusText;
    /**
     * Stays null until onServiceConnected runs and is cleared in onDestroy, so nearly every
     * control path checks it before use; onStop unbinds but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager; onStart creates it and onStop
     * unregisters and clears it, so restarts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions fall back to sending intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Like the other receivers, created in onStart and unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not keep touching this activity
     * after it stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. Each field is saved in onSaveInstanceState and read back
     * in onCreate, so the dialog can be refilled with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means the progress dialog is pending; it
     * is parcelled across recreation, which makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Listener callbacks act only while this is non-null, so clearing it on
     * cancel or in onDestroy makes any late result get dropped.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile so a value written on another thread is seen here; isNewHtml compares a stream URI
     * with it and skips the live-stream query on a match. Saved under the key "LastBad7Html".
     */
    volatile String lastFailedStreamUri;
    /**
     * True when Playlist.isExpandable reported a saved copy; it gates saving in onStop and
     * re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the service and the playlist are ready;
     * onServiceConnected or refreshList consumes it, whichever runs first with both available.
     */
    private boolean playPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu; null while the menu is not built or the item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu then
     * starts it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshAvailable;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; it also decides
     * whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingInfoLoader;
    /**
     * View references are looked up lazily, and onStop or playTrack set some of them to null to
     * force a fresh lookup on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station index handed to StationNames.getName for the fallback share text; -1 here.
     */
    int selectedIndex = -1;
    /**
     * The pending sound action and its track, remembered across permission dialogs and the system
     * settings round trip. -1 means nothing pending, and every outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new mode message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Fallback tint used until applyToolbarTheme takes a color from the theme or the toolbar
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; bindRequested
     * stops a second bindService while the first is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: each one gates a context menu entry or the share action, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start on launch, taken from the "AutoPlayTrack" extra; -1 means none. It takes
     * priority over playPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound audio service and reconciles its playlist with the one this activity
     * shows.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder wraps the service in serviceRef; the null checks below cover a reference
            // that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handoff; it acts only when the service is already playing
            // this activity's playlist.
            updateNowPlaying();

            // If the service is paused on this playlist at connect time, the blink timer is
            // started, as in the Paused broadcast case.
            if ((audioService != null) && isCurrentPlaylistActive()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service gets our playlist. If the service already holds the same playlist,
            // its instance is adopted so that index and state are shared. A different playlist on
            // the service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null)
                            || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // Keeps the service's player type in step with the value 3 that this
                        // activity also sends as PLAYER_TYPE in its intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // From here on, changes made through either reference, such as the
                            // current index or the shuffle mode, are seen by both the activity and
                            // the service.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Pick up the current playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Example: launched with AutoPlayTrack=2, the first connection calls
                    // playTrack(2) and clears both flags, so a later reconnect does not restart
                    // the track.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playPending = false;
                    }
                    else if (playPending) {
                        playTrack(0);
                        playPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service; on connect it selects the shared cache file and loads this
     * activity's saved cache file if one exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257538_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // A loader waiting on the cache is dropped along with the binding.
            cacheBound = false;
            pendingInfoLoader = null;
        }

    };

    // Toggles the current time display on and off
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so the blinker can tick
            // before the view is known.
            if (currentTimeView != null) {
                // Each tick applies the flag and then flips it, so visibility alternates. Callers
                // set VISIBLE right after stop().
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five service actions. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so playback started from another screen never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isCurrentPlaylistActive() == false)
                return;

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // sent when the playback state changes
                String playerState = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to be present and to name a PlaybackState; a
                // missing or unknown value throws here.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState
                        .valueOf(playerState);
                switch (serviceState) {
                // A new track is being prepared, so the title, buttons, seek bar and time are
                // reset to the start.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);// make sure it's visible
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);// set seek bar to zero
                    }

                    setCurrentTimeText("0:00");

                    break;
                }

                // updateNowPlaying also schedules progressUpdater, which keeps the time moving
                // while playback lasts.
                case Playing: {
                    updateNowPlaying();

                    updatePlayButtons(true);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);// make sure it's visible
                        }
                    }

                    break;
                }

                // A blinking time shows the pause, while the buttons go back to showing play.
                case Paused:
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }

                    break;

                // onStop nulls seekBar, so it is looked up again before being reset.
                case Stopped: {
                    // Update SeekBar
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayButtons(false);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);// make sure it's visible
                        }
                    }

                    // Example: if statusText holds the no_track string it stays on screen; if it
                    // holds a song title, the title is blanked.
                    if (statusText != null) {
                        // If an error message is set, we don't want to
                        // clear it if the icecast stream stops
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }

                    break;
                }

                default:
                    break;
                }

                // Make sure the adapter is informed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",
                            0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            // We don't want to clear the text if there's an
                            // error message that hasn't been cleared
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR"
                    .equals(action)) {
                // Setting the error message
                String error = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // We've successfully set a custom ringtone, notification
                // sound, or alarm
            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Setting a custom ringtone, notification sound, or alarm failed
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. The manager passes playlists through its static
     * getCurrentPlaylist rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before `playlist` is replaced, because it compares the service's
                // playlist with the old one: true when the service has none or is playing the old
                // list.
                boolean resume = (audioService == null ? false : ((audioService.getPlaylist() == null) || (audioService
                        .getPlaylist().isSameAs(playlist))));
                // A loaded playlist always restarts with repeat OFF and takes its shuffle mode
                // from the saved preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio257538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Must follow the assignment above, because setCurrentPlaylistOnActivity
                    // compares the service's playlist with the `playlist` field, which now holds
                    // the new list.
                    setCurrentPlaylistOnActivity(playlist);

                    refreshList();

                    // Writes the loaded list back through the manager, which also sets it as the
                    // manager's current playlist.
                    savePlaylistState();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Paused playback on this playlist resumes blinking the time, as the Paused
                    // broadcast does.
                    boolean statePaused = (audioService == null ? false
                            : audioService.getPlaybackState() == AudioService.PlaybackState.Paused);
                    if (statePaused && isCurrentPlaylistActive())
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be loaded, so the list is expanded from the resource arrays;
                // expandPlaylist asks the manager to save afterwards.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handoff as a load, without a save here because the expand request already
                // carried SAVE_AFTER_EXPANDING; the spinner stops even when no playlist came back.
                boolean resume = (audioService == null ? false : ((audioService.getPlaylist() == null) || (audioService
                        .getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio257538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setCurrentPlaylistOnActivity(playlist);

                    refreshList();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Successfully saved
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS must name a PlaylistStatus or valueOf throws; only ERROR_EXPANDING needs
                // action, which is stopping the spinner.
                String statusString = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Polls the service position and reposts itself every 1000 ms only while isPlaying is true, so
     * the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the time shows 0:00, and the seek bar
                    // clamps -1 to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the text is updated; setCurrentTimeText has just
                    // looked up currentTimeView, which the repost uses.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The central gate: false when the service or playlist is null, otherwise whether the two
     * playlists are the same by isSameAs.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist()));
    }

    /**
     * Button clicks. Pause and stop reach the service only through intents addressed to its class,
     * and clicks made before binding completes are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service even if it was playing another one,
                    // then sends PLAY with the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent active = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());

                    int trackIndex = (playlist == null ? 0 : playlist.getCurrentIndex());

                    // Make sure the track index is properly set
                    active.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                    active.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(active);

                    // Send analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pause);
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stop);
                }
                break;

            // When another playlist is active, only the local cursor moves back and the list
            // redraws; nothing starts playing.
            case R.id.prev:
                if (isCurrentPlaylistActive()) {
                    Intent prev = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The same split as previous: the service advances its own queue, otherwise the local
            // cursor advances with the MANUAL reason.
            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Reads the saved preference through getPlaylistMode, so the toggle follows the
                // stored mode even when the playlist holds a different one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle is off. Clicking now will turn it on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; with no playlist the mode
                // counts as OFF, so the first click selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    // Repeat is off. Clicking now will repeat just the current
                    // track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // This is just the current track.  Clicking now will repeat
                    // all songs.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // In this mode, repeat is on for all tracks. Clicking now
                    // will turn repeat off.
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids carry the track index and group ids carry the action, matching how
        // onCreateItemContextMenu adds them. An id of -1 goes to super.
        int id = item.getItemId ();
        // Index 0 is a valid track, so only -1 is passed straight to super.
        if (id != -1) {
            int index = id;
            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // matching info task.
                case CONTEXTMENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Set menu
                case CONTEXTMENU_SET_RINGTONE:
                    // Ringtone flow: on API 23 and later, write-settings access comes first, then
                    // the storage permission in setSoundWithPermission, and finally setAsSound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;

                case CONTEXTMENU_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;

                case CONTEXTMENU_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                        }
                    }
                    break;

                // The share text comes from the item's metadata through buildNowPlayingText and is
                // sent as a plain-text ACTION_SEND.
                case CONTEXTMENU_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String playingText = buildNowPlayingText(audioItem);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    }
                    break;

                // Both play groups start the chosen track the same way.
                case CONTEXTMENU_PLAY:
                case CONTEXTMENU_PLAY_ALT:
                    // Set as source
                    {
                        playTrack(index);

                        // Send analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case CONTEXTMENU_PAUSE:
                    // Pause acts only when the chosen row is the service's current track in this
                    // same playlist.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pause = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(pause);
                    }
                    break;

                case CONTEXTMENU_STOP:
                    // Stop follows the same rule as pause: only the current track of this
                    // playlist.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stop);
                    }
                    break;

                case CONTEXTMENU_CLEAR:
                    {
                        if ((audioService != null) && (playlist != null)) {
                            boolean ok = false;
                            // If the row is playing, playback stops first; either way the cached
                            // size drops to 0, so the row shows nothing downloaded, and the list
                            // redraws only when something changed.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                                }
                                ok = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                                ok = true;
                            }
                            if (ok) {
                                // Make sure the adapter is informed that the downloaded size has changed
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Download and play
                case CONTEXTMENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items can be fetched.
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0, a matching PendingIntent that already exists would be
                            // reused with its old extras, so distinct codes keep this track index
                            // and playlist id.
                            int initiationId = IdGenerator.next();
                            Playlist list = playlist;
                            String itemTitle = audioItem.title;

                            // Start the audio service and get it to play this file
                            Intent activate = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // Make sure the track index is set
                            activate.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                            // Make sure the appropriate player type is selected
                            activate.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                            if (list != null) {
                                activate.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", list.id);
                            }

                            activate.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257538_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                activate.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", itemTitle);
                            }

                            // A second PendingIntent that reloads the saved playlist JSON travels
                            // inside the play intent.
                            Intent intent = Radio257538_PlaylistManager.createLoadIntent(this, "Radio257538_playlist.json");
                            int loadId = IdGenerator.next();
                            PendingIntent loadIntent = PendingIntent.getService(this, loadId,
                                    intent, 0);

                            activate.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent pending = PendingIntent.getService(this, initiationId, activate, 0);

                            if (pending != null) {
                                // The play PendingIntent is handed to the cache service; the
                                // fallback path names it the AUTOPLAY_INTENT, with AUTOPLAY set to
                                // true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    // Pass the pending intent, too
                                    Intent startCache = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startCache.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    startCache.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    startCache.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pending);
                                    startService(startCache);
                                }

                                // Send analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cache
                case CONTEXTMENU_CACHE:
                    // Caches the item without playing it, either through the bound cache service
                    // or through a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                            else {
                                // Start download without playing
                                Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                            audioItem.uri);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
                                    false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Save
                case CONTEXTMENU_SAVE:
                    // Asks the cache service to cancel any download of the item's URI; without a
                    // bound cache service nothing happens.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Delete the cached copy
                case CONTEXTMENU_UNCACHE:
                    // Deletes the cached copy, either directly or through a DELETE intent when the
                    // cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                            audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to super; every handled group returns true below.
                default:
                    return (super.onContextItemSelected(item));
            }

            return true;
        }

        return (super.onContextItemSelected(item));
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257538_activity_title);

        // The stub is filled with the radio controls; NO_ID keeps the inflated root's own id
        // instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            // If we couldn't inflate the layout, make sure the container we populated is
            // invisible so we don't have a large blank space on the toolbar area
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Later methods dereference recyclerView without checks, so the layout must provide this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or an info fetch was in progress; it shortens the
        // load age below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys must match those written in onSaveInstanceState.
            lastFailedStreamUri = savedInstanceState.getString(
                    "LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            // Puts the last title or error message back on the restored screen.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playPending = false;

        // A new load or expand starts only when the manager is idle; otherwise its pending
        // broadcast delivers the playlist once the receivers are registered.
        if (!Radio257538_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is a copy of the playlist available?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257538_track_types, R.array.Radio257538_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Load from the saved copy
                loadPlaylist(((!showingTrackInfo) && (!trackInfoPending)) ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // Build a new playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses, for the same playlist.
                expander.id = "Radio257538/radio_playlist_1577";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257538_track_files,
                        R.array.Radio257538_track_titles, R.array.Radio257538_track_descriptions,
                        R.array.Radio257538_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // A resource-built playlist is used directly, with no manager round trip and no
                // save.
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // After recreation the restored flags are kept; on a first start they are worked out
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257538_track_types, R.array.Radio257538_track_files);
                refreshAvailable = playlistExpandable;
            }

            // An expansion already running should show the spinner; it is deferred if the menu
            // does not exist yet.
            if (Radio257538_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream so that the volume keys will control the stream we're playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each dialog once; the Activity caches it until removeDialog, while onPrepareDialog
     * runs on every showDialog.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
            // scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return (new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create());

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling while a task runs interrupts it and clears pendingTask, so the listener
            // drops any late result; the dialog is removed so the next request builds a new one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        // Make sure we clean up the dialog
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                } });
            return(dialog);
        }

        default:
            return (super.onCreateDialog(id));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item appears only when allowed, pinned to the toolbar with its icon.
        if (shareActionAllowed) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If a spinner was requested before the menu existed, it starts now that refreshMenuItem
        // is known.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ad loading is delayed, so add the ad to the content area here
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task; audioService is nulled so later callbacks do nothing. Unbinding
     * happens in onStop.
     */
    @Override
    public void onDestroy() {
        // Always cancel the download when the Activity's destroyed
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Context context = this;

        switch (item.getItemId()) {

        // Saves the scroll position first, since the list is rebuilt when the expansion arrives.
        case R.id.refresh: {
            saveListPosition();

            expandPlaylist();

            // Send analytics
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        }

        case R.id.goto_current_track: {
            Toast.makeText(context, R.string.no_current_track,
                Toast.LENGTH_LONG).show();

            handled = true;
            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(stop);
            }

            handled = true;
            break;
        }

        // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat items count as handled only when there is a playlist.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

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

        case R.id.share: {
            StringBuilder shareText = new StringBuilder();

            // The service's now-playing text comes first, with a remote item's URI appended.
            // Example: "Song A" on a remote item gives listening_to("Song A") followed by a space
            // and the URI.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        shareText.append(getString(R.string.listening_to, trackTitle));
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText.append(" ");
                        }
                        shareText.append(currentItem.uri);
                    }
                }
            }
            else if (playlist != null) {
                int playlistTrackIndex = playlist.getCurrentIndex();
                if (playlistTrackIndex != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    String playingText = buildNowPlayingText(currentItem);
                    shareText.append(playingText);
                }
            }

            // Falls back to naming the station through StationNames.
            if (shareText.length() == 0) {
                shareText.append(getString(R.string.listening_to, StationNames.getName(context, selectedIndex)));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText.toString());

            startActivity(share);

            handled = true;
            break;
        }

        default:
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Stores the scroll position so refreshList can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list view position
        saveListPosition();

        // Mark the current instance as not retained
        retained = false;
    }

    /**
     * Fills the cached dialogs each time showDialog runs; the getting-info case also starts the
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Each section (artist, album, year, stream data, description) is shown only when its
            // text is non-empty, and otherwise hidden along with its heading and divider.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);

                    String trackDescription = trackInfoTitle;
                    // An empty title falls back to the track_has_no_title string.
                    if ((trackDescription == null) || (trackDescription.length() == 0)) {
                            trackDescription = getString(R.string.track_has_no_title);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(trackDescription);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; a scroll before layout would have nothing to move.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        } });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            break;
        }

        // Picks the task by item type: a StreamInfoTask for live streams, an AssetTrackInfoTask
        // for bundled assets, a RemoteTrackInfoTask for other URIs.
        case DIALOG_GETTING_TRACK_INFO: {
            if (pendingItem != null) {

                // Live streams are queried only when their URI differs from lastFailedStreamUri. Otherwise
                // the info dialog opens at once with empty metadata.
                if (pendingItem.type.isLiveStream()) {
                    String url = pendingItem.uri;
                    if (isNewHtml(url)) {
                        pendingItem = pendingItem;

                        // Anonymous classes take no constructor, so setItem passes the item in;
                        // the listener needs its own copy because pendingItem is cleared before
                        // the result is shown.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            private AudioItem item;

                            @Override
                            public void onTrackInfo(StreamMetadata info) {
                                // A null pendingTask means the request was cancelled or finished,
                                // so the result is ignored.
                                if (pendingTask != null) {
                                    pendingItem = null;
                                    pendingTask = null;
                                    showTrackInfo(item, info);
                                }
                            }

                            TrackInfoTask.Listener setItem(AudioItem item) {
                                this.item = item;

                                return (this);
                            }
                        }.setItem(pendingItem);

                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        pendingTask = infoTask;

                        infoTask.execute(new String[] {pendingItem.uri});
                    }
                    else {
                        // A repeated URI skips the network query and opens the info dialog with
                        // empty metadata.
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = pendingItem;

                    AudioItem item = pendingItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        private AudioItem item;

                        @Override
                        public void onTrackInfo(StreamMetadata info) {
                            if (pendingTask != null) {
                                pendingItem = null;
                                pendingTask = null;
                                showTrackInfo(item, info);
                            }
                        }

                        TrackInfoTask.Listener setItem(AudioItem item) {
                            this.item = item;

                            return (this);
                        }
                    }.setItem(item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(listener);
                        pendingTask = infoTask;

                        try {
                            String parentPath;
                            String location = item.uri;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder == null) || ("".equals(folder))) {
                                parentPath = location;
                            }
                            else {
                                parentPath = folder + "/" + location;
                            }

                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a descriptor, which the catch below handles.
                            infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(parentPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // The removal is posted so it runs after the current showDialog call
                            // has finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    private AudioItem item;

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }

                                    Runnable setItem(AudioItem item) {
                                        this.item = item;

                                        return (this);
                                    }
                                }.setItem(item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                        pendingTask = infoTask;

                        infoTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // No track to get info for, so just close the dialog
                if (handler != null) {
                    // With no item there is nothing to fetch, so the progress dialog is closed on
                    // the next loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        });
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as from a cancelled request, or a denial does nothing; the stored
        // track index decides what is set.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-syncs with the manager's stored status: EXPANDED expands again, SAVED reloads with a
        // one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Make sure the appropriate playlist handling is active by
            // retrieving the status from the playlist manager
            PlaylistStatus status = Radio257538_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks this instance as being carried across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Once we get this, we're retained
        retained = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is parcelled so onCreate knows an info fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is up; otherwise an old offset is not
        // written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on each start, so a preference changed elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (serviceBound == false) {
            if (bindRequested == false) {
                bindRequested = true;
                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }

        // LocalBroadcastManager delivers only within this process, and the filters mirror the
        // actions the receivers check.
        if (audioServiceReceiver == null) {
            // Primary events we're interested in are those that change our
            // current playback state, like started, stopped, paused, etc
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
            // Results of setting a ringtone, notification sound or alarm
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
            // Playlist loading, saving and expanding events
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService keeps its reference across onStop, so on a restart this can refresh the
        // screen before the new binding completes.
        updateNowPlaying();
    }

    /**
     * Example: title "Hymn", artist "Choir", album "Live" gives "Hymn (Choir, Live)", and a remote
     * item adds a space and its URI. With no title the URI alone is used; null input yields
     * listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;
            }
        }

        return (getString(R.string.listening_to, nowPlaying));
    }

    /**
     * The manager's static current playlist must be set before the SAVE service starts, because
     * that is the instance it writes to the JSON file.
     */
    private void savePlaylistState() {
        // Save the currently active playlist state so we can start up cleanly when we're loaded later
        Intent save = new Intent("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.action.SAVE",
                null, this, Radio257538_PlaylistManager.class);
        save.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257538_playlist.json");
        Radio257538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Called from the task listeners; posting to the handler, which was created on the main
     * thread, keeps the dialog work on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamMetadata.empty() is compared by identity, so the shared empty instance
                    // means no stream data to show.
                    if ((info == null) || (info == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Song" give "Radio", a blank
                            // line, then "Song".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        StringBuilder data = new StringBuilder(
                            getString(info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                ;

                        trackInfoShoutcast = data.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastFailedStreamUri; while that field is
     * null, any non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && (!url.equals(lastFailedStreamUri)));
    }

    // Checks whether the cached file stored under the given key is present
    private boolean cachedFileExists(String key) {
        // A null cache service or a null or empty key counts as not present, without touching the
        // disk.
        return ((audioCacheService != null) && (key != null) && (key.length() > 0)
                && new File(audioCacheService.getItemPath(key)).exists());
    }

    // Takes over the service's current track for a freshly loaded playlist
    private void setCurrentPlaylistOnActivity(Playlist newPlaylist) {
        // Hands a freshly loaded list to the service and carries over the track the service is on,
        // so playback does not jump to a different index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Matching lists need no index work. A list that is not the same playlist makes
                // the method return, leaving the service's own list in place.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, that item is
                    // looked up in the new list by item, then by URI.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // Example: the service is on item X, which sits at index 5 in the new list, so
                    // index 5 becomes current; -1 or an out-of-range index leaves the list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state along with the index.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist state
        if (playlistExpandable) {
            if (!Radio257538_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // If this has started, make sure the cache sync task is stopped
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister and clear the receivers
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

        // The views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)  {
        // -1 means the swatch gave no background color; the text color is still applied.
        if (color != -1) {
            toolbarColor = color;

            // Set the background color for the music controls here so we pick up the color
            // change too
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Does anything only when the service plays this playlist. The title is set only when
     * trackTitleView is null, that is after playTrack or onStop reset it, so an error message
     * already showing is not overwritten.
     */
    void updateNowPlaying() {
        if ((audioService != null) && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Starts the one-second progress polling while playing.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Long click
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int moreInfoItem) {
        // Every entry uses the track index as its item id, which onContextItemSelected reads back;
        // an invalid index leaves the menu empty.
        if (playlist != null) {
            if (playlist.isValidIndex(moreInfoItem)) {
                AudioItem item = playlist.getItem(moreInfoItem);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXTMENU_INFO, moreInfoItem, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set menu
                if (ringtoneAllowed) {
                    // The ringtone entry also requires telephony hardware.
                    if (isPhoneAvailable()) {
                        menu.add(CONTEXTMENU_SET_RINGTONE, moreInfoItem, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXTMENU_SET_NOTIFICATION, moreInfoItem, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXTMENU_SET_ALARM, moreInfoItem, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXTMENU_SHARE, moreInfoItem, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Short click
    @Override
    public void onItemClick(int clickedTrack) {
        // Negative indices from the adapter are ignored.
        if (clickedTrack >= 0) {
            playTrack(clickedTrack);

            // Send analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio257538_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 asks for the toolbar theme's primary color; if the theme has none, primaryColor keeps its
     * earlier value.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            // Try to get this from the theme
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
                primaryColor = toolbarTextColor;
            }
        }
        else {
            primaryColor = toolbarTextColor;
        }

        // The color to set on highlighted text. Default to whatever our primary accent is
        secondaryColor = primaryColor;
        // If the theme defines its own accent color, go grab this
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as Wi-Fi only.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If there's no phone, the phoneType is TelephonyManager.PHONE_TYPE_NONE
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime write-settings permission exists, so writing counts as allowed.
        boolean canWriteSettings = (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);

        return (canWriteSettings);
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package;
     * onActivityResult resumes under REQUEST_WRITE_SETTINGS. Negative or cancel resets the stored
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int identifier) {
                    switch (identifier) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            }
                            break;
                        default:
                            // Reset
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                   // Reset
                   permissionRequestCode = -1;
                   pendingTrackIndex = -1;
               }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by the identifier it receives.
     */
    private void showPermissionDialog(String permissionString,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionString)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Stores the request. If storage permission is missing, it shows a rationale dialog or
     * requests directly, and the result returns through onRequestPermissionsResult; if already
     * granted, the sound is set now.
     */
    private void setSoundWithPermission(int requestCode, int pendingIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        // If we don't have permission, go get permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int identifier) {
                            switch (identifier) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the parameter because this runs
                                    // later; the field still holds the code unless a reset
                                    // happened.
                                    ActivityCompat.requestPermissions(Radio257538.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                default:
                                    // Reset
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                       @Override
                       public void onCancel(DialogInterface dialog) {
                           // Reset
                           permissionRequestCode = -1;
                           pendingTrackIndex = -1;
                       }
                    });

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks canWriteSettings instead of resultCode, then retries with the stored request,
        // which may go on to ask for storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
            }
            else {
                // Reset
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        // Static so the background CacheSyncTask can call it.
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return (result);
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist; in every other case
        // play shows, and stop is left alone.
        boolean ok = (playing ? isCurrentPlaylistActive() : false);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ok) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ok) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is passed
     * through as given.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Request loading the playlist from the saved file
        Intent playlistLoad = new Intent("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.action.LOAD",
                null, this, Radio257538_PlaylistManager.class);
        playlistLoad.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257538_playlist.json");
        playlistLoad.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(playlistLoad);
    }

    /**
     * The manager's current playlist is set to an expander built without resources, and the
     * resource ids travel as extras; the manager saves after expanding, and EXPANDED or ERROR
     * stops the spinner.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.welletec.biblia.nvi.emportugues.Radio257538.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257538_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257538/radio_playlist_1577";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Let the playlist manager know about the current playlist configuration
        Radio257538_PlaylistManager.setCurrentPlaylist(expander.build());
        // Pass information to the playlist expander via the intent
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257538_track_files);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257538_track_titles);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257538_track_descriptions);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257538_track_types);
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257538_playlist.json");
        expand.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        startRefreshAnimation();
    }

    /**
     * If the menu item is not built yet, refreshing remembers the request; once the spinner is
     * applied, the flag is cleared.
     */
    private void startRefreshAnimation() {
        // Show that we're busy; if the menu item isn't there yet, remember to do it later
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        // Show that we're no longer busy
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Cleared even without a menu item, so a pending request is dropped too.
        refreshing = false;
    }

    private SharedPreferences getPlayerPreferences() {
        return (getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * The saved preference wins, but an unknown name throws in valueOf. Without a preference the
     * playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

        return (mode);
    }

    private void restoreListPosition() {
        // Per-activity preferences; 0 when nothing was saved.
        SharedPreferences accountPrefs = getPreferences(MODE_PRIVATE);
        if (accountPrefs != null) {
            int currentIndex = accountPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the current audio list position and player state, if applicable
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences accountPrefs = getPreferences(MODE_PRIVATE);
            if (accountPrefs != null) {
                SharedPreferences.Editor accountEditor = accountPrefs.edit();
                if (accountEditor != null) {
                    accountEditor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        accountEditor.putString("playerState", playlist.playbackState.name());
                        accountEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    accountEditor.commit();
                }
            }
        }
    }

    /**
     * Updates both the local and the service playlist, which may be different lists, and persists
     * the mode under PLAYLIST_MODE, which getPlaylistMode reads; commit writes at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences accountPrefs = getPlayerPreferences();
        if (accountPrefs != null) {
            SharedPreferences.Editor accountEditor = accountPrefs.edit();
            if (accountEditor != null) {
                accountEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                accountEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, the local list directly, and the
     * preference stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences accountPrefs = getPlayerPreferences();
        if (accountPrefs != null) {
            SharedPreferences.Editor accountEditor = accountPrefs.edit();
            if (accountEditor != null) {
                accountEditor.putString("REPEAT_MODE", repeatMode.name());
                accountEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio257538));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Pick up the current playlist
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // If the playlist is the current one and it's active, jump to the requested track
        if (playlist != null) {
            if (audioService != null) {
                // An auto-play track starts only when the service is stopped, or paused on another
                // playlist, so a paused track of this list is not restarted; the request is
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else {
                    // Don't do anything if this isn't set
                    if (!playPending) {
                        return;
                    }
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(0);
                    }
                }

                playPending = false;
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The index is set even without a service. An unbound service is bound with the play intent,
     * and the screen refreshes on connect instead of here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // Make sure the track index is set
            play.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            // Start the service
            startService(play);

            // Forces updateNowPlaying to look the title view up again and show the new text.
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the audio service
                bindRequested = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    private void setTrackTitle(String title) {
        // Remembered for restoring after recreation and for the no_track checks in the receiver.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeCode) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCode);
        }

    }

    private void setAsSound(int trackIndex, int type) {

        // Checks in order: storage mounted, playlist present, index valid, not a live stream, and
        // a phone present when the type is ringtone; then SetRingtoneService does the work and
        // reports back by broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // can't set a livestream as the ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set on Wi-Fi-only devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the ringtone...this may take a while
                        Intent ringtone = new Intent(Radio257538.this, SetRingtoneService.class);
                        ringtone.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                        ringtone.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtone.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtone);
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String result = null;

        int resource = 0;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        result = getString(resource);

        return (result);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Brings the cache service's metadata in line with the files on disk and with the player; the
     * activity field must be set before execute, since there is no constructor.
     */
    final class CacheSyncTask extends AsyncTask<Object,AudioItem,Boolean> {
        Radio257538 activity;

        @Override
        protected void onCancelled() {
            // noop
        }

        @Override
        protected final Boolean doInBackground(Object... arguments) {
            // Reads activity fields from the background thread; a cancel is checked before each
            // row.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageMounted = isExternalStorageMounted();
                boolean connectionAllowed = NetworkState.isConnected();

                // If we're actively playing a track, we should replace any references to that
                // track in the cache metadata with the actual current playing track in case
                // we're using a cached copy
                if (activity.audioService != null) {
                    boolean hasPlayerTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerTrack = (hasPlayerTrack ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem rowItem = activity.playlist.getItem(i);
                        if (rowItem != null) {
                            String trackUri = rowItem.uri;
                            boolean isPlayerTrack = rowItem.isSameAs(playerTrack);

                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A pinned entry keeps its pin only while storage is mounted with
                                // its cached file still present on disk.
                                if (cacheItem.flagged) {
                                    if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else {
                                        // Forget it--no longer cached on this device
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                //  Resume any queued downloads if we connect
                                if (connectionAllowed && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (rowItem.isDownloadable() && (!rowItem.type.isLiveStream())) {
                                        activity.audioCacheService.downloadDefault(rowItem.uri);
                                    }
                                }  else if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                    // It's marked as playing but isn't the player's track
                                    if ((!hasPlayerTrack) || (!isPlayerTrack)) {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Bring the cache state of the player's track in line with the player
                            if (hasPlayerTrack && isPlayerTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newStatus = (activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    activity.audioCacheService.setItemStatus(trackUri, newStatus);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk checks run, with the same flag rules as
                    // above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem rowItem = activity.playlist.getItem(i);
                        if (rowItem != null) {
                            String trackUri = rowItem.uri;
                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.flagged) {
                                    if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else {
                                        // Forget it--no longer cached on this device
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return (Boolean.valueOf(changed));
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list redraws only for a pass that was not cancelled and changed something.
            if (!isCancelled()) {
                if ((updated) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
