/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService holding cached copies of tracks. The playlist is either built directly from
 * resource arrays, or requested from Radio257509_PlaylistManager, which loads a saved JSON file or
 * expands the list and answers through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local receivers, and onStop saves, unbinds
 * and unregisters them again. AudioServiceReceiver updates the buttons, seek bar, time text and a
 * blinking time display, but returns early unless the service is playing this same playlist.
 * Context-menu and options-menu choices send intents to the services, open a track-info dialog
 * filled by background tasks, or go through a write-settings and storage-permission flow before
 * asking SetRingtoneService to use a track as a sound.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshAdapter passes this instance three times when
 * it creates the adapter.
 */
public class Radio257509 extends AndromoActivity
                                implements View.OnClickListener,
                                           PlaylistAdapter.ItemClickListener,
                                           PlaylistAdapter.ContextMenuListener {

    /*
     * Constants
     */
    private static final int RINGTONE_PERMISSION = 1;
    /**
     * The permission request codes 1 to 3 are also the context-menu group ids for ringtone,
     * notification and alarm, and the value kept in pendingPermissionGroup.
     * saveTrackWithPermission passes the group straight to requestPermissions as its request code,
     * so onRequestPermissionsResult can switch on the same constants.
     */
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;

    /**
     * These RingtoneManager type values tell SetRingtoneService which sound to set and let
     * getRingtoneTypeName pick a label; they are separate from the permission request codes above.
     */
    private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION =
            RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Dialog ids for the managed-dialog calls: DIALOG_PROGRESS is shown first and its prepare step
     * starts the info fetch, then showTrackInfo removes it and shows DIALOG_TRACK_INFO with the
     * results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Keys in the activity's own preferences (getPreferences), written by saveListState;
     * restoreScrollPosition reads LIST_INDEX_KEY to scroll the list back to the saved first
     * visible row.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_PLAYING_STATE = "playerState";
    private static final String LIST_PLAYING_TRACK = "currentTrack";

    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved in the bundle, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    String statusText;

    // Keys for saving instance state
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    /**
     * Stores playlistExpandable across recreation so onCreate can keep it when the playlist
     * manager is still busy and the value is not recomputed.
     */
    private static final String PLAYLIST_ACTION_KEY = "PlaylistIsExpandable";

    // Request code for the write settings screen
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Shared Preferences
    private static final String PREFERENCES_FILENAME =
            "com.welletec.biblia.nvi.emportugues.AudioActivity";
    /**
     * Both modes are stored as enum constant names, so getPlaybackMode can turn the shuffle value
     * back with valueOf; a stored name that matches no constant would make valueOf throw
     * IllegalArgumentException.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    // Reference to infoDialog info
    int trackInfoScrollY;
    /**
     * The track-info fields hold the text for DIALOG_TRACK_INFO. showTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate restores them, so onPrepareDialog can rebuild
     * the same dialog after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before DIALOG_PROGRESS is shown and cleared
     * when the result arrives, the fetch fails or the dialog is cancelled. Saved as a parcelable,
     * and a restored non-null value makes onCreate ask for the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it when the result comes in.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream whose uri equals this value is not queried again; onPrepareDialog shows empty
     * info for it right away. The value is volatile and survives recreation through the bundle.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. It selects loading
     * through the playlist manager rather than building the list in place, and it also gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service exist; the
     * service connection and refreshAdapter clear it after acting on it. onCreate starts it at
     * false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /*
     * UI References
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, kept only while needRefreshAction is true;
     * showRefreshAction replaces its action view with a progress spinner and hideRefreshAction
     * removes the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it through showRefreshAction. It is saved in the bundle so a rebuild during an
     * expansion still shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; its OK button and cancel clear it. It is
     * saved across recreation and makes onSaveInstanceState store the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /*
     * Member variables
     */
    private Playlist playlist;
    private CacheListener infoDialogHolder;
    /**
     * The seek bar is looked up only in the Stopped branch of AudioServiceReceiver and is set to
     * null in onStop; while it is null, the progress code updates only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean cacheBound;

    // State variables
    int lastListIndex = -1;

    // Permission request waiting for the user's answer
    private int pendingPermissionGroup = -1;
    /**
     * Together with pendingPermissionGroup this remembers which sound and which list position a
     * request is for while the write-settings screen or the permission dialog is open. -1 in
     * either field means no request is waiting; every outcome path resets both.
     */
    private int pendingPermissionItem = -1;

    /*
     *  Other static variables
     */
    private static boolean sFirstLaunch = true;

    // Handle checking for Parent Activity
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * Keep single static toast alive and update its text for less
     * interruption from rapid notifications.
     */
    private Toast toast = null;
     
    /* Store the primary color and the color that indicates
     * the active state.
     */
    private int primaryColor = -(512 * 1024 * 1024 + 1);   // -536870913
    /**
     * Starts at the same value as primaryColor; applyToolbarColor overwrites both, and the
     * secondary color is derived from the primary one there.
     */
    private int secondaryColor = -(512 * 1024 * 1024 + 1); // -536870913
    /**
     * Dark swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /*
     * State variables
     */
    private boolean audioBound = false;
    /**
     * Set before bindService and cleared in onStop after unbinding, so onStart does not bind a
     * second time while an earlier bind has not connected yet.
     */
    private boolean bindRequested = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuAllowed decides whether the share entry stays
     * in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;

    /**
     * Flipped on every blinker tick; the next tick shows the time view if it is true, so the time
     * text alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    // Handler for updating the UI.
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /*
     * When we're started with these, autoplay
     * starting at the selected index.
     */
    private int autoPlayTrack = -1;

    // The service that caches our audio media
    private AudioCacheService audioCacheService;

    // The service to that plays our audio media
    private AudioService audioService;
    /**
     * When the bind completes, the connection takes the service from the binder, refreshes the
     * controls, then reconciles playlists: the activity adopts the service's list when both
     * describe the same playlist, or hands its own list over when the service's list is null or
     * empty. A pending auto-play request runs last, once the service has the right playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // Called before the playlist checks so the buttons and time reflect the service as
            // soon as it is reachable; isPlayingThisPlaylist inside it still compares against the
            // activity's current list.
            updatePlaybackUi();
            // A paused service playing this list starts the blinker, the same as the Paused case in
            // AudioServiceReceiver.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Nothing is reconciled when the activity has no playlist yet; PlaylistManagerReceiver
            // does it later through setCurrentPlaylistState once the list arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                /*
                 * Check if service playlist is valid
                 */
                if ((servicePlaylist != null)
                        && (servicePlaylist.size() != 0)) {
                /*
                 * If what's playing is the same as what we're playing
                 * now, update the activity (and, therefore, adapter)
                 * with what the service has.
                 */
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance means the adapter shows the service's
                        // current index and playback state instead of a separate copy of the same
                        // list.
                        playlist = servicePlaylist;
                        // The player type value 3 is the same one onStart sends in the bind
                        // intent; auto-play is switched off on the service so the activity decides
                        // when playback starts.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                /*
                 * The service has an empty playlist, so we can
                 * set it.
                 */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
            /*
             * Determine if we are to load a track from the playlist.
             */
                if (autoPlayTrack >= 0) {
                    // A track index from the launching intent wins over autoPlayPending. Both are
                    // reset afterwards so a later reconnect does not restart playback; for example
                    // AutoPlayTrack 2 plays index 2 once and autoPlayTrack goes back to -1.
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
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    // to the AudioCacheService
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // The cache service is told its data file before it is asked to load this activity's
            // own cache file, so the load happens with the file setting already in place.
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257509_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            infoDialogHolder = null;
        }
    };

    // A reference to the Cache Sync task
    private CacheSyncTask cacheSyncTask;

    // View variables
    private View trackInfoView;

    // Toggles the visibility of the current time
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current titleVisible value and then inverts it, giving
            // alternating visible and invisible frames; callers that stop the blinker set the view
            // VISIBLE afterwards because stopping can leave it hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                Radio257509.this.titleVisible = !Radio257509.this.titleVisible;
            }
        }
    });

    // Update the progress bar depending on the current position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reads the service position, shows it, and reposts itself one second
            // later only while the service reports playing; once playback stops the loop ends, and
            // updatePlaybackUi starts it again on the next play.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no usable position, so the seek bar
                    // receives -1 and the text falls back to "0:00" instead of formatting a
                    // negative time.
                    if (position != -1) {
                         seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                   }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                   if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests this activity
     * sends; it is registered only between onStart and onStop, so answers that arrive while
     * stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * First determine if the new playlist is to
             * replace the current playlist in our service
             */
            if ("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // With && binding tighter than ||, this is true when a service exists and its
                // playlist is either null or the same as the activity's current one. It is
                // evaluated before playlist is replaced, so it compares against the old list; a
                // service busy with another playlist is left alone.
                boolean setNewPlaylist =
                    !((audioService == null)
                    || (audioService.getPlaylist() != null)
                    && !audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF and shuffle is read through getPlaybackMode, so the saved
                // shuffle preference wins over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                    getPlaybackMode();
                // Retrieve the loaded playlist
                Playlist newPlaylist =
                   Radio257509_PlaylistManager.getCurrentPlaylist();
                // The manager hands over the list through a static getter rather than the
                // broadcast; a null result leaves the current playlist and the adapter as they
                // were.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Preserve the repeat/shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setCurrentPlaylistState runs before refreshAdapter so the new list already
                    // carries the service's current index and playback state when the adapter
                    // binds it.
                    setCurrentPlaylistState(playlist);
                    refreshAdapter();
                    // The loaded list is saved again here; the expansion path does not save
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (setNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            /*
             * If the playlist is not loaded, start the
             * expansion (creation) process.
             */
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays; the reply arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            /*
             * If the playlist is just now expanded, determine
             * if the new playlist is to replace the current
             * playlist in our service
             */
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                boolean setNewPlaylist =
                        !((audioService == null)
                        || (audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                       getPlaybackMode();
                Playlist newPlaylist =
                   Radio257509_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Preserve the repeat/shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistState(playlist);
                    refreshAdapter();
                    if (setNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist is removed even when the manager returned
                // no playlist.
                hideRefreshAction();
            /*
             *  If the currently expanded (or loaded) playlist is just
             *  now saved to storage, we have nothing further to do.
             */
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)) {
            /*
             *  Deal with Error actions
             */
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                 String status = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                 if (status != null) {
                     // The status extra must be a PlaylistStatus constant name, otherwise valueOf
                     // throws; among the statuses only ERROR_EXPANDING has an effect, which is
                     // removing the spinner.
                     PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                     switch (statusCode) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * We don't need to do anything here if we
             * are not playing THIS playlist.
             */
            if (!isPlayingThisPlaylist()) {
                return;
            }

            /*
             *  State changes from the player are relevant
             *  here
             */
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; Enum.valueOf
                // throws on null or an unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing and Playing show the pause button and stop the blinker with the
                    // time left visible; Preparing also resets progress to zero and takes the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            // Display the track title
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The seek bar may have been released in onStop, so it is looked up again
                    // before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                (SeekBar) findViewById(
                                            R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A title that is unset or still the no_track text is left alone; any
                        // other title is blanked. For example, a stop while showing "Song A" sets
                        // statusText to "", while a stop while showing the no_track text keeps it.
                        if ((statusText == null)
                                || statusText.equals(
                                        getString(R.string.no_track)))  {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing leaves the last time on screen and starts the blinker, so the frozen
                    // time flashes until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list's play and pause markers
                // follow the service; recyclerView is set in onCreate and used here without a null
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED"
                            .equals(action)) {
                    // A missing SEEK_POSITION extra reads as 0, which shows as the start of the
                    // track.
                    if (seekBar != null)  {
                        int progress = intent.getIntExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        int position = intent.getIntExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
            /*
             * New notifications mean the text needs to be
             * updated.
             */
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action)) {
                // This local statusText hides the field of the same name, so the field is reached
                // through Radio257509.this. Empty text becomes the no_track string; while the
                // service is stopped and a real title is shown, new text is replaced by "",
                // matching what the Stopped case does.
                String statusText = intent.getStringExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState()
                                == AudioService.PlaybackState.Stopped)
                       && (Radio257509.this.statusText != null)
                       && !Radio257509.this.statusText.equals(
                               getString(R.string.no_track))) {
                    statusText = "";
                 }
                setTrackTitle(statusText);
            /*
             * These are currently informational only
             */
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // Service errors reuse the title line to show their message; an error without a
                // message changes nothing.
                String message = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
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

    /**
     * Background job that brings cache entries in line with the files on storage and with what the
     * service is playing, returning whether anything changed. doInBackground dereferences
     * activity, so that field must be set before execute. Changes are pushed to the adapter in
     * onPostExecute on the UI thread.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Reference to the activity whose playlist, services and views the task reads; the task
         * reads these fields from its worker thread.
         */
        Radio257509 activity;

        @Override
        protected Boolean doInBackground(Object[] parameters) {
            boolean dirty = false;
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                // Storage state and the result of NetworkState.isConnected (kept in isMobile) are
                // read once per run and reused for every item.
                boolean storageMounted = isExternalStorageMounted();
                boolean isMobile = NetworkState.isConnected();
                AudioItem playingItem;
                if (activity.audioService != null) {
                    // matches says whether the service plays this same playlist; when it does not,
                    // AudioItem.empty() is used in place of the service's item for the
                    // isPlayingItem comparisons below.
                    boolean matches = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    if (matches) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
                    // early; AsyncTask then calls onCancelled instead of onPostExecute, so a
                    // partial result never reaches the adapter.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cItem =
                                    activity.audioCacheService.getItem(uri);
                                // A flagged entry whose file is missing, or storage that is not
                                // mounted, loses its flag. An unflagged DOWNLOADED entry gains the
                                // flag when its file exists and goes back to NONE otherwise;
                                // either way the result is marked dirty.
                                if (cItem.flagged) {
                                    // exists can only be true while storage is mounted. Otherwise
                                    // a flagged entry is unflagged, and a DOWNLOADED one is reset
                                    // to NONE.
                                    boolean exists = storageMounted
                                            && activity.isCachedFilePresent(cItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageMounted
                                            && activity.isCachedFilePresent(cItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cItem.state;
                                // Queued items are downloaded only when isMobile is true and the
                                // item is downloadable and not a live stream; in that case the
                                // stop check below is skipped for them because it is an else
                                // branch.
                                if (isMobile && (state == CacheItem.CacheState.QUEUED)) {
                                    /*
                                     * Download if the item can be cached, i.e. it is
                                     * not a live stream.
                                     */
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                /*
                                 * Anything that is streaming but not the
                                 * playing item right now is stopped.
                                 */
                                else if (((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING))
                                        && (!matches || !isPlayingItem)) {
                                    // An entry marked PLAYING or STREAMING is set to STOPPED when
                                    // the service plays another playlist or another item of this
                                    // one, so at most the service's current item keeps an active
                                    // state from this pass.
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            /*
                             * If we're playing, make sure the cache manager
                             * doesn't show us as stopped.
                             */
                            if (matches && isPlayingItem) {
                                // This runs whether or not the uri is cached, so the current
                                // item's entry gets STREAMING or PLAYING while the service plays,
                                // or PAUSED while it is paused; other states leave the entry
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri,
                                            cacheState);
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run: flags and DOWNLOADED
                    // states are reconciled, but no downloads start and no playing states change.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cItem.flagged) {
                                    boolean exists = storageMounted
                                            && activity.isCachedFilePresent(cItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageMounted
                                            && activity.isCachedFilePresent(cItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // The adapter is refreshed only if something changed and the task was not cancelled,
            // which avoids redrawing the whole list on a run that found nothing to update.
            if (!isCancelled() && dirty && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /*
     *  AppCompatActivity methods to be customized
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Type and title strings handed to the base activity's analytics hooks.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257509_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether a parent activity can be reached is decided by the shared static ParentChecker
        // with the "material" argument.
        boolean reachable = Radio257509.parentChecker.isReachable(this,
                "material");
        return reachable;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /***********************************************************************
     *
     * onCreate()
     *
     ***********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the broadcast manager and views come first, saved state is
        // restored, the launch intent is read, and only then is the playlist requested, because
        // loadPlaylist, expandPlaylist and refreshAdapter rely on those fields.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257509_activity_title);

        /*
         * Set up music controls
         */
        ViewStub musicControlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        // The stub's layout is replaced with radio_controls before inflation; with View.NO_ID as
        // the inflated id, the inflated root keeps the id from its own layout instead of taking
        // the stub's.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                // Hide the stub if it could not be inflated
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        /*
         * Find our Play/Pause buttons
         */
        if (playButton == null)  {
            // The buttons are looked up after the stub is inflated so that views from the inflated
            // controls can be found; a button missing from the layout is left null and gets no
            // listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)  {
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

        /*
         * Now find the RecyclerView
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code such as AudioServiceReceiver and
        // playTrack calls recyclerView without checking for null.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        /*
         *  Initialize track info members
         */
        boolean haveTrackInfo = false;
        // A recreated activity restores the info dialog fields, the spinner flags and the last
        // title, which setTrackTitle shows again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = pendingItem != null;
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

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_ACTION_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no particular track; any index of 0 or more is played
            // when the service connects or the adapter is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        /*
         * Load the playlist
         */
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the saved JSON file,
        // and a fixed one is built right here from the resource arrays. When the manager is
        // already loading or expanding, its answer will arrive as a broadcast after onStart
        // registers the receiver.
        if (!Radio257509_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257509_track_types,
                    R.array.Radio257509_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, the same maximum age onRestart passes as a
                // literal; when the info dialog is showing or being fetched, 0 is sent instead.
                long lastLoaded = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || haveTrackInfo) {
                    lastLoaded = 0;
                }
                loadPlaylist(lastLoaded);
            } else {
                // The fixed list uses the same id, source, shuffle mode, repeat mode and owner
                // class as expandPlaylist, so isSameAs comparisons with the service treat both
                // paths alike.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio257509/radio_playlist_1563";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio257509_track_files,
                        R.array.Radio257509_track_titles, R.array.Radio257509_track_descriptions,
                        R.array.Radio257509_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
           // Only a fresh start recomputes the expandable flag here; a recreated activity already
           // restored it from the bundle.
           if (savedInstanceState == null) {
               playlistExpandable = Playlist.isExpandable(this,
                       R.array.Radio257509_track_types,
                       R.array.Radio257509_track_files);
               needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner now; if the menu does not exist yet,
            // startProgressWhenReady keeps the request for onCreateOptionsMenu.
            if (Radio257509_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        /*
         *  Set the Activity stream so that the volume key
         *  is mapped accordingly
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content ad layout; onDelayedAdLoad repeats this call later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(
                                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /*
     * Load a playlist stored in a JSON file, if it is
     * not older than maxAgeMillis.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers this request with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
        // receiver then either takes the list or starts an expansion.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.action.LOAD",
                null, this,
                Radio257509_PlaylistManager.class);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257509_playlist.json");
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from a task listener, so all view work is posted to the main handler; the task and
     * item references are cleared first so a new request can start.
     */
    void showTrackInfo(AudioItem item,
                               StreamMetadata trackInfo) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown so both are
                    // never on screen at once.
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast;
                    // empty() is compared by reference, so only the shared empty instance counts
                    // as no data. With data, the title gets the song after a blank line; for
                    // example "Station" and "Tune" give "Station", two line separators, then
                    // "Tune". The statistics text lists online status, listener counts, peak,
                    // maximum and bitrate.
                    if ((trackInfo != null)
                        && (trackInfo != StreamMetadata.empty())) {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                item.title + ls + ls + trackInfo.getSongTitle()
                                : item.title;
                        shoutcast = getString(
                                trackInfo.status != 0 ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + ls +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        // Without metadata the title is the item title alone and the statistics
                        // section is hidden by the empty string.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum  = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog the first time and runs onPrepareDialog every
                    // time, which copies these fields into the views; artist, album and year are
                    // empty here, so those sections are hidden.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastFailedStreamUri; a null uri gives
     * false, which onPrepareDialog treats like a known failure and shows empty info.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    // True if the cached file at the given path exists
    private boolean isCachedFilePresent(String path) {
        // The service maps a stored file name to a full path; a missing service or an empty or
        // null name counts as not present, which makes the sync task unflag or reset the entry.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /*
     * Hand the new playlist to the service, keeping the
     * service's current track when it plays the same list.
     */
    private void setCurrentPlaylistState(Playlist newPlaylist) {
        // Gives the new list the service's position and state before handing it to the service.
        // When the service's list differs from the activity's current list but is the same
        // playlist as the new one, the service's current index is carried over; when it is a
        // different playlist entirely, the method returns and the service is left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign playlist before calling this, so playlist and newPlaylist are
                // usually the same object here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is playing; otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: the service plays the track at index 4 but
                    // its list says 3, so indexOf finds the track in the new list and that index
                    // is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, so the adapter
                // draws the playing or paused marker correctly for the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll
     * position, then handles pending auto-play. Auto-play needs both a playlist and a service;
     * without them the requests stay pending for the service connection to handle.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The activity passes itself as context, item-click listener and context-menu listener,
        // with the row layout specific to this list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_radio257509));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        /*
         * Restore persisted list position, if applicable.
         */
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; it is not forced on a service already playing or paused on this list. The
            // request is cleared in every case, so it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /*
     * Save the state of the list for reloading
     */
    private void saveListState() {
        // The first fully visible row is stored; NO_POSITION, for an empty list or when no row is
        // fully visible, is saved as 0. commit writes synchronously so the value is on disk before
        // the activity goes away.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(LIST_PLAYING_STATE, playlist.playbackState.name());
                        editor.putInt(LIST_PLAYING_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Save the mode in the preference file.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The shuffle mode is applied to the activity's list and to the service's list, and then
        // stored so getPlaybackMode returns it on later starts; a null or empty message skips the
        // toast, as the options menu does.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ?  audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY,
                        mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
        return;
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the activity's list field, then
     * into the shared preferences; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY,
                        mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
        return;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener whichListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers the back key and touches outside the dialog, which press neither
        // button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, whichListener).setNegativeButton(android.R.string.cancel, whichListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Options shared between the audio activities
    private SharedPreferences getAudioPrefs() {
       return getSharedPreferences(PREFERENCES_FILENAME,
               MODE_PRIVATE);
    }

    /**
     * Precedence: the saved preference, then the activity's list, then the service, then
     * SEQUENTIAL. For example, with nothing saved, no playlist and no service, SEQUENTIAL is
     * returned; the saved value must be a valid ShuffleMode name or valueOf throws.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPrefs();
        String savedMode = (settings != null) ? settings.getString(SHUFFLE_MODE_KEY, null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    /**
     * The manager receives an empty list shell through the static setter, carrying id, source,
     * modes and owner, plus the ids of the four resource arrays to fill it from. It is asked to
     * save once expanded, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257509_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio257509/radio_playlist_1563";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shell is set before startService so it is already in place when the manager handles
        // the EXPAND request.
        Radio257509_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257509_track_files);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257509_track_titles);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257509_track_descriptions);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257509_track_types);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257509_playlist.json");
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
     }

   /**
    * Defaults to row 0 when nothing has been saved yet; without a layout manager nothing scrolls.
    */
   private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * For the info dialog each section shows its heading, divider line and text only when its
     * field is non-empty and hides all three otherwise. For the progress dialog this is where the
     * info fetch starts, so every showDialog(DIALOG_PROGRESS) begins a new fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView exists only after onCreateDialog has inflated it, and fields are
            // filled only while showingTrackInfo is set.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTitleField = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (trackTitleField != null) {
                    // A null or empty title falls back to the track_has_no_title string instead of
                    // showing a blank line.
                    trackTitleField.setText((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTitleField = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTitleField != null) {
                        artistTitleField.setText(trackInfoArtist);
                        artistTitleField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTitleField != null) {
                        artistTitleField.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line); 
                TextView albumTitleField = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleField != null) {
                        albumTitleField.setText(trackInfoAlbum);
                        albumTitleField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTitleField != null) {
                        albumTitleField.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTitleField = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTitleField != null) {
                        yearTitleField.setText(trackInfoYear);
                        yearTitleField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTitleField != null) {
                        yearTitleField.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTitleField = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTitleField != null) {
                        shoutcastTitleField.setText(trackInfoShoutcast);
                        shoutcastTitleField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTitleField != null) {
                        shoutcastTitleField.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTitleField = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTitleField != null) {
                        descriptionTitleField.setText(trackInfoDescription);
                        descriptionTitleField.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier would have no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTitleField != null) {
                        descriptionTitleField.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // pendingItem is set by the track-details menu entry or restored from the bundle. Live
            // streams are queried with StreamInfoTask unless their uri equals lastFailedStreamUri; in that
            // case empty info is shown at once. Assets are opened from the asset folder, and other
            // items are read as files. Dismissals are posted to the handler instead of running
            // inside onPrepareDialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                /*
                 * Get the trackInfo using the AsyncTask
                 */
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener call = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(call);
                        currentTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener call = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    /*
                     *  Create and execute the task
                     */
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(call);
                        currentTask = assetTask;
                        try {
                            String uri = item.uri;
                            // The asset path is the playlist folder and the uri joined by "/", or
                            // the bare uri when the folder is null or empty; for example folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String fileSpec = (folder != null) && !"".equals(folder) ?
                                    folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the task and item and posts the dialog's removal, so the
                            // spinner does not stay up.
                            assetTask.execute(getAssets().openFd(fileSpec));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                       removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(call);
                        currentTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // Reaching this point without an item, for example after a restore without one,
                // just closes the progress dialog.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * The list position is saved on every pause so restoreScrollPosition can return to it after a
     * refresh or a restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainingConfig = false;
    }

    /**
     * The dialog's current scroll offset is read from its ScrollView just before saving, so a
     * rebuilt dialog reopens at the same place in the description.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastFailedStreamUri);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Now save trackInfo
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        // True if we are to be able to create a playlist from resource
        bundle.putBoolean(PLAYLIST_ACTION_KEY, playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * retainingConfig is set here during a configuration change and cleared again in the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable list the manager's last status decides what happens on return: EXPANDED
     * starts another expansion, SAVED reloads the file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257509_PlaylistManager.readStatus(this);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binding uses BIND_AUTO_CREATE, which creates the service if it is not running; the START
     * action and player type 3 go in the bind intent. Receivers are registered on each start
     * because onStop removes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so neither a live binding nor a bind still in progress is
        // duplicated.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent requestIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
                    null, this, AudioService.class);
            requestIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(requestIntent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the receivers
        if (audioServiceReceiver == null) {
            // CATEGORY_DEFAULT is added to the filter, so a broadcast must match on action and on
            // category to reach the receiver.
            IntentFilter filter =
                    new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter(
                        "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Keep the state current
        updatePlaybackUi();
    }

    /**
     * Stopping saves an expandable list unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds, and removes the receivers; UI references are dropped so later calls
     * look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
            && !Radio257509_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the worker thread, and a cancelled task never runs
        // onPostExecute, so it cannot redraw a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset together so the next onStart binds again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
           bindRequested = false;
        }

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

        // Clean up the current UI references
        trackTitleView = null;
        // Setting these to null makes setTrackTitle and the Stopped handler look the views up
        // again after a restart.
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Play hands the list to the service and starts it with the current index; prev and next go to
     * the service only while it plays this list and otherwise move the local index and redraw. The
     * shuffle and repeat indicators cycle modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();

            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // A missing playlist sends index 0; the player type 3 is sent with every play
                    // request.
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                // When another playlist is playing, previous and next only change this list's
                // current index locally, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
           } else if (viewID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
           } else if (viewID == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved
                // preference.
                Playlist.ShuffleMode mode = getPlaybackMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(mode,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(mode,
                            getString(R.string.audio_shuffle_is_off));
                    }
            } else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or a
                // null mode is treated as OFF, so the first press turns on ONE_TRACK.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(
                                    R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(
                                    R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The info dialog's view is inflated when the dialog is created and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo so a
     * later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater factory =
                    LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info,
                    null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
        } else if (id == DIALOG_PROGRESS) {
            // The spinner's cancel stops a running fetch and removes the dialog so the next
            // request builds a fresh one; with no task running, cancel only dismisses it.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    // Fill the context menu for the list item at the given position
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the list position so onContextItemSelected can find the track again;
        // group ids pick the action: 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share. The
        // ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Catch ContextMenu selections
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /*
         * itemId represents the List index
         */
        int itemId = item.getItemId();
        // An item id of -1 is left to the base class; within each group the id is used as an index
        // into the playlist.
        if (itemId != -1) {
            int group = item.getGroupId();
            Intent intent;
           switch (group) {
                // Show track details
                case 6: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            // Setting pendingItem before showDialog matters, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingItem = playlistItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }

                // Ringtone
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a sound takes two steps: permission to write system settings,
                        // then the storage permission in saveTrackWithPermission. The
                        // write-settings screen returns through onActivityResult with the pending
                        // pair kept.
                        if (canWriteSettings()) {
                             saveTrackWithPermission(1, itemId);
                        } else {
                             requestWriteSettingsPermission(1, itemId);
                         }
                     }
                     break;

                // Notification sound
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                         }
                    }
                    break;

                // Alarm sound
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // Share
                case 4:
                    intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                // When the label is empty, the share text falls back to the
                                // station name for lastListIndex.
                                String trackText = buildTrackLabel(playlistItem);
                                if (trackText.length() == 0) {
                                    trackText =
                                        getString(R.string.listening_to,
                                                StationNames.getName(this, lastListIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download, then play
                case 11: {
                    if (playlist != null) {
                        AudioItem enqueuedItem = playlist.getItem(itemId);
                        if ((enqueuedItem != null)
                            && enqueuedItem.isDownloadable()
                            && !enqueuedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents for the same component with the same request
                            // code and an equal intent are treated as the same one and would
                            // overwrite each other.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = enqueuedItem.title;
                            // The play intent carries the index, player type, playlist id, manager
                            // action prefix, title and a PendingIntent to reload the saved
                            // playlist file, so a service started from it can rebuild the list
                            // without this activity.
                            Intent playIntent =
                                    new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                                            itemId);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
                                            3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257509_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Radio257509_PlaylistManager.createLoadIntent(this,
                                            "Radio257509_playlist.json");
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));
                            PendingIntent requestIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (requestIntent != null) {
                                // A bound cache service receives the download directly along with
                                // the play PendingIntent; otherwise the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                                // attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(enqueuedItem.uri,
                                            false, true, requestIntent);
                                } else {
                                    Intent enqueueIntent =
                                            new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    enqueueIntent.putExtra(
                                            "com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                            enqueuedItem.uri);
                                    enqueueIntent.putExtra(
                                            "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
                                            true);
                                    enqueueIntent.putExtra(
                                            "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                            requestIntent);
                                    startService(enqueueIntent);
                                   }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                             }
                        }
                    }
                    break;
                }

                // Enqueue a download
                case 12: {
                    if (playlist != null) {
                        AudioItem enqueuedItem = playlist.getItem(itemId);
                        if ((enqueuedItem != null)
                                && enqueuedItem.isDownloadable() && !enqueuedItem.type.isLiveStream()) {
                            // Like the download-then-play case but with no PendingIntent, and
                            // AUTOPLAY false in the fallback intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(enqueuedItem.uri);
                            } else {
                                Intent enqueueIntent =
                                        new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                enqueueIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                        enqueuedItem.uri);
                                enqueueIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(enqueueIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancel a download
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cancelItem = playlist.getItem(itemId);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }

                // Play the track
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen position.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause the track
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the chosen row is the current item of the
                        // playlist the service is playing.
                        boolean isItemPlaying = playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId);
                        if (isItemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop the track
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isItemPlaying =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isItemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Reset the cached size of the track
                case 18: {
                    // Resetting the cached size stops playback first when that row is playing;
                    // without a bound cache service nothing is reset and the list is not redrawn.
                    boolean refreshAdapter = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isItemPlaying =
                                playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId);
                        if (isItemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete the cached file
                case 19: {
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(itemId);
                        if (cachedItem != null) {
                            // Deleting goes to the bound cache service, or otherwise to a DELETE
                            // intent with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cachedItem.uri);
                            } else {
                                Intent cachedIntent =
                                        new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cachedIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                        cachedItem.uri);
                                startService(cachedIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tapped row starts playing through playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * "Radio" is lowercased and "_event" appended, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The menu is built from radio_list_options_menu and trimmed: share stays with a fixed icon
     * only when shareMenuAllowed, and refresh stays only when needRefreshAction, in which case a
     * spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        }
        // The final step uses the base activity's three-argument onCreateOptionsMenu with the same
        // inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Save the playlist asynchronously
     */
    private void savePlaylist() {
        // The list goes to the manager through the static setter, not in the intent, which carries
        // only the file name; the manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257509.PlaylistManager.action.SAVE",
                null, this,
                Radio257509_PlaylistManager.class);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257509_playlist.json");
        Radio257509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Catch menu item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false, so the base class is also asked about them after
        // the mode changes.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    // Tell the AudioService to stop playing
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Turn off repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all songs in the playlist
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
               break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before the playlist is rebuilt so the scroll can be
            // restored once the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
               break;

            case R.id.share: {
                String trackText = "";
                // Share text priority: the service's now-playing text, with a remote item's uri
                // appended after a space; otherwise the label of the list's current item;
                // otherwise the station name. For example, now-playing "Song" with a remote uri U
                // gives the listening_to text for "Song", a space, then U.
                if ((audioService != null)
                    && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null)
                            && (statusText.length() > 0)
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    trackText = buildTrackLabel(playlist.getCurrentItem());
                }
                // Reached when nothing above produced text, so the share always has content.
                if (trackText.length() == 0) {
                    trackText =
                            getString(R.string.listening_to, StationNames.getName(this, lastListIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean ready = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        return ready;
    }

    /**
     * Before API 23 writing settings is granted at install time; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
            || (telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen the result code is ignored and canWriteSettings
        // is checked again; when granted, the stored request goes on to the storage-permission
        // step, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionGroup != -1)
                    && (pendingPermissionItem != -1)) {
                    saveTrackWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the sound group, and the list position comes from pendingPermissionItem.
     * An empty grantResults array, which happens when the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, ALARM);
                }
                break;
            }
            default:  {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, granted or not, so a later request
        // starts clean.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /*
     * Set the track as a sound once storage permission is granted
     */
    private void saveTrackWithPermission(int group, int index) {
        // The pair is stored first because the rationale dialog and the permission callback read
        // it later instead of these arguments.
        pendingPermissionGroup = group;
        pendingPermissionItem = index;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // No permission, so let's see if we should display a request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog appears when the system says a rationale is due; its
                // positive button makes the request with pendingPermissionGroup as the request
                // code.
                String message = getString(R.string.file_save_permission_request);
                // Explain why we want the permission
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257509.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;

                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                // No explanation necessary, just request it.
                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            group);
            }
        } else {
            // We have permission, so do the work ...
            switch (group) {
                // With storage permission already granted the sound is set at once and the pending
                // pair is cleared, since no callback will come.
                case RINGTONE_PERMISSION:
                    setRingtoneFromItem(index, RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION:
                    setRingtoneFromItem(index, NOTIFICATION);
                    break;

                case ALARM_PERMISSION:
                    setRingtoneFromItem(index, ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the user, then opens the system write-settings screen for this package with request
     * code 50; the answer arrives in onActivityResult, where the stored group and index are used.
     */
    private void requestWriteSettingsPermission(int group, int index) {
        pendingPermissionGroup = group;
        pendingPermissionItem = index;
        String confirmMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(confirmMessage, confirmListener, cancelListener);
    }

    /**
     * Every failure ends in a toast: storage not mounted, no playlist, an invalid position, a live
     * stream, or a ringtone on a device without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position gives null, which leads to the could-not-get-item toast
                // instead of an exception.
                item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null;
                if (item != null) {
                    // Live streams cannot be set
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean telephony = hasTelephony();
                    if (!telephony && (type == RINGTONE)) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is sent so the service can locate asset tracks the same way
                    // onPrepareDialog builds an asset path.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    service.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException; the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    // Give the user a toast
    private void showToast(String message) {
        // A single Toast is created once and its text replaced, so quick messages update the
        // visible toast instead of queueing one after another.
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
     * Without the menu item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu calls back here.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The remembered request is cleared even when there is no menu item, so a later menu build
     * does not start a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /*
     * Bring the controls in line with the AudioService
     */
    void updatePlaybackUi() {
        // Works only while the service plays this list. With no track the time shows "0:00";
        // otherwise the title is filled if its view has not been looked up yet, the time is set,
        // and the progress loop is started one second later while playing.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (!audioService.hasTrack()) {
                setTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Handle progress updates
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                            TimeFormatter.format(position) : "0:00");
                // Each call while playing posts the updater, which then keeps reposting itself
                // every 1000 ms for as long as the service plays.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing on another playlist counts as not playing, so this list shows the play button.
        if (!(isPlaying && isPlayingThisPlaylist())) {
            isPlaying = false;
        }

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
        return;
    }

    /**
     * The time view is found on first use and kept; a layout without it makes every time update a
     * no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)  {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
        return;
    }

    /**
     * Moves the list's current index, gets the item through the adapter, and plays only when both
     * the item and the service exist. Without a binding the same play intent is then used to bind,
     * and the connection callback updates the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter, so recyclerView must already hold a PlaylistAdapter;
        // the cast fails for any other adapter type.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the view reference makes updatePlaybackUi set the title from the service's
            // now-playing text for the new track.
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is saved and restored even when the
        // view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The info task is cancelled so it cannot post a dialog to a destroyed activity, and the
     * service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int color) {
        // A dark color of -1 means no swatch, and the controls background is left as it is; the
        // main color is passed on, where -1 again means the theme color.
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }

    /**
     * False whenever the service or the playlist is missing, so the callers' playing checks fail
     * closed.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isIt = (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
        return isIt;
    }

    // A color of -1 means the color is taken from the toolbar theme
    private void applyToolbarColor(int color) {
        // For -1 the color comes from the toolbar theme attribute; if that attribute cannot be
        // resolved, primaryColor keeps its previous value. The secondary color starts equal to the
        // primary and is derived from it when the theme is available.
        if (color == -1) {
            int attributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                color = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, attributeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // Change the active color
        secondaryColor = primaryColor;
        int attributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, attributeId),
                    primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its color, so play, pause and
            // stop take on the primary color.
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text. A titled item gives the title with any artist, album and year in
     * parentheses, joined by ", " and skipping empty parts, followed by a space and the uri for
     * remote items; an untitled item gives its uri. The result always goes through the
     * listening_to string, even for a null item.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Example: title "T", no artist, album "B", year "Y" gives "T (B, Y)"; a title
                // with none of the three stays "T".
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                /*
                 * If there is an uri, show it.
                 */
                if (item.isRemote()) {
                    // The uri is appended only for remote items, so local files and assets do not
                    // share their paths.
                    String uri = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += uri;
                }
                trackText = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }
}
