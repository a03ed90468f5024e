/*
 * Displays a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * updating the track title, time and play/pause buttons from the service's local broadcasts.
 * Radio257505_PlaylistManager loads, expands and saves the playlist as a started service. It
 * passes the Playlist object through its static getLoadedPlaylist/setLoadedPlaylist and reports
 * progress by broadcast. On each such broadcast, syncServicePlaylist hands the new list to the
 * service and the adapter is refreshed. Services, receivers and cached views are valid only
 * between onStart and onStop. pendingType and pendingItemIndex carry a ringtone, notification or
 * alarm request across permission dialogs, and shuffle and repeat modes persist in shared
 * preferences.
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
 * The activity is its own listener for the play, pause and stop buttons. It is also the item-click
 * and context-menu listener: refreshList passes "this" twice to the PlaylistAdapter constructor,
 * so list taps arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Radio257505 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Types passed to setItemAs, also used as permission request codes
    private static final int RINGTONE_TYPE = 1;
    /**
     * setItemAs translates each of these into a RingtoneManager type, and so does
     * onRequestPermissionsResult. Because they are also passed as permission request codes, they
     * must differ from any other request code this activity uses with requestPermissions.
     * onRequestPermissionsResult hands any code it does not recognise to the superclass.
     */
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * A group id picks the action, and the menu item id carries the list position, so
     * onContextItemSelected gets both from one MenuItem. onCreateItemContextMenu adds only the
     * track info, ringtone, notification, alarm and share groups. The download, play, pause, stop,
     * no-cache and delete groups are still handled in onContextItemSelected.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACKINFO = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ITEM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_NO_CACHE = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * This is the request code for the system write-settings screen opened by
     * requestWriteSettings. onActivityResult matches it and, if writing settings is now allowed,
     * retries the pending setItemAs call.
     */
    private static final int RESULT_SET_RINGTONE = 50;

    /**
     * A single static instance is shared by every instance of this activity. isParentReachable
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * This is the station index passed to StationNames.getName when share text falls back to the
     * station name. It starts at -1.
     */
    int stationIndex = -1;

    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through this
     * manager, so they only hear broadcasts sent inside the app through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The receiver fields are null while unregistered. onStart registers a receiver only if its
     * field is null, and onStop unregisters it and sets it back to null, so non-null means
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and set to null in onStop. Its loop checks isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These are ids for the managed dialog API: showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is a spinner shown while metadata is fetched. DIALOG_TRACK_INFO
     * shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its rows, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track info dialog. It is saved in the bundle, restored in
     * onCreate, reset to 0 by showTrackInfo, and applied in onPrepareDialog with a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these texts, and they survive recreation through the bundle. In
     * onPrepareDialog a null or empty value hides the matching heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when the track info menu entry is chosen and
     * cleared by showTrackInfo, by a cancel, or by an asset open failure. It is parcelled into the
     * bundle, and in onCreate a non-null value sets the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled in onDestroy and when the spinner dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so writes from another thread are seen by the UI thread. isNewHtml
     * compares a stream URL with it, and a match skips the metadata fetch. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastFailedStreamUri;

    /**
     * Computed with Playlist.isExpandable from the resource arrays and saved in the bundle. It
     * decides whether onStop saves the list to file and whether onRestart reloads or expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set to false in onCreate. When true, onServiceConnected or refreshList plays track 0 and
     * then clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean isRetaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the refresh action was removed from the menu or the menu has not been created yet.
     * startRefreshProgress and stopRefreshProgress check for that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once the item is inflated. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it. onCreate also uses it to skip the 24-hour playlist age limit.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the adapter. It counts as "active" when isSameAs reports it equal to the
     * audio service's playlist, and most controls act only in that case.
     */
    private Playlist playlist;

    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView. playTrack
     * drops trackTitleView so that updateControls re-reads the now-playing title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
     * no_track string when deciding whether to blank the title.
     */
    private String statusText;

    /**
     * -1 means no request is pending. Both fields are set together before a permission or settings
     * prompt and reset together when it ends.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Set from a palette swatch in onToolbarSwatchReady and used as the music-controls background.
     */
    private int toolbarColor;
    /**
     * Tint and text colours for the player controls. applyTheme replaces these start values, first
     * from onCreate and again when the swatch arrives.
     */
    private int controlColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The constructor sets these to false. onCreateItemContextMenu checks them before adding each
     * entry, and onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean showShareAction = false;
    /**
     * The track requested by the "AutoPlayTrack" launch extra, or -1 for none. onServiceConnected
     * or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // -- Services -----------------------------------------------------------

    private AudioService audioService;
    /**
     * Both services are null until their ServiceConnection reports a connection. onDestroy sets
     * audioService to null.
     */
    private AudioCacheService audioCacheService;

    // -- States -------------------------------------------------------------

    private boolean serviceBound;
    /**
     * bindPending stops onStart from binding a second time while a bind is in progress. onStop
     * clears it together with serviceBound after unbinding.
     */
    private boolean bindPending;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;

    public Radio257505() {
        // These repeat the field defaults: the activity starts unbound, and all context-menu
        // sharing and sound-setting options are off.
        serviceBound = false;
        bindPending = false;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        canShare = false;
        showShareAction = false;
    }

    /**
     * A helper for receiving status broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist the service may be playing are ignored, so this
            // screen's controls only follow its own list.
            if (!isPlaylistActive()) {
                return;
            }
            // STATE_CHANGED carries the state as an enum name. A missing or unknown name makes
            // PlaybackState.valueOf throw.
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                int playerType = intent
                        .getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateStr);

                switch (state) {
                    // The blinker may have left the time hidden while paused, so each state except
                    // Paused stops it and makes the time visible again.
                    case Preparing:
                        if (Radio257505.this.audioService != null) {
                            String title = Radio257505.this.audioService
                                    .getNowPlayingText();
                            Radio257505.this.setTrackTitle(title);
                        }
                        Radio257505.this.updatePlayPauseButtons(true);
                        if (Radio257505.this.blinker != null
                                && Radio257505.this.timeCurrentView != null) {
                            Radio257505.this.blinker.stop();
                            Radio257505.this.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }
                        if (Radio257505.this.seekBar != null) {
                            Radio257505.this.seekBar.setProgress(0);
                        }
                        Radio257505.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again before
                        // being reset to 0.
                        if (Radio257505.this.seekBar == null) {
                            Radio257505.this.seekBar = (SeekBar) Radio257505.this
                                    .findViewById(R.id.seekbar);
                        }
                        if (Radio257505.this.seekBar != null) {
                            Radio257505.this.seekBar.setProgress(0);
                        }
                        Radio257505.this.setTimeText("0:00");
                        Radio257505.this.updatePlayPauseButtons(false);
                        if (Radio257505.this.blinker != null
                                && Radio257505.this.timeCurrentView != null) {
                            Radio257505.this.blinker.stop();
                            Radio257505.this.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it is currently the no_track text.
                        // That text stays visible after playback ends.
                        if (Radio257505.this.statusText != null) {
                            if (Radio257505.this.statusText
                                    .equals(Radio257505.this
                                            .getString(R.string.no_track)) == false) {
                                Radio257505.this.setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        Radio257505.this.updateControls();
                        Radio257505.this.updatePlayPauseButtons(true);
                        if (Radio257505.this.blinker != null
                                && Radio257505.this.timeCurrentView != null) {
                            Radio257505.this.blinker.stop();
                            Radio257505.this.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the blinker drives the time view's visibility toggling.
                    case Paused:
                        Radio257505.this.updatePlayPauseButtons(false);
                        if (Radio257505.this.blinker != null) {
                            Radio257505.this.blinker.start();
                        }
                        break;
                }

                // Every state change redraws all rows, so per-row play and pause indicators follow
                // the service.
                RecyclerView.Adapter adapter = Radio257505.this.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, only the time text follows the service position.
                // TimeFormatter.format turns the position into text such as the "0:00" used
                // elsewhere.
                if (Radio257505.this.seekBar != null) {
                    int seekPos = intent
                            .getIntExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",
                                    0);
                    Radio257505.this.seekBar.setProgress(seekPos);
                    Radio257505.this.setTimeText(TimeFormatter
                            .format(seekPos));
                } else {
                    int seekPos = intent
                            .getIntExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",
                                    0);
                    Radio257505.this.setTimeText(TimeFormatter
                            .format(seekPos));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. When the service is
                // stopped and the title is not already no_track, the new text is replaced with ""
                // so no stale title shows. For example, a text "Song" arriving after Stopped,
                // while the title shows "Song", yields "".
                String nowPlaying = intent.getStringExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio257505.this.audioService != null) {
                        AudioService.PlaybackState playbackState = Radio257505.this
                                .audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (Radio257505.this.statusText != null) {
                                if (Radio257505.this.statusText
                                        .equals(Radio257505.this
                                                .getString(R.string.no_track)) == false) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlaying = Radio257505.this.getString(R.string.no_track);
                }

                Radio257505.this.setTrackTitle(nowPlaying);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String errorMessage = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio257505.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles results from Radio257505_PlaylistManager. The new Playlist is read from its static
     * holder, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the old list. A service with no playlist counts as playing the current
                // list.
                boolean serviceIsPlayingCurrentList = false;
                if (Radio257505.this.audioService != null) {
                    serviceIsPlayingCurrentList = Radio257505.this.audioService
                            .getPlaylist() == null
                            || Radio257505.this.audioService.getPlaylist()
                            .isSameAs(
                                    Radio257505.this.playlist);
                }
                // A loaded list always starts with repeat off and takes its shuffle mode from
                // getShuffleMode, which reads preferences first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257505.this
                        .getShuffleMode();
                Playlist newPlaylist = Radio257505_PlaylistManager
                        .getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio257505.this.playlist = newPlaylist;
                    Radio257505.this.playlist.repeatMode = repeatMode;
                    Radio257505.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs first so that the service's current track index
                    // moves to the new list before the adapter shows it. savePlaylistToFile then
                    // writes the list back.
                    Radio257505.this.syncServicePlaylist(Radio257505.this.playlist);
                    Radio257505.this.refreshList();
                    Radio257505.this.savePlaylistToFile();
                    // This can only be true when audioService was non-null above, so the
                    // dereference below cannot reach a null service from this branch.
                    if (serviceIsPlayingCurrentList) {
                        Radio257505.this.audioService
                                .setPlaylist(Radio257505.this.playlist);
                        Radio257505.this.audioService.playerType = 3;
                    }

                    Radio257505.this.updateControls();

                    if (Radio257505.this.audioService != null
                            && Radio257505.this.isPlaylistActive()) {
                        AudioService.PlaybackState playbackState = Radio257505.this.audioService
                                .getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (Radio257505.this.blinker != null) {
                                Radio257505.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the saved file could not be loaded, the list is rebuilt from the resource
                // arrays through expandPlaylist.
                Radio257505.this.expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except nothing is saved here: the EXPAND
                // request asked the manager to save after expanding. The refresh spinner stops
                // whether or not a playlist arrived.
                boolean serviceIsPlayingCurrentList = false;
                if (Radio257505.this.audioService != null) {
                    serviceIsPlayingCurrentList = Radio257505.this.audioService
                            .getPlaylist() == null
                            || Radio257505.this.audioService.getPlaylist()
                            .isSameAs(
                                    Radio257505.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257505.this
                        .getShuffleMode();
                Playlist newPlaylist = Radio257505_PlaylistManager
                        .getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio257505.this.playlist = newPlaylist;
                    Radio257505.this.playlist.repeatMode = repeatMode;
                    Radio257505.this.playlist.shuffleMode = shuffleMode;

                    Radio257505.this.syncServicePlaylist(Radio257505.this.playlist);
                    Radio257505.this.refreshList();
                    if (serviceIsPlayingCurrentList) {
                        Radio257505.this.audioService
                                .setPlaylist(Radio257505.this.playlist);
                        Radio257505.this.audioService.playerType = 3;
                    }
                }
                Radio257505.this.stopRefreshProgress();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, which valueOf converts. Only ERROR_EXPANDING
                // has an effect: it ends the refresh spinner.
                String statusStr = intent
                        .getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio257505.this.stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set up as the audio service binding in onStart and playTrack. On connect it reconciles this
     * screen's playlist with the one the service holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder holds the service through serviceRef. Its get() can yield null, and later
            // code checks audioService before use.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            Radio257505.this.audioService = (AudioService) binder.serviceRef.get();
            Radio257505.this.serviceBound = true;

            Radio257505.this.updateControls();

            if (Radio257505.this.audioService != null) {
                if (Radio257505.this.isPlaylistActive()) {
                    AudioService.PlaybackState playbackState = Radio257505.this.audioService
                            .getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (Radio257505.this.blinker != null) {
                            Radio257505.this.blinker.start();
                        }
                    }
                }
            }

            // A non-empty service list that isSameAs ours replaces our instance, so both sides
            // share one Playlist object with one current index. An empty or missing service list
            // is replaced by ours. A different non-empty list is left in the service.
            if (Radio257505.this.playlist != null) {
                if (Radio257505.this.audioService != null) {
                    Playlist servicePlaylist = Radio257505.this.audioService
                            .getPlaylist();
                    boolean playlistLoaded = servicePlaylist != null
                            && servicePlaylist.size() != 0;
                    if (playlistLoaded) {
                        if (Radio257505.this.playlist
                                .isSameAs(servicePlaylist)) {
                            Radio257505.this.playlist = servicePlaylist;
                            Radio257505.this.audioService.playerType = 3;
                            Radio257505.this.audioService
                                    .setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio257505.this.recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio257505.this.audioService
                                .setPlaylist(Radio257505.this.playlist);
                        Radio257505.this.audioService.playerType = 3;
                        Radio257505.this.audioService
                                .setAutoPlay(false);
                    }

                    // A requested track takes precedence over autoPlayFirst, and both requests are
                    // cleared so the next connection does not replay them.
                    if (Radio257505.this.autoPlayTrack >= 0) {
                        Radio257505.this
                                .playTrack(Radio257505.this.autoPlayTrack);
                        Radio257505.this.autoPlayTrack = -1;
                        Radio257505.this.autoPlayFirst = false;
                    } else if (Radio257505.this.autoPlayFirst) {
                        Radio257505.this.playTrack(0);
                        Radio257505.this.autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio257505.this.serviceBound = false;
        }
    };

    /**
     * The cache service connection. On connect it gives the service two file names, first
     * "audio_cache.dat" and then "Radio257505_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            Radio257505.this.audioCacheService = (AudioCacheService) binder
                    .serviceRef.get();
            Radio257505.this.cacheBound = true;

            Radio257505.this.audioCacheService.setCurrentFile(
                    "audio_cache.dat");
            Radio257505.this.audioCacheService.loadIfNotMissing(
                    "Radio257505_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio257505.this.cacheBound = false;
            Radio257505.this.cacheListener = null;
        }
    };

    /**
     * The visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted here
     * run on the UI thread. Dialog removal and showing after a metadata fetch go through it.
     */
    private final Handler handler = new Handler();

    // Toggles the current time between visible and invisible while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each call flips the time view between visible and invisible. The Blinker controls
            // when calls happen.
            if (Radio257505.this.timeCurrentView != null) {
                if (Radio257505.this.blinkVisible) {
                    Radio257505.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio257505.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio257505.this.blinkVisible = !Radio257505.this.blinkVisible;
            }
        }
    });

    // Updates seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater re-posts itself 1000 ms later only while the service reports isPlaying,
            // so it stops on its own after a pause or stop. A position of -1 shows "0:00".
            if (Radio257505.this.audioService != null) {
                if (Radio257505.this.seekBar != null) {
                    int seekPos = Radio257505.this.audioService.getPosition();
                    if (seekPos != -1) {
                        Radio257505.this.seekBar.setProgress(seekPos);
                        Radio257505.this.setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        Radio257505.this.seekBar.setProgress(seekPos);
                        Radio257505.this.setTimeText("0:00");
                    }
                    if (Radio257505.this.audioService.isPlaying()) {
                        Radio257505.this.seekBar.postDelayed(Radio257505.this.progressUpdater, 1000L);
                    }
                    // The return keeps the seek-bar branch from also running the time-only branch
                    // below, which would post the updater a second time.
                    return;
                }
                int seekPos = Radio257505.this.audioService.getPosition();
                if (seekPos != -1) {
                    Radio257505.this.setTimeText(TimeFormatter.format(seekPos));
                } else {
                    Radio257505.this.setTimeText("0:00");
                }
                if (Radio257505.this.audioService.isPlaying()) {
                    Radio257505.this.timeCurrentView.postDelayed(Radio257505.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;

    private String formatNowPlaying(AudioItem info) {
		// Builds "title (album, artist, year)" from whichever parts are non-empty, then adds the
		// URI for remote items. For example, title "Song", album "A", no artist and year "1999"
		// gives "Song (A, 1999)". With only the artist "B" it gives "Song (B)". Without a title
		// the URI alone is used, and a null item gives "". The result is then inserted into the
		// listening_to string.
		String albumArtist = "", title, album, artist, year;
		boolean hasAlbum, hasArtist, hasYear;
        if (info != null) {
			title = info.title;
			if (title != null && title.length() > 0) {
				albumArtist = title;
				album = info.album;
				artist = info.artist;
				year = info.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					albumArtist += " (";
					if (hasAlbum) {
						albumArtist += album;
						if (hasArtist) {
							albumArtist += ", " + artist;
						}
						if (hasYear) {
							albumArtist += ", " + year;
						}
					} else if (hasArtist) {
						albumArtist += artist;
						if (hasYear) {
							albumArtist += ", " + year;
						}
					} else if (hasYear) {
						albumArtist += year;
					}
					albumArtist += ")";
				}

				// hasArtist is reused here to hold whether the item is remote. Remote items get
				// their URI appended after a space.
				hasArtist = info.isRemote();
				if (hasArtist) {
					if (albumArtist.length() > 0) {
						albumArtist += " ";
					}
					albumArtist += info.uri;
				}
			} else {
				album = info.uri;
				if (album != null && album.length() > 0) {
					albumArtist = info.uri;
				}
			}
        }

        return getString(R.string.listening_to, albumArtist);
    }

    // -----------------------------------------------------------------------
    // Toolbar extension
    // -----------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() {
        // Returning true makes the base activity provide a toolbar, and onToolbarSwatchReady below
        // then receives its colours.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor,
                                        int vibrantColorDistinct) {
        // -1 means no vibrant colour was found, so the controls background stays as it is. The
        // distinct colour is still passed to applyTheme, which treats -1 as "use the theme".
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) this
                    .findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(vibrantColorDistinct);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyTheme(int swatchColor) {
        // For -1, the control colour comes from the primary colour of the toolbar_theme attribute.
        // If that attribute is not defined (resolves to 0), the previous controlColor is kept.
        if (swatchColor == -1) {
            int textColorResId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (textColorResId != 0) {
                int contrastColor = ThemeUtils.getPrimaryColor(ThemeUtils
                        .getThemedContext(this, textColorResId));
                this.controlColor = contrastColor;
            }
        } else {
            this.controlColor = swatchColor;
        }

        // secondaryColor starts as the control colour and is refined from the theme when it can
        // be. The views below are tinted with controlColor only.
        this.secondaryColor = this.controlColor;
        int textColorResId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (textColorResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils
                    .getThemedContext(this, textColorResId), this.controlColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView currentTime = (TextView) this
                .findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.controlColor);
        }
        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // -----------------------------------------------------------------------
    // Item Click
    // -----------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for "no position", are ignored. Any
        // other position starts playback through playTrack.
        if (position < 0) {
            return;
        }

        // DEFAULT action is to play the item
        this.playTrack(position);

        String action = getEventName();
        String label = this.getActivityTitleForAnalytics();
    }

    // -----------------------------------------------------------------------
    // Context Menu
    // -----------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the list position as its item id, and onContextItemSelected reads it
        // back with getItemId. An invalid position adds no entries.
        if (this.playlist == null
                || this.playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem currentItem = this.playlist.getItem(position);
        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            menu.add(GROUP_TRACKINFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone also needs telephony. hasPhoneService is false on devices whose phone
        // type is NONE.
        if (this.canSetRingtone == true && this.hasPhoneService()) {
            menu.add(GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotification == true) {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarm == true) {
            menu.add(GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (this.canShare == true) {
            menu.add(GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    // -----------------------------------------------------------------------
    // Ringtone, notification and alarm sounds
    // -----------------------------------------------------------------------

    private void setItemAs(int type, int position) {
        // The request is stored before any prompt because a permission result arrives later in
        // onRequestPermissionsResult, which only receives the type as its request code. The
        // position is read from pendingItemIndex there.
        this.pendingType = type;
        this.pendingItemIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, a dialog asks. OK requests the permission
            // with pendingType as the request code. Cancel, any other button or dismissing the
            // dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257505.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                Radio257505.this.pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio257505.this.pendingType = -1;
                                        Radio257505.this.pendingItemIndex = -1;
                                        break;
                                    default:
                                        Radio257505.this.pendingType = -1;
                                        Radio257505.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio257505.this.pendingType = -1;
                                Radio257505.this.pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage permission already granted, the type is applied at once. For example,
            // NOTIFICATION_SOUND_TYPE (2) becomes RingtoneManager.TYPE_NOTIFICATION. The pending
            // fields are then cleared.
            switch (type) {
                case RINGTONE_TYPE:
                    this.applyItemAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    this.applyItemAs(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_TYPE:
                    this.applyItemAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and for ringtones a phone. Each failure shows its own toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type. type must be a RingtoneManager constant because getTypeName throws for any other
     * value.
     */
    private void applyItemAs(int position, int type) {
        if (Radio257505.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem currentItem = null;
                if (this.playlist.isValidIndex(position)) {
                    currentItem = this.playlist.getItem(position);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast t = Toast
                                .makeText(
                                        this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                getTypeName(type)),
                                        Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        if (this.hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast t = Toast
                                    .makeText(
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG);
                            t.show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM",
                                    currentItem);
                            intent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast t = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use or after being dropped. Without the view, the text is
     * discarded.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this
                    .findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * The current index on this screen's list is set first, so the adapter and later saves reflect
     * the choice even without a service. Playback needs both an adapter item at this position and
     * a bound service. The service gets this list and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                .getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter
                .getItem(position) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService
                        .getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                        position);
                this.startService(intent);

                // Dropping the cached title view makes updateControls set the title from the
                // service's now-playing text again.
                this.trackTitleView = null;

                // If the service connection was lost, the same play intent is used to bind again.
                // onServiceConnected then completes the UI update.
                if (this.serviceBound == false) {
                    this.bindPending = true;
                    this.bindService(intent, this.serviceConnection,
                            BIND_AUTO_CREATE);
                } else {
                    this.updateControls();
                }
            }
        }
    }

    private void savePlaylistToFile() {
        // The playlist travels to the manager through its static holder, not the intent, so the
        // holder must be set before the service starts. The file name matches the one used by
        // loadPlaylist and expandPlaylist.
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.action.SAVE",
                null, this, Radio257505_PlaylistManager.class);
        String filename = "Radio257505_playlist.json";
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                filename);
        Radio257505_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState and later
        // checks against no_track still see the latest title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this
                    .findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private String getTypeName(int type) {
        // Maps a RingtoneManager type to the name shown in toasts. Any other value throws
        // IllegalArgumentException, including the screen's own RINGTONE_TYPE-style constants.
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // -----------------------------------------------------------------------
    // Options Menu
    // -----------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from radio_list_options_menu, then removes the share and refresh
        // actions when they are not wanted.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem
                        .setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only when the refresh item is kept is its reference stored. A spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for unmatched ids, so the superclass also
        // receives those selections.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService
                            .getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast t = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                t.show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service when it has a track. That text is the title
                // wrapped in listening_to, unless the title is the no_track text, plus the URI for
                // remote items. Otherwise it is built from this playlist's current item. If it is
                // still empty, listening_to wraps the station name.
                String nowString = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    boolean hasTitle = trackTitle != null
                            && trackTitle.length() > 0;
                    boolean stationNameShown = trackTitle != null
                            && trackTitle
                            .equals(getString(R.string.no_track));
                    if (hasTitle && !stationNameShown) {
                        nowString = this.getString(R.string.listening_to,
                                trackTitle);
                    }

                    AudioItem currentItem = this.audioService
                            .getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote() == true) {
                            if (nowString.length() > 0) {
                                nowString += " ";
                            }
                            nowString += currentItem.uri;
                        }
                    }
                } else if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        nowString = this.formatNowPlaying(currentItem);
                    }
                }
                if (nowString.length() == 0) {
                    nowString = this.getString(R.string.listening_to,
                            StationNames.getName(
                                    this, this.stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowString);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because refreshList restores it
                // when the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                String action = getEventName();
                String label = this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private static String getEventName() {
        // Always yields "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the four resource arrays and to save it under
        // the same file name. The expander's Playlist is placed in the manager's static holder
        // first. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING. Both
        // end the spinner started at the end of this method.
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio257505_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257505/radio_playlist_1560";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist loadedPlaylist = expander.build();
        Radio257505_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257505_track_files);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257505_track_titles);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257505_track_descriptions);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257505_track_types);
        String filename = "Radio257505_playlist.json";
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    private void refreshList() {
        // Without a list view there is nothing to refresh. onCreate sets it before any call.
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once. Later refreshes swap its playlist so the same adapter keeps
        // serving the RecyclerView.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257505);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();

        // Auto-play waits for the service: with no service yet, onServiceConnected handles the
        // request instead.
        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist
                            .isSameAs(this.audioService
                                    .getPlaylist());
                    // Auto-play runs only if the service is stopped, or is paused on a
                    // different list. A requested track is cleared even when it is not played.
                    if (this.audioService.isStopped() == true
                            || (this.audioService.isPaused() == true && samePlaylist == false)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    boolean samePlaylist = this.playlist
                            .isSameAs(this.audioService
                                    .getPlaylist());
                    if (this.audioService.isStopped() == true
                            || (this.audioService.isPaused() == true && samePlaylist == false)) {
                        this.playTrack(0);
                    }
                } else {
                    // With no auto-play request there is nothing to clear, so the method ends
                    // here.
                    return;
                }

                this.autoPlayFirst = false;
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both receivers this.playlist has already been set to newPlaylist when this runs. If
        // the service's previous list neither matches this.playlist nor isSameAs the new list, the
        // service keeps its own list untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = this.audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.ensureInitialized();
                if (!previousPlaylist.matches(this.playlist)) {
                    if (!previousPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept if it still points at the service's current
                    // item. Otherwise the new list is searched for that item, first by item and
                    // then by URI. For example, if the playing track moved from index 3 to 5 in
                    // the reloaded list, the search finds 5. An index not valid in the new list is
                    // not applied.
                    int currentIndex = previousPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                            previousPlaylist.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService
                                .getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list carries the service's playback state, so the rows show the right
                // state after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file. The list scroll position
        // uses this activity's own getPreferences file instead.
        SharedPreferences prefs = this
                .getSharedPreferences(
                        "com.welletec.biblia.nvi.emportugues.AudioActivity",
                        MODE_PRIVATE);
        return prefs;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText) {
        // The mode goes to the service, to this list and to "REPEAT_MODE" in preferences. commit
        // writes synchronously. An empty or null toast text shows nothing.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatModeName = repeatMode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                this.showToast(toastText);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText) {
        // Both this list and the service's list are updated, which may be the same object after
        // onServiceConnected. The mode is stored as "PLAYLIST_MODE", which getShuffleMode reads
        // first.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = this.audioService != null ? this.audioService
                .getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleModeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                this.showToast(toastText);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name that is not a ShuffleMode constant makes valueOf throw. With nothing
        // stored, the mode comes from this list, else from the service, else SEQUENTIAL.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Defaults to the top of the list (index 0) when nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead. The playback state and
            // current track are saved with the position when a playlist exists.
            int listIndex = this.layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Activity overrides
    // -----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the controls stub is inflated before the buttons are looked up, and
        // the recycler gets its layout manager before any refreshList call below.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set Toolbar title
		setToolbarTitle(R.string.Radio257505_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id, the inflated controls keep the id given in their own
            // layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play button
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        // Set up pause button
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Set up stop button
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Set up recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // Set up list layout manager
        this.layoutManager = new LinearLayoutManager(Radio257505.this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean hasTrackInfo = false;
        // Restores the track info dialog contents, the status text and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            hasTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");

        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable list is loaded from file, and a fixed list is
        // built from resources at once. While the manager is still loading or expanding, no new
        // request starts. Only the spinner is restored, and the result arrives by broadcast once
        // onStart registers the receiver.
        if (Radio257505_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio257505_track_types,
                    R.array.Radio257505_track_files);
            if (this.playlistIsExpandable == true) {
                this.needRefreshAction = true;
                // Don't wait 24 hours when restarting activity after showing track info
                long maxAgeMillis = this.showingTrackInfo == false && hasTrackInfo == false ? (1000 * 60 * 60 * 24) : 0;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257505/radio_playlist_1560";
                expander = expander.withResources(this,
                        R.array.Radio257505_track_files,
                        R.array.Radio257505_track_titles,
                        R.array.Radio257505_track_descriptions,
                        R.array.Radio257505_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio257505_track_types,
                        R.array.Radio257505_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Radio257505_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Allow volume buttons to change volume while Activity is active
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad view is loaded here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }

        // -1 takes the control colours from the theme until onToolbarSwatchReady supplies a swatch
        // colour.
        this.applyTheme(-1);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.action.LOAD",
                null, this, Radio257505_PlaylistManager.class);
        String filename = "Radio257505_playlist.json";
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position and playlist state are stored on every pause, so refreshList
        // can restore them later.
        this.saveListPosition();

        this.isRetaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag.
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, the manager's stored status decides the action: EXPANDED rebuilds
        // the list from the resources, SAVED reloads the file with the one-day limit, and any
        // other status does nothing.
        if (this.playlistIsExpandable == true) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio257505_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (this.serviceBound == false && this.bindPending == false) {
            this.bindPending = true;
            Intent intent = new Intent(
                    "com.welletec.biblia.nvi.emportugues.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
                    3);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and with a filter for the
        // actions its onReceive checks.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter();
            audioServiceIntentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
                        audioServiceIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter();
            playlistManagerIntentFilter
                    .addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            playlistManagerIntentFilter
                    .addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            playlistManagerIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
                        playlistManagerIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter();
            playlistManagerIntentFilter
                    .addAction("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter
                    .addAction("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter
                    .addAction("com.welletec.biblia.nvi.emportugues.Radio257505.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        playlistManagerIntentFilter);
            }
        }

        // Brings the controls up to date with a service that may already be bound.
        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only for expandable playlists and only when the manager is not already
        // saving or expanding.
        if (this.playlistIsExpandable == true) {
            if (Radio257505_PlaylistManager.isSavingOrExpanding(this) == false) {
                this.savePlaylistToFile();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding only happens if the connection completed. The service reference itself stays
        // until onDestroy.
        if (this.serviceBound == true) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again on next use. setTimeText and the Stopped handler do that
        // for theirs.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not post a dialog for a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    // -----------------------------------------------------------------------
    // Result and permission handling
    // -----------------------------------------------------------------------

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state. Any other state, such as read-only or removed,
        // prevents setting a sound.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // From API 23 the app needs the user's write-settings grant. Older versions always allow
        // it.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system settings screen returns, the grant is checked again instead of reading
        // resultCode. If granted, the pending request is retried through setItemAs. If not, it is
        // dropped.
        switch (requestCode) {
            case RESULT_SET_RINGTONE:
                boolean canSet = this.canWriteSettings();
                if (canSet) {
                    if (this.pendingType != -1 && this.pendingItemIndex != -1) {
                        this.setItemAs(this.pendingType, this.pendingItemIndex);
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the type constant given to requestPermissions in setItemAs. A
        // cancelled request returns empty arrays and applies nothing.
        switch (requestCode) {
            case RINGTONE_TYPE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyItemAs(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND_TYPE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyItemAs(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND_TYPE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyItemAs(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        this.pendingType = -1;
        this.pendingItemIndex = -1;
    }

    private void requestWriteSettings(int type, int position) {
        // The request is stored before the dialog because the user's choice comes back later
        // through onActivityResult. OK opens the system write-settings screen for this package.
        this.pendingType = type;
        this.pendingItemIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.welletec.biblia.nvi.emportugues"));
                                Radio257505.this.startActivityForResult(
                                        intent, RESULT_SET_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio257505.this.pendingType = -1;
                                Radio257505.this.pendingItemIndex = -1;
                                break;
                            default:
                                Radio257505.this.pendingType = -1;
                                Radio257505.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio257505.this.pendingType = -1;
                        Radio257505.this.pendingItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        // Dismissing with back goes to the cancel listener.
        Dialog d = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        d.show();
    }

    // -----------------------------------------------------------------------
    // Save & Restore state
    // -----------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The track info item is stored only if present. The scroll offset is only read while the
        // dialog is showing, so otherwise onCreate restores it as 0.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo == true) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    // -----------------------------------------------------------------------
    // Dialogs
    // -----------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // The two managed dialogs are created once and reused. onPrepareDialog fills them each
        // time they are shown.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                Radio257505.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio257505.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = this
                        .getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner stops the fetch and removes the dialog. The next
                // showDialog then builds a fresh one.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio257505.this.trackInfoTask != null) {
                            Radio257505.this.trackInfoTask.cancel(true);
                            Radio257505.this.trackInfoTask = null;
                            Radio257505.this.trackInfoItem = null;
                            Radio257505.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancel);
            }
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
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each optional row, made of a heading, a divider line and a text, is shown only
                // when its value is non-empty. For example, an artist of "" hides all three artist
                // views. An empty title shows the track_has_no_title text instead.
                if (this.showingTrackInfo == true) {
                    if (this.trackInfoView != null) {
                        TextView textView = (TextView) this.trackInfoView
                                .findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = this.trackInfoTitle != null
                                    && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                                    : this
                                    .getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }

                        View labelView = this.trackInfoView
                                .findViewById(R.id.artist_heading);
                        View lineView = this.trackInfoView
                                .findViewById(R.id.artist_line);
                        textView = (TextView) this.trackInfoView
                                .findViewById(R.id.artist_text);
                        int visibility = this.trackInfoArtist != null
                                && this.trackInfoArtist.length() > 0 ? View.VISIBLE
                                : View.GONE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            if (visibility == View.VISIBLE) {
                                textView.setText(this.trackInfoArtist);
                            }
                            textView.setVisibility(visibility);
                        }

                        labelView = this.trackInfoView
                                .findViewById(R.id.album_heading);
                        lineView = this.trackInfoView
                                .findViewById(R.id.album_line);
                        textView = (TextView) this.trackInfoView
                                .findViewById(R.id.album_text);
                        visibility = this.trackInfoAlbum != null
                                && this.trackInfoAlbum.length() > 0 ? View.VISIBLE
                                : View.GONE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            if (visibility == View.VISIBLE) {
                                textView.setText(this.trackInfoAlbum);
                            }
                            textView.setVisibility(visibility);
                        }

                        labelView = this.trackInfoView
                                .findViewById(R.id.year_heading);
                        lineView = this.trackInfoView
                                .findViewById(R.id.year_line);
                        textView = (TextView) this.trackInfoView
                                .findViewById(R.id.year_text);
                        visibility = this.trackInfoYear != null
                                && this.trackInfoYear.length() > 0 ? View.VISIBLE
                                : View.GONE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            if (visibility == View.VISIBLE) {
                                textView.setText(this.trackInfoYear);
                            }
                            textView.setVisibility(visibility);
                        }

                        labelView = this.trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        lineView = this.trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        textView = (TextView) this.trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        visibility = this.trackInfoShoutcast != null
                                && this.trackInfoShoutcast.length() > 0 ? View.VISIBLE
                                : View.GONE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            if (visibility == View.VISIBLE) {
                                textView.setText(this.trackInfoShoutcast);
                            }
                            textView.setVisibility(visibility);
                        }

                        labelView = this.trackInfoView
                                .findViewById(R.id.description_heading);
                        lineView = this.trackInfoView
                                .findViewById(R.id.description_line);
                        textView = (TextView) this.trackInfoView
                                .findViewById(R.id.description_text);
                        visibility = this.trackInfoDescription != null
                                && this.trackInfoDescription.length() > 0 ? View.VISIBLE
                                : View.GONE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            if (visibility == View.VISIBLE) {
                                textView.setText(this.trackInfoDescription);
                            }
                            textView.setVisibility(visibility);

                            // The saved scroll offset is applied in a posted runnable, which runs
                            // after the dialog content has been laid out.
                            if (visibility == View.VISIBLE) {
                                final ScrollView scrollView = (ScrollView) this.trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0,
                                                    Radio257505.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks the metadata source. Live streams use StreamInfoTask unless isNewHtml
                // rejects the URL, in which case empty metadata is shown at once. Assets use
                // AssetTrackInfoTask on an opened file descriptor, and other items use
                // RemoteTrackInfoTask. Every path ends in showTrackInfo or removes the spinner.
                if (this.trackInfoItem != null) {
                    if (this.trackInfoItem.type.isLiveStream()) {
                        // A stream whose URL matches lastFailedStreamUri skips the network fetch and shows
                        // empty metadata straight away.
                        if (this.isNewHtml(this.trackInfoItem.uri)) {
                            final AudioItem currentItem = this.trackInfoItem;

                            trackInfoItem = currentItem;
                            TrackInfoTask.Listener t = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    Radio257505.this.showTrackInfo(currentItem, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(t);
                            this.trackInfoTask = task;
                            task.execute(currentItem.uri);
                        } else {
                            AudioItem currentItem = this.trackInfoItem;
                            StreamMetadata metadata = StreamMetadata.empty();
                            this.showTrackInfo(currentItem, metadata);
                        }
                    } else {
                        final AudioItem currentItem = this.trackInfoItem;
                        trackInfoItem = currentItem;

                        TrackInfoTask.Listener t = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                Radio257505.this.showTrackInfo(currentItem, metadata);
                            }
                        };
                        if (currentItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(t);
                            this.trackInfoTask = task;
                            try {
                                String item = currentItem.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3", while folder "" gives "a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null) {
                                    if ("".equals(folder) == false) {
                                        item = folder + "/" + item;
                                    }
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(item);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio257505.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(t);
                            this.trackInfoTask = task;
                            task.execute(currentItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the spinner is dismissed instead of waiting.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio257505.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * False for null, and for the URL that was last recorded in lastFailedStreamUri; any other URL is
     * worth fetching metadata for.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;

        if (url != null) {
            if (url.equals(this.lastFailedStreamUri) == false) {
                isNew = true;
            }
        }

        return isNew;
    }

    void showTrackInfo(final AudioItem currentItem,
                               final StreamMetadata metadata) {
        // The fetch state is cleared at once, and the dialog work is posted to the UI thread
        // through the handler.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio257505.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With real metadata, the title gets the song title two line separators below
                    // it. For example, "Radio X" and "Tune" give "Radio X\n\nTune" where the
                    // separator is "\n". The station block lists online status, listener counts
                    // and bitrate. Artist, album and year are blanked so those rows hide. Without
                    // metadata, only the item title and description remain.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        boolean hasSongTitle = metadata.getSongTitle().length() > 0;
                        Radio257505.this.trackInfoTitle = hasSongTitle ? (currentItem.title
                                + eol + eol + metadata.getSongTitle())
                                : currentItem.title;

                        String infoString = "";
                        infoString += (metadata.status != 0 ? getString(
                                R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        infoString += eol
                                + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        infoString += eol
                                + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        infoString += eol
                                + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        infoString += eol
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        Radio257505.this.trackInfoShoutcast = infoString;
                        Radio257505.this.trackInfoArtist = "";
                        Radio257505.this.trackInfoAlbum = "";
                        Radio257505.this.trackInfoYear = "";
                        Radio257505.this.trackInfoDescription = currentItem.description;
                    } else {
                        Radio257505.this.trackInfoTitle = currentItem.title;
                        Radio257505.this.trackInfoShoutcast = "";
                        Radio257505.this.trackInfoArtist = "";
                        Radio257505.this.trackInfoAlbum = "";
                        Radio257505.this.trackInfoYear = "";
                        Radio257505.this.trackInfoDescription = currentItem.description;
                    }
                    Radio257505.this.trackInfoScrollY = 0;
                    // The spinner is removed above, showingTrackInfo is set, and then the result
                    // dialog is shown. onPrepareDialog fills it only while that flag is true.
                    Radio257505.this.showingTrackInfo = true;
                    Radio257505.this.showDialog(DIALOG_TRACK_INFO);
                    Radio257505.this.isNewHtml(currentItem.uri);
                }
            });
        }
    }

    // -----------------------------------------------------------------------
    // Button handling
    // -----------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Play hands this list to the service and plays its current index, or 0 without a
        // playlist. Pause and stop only send intents to an existing service.
        if (view != null) {
            int id = view.getId();
            String action = null;
            String label = null;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService
                            .getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist
                            .getCurrentIndex() : 0;
                    intent
                            .putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                                    trackIndex);
                    intent
                            .putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
                                    3);
                    this.startService(intent);
                    action = getEventName();
                    label = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService
                            .getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService
                            .getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list is active, previous and next go to the service. Otherwise only
                // this list's current index moves and the rows redraw, with a toast when there is
                // no list.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService
                            .getPreviousAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast t = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    t.show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService
                            .getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast t = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    t.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // saying which mode is now on.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set in onCreateItemContextMenu. -1 marks an item not
        // made by this screen, which goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        String action = null;
        String label = null;

        switch (item.getGroupId()) {
            case GROUP_TRACKINFO:
                // Storing the item and showing the spinner is enough to start the fetch:
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts it.
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(position);
                    if (info != null) {
                        this.trackInfoItem = info;
                        this.showDialog(Radio257505.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                // Each sound type first needs the write-settings grant. Without it,
                // requestWriteSettings stores the request and opens the system screen.
                if (this.canSetRingtone == true) {
                    if (this.canWriteSettings() == true) {
                        this.setItemAs(Radio257505.RINGTONE_TYPE, position);
                    } else {
                        this.requestWriteSettings(Radio257505.RINGTONE_TYPE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (this.canSetNotification == true) {
                    if (this.canWriteSettings() == true) {
                        this.setItemAs(Radio257505.NOTIFICATION_SOUND_TYPE, position);
                    } else {
                        this.requestWriteSettings(Radio257505.NOTIFICATION_SOUND_TYPE, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (this.canSetAlarm == true) {
                    if (this.canWriteSettings() == true) {
                        this.setItemAs(Radio257505.ALARM_SOUND_TYPE, position);
                    } else {
                        this.requestWriteSettings(Radio257505.ALARM_SOUND_TYPE, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (this.canShare == true) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowString = this
                                    .formatNowPlaying(selectedItem);

                            if (nowString.length() == 0) {
                                nowString = this.getString(R.string.listening_to,
                                        StationNames.getName(this,
                                                this.stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowString);
                        } else {
                            Toast t = Toast
                                    .makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        Toast t = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        t.show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_PLAY:
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(position);
                    if (info != null && info.isDownloadable()
                            && info.type.isLiveStream() == false) {
                        // Two separate ids from IdGenerator.next serve as request codes. With
                        // flags 0, a PendingIntent with the same request code and an equal intent
                        // would be reused, so distinct codes keep the two apart.
                        int nextId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String itemTitle = info.title;

                        Intent playIntent = new Intent(
                                "com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
                                3);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257505_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.TITLE",
                                    itemTitle);
                        }

                        // The play intent carries a second PendingIntent that reloads the saved
                        // playlist file.
                        Intent loadIntent = Radio257505_PlaylistManager
                                .createLoadIntent(this, "Radio257505_playlist.json");
                        playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, nextId, playIntent, 0);

                        // The download is started either on the bound cache service or through a
                        // DOWNLOAD intent with AUTOPLAY true. In both cases the play PendingIntent
                        // travels with the download.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(info.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent downloadService = new Intent(
                                        "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadService.putExtra(
                                        "com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                        info.uri);
                                downloadService.putExtra(
                                        "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
                                        true);
                                downloadService.putExtra(
                                        "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                this.startService(downloadService);
                            }

                            action = getEventName();
                            label = this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(position);
                    if (info != null && info.isDownloadable()
                            && info.type.isLiveStream() == false) {
                        // A plain download with autoplay off, sent as an intent when the cache
                        // service is not bound.
                        if (this.audioCacheService == null) {
                            Intent downloadService = new Intent(
                                    "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadService.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                    info.uri);
                            downloadService.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
                                    false);
                            this.startService(downloadService);
                        } else {
                            this.audioCacheService.downloadDefault(info.uri);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling only works through a bound cache service. Without one, nothing
                // happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem info = this.playlist.getItem(position);
                    if (info != null) {
                        this.audioCacheService.cancelDownload(info.uri);
                    }
                }
                break;
            case GROUP_PLAY:
            case GROUP_PLAY_ITEM:
                this.playTrack(position);
                action = getEventName();
                label = this.getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause and stop apply only when this list is the service's list and the chosen
                // row is its current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case GROUP_STOP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case GROUP_NO_CACHE:
                // The cached size for the item's URI is set to 0. If the item is the one playing
                // from this list, playback is stopped first.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService
                            .getPlaylist())
                            && this.playlist
                            .isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(
                                    this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(
                                this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed == true) {
                        RecyclerView.Adapter adapter = this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(position);
                    if (info != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteService = new Intent(
                                    "com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteService.putExtra(
                                    "com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                    info.uri);
                            this.startService(deleteService);
                        } else {
                            this.audioCacheService.deleteItem(info.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the selection, even when a check skipped the action.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    // -----------------------------------------------------------------------
    // Refresh progress
    // -----------------------------------------------------------------------

    private void startRefreshProgress() {
        // If the refresh item exists, it shows the indeterminate progress layout and nothing stays
        // pending. Otherwise the request is remembered in progressPending and onCreateOptionsMenu
        // starts the spinner later.
        boolean forceSet = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            forceSet = false;
        }
        this.progressPending = forceSet;
    }

    private void stopRefreshProgress() {
        // Restores the plain refresh icon and drops any pending request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    // -----------------------------------------------------------------------
    // Display methods
    // -----------------------------------------------------------------------

    private boolean isPlaylistActive() {
        // True only with a bound service whose playlist isSameAs this list. Most playback UI
        // updates depend on this.
        boolean result = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                if (this.playlist
                        .isSameAs(this.audioService.getPlaylist()) == true) {
                    result = true;
                }
            }
        }
        return result;
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE, for example
        // on a device without telephony, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileExisting(String fileName) {
        // False without a cache service or with a null or empty file name. Otherwise the result
        // depends on whether the cache service's path for the file exists on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    void updateControls() {
        // Does nothing unless this list is active. The title is refreshed only when the view was
        // dropped. The time shows "0:00" without a track or position. A playing service starts the
        // one-second progress updater.
        if (this.audioService != null) {
            if (this.isPlaylistActive() == true) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPos = this.audioService.getPosition();
                    this.setTimeText(seekPos != -1 ? TimeFormatter
                            .format(seekPos) : "0:00");

                    boolean isPlaying = this.audioService.isPlaying();
                    if (isPlaying && this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(
                                this.progressUpdater, 1000);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                boolean show = this.audioService.isPlaying();
                this.updatePlayPauseButtons(show);
            }
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // show means "playing": the pause button is visible and play is hidden. It is forced to
        // false when this list is not active. For example, a playing service on another list
        // leaves play visible here.
        show = show == true && this.isPlaylistActive() == true;
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String toastText) {
        // A null or empty text shows nothing.
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toastText);
                    this.toast.show();
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Overrides
    // -----------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257505_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
		// Supplies audio_main as the content layout.
		setContentView(R.layout.audio_main);
    }

    // -----------------------------------------------------------------------
    // Detail Activity Reporting to Parent Activity
    // -----------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array.
        String[] classNames = getResources().getStringArray(
                R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // -----------------------------------------------------------------------
    // Cache synchronisation
    // -----------------------------------------------------------------------

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services are read. doInBackground reads it from a background
         * thread. For each cached track, the cache flags are brought in line with the files on
         * storage. QUEUED tracks download when the network is up, and stale PLAYING or STREAMING
         * states become STOPPED. The service's current item gets STREAMING, PLAYING or PAUSED.
         */
        Radio257505 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean autoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so cancel(true) in onStop stops
                    // the loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged item whose file is missing, or whose storage is
                                // unmounted, loses the flag. An unflagged DOWNLOADED item is
                                // flagged if the file exists, and otherwise is reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current item of the active list, a stopped service (neither
                            // playing nor paused) leaves its state unchanged through continue.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file flags are reconciled. Playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
            // Boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
