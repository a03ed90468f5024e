/*
 * Drives a screen that lists audio tracks from resource arrays in a RecyclerView and controls
 * their playback through a bound AudioService, whose local broadcasts update the title, elapsed
 * time, seek bar and play/pause buttons. When the track arrays are expandable,
 * Radio257528_PlaylistManager loads, expands and saves the list in response to intents started
 * here. Its results come back as PLAYLIST_* broadcasts, which replace the playlist field and pass
 * the new list on to the service. onStart binds the service and registers three local receivers,
 * and onStop saves, unbinds and unregisters them, so broadcasts reach this screen only while it is
 * started. Row context menus send a track index to track-info dialogs, cache actions or ringtone,
 * notification and alarm setting, and that last path waits on write-settings and storage
 * permissions.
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
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and
 * context-menu callback, so every user action on the list or the buttons comes back into this
 * activity.
 */
public class Radio257528
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Clicks and broadcasts
     * can arrive before the binding completes, so almost every control path checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and unbinding; onServiceDisconnected clears
     * only this flag, not the audioService reference.
     */
    private boolean serviceBound;
    /**
     * Stops onStart from issuing a second bindService while a bind is already outstanding; onStop
     * resets it together with serviceBound after unbinding.
     */
    private boolean bindingStarted;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created in onCreate; the receivers, click handlers and playTrack call getAdapter on it
     * directly, so onCreate must already have run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setTrackTitle and set back to null in onStop and playTrack;
     * updateNowPlayingUi writes the service's now-playing text only while this is null, so
     * clearing it forces a fresh title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Whether the track arrays need expansion by the playlist manager; saved in instance state and
     * used by onRestart and onStop to decide whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * Request to play track 0 once the service and the list are both ready; cleared as soon as it
     * has been acted on.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * onServiceConnected and updateTrackList give it precedence over autoPlayPending and reset it
     * after one use.
     */
    private int autoPlayTrackIndex = -1;

    private boolean retainingConfig;
    private LocalBroadcastManager broadcastManager;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A single Toast reused by showToast, so a quick series of messages replaces the text on
     * screen instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Created on the thread that builds the activity, so the Runnables posted to it run on the UI
     * thread and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * The list this screen shows; onServiceConnected, the playlist manager broadcasts and onCreate
     * replace it, and the service may hold this same object after setPlaylist.
     */
    private Playlist playlist;
    private CacheListener cacheSession;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a background sync never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Polls the service once a second while it is playing and reschedules itself only while
     * isPlaying is true, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing before the service is bound; the loop is started again by
            // updateNowPlayingUi.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the seek bar receives -1
                    // unchanged while the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repeat is posted on the seek bar when one exists, otherwise on the time
                    // label in the else branch, so the loop keeps running after onStop sets
                    // seekBar to null.
                    if (audioService.isPlaying()) {
                        // Not paused or stopped so run the timer again
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Not paused or stopped so run the timer again
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each Blinker tick shows or hides the time label according to currentTimeVisible and then
     * flips it. Because the flag starts false, the first tick after start hides the label, the
     * second shows it, and so on, which makes the paused position flash.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Invert for next time
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Mirrors the last text passed to setTrackTitle, even when no view was found; it is saved in
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText; // current status
    /**
     * Passed to StationNames.getName to build the last-resort share text.
     */
    int lastTrackIndex = -1;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission flow is in progress, and -1
     * otherwise; the same value serves as the permission request code.
     */
    private int permissionType = -1; // no current permission task
    /**
     * Track index that waits on the permission flow together with permissionType; both are reset
     * to -1 whenever the flow ends or is refused.
     */
    private int permissionTrackIndex = -1; // no current permission track index
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    /**
     * Defaults for the control tint; applyToolbarColor replaces them from the theme or from the
     * swatch passed to it.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * These flags decide whether the ringtone, notification, alarm and share entries appear in row
     * context menus and whether the share action appears in the toolbar; they also guard the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;
    /**
     * Visibility that the blink runnable applies on its next tick.
     */
    private boolean currentTimeVisible = false;

    /**
     * Runs when the bind from onStart or playTrack completes; it syncs the UI with the service,
     * reconciles the two playlists and then carries out any pending autoplay.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get() may give null, which the
            // later checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons first, so the screen reflects a service that
            // was already playing before this activity started.
            updateNowPlayingUi();
            // A service that was already paused on this list gets the flashing time label at once,
            // without waiting for a STATE_CHANGED broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                // pre-existing audioService so start the blink timer for paused state
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Start blink timer
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                // An empty service adopts this screen's list; autoplay is turned off so handing
                // the list over does not start playback.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // Service has no playlist, need to switch it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // active
                } else if (playlist.isSameAs(serviceList)) {
                    // Values might have changed so use our current list
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // active
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // The explicit index from the launching intent wins over the generic request for
                // track 0; both requests are cleared so autoplay happens once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    // Play only once after this has been autoplay track
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    // Play only once after this point
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at "audio_cache.dat" and loads
     * "Radio257528_cache.dat" if that file exists; disconnection drops the bound flag and the
     * cache session.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257528_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Applies the service's state, position, title and error broadcasts to the controls, but only
     * while the service holds this screen's playlist, so playback of another list does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for null or any other string.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the title shows the service's loading text, the pause
                    // button replaces play, the blinking stops with the label left visible, and
                    // the seek bar and time are reset to zero.
                    case Preparing:
                        // Show loading text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Set the pause button mode
                        updatePlayPauseButtons(true);
                        // Stop blink timer
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0); // Reset progress
                        }
                        setCurrentTimeText("0:00"); // Reset position
                        break;
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        // Reset the progress
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Set the play button mode
                        updatePlayPauseButtons(false);
                        // Stop blink timer
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear loading/buffering text
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it is not already the no_track text,
                            // which clears loading or buffering messages but keeps the empty-list
                            // notice.
                            setTrackTitle("");
                        }
                        break;
                    // Playing updates the title and position through updateNowPlayingUi, which
                    // also restarts the once-a-second progress loop.
                    case Playing:
                        updateNowPlayingUi();
                        // Set the pause button mode
                        updatePlayPauseButtons(true);
                        // Stop blink timer
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the flashing label; the position
                    // display keeps its last value.
                    case Paused:
                        // Set the play button mode
                        updatePlayPauseButtons(false);
                        // Start the blink timer
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's look follows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar progress
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Otherwise, while the
                // service is stopped and the title is not the no_track notice, the incoming text
                // is replaced by an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Buffering or some waiting state if the text indicates no track
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // Display error string to user
                final String errorString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title as it is.
                if (errorString != null) {
                    setTrackTitle(errorString);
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
            final String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests started by loadPlaylist,
     * expandPlaylist and savePlaylist and puts the resulting list into this screen and the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // was playing the old list; a service without a list also counts as current.
                boolean isPlaylistCurrent = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded list always starts with repeat OFF and takes its shuffle mode from the
                // saved preference or fallback used by getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio257528_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update service with the loaded list
                    updatePlaylist(playlist);
                    updateTrackList();
                    // Save playlist to cache
                    savePlaylist();
                    // Update service with playlist
                    if (isPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        // pre-existing audioService so start the blink timer for paused state
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Start blink timer
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the track arrays are expanded again.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistCurrent = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio257528_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update service with the expanded list
                    updatePlaylist(playlist);
                    updateTrackList();
                    // Update service
                    if (isPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the progress animation/remove progress item in actionbar
                hideRefreshItem();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the refresh spinner; other errors leave it running.
                final String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Checks the cache entry of each playlist item against storage, the network and the service's
     * playback state, and updates those entries. doInBackground reads the activity field without a
     * check, so that field must be set before execute; the result is a Boolean telling whether any
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio257528 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean itemsUpdated = false;
            // Without both a playlist and a bound cache service no entry is examined and the task
            // reports no change.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both conditions are sampled once and used for every item in this run.
                final boolean downloadAllowed = isExternalStorageMounted();
                final boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Matches the service's list against this one once, so the loop can tell
                    // whether the service's current item belongs to these rows.
                    final boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is compared instead,
                    // and inPlaylist keeps the override step from running.
                    AudioItem currentItem = (inPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // Update download status of each item
                    final int limit = activity.playlist.size();
                    for (int index = 0; (index < limit) && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String itemPath = item.uri;
                            final boolean isSameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(itemPath)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                                // A flagged entry stays flagged only while storage is mounted
                                // and its file still exists on disk; otherwise the flag is
                                // dropped.
                                if (cacheItem.flagged) {
                                    final boolean validDownload = ((downloadAllowed)
                                            && activity.cachedFileExists(cacheItem.fileName));
                                    if (!validDownload) {
                                        activity.audioCacheService.setItemFlag(itemPath, false);
                                        itemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean validDownload = ((downloadAllowed)
                                            && activity.cachedFileExists(cacheItem.fileName));
                                    if (validDownload) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    itemsUpdated = true;
                                }

                                // Reset item states for the following statuses
                                final CacheItem.CacheState targetStatus = cacheItem.state;
                                // Queued entries start downloading only while connected, and only
                                // for playable items that are not live sources.
                                if (connected && (targetStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start download if allowed
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (((targetStatus == CacheItem.CacheState.PLAYING)
                                        || (targetStatus == CacheItem.CacheState.STREAMING))
                                        && (!inPlaylist || !isSameItem)) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    itemsUpdated = true;
                                }
                            }

                            // Override current item status
                            if (inPlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    final CacheItem.CacheState nextState = (activity.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(itemPath, nextState);
                                    itemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    final int limit = activity.playlist.size();
                    for (int index = 0; (index < limit) && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String itemPath = item.uri;
                            if (activity.audioCacheService.isCached(itemPath)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                                if (cacheItem.flagged) {
                                    final boolean validDownload = ((downloadAllowed)
                                            && activity.cachedFileExists(cacheItem.fileName));
                                    if (!validDownload) {
                                        activity.audioCacheService.setItemFlag(itemPath, false);
                                        itemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean validDownload = ((downloadAllowed)
                                            && activity.cachedFileExists(cacheItem.fileName));
                                    if (validDownload) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemsUpdated;
        }

        @Override
        protected final void onPostExecute(final Object param) {
            // The Object parameter is the Boolean returned by doInBackground.
            final boolean dataChanged = (Boolean) param;
            // The list is redrawn only when an entry changed and the task was not cancelled, since
            // onStop cancels it when the screen goes away.
            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Track-info request in progress: the item being looked up and its running task; pendingItem
     * is saved in instance state so the request can resume after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Values shown in the track-info dialog (id 2); they are filled by showTrackInfo and saved in
     * instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Read by isNewHtml to skip a fetch for that URI; it may be touched from task threads, hence
     * volatile, and it is saved under the key "LastBad7Html".
     */
    volatile String lastFailedStreamUri;
    /**
     * Scroll offset of the dialog's description, captured in onSaveInstanceState and applied again
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it. A restored true
     * value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean canWriteSettings() {
        // Before Android M apps need no runtime grant to write system settings, so the check
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, for example on a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service maps the file name to a full path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    private static String getEventPrefix() {
        // Always yields the string "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared checker for the
        // "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same contentAdLayout container that onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm (3) once the storage permission
     * is granted. The type and index are stored first because the permission result arrives later
     * in onRequestPermissionsResult, which reads them back.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionType = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first; only
            // its OK button goes on to the system prompt, and cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // permissionType is the request code, so
                                // onRequestPermissionsResult can map cases 1 to 3 back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Radio257528.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                final String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // With the permission already granted the sound is set at once; any type other than 1
            // to 3 does nothing. The request is then cleared.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionTrackIndex = -1;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission. An empty grantResults array, as
        // when the prompt is interrupted, counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared whatever the outcome, so a later result never reuses a
        // stale track index.
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Explains the need to write system settings and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult then continues the flow.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionType = type;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        permissionType = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        final String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(text, handler, cancelHandler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On returning from the write-settings screen the grant is checked again; if it was
            // given the stored request continues into the storage permission step, otherwise it is
            // dropped. The full chain is write settings, then storage, then setAsSound.
            case 50:
                if (canWriteSettings()) {
                    if ((permissionType != -1) && (permissionTrackIndex != -1)) {
                        setSoundWithPermission(permissionType, permissionTrackIndex);
                    }
                } else {
                    permissionType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in this order: storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not requested on a device without a phone
     * radio. Only then does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type) {
        final boolean isPlayerExternalStorageMounted = isExternalStorageMounted();
        if (isPlayerExternalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            int viewId = view.getId();
            // Play always hands this screen's list to the service first, then asks it to play the
            // playlist's current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set the playlist and type
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Ask service to play
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Ask service to pause
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Ask service to stop
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Ask service to go to the previous track
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Ask service to go to the next track
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode is treated as sequential
                // and becomes SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, and each tap steps OFF, then
                // ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case  OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and the list, restores the saved state, then either starts loading an
     * expandable playlist or builds a static one, and finally applies ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Radio257528_activity_title);

        // Setup music control layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) makes the inflated layout keep the id it declares.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            // When inflation gives no view the stub is hidden, so the button lookups below find
            // nothing and stay null.
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip full relayouts when the adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isTrackInfoPending = false;
        // A track-info dialog that was open, or a request that was under way, marks info as
        // pending; that later makes the playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfoPending = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isTrackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent localIntent = getIntent();
        if (localIntent != null) {
            autoPlayTrackIndex = localIntent
                    .getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack index autoplays on launch; the generic track-0 request
        // starts off.
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this screen decides how to build
        // the list itself; otherwise it waits for the manager's broadcast.
        if (!Radio257528_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257528_track_types,
                    R.array.Radio257528_track_files);
            if (playlistExpandable) {
                // Track broadcast messages so that this list can get updated without user intervention
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A pending or visible track-info dialog passes 0
                // instead.
                final long maxAgeMillis = ((!showingTrackInfo) && !isTrackInfoPending)
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Create a static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257528/radio_playlist_1567";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio257528_track_files,
                        R.array.Radio257528_track_titles,
                        R.array.Radio257528_track_descriptions,
                        R.array.Radio257528_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Update the list
                updateTrackList();
            }
        } else {
            // During a load or expansion already under way, the refresh flags are decided only on
            // a first launch; a recreated screen keeps the restored values.
            if (savedInstanceState == null) {
                // First pass only, enable refresh for an expandable playlist
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257528_track_types,
                        R.array.Radio257528_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner again, or defers it until the menu exists.
            if (Radio257528_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get a reference to the linearlayout
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Initialize AdManager with the linearlayout.
        AdManager.loadAd(this, layout);

        // Set the rotation value
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no explicit color, so the theme decides.
        applyToolbarColor(-1);
    }

    /**
     * Picks the tint for the controls: -1 takes the primary color of the toolbar theme overlay
     * when the theme defines one, and any other value is used directly. The accent then comes from
     * the overlay's secondary color with the icon color as its fallback. The local toolbarColor
     * hides the field, which this method leaves unchanged.
     */
    private void applyToolbarColor(int theme) {
        // Retrieve the toolbar overlay if applied
        int toolbarColor = theme;
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context overlayColor = ThemeUtils.getThemedContext(this, themeId);
                toolbarColor = ThemeUtils.getPrimaryColor(overlayColor);
                toolbarIconColor = toolbarColor;
            }
        } else {
            toolbarIconColor = toolbarColor;
        }
        toolbarAccentColor = toolbarIconColor;
        // Retrieve the toolbar color at runtime
        int toolbarId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // Apply color filter
        if (toolbarId != 0) {
            Context overlayColor = ThemeUtils.getThemedContext(this, toolbarId);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(overlayColor, toolbarIconColor);
        }
        // Update icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarIconColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * statusText is updated even when no view exists yet, so the text still survives in saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Update the track name
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // Update the current progress display
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which can be a different
     * object, then stores it under PLAYLIST_MODE, which getShuffleMode reads before any other
     * source.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                final String shuffleMode = mode.name();
                editor.putString("PLAYLIST_MODE", shuffleMode);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies the mode through its own setter, the local list is updated, and the mode
     * is stored under REPEAT_MODE; lists built in this class still start with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            final SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped, so callers can pass null to change a mode silently.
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

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // One handler serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and taps outside.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Called on each showDialog. Dialog 2 fills the info view from the trackInfo* fields; dialog 3
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Needs the view that onCreateDialog(2) inflated; otherwise the dialog keeps
                // whatever it already shows.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set layout from /res/layout
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title is replaced by the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each metadata section, here artist and below album, year, stream info and
                    // description, hides its heading, divider and text when the value is null or
                    // empty, and shows all three otherwise.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore scroll position of description in dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the ScrollView has laid out
                                // its new text; scrolling earlier would have no content to move
                                // over.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams use stream metadata. A URI equal to lastFailedStreamUri skips the
                    // network fetch, and the dialog is shown with empty metadata.
                    final boolean getStreamInfo = item.type.isLiveStream();
                    if (getStreamInfo) {
                        // A URI equal to lastFailedStreamUri, or a null URI, counts as not new.
                        final boolean unique = isNewHtml(item.uri);
                        if (unique) {
                            // 'Pre-flight' checks complete, proceed
                            final TrackInfoTask.Listener callback
                                    = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            pendingItem = item;
                            // The task's result is delivered to the StreamMetadata overload of
                            // showTrackInfo, which closes this progress dialog.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // 'Pre-flight' checks complete, proceed
                        final TrackInfoCallback callback
                                = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Asset tracks are opened from the APK assets, prefixed by the playlist
                        // folder when one is set; for example folder "audio" and URI "a.mp3" give
                        // "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingTask = task;
                            try {
                                String trackPath = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    trackPath = assetFolder + "/" + trackPath;
                                }
                                task.execute(getAssets().openFd(trackPath));
                            } catch (IOException eio) {
                                // When the asset cannot be opened the request is dropped, and the
                                // dialog removal is posted so it runs after the dialog that is
                                // being prepared has been shown.
                                eio.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.track_info_not_available));
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks have their tags read from the URI by a remote task.
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, as after recreation with no request saved, the
                    // progress dialog is removed and the user is told no info is available.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.track_info_not_available));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Dialog 2 is the info view with an OK button; dialog 3 is a cancelable progress spinner shown
     * while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the views
                // inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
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
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and clears the request;
                // removeDialog drops the cached dialog so the next showDialog(3) builds it anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On coming back, an expandable list is refreshed according to the manager's last status:
        // EXPANDED expands again and SAVED reloads with a 24-hour maximum age; other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257528_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind sends the START action with PLAYER_TYPE 3, and BIND_AUTO_CREATE creates the
        // service when it is not running.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which matches onStop
        // unregistering it and setting it back to null, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the now playing UI
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, so two
        // writes of the same file never overlap.
        if (playlistExpandable && !Radio257528_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist asynchronously
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindingStarted = false;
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
        // Cached views are dropped so the next lookups find fresh ones; this also makes
        // updateNowPlayingUi write the title again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info lookup so its callback does not show a dialog for a
        // finished activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is open;
        // otherwise the last stored offset is kept.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save and restore scroll position of description in dialog
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept only when sharing is allowed, and it is then always shown as an
        // action with its icon.
        if (shareActionAllowed) {
            // Get the menu item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Enable the action
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get the refresh item if exists in the menu
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Refresh saves the list position first and then starts a fresh expansion with its
            // spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String title = "";
                // The share text starts from the service's now-playing text wrapped in the
                // listening_to string, and a remote current item appends its URI after a space.
                // Without a track the playlist's current item is used, and as a last resort the
                // station name for lastTrackIndex.
                if ((audioService != null) && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (((title == null) || (title.length() <= 0))
                            || (title.equals(getString(R.string.no_track)))) {
                        title = "";
                    } else {
                        // Intro the currently playing track with the "Listening to" text
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // Fall back on playlist, which may or may not be played
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currentItem);
                }
                if (title.length() == 0) {
                    // Use generic description as final fallback
                    final String recording = StationNames.getName(this,
                            lastTrackIndex);
                    title = getString(R.string.listening_to, recording);
                }
                // Use share intent to handle Twitter, Facebook, etc,
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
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
            // The shuffle items leave handled false, so they are also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Ask service to stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles selection of a list item.
     *
     * @param position the index of the current item selected
     */
    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, since setAsSound refuses ringtones
            // without one.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, so -1 marks an entry that does not belong to a playlist
        // row.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // Handle a non-playlist item
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingItem to start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                // Groups 1 to 3 first check whether system settings can be written; if so they go
                // to the storage permission step, otherwise the user is sent to grant settings
                // access first.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: {
                if (shareAllowed) {
                    String title = "";
                    if (playlist != null) {
                        // Sharing a row uses that row's own text rather than the now-playing
                        // track.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                // Use generic description as final fallback
                                final String recording = StationNames.getName(this,
                                        lastTrackIndex);
                                title = getString(R.string.listening_to, recording);
                            }

                            // Use share intent to handle Twitter, Facebook, etc,
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 11: {
                // Play the track directly
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Direct play and download apply only to downloadable items that are not live
                    // streams.
                    if ((audioItem != null)
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // A fresh id per request keeps this PendingIntent separate from earlier
                        // ones for other tracks.
                        final int broadcastId = IdGenerator.next();
                        playDirect(broadcastId, playlist, audioItem, 3, trackIndex);
                    }
                }
                break;
            }
            case 12: {
                // Download into the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null)
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a service intent
                        // with autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // Put the item in the cache
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Cancel downloading of the item in the cache
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause applies only when the service holds this list and isCurrentIndex accepts the
                // index.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    // Service is already playing so ask it to pause it
                    audioService.setAutoPlay(false); // active
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    // Service is already playing so ask it to stop it
                    audioService.setAutoPlay(false); // active
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // On the current row playback is stopped and the cached size is set to 0. On
                    // any other row only the size is set to 0, and only with a bound cache
                    // service. The list is redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false); // active
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            final String itemPath = playlist.getUri(trackIndex);
                            audioCacheService.setItemSize(itemPath, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        final String itemPath = playlist.getUri(trackIndex);
                        audioCacheService.setItemSize(itemPath, 0);
                        changed = true;
                    }
                    if (changed) {
                        // Update the list manually
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Delete the item from the cache
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Plays a track once it has been downloaded. A PLAY intent for AudioService, carrying the
     * track, player type, playlist id, manager prefix, title and a PendingIntent that loads the
     * saved playlist file, is wrapped in a PendingIntent for the cache service to fire when the
     * download is ready.
     */
    private void playDirect(final int broadcastId, final Playlist playlist,
                            final AudioItem audioItem, final int playerType,
                            final int trackIndex) {
        final String title = audioItem.title;
        // Post directly to the service
        final Intent postIntent
                = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                null,
                this,
                AudioService.class);
        postIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
        postIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            postIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
        }
        postIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                Radio257528_PlaylistManager.getActionPrefix());
        // The title extra is added only when the item has a non-empty title.
        if ((title != null) && !title.isEmpty()) {
            postIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
        }
        // Create a load playlist intent to send to the service
        final Intent loadIntent
                = Radio257528_PlaylistManager.createLoadIntent(this,
                "Radio257528_playlist.json");
        final int loadId = IdGenerator.next();
        // Request codes from IdGenerator keep PendingIntents apart; with flags 0, an equal intent
        // under an existing request code would return the old PendingIntent with its old extras.
        final PendingIntent loadResult
                = PendingIntent.getService(this,
                loadId,
                loadIntent,
                0);
        postIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", loadResult);
        final PendingIntent pendingResult
                = PendingIntent.getService(this,
                broadcastId,
                postIntent,
                0);
        // Download the item and play it once it is available
        if (pendingResult != null) {
            // A bound cache service downloads and fires the intent itself; otherwise the same
            // request goes through a DOWNLOAD intent with AUTOPLAY and the intent to fire.
            if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, pendingResult);
            } else {
                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingResult);
                startService(intent);
            }
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {
        // The playlist's index is set before the adapter lookup, so later reads of the current
        // track see the new one.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Plays only when the adapter has an item at that index and the service is bound;
        // otherwise only the index changes.
        if ((item != null) && (audioService != null)) {
            // Start playing the selected stream
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent
                    = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi write the new title.
            trackTitleView = null;
            // When unbound, the same play intent is used for binding, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only when the service plays this screen's list; a service busy with
        // another list leaves play visible. The stop button is not touched.
        final boolean isPlayerPlaying = isPlaying && isPlayingThisPlaylist();
        // Update the play button appearance
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getSoundTypeName(final int ringtoneType) {
        int finalResId = 0;
        // Maps a RingtoneManager type to its label; callers pass only TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                finalResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                finalResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                finalResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(finalResId);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maximumAgeMilliseconds) {
        // Load the playlist asynchronously
        Intent intent = new Intent
                ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio257528_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257528_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // Expand the playlist asynchronously
        final Intent intent = new Intent
                ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio257528_PlaylistManager.class);

        // Expand the list
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257528/radio_playlist_1567";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257528_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257528_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257528_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257528_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257528_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257528_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the progress animation/add progress item to actionbar
        showRefreshItem();
    }

    private void savePlaylist() {
        // Save the list asynchronously
        Intent intent = new Intent
                ("com.welletec.biblia.nvi.emportugues.Radio257528.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio257528_PlaylistManager.class);

        // Use the current playlist as the object to save
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257528_playlist.json");
        // The list to save is passed through setCurrentPlaylist rather than as an intent extra, so
        // it has to be set right before the service starts.
        Radio257528_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track and state.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist. A service without a list
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list matches this screen's list, the track index is not
                // reconciled. Otherwise a service on an unrelated list is left untouched by the
                // early return.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing. If not, the
                    // playing item is searched in the new list, first as an item and then by URI.
                    // For example, index 3 holding a different item than the one playing, with
                    // that item at 5 in the new list, makes 5 the new current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new list shows the same play,
                // pause or stop state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateTrackList() {
        if (recyclerView == null) return;
        // The adapter is created on the first call and later only given the new list, which keeps
        // the RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            // Create the adapter using the new playlist
            recyclerView.setAdapter
                    (new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio257528));
        } else {
            // Set the new playlist in the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // A pending autoplay starts only when the service is stopped, or paused on another
            // list, so it never interrupts active playback; the request is cleared either way.
            if (autoPlayTrackIndex >= 0) {
                final boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    // Play track
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int iconSwatchColor,
                                        final int neutralSwatchColor) {
        // An icon swatch of -1 means none was found, and the controls background keeps its color;
        // the neutral swatch goes to applyToolbarColor, where -1 means take the color from the
        // theme.
        if (iconSwatchColor != -1) {
            toolbarColor = iconSwatchColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(neutralSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPlayerPreferences() {
        // Use Context.MODE_PRIVATE = 0 to ensure that only this app can read these preferences
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order of sources is the saved PLAYLIST_MODE preference, then the local playlist, then
     * the service, then SEQUENTIAL. A saved string that names no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Use the saved mode first
        Playlist.ShuffleMode mode = null;
        final SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            final String savedMode = playerPrefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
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

    private void restoreListPosition() {
        // Get the list position from shared preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int topVisibleIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisibleIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == -1) topVisibleIndex = 0;
            // Save the list position in shared preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleIndex);
                    if (playlist != null) {
                        // The playback state and current track index are stored with the position;
                        // playbackState must not be null here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds an equivalent list, whether it is playing, paused or
        // stopped.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Joins the title with artist, album and year in parentheses, skipping empty parts, and
     * appends the URI for remote items. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Without a title only the URI is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                // Combine title, artist, album, year into one line
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean isArtist = ((artist != null) && (artist.length() > 0));
                final boolean isAlbum = ((album != null) && (album.length() > 0));
                final boolean isYear = ((year != null) && (year.length() > 0));
                if (isArtist || isAlbum || isYear) {
                    itemTitle += " (";
                    if (isArtist) {
                        itemTitle += artist;
                        if (isAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (isYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (isAlbum) {
                        itemTitle += album;
                        if (isYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (isYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                nowPlayingText = itemTitle;
            } else {
                // Fall back on the URI
                final String itemPath = item.uri;
                if ((itemPath != null) && (itemPath.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Use extended string to make intent more attractive
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Returns false for a null URL or one equal to lastFailedStreamUri; live-stream info is
     * fetched only when this is true.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastFailedStreamUri)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Receives the StreamInfoTask result. The request is cleared at once, and the dialog work is
     * posted to the UI handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info = "";
                    // Only real metadata, compared by reference with StreamMetadata.empty(), adds
                    // the song title and the lines for status, listeners, peak, maximum and
                    // bitrate; an online status is any non-zero value.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        final String crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final String status = (metadata.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        info += status + crlf;
                        info += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + crlf;
                        info += getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + crlf;
                        info += getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + crlf;
                        info += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Fall back on track title
                        trackInfoTitle = item.title;
                    }
                    // The stream lines go into the stream info section; artist, album and year are
                    // blanked so those sections hide, and the scroll starts at the top.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives the asset or remote tag lookup result; a null result shows a toast instead of the
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata != null) {
                        // The metadata description serves as the title, and the item title is the
                        // fallback when it is empty.
                        trackInfoTitle = metadata.getDescription();
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                            // Fall back to file name if title not available
                            trackInfoTitle = item.title;
                        }
                        trackInfoArtist = metadata.artist;
                        trackInfoAlbum = metadata.album;
                        // A year of "0" is blanked so the year section hides.
                        if ((metadata.year != null) && metadata.year.equals("0")) {
                            trackInfoYear = "";
                        } else {
                            trackInfoYear = metadata.year;
                        }
                        trackInfoShoutcast = "";
                        // The tags carry no comment, so the description comes from the item.
                        trackInfoDescription = item.description;
                        showingTrackInfo = true;
                        showDialog(2);
                    } else {
                        showToast(getString(R.string.track_info_not_available));
                    }
                }
            });
        }
    }

    void updateNowPlayingUi() {
        // Only updates while the service holds this list, so the progress loop and the buttons are
        // never driven by another list.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when no view is cached, which happens after onStop or
                // playTrack cleared it; setTrackTitle then caches the view, so later calls keep
                // the title from the broadcasts.
                if (trackTitleView == null) {
                    // Set the now playing title or URI
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Update position
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Start the timer as soon as the UI is established
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Current time unknown
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // ==== BEGIN REFRESH - SHOW/HIDE REFRESH ITEM IN OPTIONS MENU ====================================

    private void showRefreshItem() {
        // Before the menu exists the spinner is only remembered, and onCreateOptionsMenu starts it
        // once refreshMenuItem is found.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            // Delayed progress until action bar created
            startProgressPending = true;
        }
    }

    /**
     * Also cancels a deferred request, so a menu created later does not start the spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    // ==== END REFRESH - SHOW/HIDE REFRESH ITEM IN OPTIONS MENU ======================================

    // ==== BEGIN STATIC UTILITY METHODS ==============================================================

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only or removed storage makes downloads and
        // sound setting unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ==== END STATIC UTILITY METHODS ================================================================

}
