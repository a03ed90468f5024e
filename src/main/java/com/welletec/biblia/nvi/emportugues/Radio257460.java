/*
 * Runs a radio-style audio screen that lists a playlist in a RecyclerView and drives playback
 * through a bound AudioService. The playlist is either built directly from resource arrays, or
 * arrives by broadcast from Radio257460_PlaylistManager after a load or expand request; each
 * broadcast copy is synced with the service's own playlist so the current index and playback state
 * agree. Service broadcasts update the title, elapsed time, seek bar and play/pause buttons, and a
 * blinker flashes the time while paused. Context menu entries set a track as a system sound after
 * permission checks, share it, show a track-info dialog, or run cache and playback actions.
 * onStart binds and registers receivers; onStop saves, cancels, unbinds and unregisters them
 * again.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu callback, so row taps and long presses come back here with the row's playlist
 * index.
 */
public class Radio257460 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared preferences file for shuffle and repeat mode only; the scroll position and last track
     * go to the activity's own getPreferences store instead.
     */
    private static final String PREF_NAME = "com.welletec.biblia.nvi.emportugues.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Cache index file that the cache service loads, if present, as soon as it connects.
     */
    private static final String FILE_NAME_CACHE = "Radio257460_cache.dat";
    /**
     * The same file name goes with every load, expand and save request, so the manager reads back
     * exactly what it last wrote.
     */
    private static final String FILE_NAME_PLAYLIST = "Radio257460_playlist.json";
    /**
     * Stored in getPreferences, not in PREF_NAME; saveScrollPosition writes it and
     * restoreScrollPosition reads it with a default of 0.
     */
    private static final String PREF_KEY_SCROLL_POSITION = "listIndex";
    /**
     * Instance-state keys; onSaveInstanceState and onCreate must use the same key for each value
     * or the value silently comes back as null, false or 0.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_WAITING_FOR_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * True while the track-info dialog (id 2) is meant to be visible; its OK button and cancel
     * both clear it. It is saved across restarts and, when set, makes onCreate accept only a fresh
     * saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * Passed to StationNames.getName to build the share text when no track description is
     * available.
     */
    int selectedIndex = -1;
    /**
     * Vertical scroll offset of the dialog's description; captured from the live view on save,
     * reset to 0 for each newly fetched result, and reapplied after layout.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog text, filled by setTrackInfo and read by onPrepareDialog; artist, album
     * and year are always set to empty there, so those sections stay hidden unless restored from
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is saved as
     * a parcelable so a recreated activity knows one was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; the progress dialog's cancel and onDestroy both cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata came back null; volatile so a write on one thread
     * is seen by reads on another. Saved and restored through the state bundle.
     */
    volatile String lastFailedStreamUri;

    /**
     * Static, so one checker is shared by every instance; isParentReachable delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean firstRun = true;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to find its child views.
     */
    private View trackInfoView;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * When true and both the playlist and service exist, track 0 is played once and the flag is
     * cleared; onCreate resets it to false.
     */
    private boolean autoPlayTrack;
    private boolean retainingConfig;
    /**
     * Present only when the options menu kept its refresh item; null makes
     * show/hideRefreshProgress leave the menu alone.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; set when the playlist is expandable
     * from resources.
     */
    private boolean needRefreshAction;
    /**
     * Last text put in the title view; compared against the no_track string to decide whether a
     * stop should blank it, and saved across restarts.
     */
    private String statusText;
    /**
     * Whether the playlist comes from expandable resources; onRestart uses it to reload and onStop
     * to save.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheStatus;

    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    private int toolbarColor;
    /**
     * Tint values until applyToolbarColor replaces them with theme or swatch colours.
     */
    private int toolbarTintAlt = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Pending sound request code (1 ringtone, 2 notification, 3 alarm) and the playlist index it
     * applies to; -1 means nothing pending. Both are set together and both reset to -1 on every
     * finish, deny or cancel path.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Per-feature switches that gate both which context-menu entries appear and whether a chosen
     * entry is acted on; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionShown = false;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Set when the service connects and cleared in onDestroy; almost every method null-checks it
     * because broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * View references looked up lazily; onStop nulls seekBar and trackTitleView so they are found
     * again after the views may have changed.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested blocks a second bindService
     * between the request and the connection. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Visibility the next blink tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that built the activity; task
     * callbacks use it to run dialog work there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by whichever of refreshList or onServiceConnected runs with both playlist and service ready.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error.
     * The new playlist is not in the intent; it is fetched from the manager's static
     * current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was read back: adopt it, push it to the service if allowed, save it
            // and refresh the controls.
            if ("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the audio service if it has no playlist or the same playlist as ours
                boolean updateService = false;
                // Decided before playlist is replaced, because isSameAs must compare the service's
                // list with the playlist this screen had until now; comparing after the swap would
                // test the new list instead.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                // Repeat is forced to OFF on every load; shuffle comes from getPlaybackMode, which
                // prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // Null means the manager holds nothing to apply, and the whole update is skipped.
                Playlist tempPlaylist = Radio257460_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Set modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);  // Updates the playlist's playbackState and current index

                    // Update the adapter
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // The service is only handed our list when it had none or was already on this
                    // same playlist, so playback of another screen's list is not replaced.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A load while this list is paused restarts the blinking time, since the
                    // Paused broadcast may have been missed while the screen was away.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it from the resources
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the audio service if it has no playlist or the same playlist as ours
                boolean updateService = false;
                // Same adoption as the loaded case, but no save here: the expand request already
                // asks the manager to save after expanding. Progress is hidden even when no
                // playlist came back.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist tempPlaylist = Radio257460_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Set modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);  // Updates the playlist's playbackState and current index

                    // Update the adapter
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expand process is complete
                hideRefreshProgress();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws on
                // any other name; only ERROR_EXPANDING ends the refresh progress.
                String status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Turns service broadcasts into UI changes: playback state, position ticks, now-playing text
     * and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is not on this screen's playlist, so
            // playback started elsewhere never moves these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the pause button, stops any blinking, and resets the seek
                    // bar and time to zero for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking the time
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        // Set the progress bar to zero position
                        if (seekBar == null) {
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Set the time back to zero
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // If the time is blinking, stop it
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // And reset the status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updatePlaybackUi runs first so it restarts the once-a-second progress
                    // updates for a playing track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Paused shows the play button and starts the blinking time; any of Preparing,
                    // Stopped or Playing stops it again.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing or paused
                // indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // If the seek bar is null, only show the current playing time
                if (seekBar != null) {
                    // The position value goes straight into both the seek bar and TimeFormatter,
                    // so both use the service's position units.
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the status text
                String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped is blanked instead, unless the title currently shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Connection for the AudioService binding made in onStart or playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; its get() may yield null, which is
            // why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: the service has no playlist, so it takes ours; it has the same
            // playlist, so we adopt the service's instance to show its live index and state; or it
            // plays another list, which is left alone.
            if ((playlist != null) && (audioService != null)) {
                // If playing, get internal playlist to show current state
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending autoplay runs once here, with a specific index taking precedence over
                // the play-first-track flag.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayTrack = false;
                }
                else if (autoPlayTrack) {
                    playTrack(0);
                    autoPlayTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; on connect it names the current cache file and loads
     * the cache index if the file exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing(FILE_NAME_CACHE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Builds the share text for an item. Worked example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; with only album "B" it gives "Song (B)". A remote item gets "
     * " plus its URI appended, and an item without a title uses its URI alone. The result is
     * always wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String trackname = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackname = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackname = title + " (";

                    if (hasArtist) {
                        trackname += artist;

                        if (hasAlbum) {
                            trackname += ", " + album;
                        }
                        if (hasYear) {
                            trackname += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackname += album;
                        if (hasYear) {
                            trackname += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackname += year;
                    }
                    trackname += ")";
                }

                if (item.isRemote()) {
                    if (trackname.length() > 0) {
                        trackname += " ";
                    }
                    trackname += item.uri;
                }
            }
            else {
                String itemUri = item.uri;
                if ((itemUri != null) && (itemUri.length() > 0)) {
                    trackname = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackname);
    }

    /**
     * Second step of setting a sound, after write-settings access: it stores the request so the
     * asynchronous permission callbacks can resume it, then asks for external-storage write access
     * or, if already granted, calls setAsSound directly.
     */
    private void setSoundAfterPermission(final int requestCode, final int fileIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = fileIndex;

        // Without the permission the request is finished later in onRequestPermissionsResult,
        // which receives requestCode and reads permissionItemIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Pop up an explanation, then request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio257460.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                // Declining or any other button forgets the pending request, so a
                                // later permission result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types 1, 2 and 4
            switch (requestCode) {
                case 1: {
                    setAsSound(fileIndex, 1);
                    break;
                }
                case 2: {
                    setAsSound(fileIndex, 2);
                    break;
                }
                case 3: {
                    setAsSound(fileIndex, 4);
                    break;
                }
                default:
                    break;
            }
            // With permission already held the request completes now and the pending fields are
            // cleared at once.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Static check that external storage is mounted read-write; setAsSound and the cache pass both
     * need it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A null TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as a
     * device without phone service, which blocks ringtone entries.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; only when none is stored does it fall back to this playlist's mode,
     * then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PREF_KEY_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            //Default is Sequential.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    /**
     * True only when both the service and this screen's playlist exist and the service holds the
     * same playlist; most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSameAs(serviceList)) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_KEY_SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_SCROLL_POSITION, lastIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        editor.putString("playerState", playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-tap goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();

        builder.show();
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws, so callers must use
     * these codes.
     */
    private String getSoundTypeName(int type) {
        int res;

        switch (type) {
            case 4:
                res = R.string.alarm_sound;
                break;

            case 2:
                res = R.string.notification_sound;
                break;

            case 1:
                res = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, then persists it so
     * getPlaybackMode returns it on the next load. An empty or null toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The service receives the mode through its setter rather than by editing its playlist
     * directly; the mode is also stored under the repeat key.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Sets the pending flag first and clears it only if the menu item exists, so a request made
     * before the menu is built survives until onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        progressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
    }

    /**
     * Also drops any pending request, so a later menu creation will not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Records the text before showing it, so it is saved in onSaveInstanceState even if the view
     * is not found yet.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative indices are ignored; any other index is handed to playTrack.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String activityNameForAnalytics = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the playlist index;
     * onContextItemSelected reads both back. The ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The age value is sent as the manager's maximum-age extra; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long minimumAgeInMilliseconds) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.action.LOAD", null, this, Radio257460_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Fills the dialog fields. The value from StreamMetadata.empty() is recognised by identity and
     * treated like null. With real metadata the title gains two line separators plus the song
     * title when one is present, and the stream section lists online state, listeners, peak,
     * maximum and bitrate; a non-zero status reads as online.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }

            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                   lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                   lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                   lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                   lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Checks in this order, each ending with a toast: storage mounted, a playlist, a valid item,
     * not a live stream, and telephony when setting a ringtone. Then SetRingtoneService receives
     * the item, the playlist folder and the type code.
     */
    private void setAsSound(int fileIndex, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the audio item
        AudioItem audioItem = null;

        if (playlist.isValidIndex(fileIndex)) {
            audioItem = playlist.getItem(fileIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Looks the time view up once and reuses it; a missing view makes this a no-op.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the playlist's index first so the service starts from the chosen track. The item is
     * read through the adapter, so with no adapter nothing plays.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        else {
            audioItem = null;
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi refetch it and
                // set the title from the service's now-playing text.
                trackTitleView = null;
                // If the service is not yet bound the play intent itself is used to bind, and
                // onServiceConnected refreshes the UI; otherwise it is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and the cached file actually present
     * on disk.
     */
    private boolean isCachedAndExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the disk and with
     * what the service is playing, returning whether anything changed. The activity field must be
     * set before execute because doInBackground dereferences it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio257460 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean playlistChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Storage and connectivity are read once per pass, so every item in one pass sees
                // the same values.
                boolean storageMounted = isExternalStorageMounted();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Ignore playing status unless the audio service is using this playlist
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isPlayingOrStreaming = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A kept item stays kept only with storage mounted and its cached file present
                                // on disk.
                                if (cacheItem.flagged) {
                                    // Reset the keep flag unless storage is mounted and the cached file exists
                                    boolean canKeep = storageMounted && activity.isCachedAndExists(cacheItem.fileName);
                                    if (!canKeep) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else {
                                    // A finished download becomes kept with storage mounted when its file
                                    // exists. Otherwise its state drops back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canKeep = storageMounted && activity.isCachedAndExists(cacheItem.fileName);
                                        if (canKeep) {
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while connected, and only
                                // downloadable non-live items.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record left PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the item the service is playing from this list.
                                    if (!isPlaying || !isPlayingOrStreaming) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state, so its row shows the live status.
                            if (isPlaying && isPlayingOrStreaming) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the keep-flag checks run; queued downloads and play
                    // states are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String itemUri = audioItem.uri;

                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.flagged) {
                                    boolean canKeep = storageMounted && activity.isCachedAndExists(cacheItem.fileName);
                                    if (!canKeep) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeep = storageMounted && activity.isCachedAndExists(cacheItem.fileName);
                                    if (canKeep) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
            // onPostExecute not called after cancel
        }

        @Override
        protected final void onPostExecute(Object playlistChanged) {
            // A cancelled task skips the refresh; the background result is a Boolean, and only
            // true triggers a redraw.
            if (!isCancelled() && (Boolean) playlistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Before adopting inputList, aligns its current index and playback state with the service,
     * then makes it the service's playlist. If the service plays a different playlist, it returns
     * early and the service is left untouched.
     */
    private void syncPlaylist(Playlist inputList) {
        if (audioService != null && inputList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                // Called before matches is used.
                Playlist.ensureInitialized();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(inputList)) {
                        return;
                    }

                    // Keep the service's current index if it still points at the playing item,
                    // otherwise look the playing item up in the input list.
                    int currentTrack = serviceList.getCurrentIndex();
                    // Example: the service's index is 2 but the item at 2 is not the service's
                    // current item; the current item is then searched in inputList by identity,
                    // then by URI, giving -1 if absent. A -1 or out-of-range result leaves
                    // inputList's own index unchanged.
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = inputList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                String path = currentItem.uri;
                                currentTrack = inputList.indexOfUri(path);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (inputList.isValidIndex(currentTrack)) {
                        inputList.setCurrentIndex(currentTrack);
                    }
                }

                // Copy the playback state
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                // The copied state is what rows and saveScrollPosition read later.
                inputList.playbackState = playbackState;
            }

            audioService.setPlaylist(inputList);
            audioService.playerType = 3;
        }
    }

    /**
     * Null never counts as different. lastFailedStreamUri holds the URI of the last live stream whose
     * metadata fetch returned null.
     */
    private boolean isDifferentFromLastError(String newError) {
        // Example: "u" failed once, so a later request for "u" returns false and onPrepareDialog
        // shows empty metadata instead of fetching again.
        return (newError != null) && !newError.equals(lastFailedStreamUri);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created once and its text
     * replaced.
     */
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
     * -1 means derive the tint from the toolbar theme's primary colour; if the theme cannot be
     * resolved the previous tint stays. The secondary colour is derived from the final tint, which
     * then colours the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColor(int colorWanted) {
        if (colorWanted == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                colorWanted = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTint = colorWanted;
            }
        }
        else {
            toolbarTint = colorWanted;
        }

        toolbarTintAlt = toolbarTint;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTintAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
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

    /**
     * Called from a fetch's callback. It clears the pending task at once, and posts the dialog
     * swap so it runs on the handler's thread: close the progress dialog, fill the fields, reset
     * the scroll, show the info dialog.
     */
    void populateTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastError(audioItem.uri);
                }
            });
        }
    }

    /**
     * Puts a built but empty playlist shell into the manager's static slot, then sends the
     * resource array ids so the manager fills, saves and broadcasts it; progress shows until
     * PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257460_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the playlist onCreate builds directly from resources.
        builder.id = "Radio257460/radio_playlist_1527";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257460_PlaylistManager.setCurrentPlaylist(builder.build());

        //Send the resource ids to the service.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257460_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257460_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257460_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257460_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores
     * scroll. A pending autoplay plays only when the service is stopped, or paused on a different
     * list. Example: autoPlayIndex 4 while the service plays this same list skips playback but
     * still resets the index to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        int layoutId = R.layout.audio_list_row_radio257460;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                // If the same playlist in the service, don't interrupt playback
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayTrack) {
                // If the same playlist in the service, don't interrupt playback
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending, so there is no flag to clear.
                return;
            }

            autoPlayTrack = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257460_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.welletec.biblia.nvi.emportugues.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with a fixed style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the system write-settings screen (code 50). If access is now granted
     * and a request is pending, it moves on to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    setSoundAfterPermission(permissionRequestCode, permissionItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the service this playlist and starts it at the playlist's
     * stored current index; pause and stop just send the service its action.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String className = getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the playlist's index moves and the rows redraw, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which may come
            // from preferences rather than the playlist.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (getPlaybackMode() == shuffleMode) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it starts
            // from OFF, so the first tap gives ONE_TRACK.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                }

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu; -1 and unknown groups fall
     * back to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent shareIntent = null;
            // Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 cache and playback actions
            switch (item.getGroupId()) {
                // Sound entries first check write-settings access, then reuse the group number (1,
                // 2 or 3) as the storage-permission request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, itemId);
                        }
                        else {
                            showWriteSettingsDialog(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, itemId);
                        }
                        else {
                            showWriteSettingsDialog(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, itemId);
                        }
                        else {
                            showWriteSettingsDialog(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Builds a plain-text share from describeTrack, or from the station name, and
                    // sends it to a chooser through ACTION_SEND.
                    if (shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackname = describeTrack(audioItem);
                                if (trackname.length() == 0) {
                                    trackname = getString(R.string.listening_to, StationNames.getName(this, this.selectedIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackname);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Records the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch for trackInfoItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads through the bound cache service when possible, otherwise starts the
                // service with a download intent that does not autoplay.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                        }
                    }
                    break;
                }
                // Download-then-play: a play intent for this index is wrapped in a PendingIntent
                // that the cache service fires after downloading. Each PendingIntent gets a new
                // IdGenerator request code so requests for different items do not collapse into
                // one.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist localCopy = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                            if (localCopy != null) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", localCopy.id);
                            }

                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257460_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio257460_PlaylistManager.buildLoadIntent(this, FILE_NAME_PLAYLIST);
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPending);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }

                                String eventName = getEventName();
                                String className = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; with none this entry does nothing.
                case 13: {
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // If the item is the service's current track in this list, playback stops first;
                // then the cached size is set to 0. Rows redraw only when something was changed.
                case 18: {
                    boolean delete = false;

                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                String itemUri = this.playlist.getUri(itemId);
                                audioCacheService.setItemSize(itemUri, 0);
                            }
                            delete = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                String itemUri = this.playlist.getUri(itemId);
                                audioCacheService.setItemSize(itemUri, 0);
                                delete = true;
                            }
                        }
                    }

                    if (delete) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(itemId);
                    String eventName = getEventName();
                    String className = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    String eventName = getEventName();
                    String className = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the item is the service's current track of this
                // same playlist.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the selection consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the control stub before looking up the buttons that live in it, set
        // up the list, restore state, read the autoplay extra, then load, build or wait for the
        // playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.welletec.biblia.nvi.emportugues.R.string.Radio257460_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(com.welletec.biblia.nvi.emportugues.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.welletec.biblia.nvi.emportugues.R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was shown or being fetched before the restart
        boolean restoringTrackInfo = false;
        // Restores the fields saved by onSaveInstanceState; a restored fetch item also counts as
        // restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString(STATE_LAST_ERROR_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_WAITING_FOR_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Has the option to auto-play a track been set?
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayTrack = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean status = Radio257460_PlaylistManager.isLoadingOrExpanding(this);
        if (!status) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257460_track_types, R.array.Radio257460_track_files);

            // Expandable playlists are loaded asynchronously; otherwise the playlist is built here
            // from the four resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; accept one up to a day old unless track info is being restored
                long minimumAgeInMilliseconds = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(minimumAgeInMilliseconds);
            }
            else {
                // Build the playlist from our arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio257460/radio_playlist_1527";
                builder = builder.withResources(this, R.array.Radio257460_track_files, R.array.Radio257460_track_titles, R.array.Radio257460_track_descriptions, R.array.Radio257460_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start the flags come from the resources, since there is no bundle to
                // restore them from.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio257460_track_types, R.array.Radio257460_track_files);
            }

            if (Radio257460_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the tint to come from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the track info, dialog 3 the progress while it is fetched
        switch (id) {
            case 3: {
                // The progress dialog is cancellable; cancelling stops the fetch and clears its
                // state so no late result opens the info dialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater defaultLayout = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = defaultLayout.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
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
     * The share item stays only when shareActionShown; the refresh item stays only when
     * needRefreshAction, and a pending progress request is shown once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Get the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels any running fetch and drops references before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // The shuffle items leave handled false, so the base class also receives them; the repeat
        // items count as handled only with a playlist.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // Scroll is saved before expanding so refreshList can restore it when the expanded
                // list arrives.
                saveScrollPosition();

                expandPlaylist();
                String eventName = getEventName();
                String className = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Always shows the no_current_track message.
                int error = com.welletec.biblia.nvi.emportugues.R.string.no_current_track;
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String shareText = "";

                // Prefers the service's now-playing text, adding the URI of a remote item;
                // otherwise describes this playlist's current item; otherwise falls back to the
                // station name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackname = audioService.getNowPlayingText();
                    if ((trackname != null) && (trackname.length() > 0) && !trackname.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackname);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Scroll and playback position are saved on every pause, so they survive the process
        // ending afterwards.
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Starts the fetch matching the item: live streams query stream metadata, assets read
            // the packaged file, anything else is fetched remotely. Each result goes through
            // populateTrackInfoDialog.
            case 3: {
                // Captured in a final local so the callbacks keep this item even if the field
                // changes.
                final AudioItem audioItemCopy = trackInfoItem;
                if (audioItemCopy != null) {
                    if (audioItemCopy.type.isLiveStream()) {
                        if (isDifferentFromLastError(audioItemCopy.uri)) {
                            trackInfoItem = audioItemCopy;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    if (metadata == null) {
                                        // A null result records the URI so the next request for
                                        // this stream skips the network and shows empty metadata.
                                        lastFailedStreamUri = audioItemCopy.uri;
                                    }
                                    populateTrackInfoDialog(audioItemCopy, metadata);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItemCopy.uri});
                        }
                        else {
                            populateTrackInfoDialog(audioItemCopy, StreamMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItemCopy;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                populateTrackInfoDialog(audioItemCopy, metadata);
                            }
                        };

                        if (audioItemCopy.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = audioItemCopy.uri;
                                // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a
                                // null or empty folder opens the URI as given.
                                String extra = (playlist != null) ? playlist.folder : null;

                                if ((extra != null) && !"".equals(extra)) {
                                    uri = extra + "/" + uri;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // posted runnable closes the progress dialog and explains.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_get_track_info, audioItemCopy.title));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{audioItemCopy.uri});
                        }
                    }
                }
                else {
                    // No item to describe: the progress dialog is closed and a no-metadata toast
                    // shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.track_has_no_metadata, ""));
                            }
                        });
                    }
                }
                break;
            }

            case 2: {
                // Each section's heading, divider and text are shown together only when its text
                // is non-empty, otherwise all three are hidden.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistBar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistBar != null) {
                            artistBar.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistBar != null) {
                            artistBar.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumBar = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearBar = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can take effect.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 for the stored item index; a denied or empty
     * result does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Reloads an expandable playlist according to the manager's recorded status: EXPANDED
     * re-expands from resources, SAVED loads the saved copy if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the base call and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The fetch item is saved only when one is pending, so a missing key means none was.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(STATE_LAST_ERROR_HTML, lastFailedStreamUri);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll is read from the live view, since trackInfoScrollY may be stale.
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_WAITING_FOR_ACTION, progressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds once per start; bindRequested stops a second bind while the first is still
        // connecting.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered through LocalBroadcastManager, so only broadcasts from within
        // this app reach them; each is guarded so it is registered once per start.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls immediately in case the service is already bound.
        updatePlaybackUi();
    }

    /**
     * Does nothing unless the service plays this screen's playlist. A cleared title view triggers
     * a refetch of the now-playing text; a position of -1 shows "0:00"; a playing track starts the
     * one-second progress updates.
     */
    void updatePlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                setTimeText(time);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only while this list is the one playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button while this playlist is playing
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the time, and the seek bar when present, then posts itself again one second later
     * while the service is playing; once playback stops, the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips the time view between visible and invisible; a missing view leaves the flag
     * unchanged.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stores the pending request, then offers the system write-settings screen for this package
     * with request code 50; onActivityResult continues from there. Declining or cancelling clears
     * the request.
     */
    private void showWriteSettingsDialog(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        }
                        default: {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            }
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so a save cannot overlap
        // that work.
        if (playlistExpandable) {
            if (!Radio257460_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The playlist must be placed in the manager's static slot before the service starts, because
     * the save request carries only the file name.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257460.PlaylistManager.action.SAVE", null, this, Radio257460_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        Radio257460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int swatchTint) {
        // -1 means no main colour was found, so the control bar keeps its background; the tint is
        // applied in either case.
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
