/*
 * Drives the playback screen for one radio playlist: it shows the tracks in a RecyclerView, sends
 * play, pause, stop, previous and next requests to AudioService as intents, and mirrors the
 * service's state back onto the title, time text, seek bar and buttons. The playlist comes either
 * straight from resource arrays or from Radio257476_PlaylistManager, which loads, expands or saves
 * it in the background and reports back through local broadcasts. Loaded lists pass through a
 * static slot on the manager and are handed to the service by syncServicePlaylist. onStart binds
 * the player service and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so the fields audioService, playlist and the cached views are valid only between those
 * calls. Context menus, permission prompts and the settings screen chain together to set a track
 * as ringtone, notification or alarm sound, and two dialogs fetch and show track details.
 */
package com.welletec.biblia.nvi.emportugues;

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

import com.welletec.biblia.nvi.emportugues.AudioService.PlaybackState;
import com.welletec.biblia.nvi.emportugues.Playlist.AdvanceReason;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistSource;
import com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode;
import com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main UI for audio playback.
 */
public class Radio257476 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the player service's local broadcasts between onStart and onStop and turns them
     * into UI updates: state changes switch the play and pause buttons and the blinking time text,
     * position changes move the seek bar and time text, and text or error broadcasts replace the
     * track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is also false while the service is not yet bound or the
            // playlist is null, so every broadcast that arrives before onServiceConnected, or that
            // belongs to a different list the service holds, is dropped here.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // when the extra is missing.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A new track is being prepared, so the title is taken from the service, the
                    // pause button is shown (the service holds this list, as checked above), and
                    // the time and seek bar restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            String status = audioService.getNowPlayingText();
                            setTrackTitle(status);
                        }
                        updatePlayPauseButtons(true);
                        // The blinker toggles currentTimeView between visible and invisible;
                        // stopping it may leave the view in its hidden phase, so it is forced
                        // visible afterwards. The same pair of steps recurs in the Stopped and
                        // Playing cases.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop and is looked up again only here, so a
                        // Stopped broadcast after a restart is what reattaches it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                        // The title is cleared only when it shows real text. Example: statusText
                        // "Song A" becomes "", while a title that already equals the no_track
                        // string is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads the position from the service and, while it
                        // plays, starts the once-per-second progressUpdater loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time text; the
                        // blinking stops on the next Preparing, Stopped or Playing broadcast.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows draw their playback state from the playlist, so the whole list is redrawn
                // after any state change; recyclerView is assigned in onCreate and is expected to
                // be non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION value feeds both the seek bar progress and TimeFormatter, so
                // both must use the same unit. A missing extra reads as 0, and the time text is
                // still updated when no seek bar has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the service reports Stopped and the title is not already no_track,
                // so a stopped player does not show the last track's name.
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message leaves the current
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Handles the replies of Radio257476_PlaylistManager to LOAD, EXPAND and SAVE requests. LOADED
     * and EXPANDED adopt the list that the manager left in its static current-playlist slot,
     * NOT_LOADED starts an expand, and an ERROR with status ERROR_EXPANDING stops the refresh
     * spinner. Unlike AudioServiceReceiver it does not check which list the service is playing
     * before acting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out against the old list before playlist is replaced: it
                // becomes true when the service holds no list or one that isSameAs the old one. It
                // stays false while audioService is null, which also keeps the audioService use
                // further down from running on a null service.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                // The loaded list always gets repeat OFF and the saved shuffle mode, whatever
                // modes the manager returned with it.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257476_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the new list to the service while trying to keep
                    // its current track; refreshPlaylistView then rebinds the adapter and may
                    // start a pending auto-play.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The list is written back through the manager straight after loading so the
                    // file carries the modes just applied; the EXPANDED branch does not do this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // The service may have been paused on this list before the activity came back;
                    // the blinking time text signals that until playback resumes.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            // show blinking info until it starts playing
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list could be loaded from the file, the list is
                // rebuilt from the resource arrays by an expand request, which also starts the
                // refresh spinner.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257476_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager's slot held no list, so a failed
                // hand-off does not leave the refresh action spinning.
                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusToken = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusToken != null) {
                    // The STATUS extra must name a PlaylistStatus constant exactly, since valueOf
                    // throws otherwise; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusToken);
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
     * Background pass that reconciles the cache service's entries for each track with the files on
     * storage and with what the player is doing, and returns true when it changed any entry so
     * onPostExecute can redraw the list. The activity field must be set before execute, because
     * every step reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Radio257476 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean syncNeeded = false;

            // Both the playlist and a bound cache service are needed; with either missing the task
            // changes nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // An entry counts as cached only when storage is mounted and its file
                // exists. With storage unmounted, every cached flag met is cleared.
                boolean storageMounted = isExternalStorageMounted();
                // Network state is read once per run and only the branch with a bound player
                // service uses it, to start downloads for queued items.
                boolean allowCheckingQueue = NetworkState.isConnected();

                // Without a player service only the cached flag is reconciled. For each cached
                // track: flagged with its file present stays as is; flagged with the file gone is
                // unflagged; unflagged and not DOWNLOADED stays as is; unflagged DOWNLOADED is
                // flagged when its file exists and reset to NONE when it does not. Example: a
                // DOWNLOADED, unflagged entry whose file was deleted becomes NONE and sets
                // syncNeeded.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked before each track so that cancel(true) from onStop ends the loop
                        // early; entries updated before the cancel keep their new values.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // getItem is expected to return an entry whenever isCached is
                                // true, since its fields are read without a null check.
                                if (cacheItem.flagged) {
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                syncNeeded = true;
                            }
                        }
                    }

                } else {
                    // The service's current item is used only when it is playing this list.
                    // Otherwise AudioItem.empty() is used, so no row matches as current.
                    boolean forCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrent compares each row with the service's current item; when
                            // the service holds another list, currentItem is AudioItem.empty() and
                            // forCurrentPlaylist is false, so nothing here counts as current.
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same flag reconciliation as the branch above, but without
                                // continue, so the queue and playback-state checks below still run
                                // for every cached track.
                                if (cacheItem.flagged) {
                                    if (!(storageMounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        syncNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    syncNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts a default download only while the network
                                // was connected at the start of the run, and only for a
                                // downloadable track that is not a live stream.
                                if (allowCheckingQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!forCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the service even when the
                            // track is not in the cache: STREAMING or PLAYING while playing,
                            // PAUSED while paused; in any other state it is left untouched.
                            if (forCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState state = null;
                                boolean update = false;
                                if (activity.audioService.isPlaying()) {
                                    update = true;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    update = true;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (update) {
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return syncNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task never touches the UI; otherwise the list is redrawn only when the pass
         * reported a change.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (isCancelled()) {
                return;
            }
            if (success && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private static boolean REPLACE_SAVED_BROKEN_URLS = true;

    /**
     * One shared checker for all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when the resource arrays say the list has to be built by Radio257476_PlaylistManager
     * rather than directly; it decides whether onStop saves the list and whether onRestart reloads
     * or re-expands it, and it survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * with the instance state and compared against the no_track string in the receivers.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A live stream whose uri equals this value is not queried for stream details (see isNewHtml);
     * it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastFailedStreamUri;
    /**
     * Null until onServiceConnected supplies the service and again after onDestroy; code either
     * checks it directly or goes through isPlayingThisPlaylist, which also checks it.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This activity's list; after binding it may be replaced by the very object the service holds,
     * so index and mode changes made through either reference are shared.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListener adLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none. It is consumed once, either
     * when the service connects or when refreshPlaylistView runs with a bound service, and then
     * reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new mode message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the refresh menu item is kept; it is set when the list is expandable and saved with
     * the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is available.
     */
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * Receives the player service: it adopts the service's list when it is the same as this one,
     * gives the service this list when it has none, leaves a different non-empty service list
     * alone, and then runs a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes through the binder's serviceRef; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState state = audioService.getPlaybackState();
                if (state == PlaybackState.Paused) {
                    // show blinking info until it starts playing
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced with this activity's list; a
                // non-empty one is kept only when it isSameAs this list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Using the service's own instance keeps the current index and playback
                        // state the service updates visible to this screen, and the adapter is
                        // switched to it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over the generic pending flag; both are cleared
                // after one attempt so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value, and onStart binds
            // again because bindRequested is reset in onStop.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257476_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            adLoader = null;
        }

    };
    /**
     * Blinks the time text while paused by flipping its visibility on each tick; the phase lives
     * in infoBlinkVisible, which starts false, so the first tick hides the view.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((infoBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                infoBlinkVisible = !infoBlinkVisible;
            }
        }
    });
    private boolean infoBlinkVisible = false;
    /**
     * bindRequested stops onStart from calling bindService a second time while a bind is already
     * in flight; both flags are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Reads the service position once and, while the service is playing, posts itself again after
     * 1000 ms on the seek bar or, without one, on the time view, so the loop ends by itself once
     * playback stops. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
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
     * Created on the thread that constructs the activity, the main thread, and used by the track
     * info callbacks to move dialog work back onto it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * After the base class's delayed ad step, the ad is loaded into the contentAdLayout container
     * of this screen.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The track info task is cancelled and its item dropped so no dialog callback runs after
     * destruction; audioService is nulled because unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Play, pause and stop go to the service as intents and need a bound service; previous and
     * next go through the service only when it holds this list, and otherwise just move this
     * list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {   // play
                if (audioService != null) {
                    // The play button always hands this list to the service first and then starts
                    // at the list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", pos);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {   // pause
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {   // stop
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {   // previous
                // When the service plays another list, previous only moves the highlighted track
                // here and starts nothing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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

            } else if (id == R.id.next) {   // next
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; each change is stored
                // and announced with a short toast.
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // the mode counts as OFF, so the tap selects ONE_TRACK, which is still stored and
                // passed to the service.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The menu item id carries the track position and the group id selects the action;
     * onCreateItemContextMenu adds groups 1 to 4 and 6. Groups not listed below fall through to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 are ringtone, notification sound and alarm; the group number
            // doubles as the request code that requestRingtoneOrSound and
            // onRequestPermissionsResult map back to a RingtoneManager type. The write-settings
            // grant is asked for first, the storage permission afterwards.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneOrSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneOrSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneOrSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the track's title line as plain text; a missing playlist or position produces
            // a toast and no share.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String status = buildTrackTitle(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, StationNames.getName(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Opening the progress dialog 3 is what starts the lookup: onPrepareDialog reads
            // pendingTrackInfoItem and launches the matching task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent for
            // the cache service to fire when the download completes, together with a second
            // PendingIntent that reloads the saved playlist file. Separate IdGenerator request
            // codes keep the two PendingIntents distinct, since equal request codes with equal
            // intents would resolve to one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        int code = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String name = audioItem.title;
                        Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257476_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", name);
                        }
                        intent = Radio257476_PlaylistManager.createLoadIntent(this, "Radio257476_playlist.json");
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise an
                            // explicit DOWNLOAD intent carries the uri, the auto-play flag and the
                            // PendingIntent to a newly started cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, again direct when the cache service is bound and
            // by intent otherwise; live streams and non-downloadable tracks are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                            intent = null;
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the list the service
            // is playing; for any other row the choice does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(currentPlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(currentPlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track playback is stopped first; in both cases the cached size of
            // the track is reset to 0 and the rows are redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean forCurrentPlaylist = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(currentPlaylist) && playlist.isCurrentIndex(itemId)) {
                        forCurrentPlaylist = true;
                    }
                    if (forCurrentPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        boolean needSync = true;
                        if (needSync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        boolean needSync = true;
                        if (needSync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy of the track, directly through a bound cache service or by a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                            intent = null;
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play request, and then
     * picks the playlist source: built here from resources, loaded or expanded by the manager, or
     * left to a manager job that is still running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257476_activity_title);

        // The stub is replaced by the radio_controls layout; with -1 (View.NO_ID) the inflated
        // root keeps the id from its own layout instead of receiving one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        boolean restoreTrackInfoDialog = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores the track info dialog state and flags; a pending info item alone is enough to
        // treat the dialog as still open.
        if (savedInstanceState != null) {
            restoreTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfoDialog;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Only a non-null saved title is shown; the view may not exist yet, but statusText
                // is kept either way.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent sourceIntent = getIntent();
        if (sourceIntent != null) {
            // A track index passed by the launching intent is played once the service and playlist
            // are ready; -1 means none.
            autoPlayTrackIndex = sourceIntent.getIntExtra("AutoPlayTrack", -1);
            sourceIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its file with a maximum age
        // of 60*60*1000*24 = 86,400,000 ms, one day; a non-expandable list is built here at once.
        // When the manager is busy, its broadcast will deliver the list, so only the flags are
        // recomputed on a fresh start and the spinner is shown during an expand.
        if (!Radio257476_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257476_track_types,
                    R.array.Radio257476_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long freshnessThreshold = 60 * 60 * 1000 * 24L;   // day in milliseconds
                if (showingTrackInfo || restoreTrackInfoDialog) {
                    // While a track info dialog is open or being restored, a maximum age of 0 ms
                    // is passed instead of one day.
                    freshnessThreshold = 0L;
                }
                loadPlaylist(freshnessThreshold);
            } else {
                // The list is built synchronously from the four resource arrays with the same id,
                // source, owner and modes that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257476/radio_playlist_1538";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio257476_track_files,
                        R.array.Radio257476_track_titles,
                        R.array.Radio257476_track_descriptions,
                        R.array.Radio257476_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio257476_track_types,
                            R.array.Radio257476_track_files);
                playlistExpandable = expandable;
                refreshNeeded = expandable;
            }
            if (Radio257476_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the control colour from the toolbar theme;
        // onToolbarSwatchReady may recolour the controls later.
        applyThemeColor(-1);

    }

    /**
     * The share action is shown as an icon only when shareIconEnabled is set, otherwise it is
     * removed. The refresh item is kept only when refreshNeeded; a reference to it is stored so
     * showRefreshAction can attach a spinner, and a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This overload of the base class receives the inflater and the menu after this screen's
        // items are set up.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            // Share text comes from the service when it has a track: its now-playing text wrapped
            // in listening_to, then the uri for a remote track. Without a service track it comes
            // from this list's current item; the station name is the last fallback. Example:
            // now-playing "Song" with a remote uri "u" becomes the listening_to text for "Song", a
            // space, then "u".
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0
                            && !status.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, status);
                    } else {
                        status = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildTrackTitle(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getName(this, currentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                break;
            }
            // The scroll position is stored first so restoreListPosition can return to it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The shuffle and repeat option items set handled to false or keep it true as written,
            // so the shuffle items are also passed to the base class after the mode change.
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffleMode, null);
                handled = false;
                break;
            // Repeat options need a playlist; without one the item is passed on to the base class
            // instead.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row, the playback state and the current track each time
        // the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status triggers a new
        // expand, while a SAVED list is reloaded and renewed by the manager if it is older than
        // one day.
        if (playlistExpandable) {
            AdManager.refresh();
            switch (Radio257476_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(60 * 60 * 1000 * 24L);   // freshen now if >1 day old
                    break;
                default:
                    break;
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the dialog's scroll position is taken from the
     * live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type chosen in preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START intent carries
        // player type 3, the value this screen also sets on the service everywhere else.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls cannot register it twice; onStop unregisters and nulls all three.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // If the service was already bound, the controls catch up with it at once instead of
        // waiting for the next broadcast.
        refreshPlaybackUi();

    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is neither saving nor expanding, so a running
        // job's output is not overwritten.
        if (playlistExpandable) {
            if (!Radio257476_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets bindRequested so the next onStart binds again; audioService itself
        // is kept until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached title view makes the next refreshPlaybackUi take the title from the
        // service again; the seek bar is looked up again in the Stopped case.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Text shown by the track info dialog; showTrackInfo fills these fields, onPrepareDialog
     * displays them, and they survive recreation through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, and the running fetch; both are cleared when the
     * fetch ends, fails or is cancelled, and a non-null item restores the progress dialog after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Dialog 2 fills each detail section and hides the heading, divider and text of any section
     * whose value is null or empty. Dialog 3 starts the detail fetch for pendingTrackInfoItem, or
     * closes itself when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = trackInfoTitle;
                    // A track without a title shows the track_has_no_title string rather than an
                    // empty heading.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has been laid out;
                        // applied immediately, the saved offset would have no content to scroll.
                        final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastFailedStreamUri.
                    // Otherwise the dialog opens with the item's own data.
                    boolean isNewHtml = isNewHtml(item.uri);
                    // Live streams are queried for stream metadata; when the query fails, the
                    // details dialog still opens with empty metadata rather than closing silently.
                    if (isNewHtml) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                            public void onError() {
                                trackInfoTask = null;
                                // Callbacks switch to the main-thread handler because they close
                                // and open dialogs; the progress dialog is removed before any
                                // detail dialog is shown.
                                Radio257476.this.handler.post(new Runnable() {
                                    public void run() {
                                        Radio257476.this.pendingTrackInfoItem = null;
                                        removeDialog(3);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            public void onCancelled() {
                                trackInfoTask = null;
                                Radio257476.this.handler.post(new Runnable() {
                                    public void run() {
                                        Radio257476.this.pendingTrackInfoItem = null;
                                        removeDialog(3);
                                    }
                                });
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Local and remote tracks share one listener; unlike the live-stream case an
                    // error only closes the progress dialog and shows no details.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(StreamMetadata result) {
                            showTrackInfo(item, result);
                        }
                        public void onError() {
                            trackInfoTask = null;
                            Radio257476.this.handler.post(new Runnable() {
                                public void run() {
                                    Radio257476.this.pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            });
                        }
                        public void onCancelled() {
                            trackInfoTask = null;
                            Radio257476.this.handler.post(new Runnable() {
                                public void run() {
                                    Radio257476.this.pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = trackTask;
                        try {
                            AssetFileDescriptor fd = null;
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder "audio" and uri "t1.mp3" open "audio/t1.mp3"; an
                            // empty or null folder uses the uri as it is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            fd = getAssets().openFd(path);
                            trackTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask trackTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = trackTask;
                        trackTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Removal is posted to the handler, so the dialog is closed after the current
                // prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 shows the track details; its OK button and cancel both clear showingTrackInfo so it
     * is not restored later. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while no fetch is running leaves the dialog to the default
                        // cancel handling only.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }

    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Builds a share line: title, then artist, album and year in parentheses, then the uri for
     * remote tracks, all wrapped in the listening_to string. Example: title "Song", artist "Ann",
     * year "1999", remote uri "u" gives "Song (Ann, 1999) u". Without a title only the uri is
     * used, and with neither the wrapped text is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        String status = "";
        if (item != null) {
            String bestTitle = item.title;
            if (bestTitle == null || bestTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    status = item.uri;
                }
            } else {
                String title = bestTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", " + album;
                        }
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (albumPresent) {
                        title += album;
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else {
                        if (yearPresent) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                status = title;
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * True for any non-null text that differs from lastFailedStreamUri.
     */
    private boolean isNewHtml(String text) {
        return text != null && !text.equals(lastFailedStreamUri);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service turns the name into a path that is checked on storage.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog and fills
     * the detail fields. Without metadata only the item title is used. With metadata the song
     * title follows the item title after two line separators, and the status section lists online
     * or offline, listeners, peak, maximum and bitrate. Artist, album and year are cleared, the
     * description comes from the item, and the scroll offset is reset to 0.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                if (result == null || result == StreamMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    StringBuilder sb = new StringBuilder();
                    String lineSep = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero status counts as online.
                    if (result.status != 0) {
                        sb.append(getString(R.string.metadata_status_online));
                    } else {
                        sb.append(getString(R.string.metadata_status_offline));
                    }
                    sb.append(lineSep).append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners));
                    sb.append(lineSep).append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners));
                    sb.append(lineSep).append(getString(R.string.metadata_max_listeners,
                            result.maxListeners));
                    sb.append(lineSep).append(getString(R.string.metadata_bitrate,
                            result.bitrate));
                    trackInfoShoutcast = sb.toString();
                }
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

    // hands the loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The service keeps its own list when it neither matches this screen's list nor has the
        // same track sequence as the loaded one. Otherwise the loaded list takes the service's
        // current index while it still points at the service's current item, else the index found
        // by item and then by uri. Example: the service plays item X at index 4, the loaded list
        // has X at 2, so the loaded list's current index becomes 2.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // has the same track sequence
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
                            audioService.getCurrentItem())) {
                        // current item has changed, find a new one
                        AudioItem item = audioService.getCurrentItem();
                        pos = -1;
                        if (item != null) {
                            pos = loadedPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(pos)) {
                        loadedPlaylist.setCurrentIndex(pos);
                    }
                }
                // The loaded list takes over the service's playback state so saveListState and the
                // rows report it correctly.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The list is put into the manager's static slot before the SAVE request starts, because the
     * request carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.action.SAVE", null,
                this, Radio257476_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257476_playlist.json");
        Radio257476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    private int toolbarColor;
    int currentIndex = -1;
    /**
     * Remember a ringtone request across the permission dialog and the system settings screen; -1
     * means nothing is pending, and every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Needs the storage permission before SetRingtoneService runs. Without it, a rationale dialog
     * is shown when the system suggests one, and the permission request reuses requestCode so
     * onRequestPermissionsResult can finish the job; with it granted, the track is set at once and
     * the pending values are cleared.
     */
    private void requestRingtoneOrSound(int requestCode, int pendingTrackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257476.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                Radio257476.this.pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        Radio257476.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio257476.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            Radio257476.this.pendingTrackIndex = -1;
        }

    }

    /**
     * Starts a background expand: an empty list with this screen's id, source, owner and modes
     * goes into the manager's static slot, and the intent carries the ids of the four resource
     * arrays, the file name and a save-after-expand flag. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Radio257476_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257476/radio_playlist_1538";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist p = expander.build();
        Radio257476_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257476_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257476_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257476_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257476_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257476_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, track not a live stream,
     * and no ringtone request on a device without telephony; each failure shows a toast. Only then
     * does SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
     * The parameter currentIndex shadows the field of the same name.
     */
    private void setAsRingtone(int currentIndex, int type) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(currentIndex)) {
                    item = playlist.getItem(currentIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(Radio257476.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The mode goes to the service, to this list and to the shared preferences under REPEAT_MODE;
     * commit writes synchronously before the toast is shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shuffle mode is set on both this list and the service's list, which may be the same
     * object, and saved under PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setPlaybackMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * freshen is passed as the maximum age in milliseconds of the saved file; the result returns
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long freshen) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257476.PlaylistManager.action.LOAD", null,
                this, Radio257476_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257476_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", freshen);
        startService(intent);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The pause button replaces play only when byAudio is true and the service holds this list.
     * Example: byAudio false shows play and hides pause whatever the service is doing.
     */
    private void updatePlayPauseButtons(boolean byAudio) {
        boolean dropPlay = false;
        if (byAudio) {
            dropPlay = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (dropPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (dropPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument, as the
     * callers do.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();

    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;

    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the bound service holds a list that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSameAs(p)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The saved preference wins, then this list's mode, then the service's, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode result = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    // true when the device has telephony (or it cannot be determined)
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Preference file shared by the audio screens for the shuffle and repeat modes; the list
     * position uses getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.welletec.biblia.nvi.emportugues.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and afterwards swaps its list, then scrolls to the saved
     * row. A pending auto-play starts only when the service is stopped, or paused on another list,
     * since && binds tighter than ||. Example: service paused on this same list, so nothing plays
     * and the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257476));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // Without a pending auto-play the method returns here and autoPlayPending
                    // keeps its value.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to row 0.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example during layout, and is stored as 0 so
            // restoreListPosition gets a valid row.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }

    }

    /**
     * The current index is set on this list even without a service. The track exists only when the
     * adapter can return it, and then the service gets this list and a PLAY intent. Clearing
     * trackTitleView makes refreshPlaybackUi fetch the new title; without a binding the play
     * intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareIconEnabled = false;

    /**
     * Updates the controls only while the service holds this list: the title is taken from the
     * service only when trackTitleView has been cleared, the time shows the service position or
     * "0:00", progressUpdater is scheduled while playing, and the buttons follow isPlaying.
     */
    void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                String timeText = "0:00";
                setCurrentTimeText(timeText);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Without a menu item yet the spinner request is remembered in progressStartPending, and
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        progressStartPending = startLater;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    // -1 means: take the colour from the toolbar theme
    private void applyThemeColor(int color) {
        // When the theme has no toolbar_theme attribute and color is -1, controlColor keeps its
        // previous value. The play, pause and stop icons are tinted with SRC_IN, which keeps their
        // shape and replaces their colour; the title and time text take the same colour.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), controlColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no toolbar colour, so the controls' background stays unchanged; the title colour,
     * with -1 meaning the theme colour, is applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 comes back from the write-settings screen. With the grant, a pending
     * ringtone request resumes and next checks the storage permission; without it the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M, apps did not need a runtime grant to change system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Empty messages are not shown; the single Toast is created once and its text replaced for
     * each message.
     */
    private void showToast(String message) {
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

    /**
     * Asks the user to allow system-settings changes; OK opens the system page for this package
     * with request code 50, handled in onActivityResult, while Cancel or dismissal drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int pendingTrackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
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
                        pendingRequestCode = -1;
                        Radio257476.this.pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                Radio257476.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtoneOrSound; only a granted first result sets the
        // track. The pending values are cleared afterwards for every code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, music_controls stub, track_title, time_current and
        // contentAdLayout views that the code above looks up.
        setContentView(R.layout.audio_main);
    }
}
