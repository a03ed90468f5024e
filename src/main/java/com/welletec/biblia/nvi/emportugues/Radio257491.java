/*
 * Runs an Android screen that lists a playlist of radio tracks, controls a bound audio playback
 * service through it, and keeps the on-screen controls, seek bar, elapsed time and row states in
 * step with that service. onCreate either builds the playlist from resource arrays at once or asks
 * Radio257491_PlaylistManager to load or expand it. onStart binds AudioService and registers local
 * broadcast receivers, and the service connection hands the playlist over and performs any
 * requested auto-play. After that, the service's state, position and text broadcasts update the
 * UI, while the playlist manager's broadcasts swap in newly loaded playlists. onStop saves the
 * playlist, unbinds and unregisters, so the next onStart begins from an unbound, unregistered
 * state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Control-button clicks arrive in onClick. Row taps and row context menus come from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu, because refreshAdapter passes
 * this activity as both listeners.
 */
public class Radio257491 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the playback service's local broadcasts. It is registered in onStart for five
     * actions and unregistered in onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while audioService is still null, so no broadcast
            // changes the UI before the binding completes; broadcasts about another playlist are
            // ignored as well.
            if (!Radio257491.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries the name of a PlaybackState constant.
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name, so a missing or unknown STATE extra
                // throws here instead of reaching the default branch.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: the title comes from the service's
                    // now-playing text, the pause button shows, and the seek bar and time restart
                    // from 0:00.
                    case Preparing:
                        if (Radio257491.this.audioService != null) {
                            Radio257491.this.setTrackTitle(Radio257491.this.audioService.getNowPlayingText());
                        }
                        Radio257491.this.updatePlayPauseButtons(true);
                        Radio257491.this.stopBlinking();
                        if (Radio257491.this.seekBar != null) {
                            Radio257491.this.seekBar.setProgress(0);
                        }
                        Radio257491.this.setTimeText("0:00");
                        break;
                    // The no_track message is left in place, while any other title is blanked when
                    // playback stops.
                    case Stopped:
                        Radio257491.this.resetSeekBar();
                        Radio257491.this.updatePlayPauseButtons(false);
                        Radio257491.this.stopBlinking();
                        if (Radio257491.this.statusText != null && !Radio257491.this.statusText.equals(Radio257491.this.getString(com.welletec.biblia.nvi.emportugues.R.string.no_track))) {
                            Radio257491.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlaying sets the time text, starts the one-second polling while
                        // playing and sets the buttons; the button call after it sets the same
                        // state.
                        Radio257491.this.updateNowPlaying();
                        Radio257491.this.updatePlayPauseButtons(true);
                        Radio257491.this.stopBlinking();
                        break;
                    // Pausing shows the play button and starts the blinker, which flashes the
                    // elapsed time until stopBlinking makes it visible again.
                    case Paused:
                        Radio257491.this.updatePlayPauseButtons(false);
                        Radio257491.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row playback indicators follow the
                // service; recyclerView is assumed set, as onCreate assigns it.
                RecyclerView.Adapter adapter = Radio257491.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes through the same seek bar and TimeFormatter path as the
                // value progressRunnable polls from getPosition, with 0 when the extra is absent.
                if (Radio257491.this.seekBar != null) {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    Radio257491.this.seekBar.setProgress(position);
                    Radio257491.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                // Without a seek bar only the elapsed-time text follows the position.
                Radio257491.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0)));
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is still blanked if the
                // service is stopped and the title is not no_track, matching the Stopped branch
                // above.
                if (playingText == null || playingText.length() == 0) {
                    playingText = Radio257491.this.getString(com.welletec.biblia.nvi.emportugues.R.string.no_track);
                } else if (Radio257491.this.audioService != null && Radio257491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio257491.this.statusText != null && !Radio257491.this.statusText.equals(Radio257491.this.getString(com.welletec.biblia.nvi.emportugues.R.string.no_track))) {
                    playingText = "";
                }
                Radio257491.this.setTrackTitle(playingText);
            } else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action) && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio257491.this.setTrackTitle(errorMessage);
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
     * Handles replies from Radio257491_PlaylistManager; the playlist itself is read from the
     * manager's static getLoadedPlaylist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService starts true and is only cleared when the service already holds a
            // different non-empty playlist. The loaded list is therefore handed to the service when
            // the service has no playlist or is playing this one. It is never handed over while the
            // service is unbound.
            boolean updateService = true;
            String action = intent.getAction();
            // A load finished: the loaded list replaces this screen's playlist, is synced with the
            // service, shown in the list and written back through savePlaylist.
            if ("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingNewPlaylist = false;
                if (Radio257491.this.audioService != null) {
                    if (Radio257491.this.audioService.getPlaylist() != null && !Radio257491.this.audioService.getPlaylist().isSameAs(Radio257491.this.playlist)) {
                        updateService = false;
                    }
                    playingNewPlaylist = updateService;
                }
                // Both modes are read before playlist is replaced, because getShuffleMode falls
                // back to playlist.shuffleMode when no preference is stored; reading afterwards
                // would pick up the new list's value instead of the one in use.
                Playlist.RepeatMode currentRepeatMode = Radio257491.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Radio257491.this.getShuffleMode();
                // A null result leaves everything as it was, including the now-playing display.
                Playlist newPlaylist = Radio257491_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio257491.this.playlist = newPlaylist;
                    Radio257491.this.playlist.repeatMode = currentRepeatMode;
                    Radio257491.this.playlist.shuffleMode = currentShuffleMode;
                    // syncPlaylistWith may already give the list to the service; the
                    // playingNewPlaylist step below gives it again when the service had no
                    // playlist or the same one.
                    Radio257491.this.syncPlaylistWith(Radio257491.this.playlist);
                    Radio257491.this.refreshAdapter();
                    // The loaded list is saved straight away, with the current repeat and shuffle
                    // modes applied.
                    Radio257491.this.savePlaylist();
                    if (playingNewPlaylist) {
                        Radio257491.this.audioService.setPlaylist(Radio257491.this.playlist);
                        Radio257491.this.audioService.playerType = 3;
                    }
                    Radio257491.this.updateNowPlaying();
                    // Reloading replaces the playlist object, so the blinker is restarted here if
                    // the service is paused on this playlist.
                    if (Radio257491.this.audioService != null && Radio257491.this.isPlayingThisPlaylist() && Radio257491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio257491.this.startBlinking();
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays, which also starts the refresh spinner.
                Radio257491.this.expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without savePlaylist, because the expand
                // request already asked the manager to save, and without updateNowPlaying.
                boolean playingNewPlaylist = false;
                if (Radio257491.this.audioService != null) {
                    if (Radio257491.this.audioService.getPlaylist() != null && !Radio257491.this.audioService.getPlaylist().isSameAs(Radio257491.this.playlist)) {
                        updateService = false;
                    }
                    playingNewPlaylist = updateService;
                }
                Playlist.RepeatMode currentRepeatMode = Radio257491.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Radio257491.this.getShuffleMode();
                Playlist newPlaylist = Radio257491_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio257491.this.playlist = newPlaylist;
                    Radio257491.this.playlist.repeatMode = currentRepeatMode;
                    Radio257491.this.playlist.shuffleMode = currentShuffleMode;
                    Radio257491.this.syncPlaylistWith(Radio257491.this.playlist);
                    Radio257491.this.refreshAdapter();
                    if (playingNewPlaylist) {
                        Radio257491.this.audioService.setPlaylist(Radio257491.this.playlist);
                        Radio257491.this.audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so a finished expansion always ends
                // the spinner.
                Radio257491.this.stopRefreshAnimation();
            } else if (!"com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED falls through with no work. For ERROR, only ERROR_EXPANDING
                // changes the UI by ending the spinner; a STATUS name that is not in
                // PlaylistStatus makes valueOf throw.
                String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio257491.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with files on
     * disk and with what the service is playing. It returns Boolean true when any record changed,
     * so the list needs a redraw. radio must be assigned before execute, because every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and file check the pass reads; it is assigned by
         * whoever creates the task.
         */
        Radio257491 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean shouldUpdateList = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (!(radio.playlist == null || radio.audioCacheService == null)) {
                // When external storage is not mounted no cached file is considered present, so
                // flagged items lose their flag and downloaded items drop back to NONE below.
                boolean downloadsEnabled = isExternalStorageMounted();
                // Queued downloads are started only while the network is connected.
                boolean queueEnabled = NetworkState.isConnected();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays a different playlist, each track is compared against
                    // an empty item instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    // isCancelled is checked for each track, so the cancel in onStop ends a long
                    // pass early.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            CacheItem.CacheState cacheState;
                            boolean exists;
                            CacheItem cacheItem;
                            if (radio.audioCacheService.isCached(uri)) {
                                cacheItem = radio.audioCacheService.getItem(uri);
                                // A flagged record is one whose file was already confirmed; it
                                // keeps the flag only while the file still exists.
                                if (cacheItem.flagged) {
                                    // With downloads disabled, exists is false without touching
                                    // the disk.
                                    exists = downloadsEnabled && radio.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        shouldUpdateList = true;
                                    }
                                } else {
                                    cacheState = cacheItem.state;
                                    // A DOWNLOADED record that is not yet flagged is checked once:
                                    // a present file sets the flag, a missing one resets the state
                                    // to NONE, and either way the list is redrawn.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        exists = downloadsEnabled && radio.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        shouldUpdateList = true;
                                    }
                                }
                                // The state is read from the cacheItem fetched above, whichever
                                // branch ran before.
                                cacheState = cacheItem.state;
                                // Example: a QUEUED, downloadable, non-live item with the network
                                // up gets downloadDefault. A PLAYING or STREAMING record on a
                                // track that is not the service's current item of this playlist is
                                // set to STOPPED.
                                if (!queueEnabled || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingThisPlaylist || !isCurrent) {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            shouldUpdateList = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadDefault(item.uri);
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldUpdateList = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    shouldUpdateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the file-existence checks run, and no playback
                    // states are touched.
                    int trackCount = radio.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                boolean exists;
                                if (cacheItem.flagged) {
                                    exists = downloadsEnabled && radio.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        shouldUpdateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = downloadsEnabled && radio.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    shouldUpdateList = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            // The flag is returned boxed, because the task is declared with raw Object types.
            return Boolean.valueOf(shouldUpdateList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged pass
            // does not redraw.
            if (!isCancelled() && ((Boolean) result).booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean firstLaunch = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so the Stopped
     * and now-playing checks can compare it with no_track, and it is saved as StatusText.
     */
    private String statusText;
    private int themeColor;
    private boolean autoPlayPending;
    /**
     * Set only in onServiceConnected from the binder's reference, and cleared in onDestroy. It
     * stays non-null after onStop unbinds, which is why serviceBound is tracked separately.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and an unbind or disconnect; onStop and playTrackAt read it
     * to decide whether to bind.
     */
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder. The service is read through
            // serviceRef.get(), and the null checks below handle a reference that yields no
            // service.
            Radio257491.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio257491.this.serviceBound = true;
            // The display is refreshed before the playlist decision below, using the service's
            // current state.
            Radio257491.this.updateNowPlaying();
            // Restores the blinking time display when returning to a paused playback of this list.
            if (Radio257491.this.audioService != null && Radio257491.this.isPlayingThisPlaylist() && Radio257491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio257491.this.startBlinking();
            }
            if (Radio257491.this.playlist != null && Radio257491.this.audioService != null) {
                Playlist playlist = Radio257491.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's list with
                // auto-play off, so binding alone does not start sound.
                if (playlist == null || playlist.size() == 0) {
                    Radio257491.this.audioService.setPlaylist(Radio257491.this.playlist);
                    Radio257491.this.audioService.playerType = 3;
                    Radio257491.this.audioService.setAutoPlay(false);
                } else if (Radio257491.this.playlist.isSameAs(playlist)) {
                    Radio257491.this.playlist = playlist;
                    Radio257491.this.audioService.playerType = 3;
                    Radio257491.this.audioService.setAutoPlay(false);
                    // The adapter is the PlaylistAdapter created by refreshAdapter; it is pointed
                    // at the adopted instance so rows show the service's position.
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio257491.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // autoPlayTrack comes from the launching intent and is reset to -1 after one use,
                // so a later reconnect does not start the track again; this block only runs when a
                // playlist exists.
                if (Radio257491.this.autoPlayTrack >= 0) {
                    Radio257491.this.playTrackAt(Radio257491.this.autoPlayTrack);
                    Radio257491.this.autoPlayTrack = -1;
                    Radio257491.this.autoPlayPending = false;
                    return;
                } else if (Radio257491.this.autoPlayPending) {
                    // With no specific track requested, a pending auto-play starts from the first
                    // track.
                    Radio257491.this.playTrackAt(0);
                    Radio257491.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio257491.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is told to use audio_cache.dat as its current file and
            // to load Radio257491_cache.dat if it exists; on disconnect cacheBound and cacheInfo
            // are dropped.
            Radio257491.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio257491.this.cacheBound = true;
            Radio257491.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio257491.this.audioCacheService.loadIfNotMissing("Radio257491_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio257491.this.cacheBound = false;
            Radio257491.this.cacheInfo = null;
        }
    };
    /**
     * Covers the gap between bindService and onServiceConnected so onStart does not bind twice;
     * onStop clears it along with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set only while a cache pass is running; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * True only for expandable playlists; it decides in onCreateOptionsMenu whether the refresh
     * item is kept.
     */
    private boolean refreshNeeded;
    private CacheListener cacheInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by track-info dialog 2. showTrackInfo fills them,
     * and onSaveInstanceState saves them so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. A non-null value means a fetch was in progress,
     * which onCreate treats like an open dialog when choosing the load age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel, and saved so a restored
     * instance knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Compared in hasNewHtml and saved under LastBad7Html. Because it is volatile, a write from
     * any thread is visible to the next read.
     */
    volatile String lastFailedStreamUri;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It can be replaced by a loaded or expanded list, or by the
     * service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private boolean retainingConfig;
    /**
     * Several of these view references are cleared in onStop and looked up again lazily by the
     * methods that use them.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName when share text needs a fallback; -1 unless changed.
     */
    int selectedIndex = -1;
    /**
     * Request code and track index carried through the permission dialogs, the storage permission
     * request and the write-settings screen; -1 in both means nothing is pending. Codes 1, 2 and 3
     * stand for ringtone, notification and alarm, as setSoundAfterPermission maps them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Whether the playlist goes through the manager's load and expand cycle instead of being built
     * directly; saved as PlaylistIsExpandable so a restored instance keeps it.
     */
    private boolean playlistExpandable;
    /**
     * Single toast reused by showToast and created on first use.
     */
    private Toast statusToast = null;

    /**
     * Overwritten by applyThemeColor, except when -1 is passed and no toolbar theme resolves, in
     * which case this initial value is used for tinting.
     */
    private int accentColor = -536870913;
    private int toolbarSwatchColor = -536870913;

    /**
     * Each flag gates one context-menu entry, both when the menu is built and again when an entry
     * is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Decides whether the share action stays in the toolbar menu.
     */
    private boolean shareActionVisible = false;

    /**
     * Current blink phase: when true the next tick shows the time view, otherwise it hides it.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity and used to post dialog and toast work so it runs after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index to play once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Toggles the elapsed-time view on and off while playback is paused.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio257491.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the hidden phase keeps the view's
                // space and the layout does not shift.
                if (Radio257491.this.titleVisible) {
                    view = Radio257491.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio257491.this.timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio257491.this.titleVisible = !Radio257491.this.titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop until updateNowPlaying starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPositionMsecs = audioService.getPosition();
                    // getPosition gives -1 when there is no position. The seek bar still receives
                    // that value, which ProgressBar clamps to its lower bound, while the text
                    // shows 0:00.
                    if (currentPositionMsecs != -1) {
                        seekBar.setProgress(currentPositionMsecs);
                        setTimeText(TimeFormatter.format(currentPositionMsecs));
                    } else {
                        seekBar.setProgress(currentPositionMsecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio257491.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // timeCurrentView.
                int currentPositionMsecs = audioService.getPosition();
                if (currentPositionMsecs != -1) {
                    setTimeText(TimeFormatter.format(currentPositionMsecs));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio257491.this.progressRunnable, 1000L);
                }
            }
        }
    };

    private static String getEventPrefix() {
        // "Radio" lower-cased plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title from resources, reported as the analytics title.
        return getString(com.welletec.biblia.nvi.emportugues.R.string.Radio257491_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setTrackTitle(String title) {
        // The view is looked up lazily, and the lookup is retried on each call while it is
        // missing. onStop and playTrackAt clear the cached view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startRefreshAnimation() {
        // With the refresh item present, its action view becomes the indeterminate progress layout
        // and nothing is left pending; without it, progressActive stays true so
        // onCreateOptionsMenu can start the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
            return;
        }
        progressActive = true;
    }

    private void stopRefreshAnimation() {
        // Clearing the action view brings back the refresh icon, and any pending request is
        // dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    private void startBlinking() {
        // Starts the Blinker that toggles the elapsed-time view.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Needs timeCurrentView. The view is forced VISIBLE because the blinker may have stopped
        // in its hidden phase.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Sets progress 0 and 0:00, looking the seek bar up lazily because onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.welletec.biblia.nvi.emportugues.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name; otherwise the cache service
        // maps the name to a path, and the file's presence decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(com.welletec.biblia.nvi.emportugues.R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array of class names that the base activity uses to find this screen's parent.
        return getResources().getStringArray(com.welletec.biblia.nvi.emportugues.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls are inflated and wired first, saved state is read before
        // choosing how to obtain the playlist, and autoPlayTrack is set before refreshAdapter may
        // use it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.welletec.biblia.nvi.emportugues.R.string.Radio257491_activity_title);
        // The controls are inflated from radio_controls into the music_controls stub; if nothing
        // inflates, the stub is hidden.
        ViewStub playerControlsStub = (ViewStub) findViewById(com.welletec.biblia.nvi.emportugues.R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(com.welletec.biblia.nvi.emportugues.R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            playerControlsStub.setInflatedId(-1);
            View inflatedView = playerControlsStub.inflate();
            if (inflatedView == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }
        // Each control button is wired to onClick only if the inflated layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Later code calls recyclerView.getAdapter without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so row changes skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when the track-info dialog was open or a fetch was in flight, which changes
        // the maximum age passed to loadPlaylist from 24 hours to 0.
        boolean noSavedPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            noSavedPlaylist = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                noSavedPlaylist = true;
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
                // A restored title is shown at once, before the service reports anything.
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start automatically; -1 when the launching intent has none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If a load or expansion from an earlier instance is still running, no new request is
        // sent, and its reply reaches playlistReceiver. Only a fresh start recomputes
        // expandability; a restored instance keeps the saved flags.
        if (Radio257491_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257491_track_types, R.array.Radio257491_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion gets its spinner back, or queues it until the menu exists.
            if (Radio257491_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257491_track_types, R.array.Radio257491_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours, so a saved playlist up to a day old is acceptable.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || noSavedPlaylist) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built at once from the resource arrays under a
                // fixed id, with repeat off and the effective shuffle mode, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio257491/radio_playlist_1549";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio257491_track_files, R.array.Radio257491_track_titles, R.array.Radio257491_track_descriptions, R.array.Radio257491_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the accent from the toolbar theme; onToolbarSwatchReady
        // may recolor later.
        applyThemeColor(-1);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the playlist file, passing the maximum age it accepts;
        // the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.action.LOAD", null, this, Radio257491_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257491_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257491_PlaylistManager.class);
        // Publishes an expander-built playlist with the fixed id into the manager's static slot,
        // then sends the resource array ids so the manager fills the list and saves it afterwards.
        // The reply is PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257491/radio_playlist_1549";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257491_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257491_track_files);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257491_track_titles);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257491_track_descriptions);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257491_track_types);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257491_playlist.json");
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Started after the request, so the spinner shows now, or is queued through progressActive
        // if the menu is not ready.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist to write is placed in the
        // manager's static slot before the service starts.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.action.SAVE", null, this, Radio257491_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257491_playlist.json");
        Radio257491_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshAdapter() {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls point the existing adapter at the current playlist. Scrolling is
        // then restored from preferences.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257491));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // Example: autoPlayTrack 2 while the service plays another list does nothing, and
        // autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            }
            // autoPlayPending is cleared only once a playlist and a service both exist, so an
            // earlier request survives until then.
            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindService flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if
        // needed. The START intent with its PLAYER_TYPE extra is the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, 1);
        }
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // it, so a start never registers the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257491.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // audioService survives onStop, so the controls can be redrawn before the new binding
        // completes.
        updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, playback state and current track whenever the screen leaves
        // the foreground; refreshAdapter reads the scroll position back.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate; trackInfoItem is written only when a fetch was in
        // progress.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist on each stop, unless the manager is already busy saving or
        // expanding.
        if (playlistExpandable && !Radio257491_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelling stops the cache pass between tracks and keeps onPostExecute from
            // redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Dropping the cached views forces new lookups; a null trackTitleView also makes the next
        // updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;
        // Also drops any queued spinner request, since the refresh item may not survive.
        stopRefreshAnimation();
    }

    private void requestWriteSettingsPermission(int requestCode7, int trackIndex) {
        // Keeps the request and track index, then explains why the write-settings permission is
        // needed. -2 (BUTTON_NEGATIVE) or a cancel clears the pending request; -1
        // (BUTTON_POSITIVE) opens the system write-settings screen for this package with request
        // code 50, which onActivityResult handles.
        pendingRequestCode = requestCode7;
        pendingRequestArg = trackIndex;
        showPermissionDialog(getString(com.welletec.biblia.nvi.emportugues.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio257491.this.pendingRequestCode = -1;
                        Radio257491.this.pendingRequestArg = -1;
                        return;
                    case -1:
                        Intent goToSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        goToSettings.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        Radio257491.this.startActivityForResult(goToSettings, 50);
                        return;
                    default:
                        Radio257491.this.pendingRequestCode = -1;
                        Radio257491.this.pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio257491.this.pendingRequestCode = -1;
                Radio257491.this.pendingRequestArg = -1;
            }
        });
    }

    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        // Second step after write-settings access: checks the external storage write permission,
        // where 0 is PERMISSION_GRANTED. Without it, either a rationale dialog whose OK starts the
        // request or a direct request is made, and onRequestPermissionsResult continues with the
        // stored track index.
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.welletec.biblia.nvi.emportugues.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio257491.this.pendingRequestCode = -1;
                                Radio257491.this.pendingRequestArg = -1;
                                return;
                            case -1:
                                // The stored request code is reused, so onRequestPermissionsResult
                                // can map it to the sound type.
                                ActivityCompat.requestPermissions(Radio257491.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio257491.this.pendingRequestCode);
                                return;
                            default:
                                Radio257491.this.pendingRequestCode = -1;
                                Radio257491.this.pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio257491.this.pendingRequestCode = -1;
                        Radio257491.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the request code to a sound type: 1 to 1, 2 to 2, 3 to 4, the values
        // getRingtoneTypeName names as ringtone, notification and alarm sound.
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is finished at this point, so the pending values are cleared.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void syncPlaylistWith(Playlist newPlaylist) {
        // Gives newPlaylist to the service while keeping the service's position in it. If the
        // service has no playlist, or its playlist matches this screen's playlist, newPlaylist
        // goes over directly, with the service's state copied in the second case. A service list
        // that neither matches nor is the same as newPlaylist is left alone.
        if (audioService != null && newPlaylist != null) {
            AudioItem currentItem;
            int index;
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it points at the service's
                    // current item; otherwise the item is looked up in newPlaylist, first as an
                    // item and then by uri. Example: the service's list is at index 3 but its
                    // current item is found by uri at 5 in newPlaylist, so newPlaylist's index
                    // becomes 5.
                    index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so newPlaylist reports the same state as
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to this screen's playlist and to the service's one, then stores its
        // name under PLAYLIST_MODE, which getShuffleMode reads first. commit writes synchronously
        // before the toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated through its setter and this screen's playlist directly, the name
        // is stored under REPEAT_MODE, and a non-empty message is shown as a toast.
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

    private String getRingtoneTypeName(int ringtoneType) {
        // Any other value throws IllegalArgumentException, so callers must pass 1, 2 or 4.
        switch (ringtoneType) {
            case 1:
                return getString(com.welletec.biblia.nvi.emportugues.R.string.ringtone);
            case 2:
                return getString(com.welletec.biblia.nvi.emportugues.R.string.notification_sound);
            case 4:
                return getString(com.welletec.biblia.nvi.emportugues.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and
        // for type 1 a phone radio; only then does SetRingtoneService receive the item, the
        // playlist folder and the type. Example: type 2 on a device without telephony still
        // proceeds, while type 1 shows the Wi-Fi message.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot become a sound, and the message names the requested
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.welletec.biblia.nvi.emportugues.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.welletec.biblia.nvi.emportugues.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.welletec.biblia.nvi.emportugues.R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which places share in the toolbar with the share
        // icon.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(com.welletec.biblia.nvi.emportugues.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.welletec.biblia.nvi.emportugues.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.welletec.biblia.nvi.emportugues.R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set, and a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(com.welletec.biblia.nvi.emportugues.R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.welletec.biblia.nvi.emportugues.R.id.refresh);
        }
        // The base class overload receives the inflater and the menu with the flag true, and its
        // result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.welletec.biblia.nvi.emportugues.R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean handledID = false;
        switch (menuId) {
            case com.welletec.biblia.nvi.emportugues.R.id.goto_current_track:
                handledID = true;
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.welletec.biblia.nvi.emportugues.R.id.refresh:
                handledID = true;
                // The list position is stored first because the expanded playlist replaces the
                // adapter's data, and refreshAdapter scrolls back to the stored position.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_all:
                // Repeat entries count as handled only when a playlist exists; otherwise they go
                // to the base class.
                if (playlist != null) {
                    handledID = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_off:
                if (playlist != null) {
                    handledID = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.welletec.biblia.nvi.emportugues.R.id.repeat_mode_single:
                if (playlist != null) {
                    handledID = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case com.welletec.biblia.nvi.emportugues.R.id.share: {
                handledID = true;
                // Share text is built in steps. Example: now playing "Song" with a remote current
                // item u gives the listening_to text for "Song", a space, then u. Without a
                // service track the playlist's current item is described, and an empty result
                // falls back to the station name for selectedIndex.
                String titleToShareWithoutStation = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.welletec.biblia.nvi.emportugues.R.string.no_track))) {
                        titleToShareWithoutStation = getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (titleToShareWithoutStation.length() > 0) {
                            titleToShareWithoutStation = titleToShareWithoutStation + " ";
                        }
                        titleToShareWithoutStation = titleToShareWithoutStation + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleToShareWithoutStation = describeItem(playlist.getCurrentItem());
                }
                if (titleToShareWithoutStation.length() == 0) {
                    titleToShareWithoutStation = getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to, new Object[]{StationNames.getName(this, selectedIndex)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleToShareWithoutStation);
                startActivity(intent);
                break;
            }
            case com.welletec.biblia.nvi.emportugues.R.id.shuffle_mode_off:
                handledID = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.welletec.biblia.nvi.emportugues.R.id.shuffle_mode_on:
                handledID = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.welletec.biblia.nvi.emportugues.R.id.stop:
                handledID = true;
                if (audioService != null) {
                    // The stop command goes to the service as a started intent, using the action
                    // name the service reports.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }
        // Entries not marked handled go to the base class, which decides the return value.
        if (!handledID) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int sourceId = view.getId();
            // Play gives this screen's playlist to the service and starts playback at the
            // playlist's current index, or 0 without a playlist.
            if (sourceId == com.welletec.biblia.nvi.emportugues.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (sourceId == com.welletec.biblia.nvi.emportugues.R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as started intents only while a service is known.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (sourceId == com.welletec.biblia.nvi.emportugues.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (sourceId == com.welletec.biblia.nvi.emportugues.R.id.prev) {
                // When the service plays this playlist, the step goes to the service; otherwise
                // only this playlist's current index moves and the rows redraw, with no sound
                // started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (sourceId == com.welletec.biblia.nvi.emportugues.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (sourceId == com.welletec.biblia.nvi.emportugues.R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getShuffleMode, so a stored
                // preference wins over the playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.welletec.biblia.nvi.emportugues.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.welletec.biblia.nvi.emportugues.R.string.audio_shuffle_is_off));
                }
            } else if (sourceId == com.welletec.biblia.nvi.emportugues.R.id.indicator_repeat) {
                // The next mode follows the playlist's current one (OFF without a playlist): OFF
                // gives ONE_TRACK, ONE_TRACK gives ALL_TRACKS and ALL_TRACKS gives OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.welletec.biblia.nvi.emportugues.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.welletec.biblia.nvi.emportugues.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.welletec.biblia.nvi.emportugues.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or playlist; otherwise the service's playlist must be the same
        // list according to isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: isPlaying true while the service plays another playlist gives false, so play
        // shows and pause hides; exactly one of the two is visible.
        boolean isThisPlayer = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.play);
        }
        if (playButton != null) {
            if (isThisPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.welletec.biblia.nvi.emportugues.R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String s) {
        // Null or empty text shows nothing.
        if (s != null && s.length() > 0) {
            // One toast is reused, so a quick series of messages replaces the text instead of
            // queueing toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(s);
                statusToast.show();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected reads back. Entries appear only for a valid position; track info
        // needs a non-null item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem theItem = playlist.getItem(position);
            if (theItem != null) {
                menu.setHeaderTitle(theItem.title);
                menu.add(6, position, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.welletec.biblia.nvi.emportugues.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 passes the item to
        // the base class.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem theItem;
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access is checked first. When it is missing, the request and
                    // position are parked and the settings-screen route is taken, after which
                    // onActivityResult resumes with setSoundAfterPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            theItem = playlist.getItem(position);
                            if (theItem != null) {
                                // The shared text describes the chosen row, not the playing track.
                                String titleToShare = describeItem(theItem);
                                if (titleToShare.length() == 0) {
                                    titleToShare = getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to, new Object[]{StationNames.getName(this, selectedIndex)});
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, titleToShare);
                            } else {
                                Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        theItem = playlist.getItem(position);
                        if (theItem != null) {
                            trackInfoItem = theItem;
                            // showDialog(3) opens the progress dialog, and its onPrepareDialog
                            // starts fetching information for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        theItem = playlist.getItem(position);
                        // Download-and-play needs a downloadable, non-live item.
                        if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                            // A fresh IdGenerator request code keeps this PendingIntent distinct
                            // from earlier ones, since PendingIntent matching ignores extras. The
                            // PLAY intent for this position becomes the download's autoplay
                            // intent, and a second PendingIntent carries the manager's load intent
                            // for the playlist file.
                            int requestCode = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = theItem.title;
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null) {
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257491_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257491_PlaylistManager.createLoadIntent(this, "Radio257491_playlist.json");
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same pending intent
                                // is started.
                                if (audioCacheService != null) {
                                    audioCacheService.download(theItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", theItem.uri);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, com.welletec.biblia.nvi.emportugues.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        theItem = playlist.getItem(position);
                        if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                            // Without a bound cache service the download goes through a DOWNLOAD
                            // intent with AUTOPLAY false; with one, downloadDefault is called
                            // directly.
                            if (audioCacheService == null) {
                                Intent downIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", theItem.uri);
                                downIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(downIntent);
                                return true;
                            }
                            audioCacheService.downloadDefault(theItem.uri);
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        theItem = playlist.getItem(position);
                        if (theItem != null) {
                            audioCacheService.cancelDownload(theItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Both groups play the chosen row.
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 18:
                    // For the playing row, playback stops first. In both cases the cached size is
                    // reset to 0 when a cache service exists, and the rows redraw only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean refreshAdapter = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        theItem = playlist.getItem(position);
                        if (theItem != null) {
                            // Same pattern as downloads: an intent to AudioCacheService when
                            // unbound, a direct deleteItem call when bound.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", theItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                            audioCacheService.deleteItem(theItem.uri);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    private void playTrackAt(int trackIndex) {
        // Sets the playlist index first so the adapter and the service agree on the track. The
        // item comes from the adapter, so nothing plays without an adapter, an item at that index
        // or a service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent carries only the track index; the playlist was handed over just
            // before.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // After onStop audioService is still set but unbound, so the play intent is also used
            // to bind again, and the display refresh then comes from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            updateNowPlaying();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED, the state in which storage can be read and
        // written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Asks the system TelephonyManager for the device's phone type.
        return tm == null || tm.getPhoneType() != 0;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that the permission is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void updateNowPlaying() {
        // Does nothing unless the service plays this playlist. The title is set only when no title
        // view is cached, and the one-second polling starts only while playing and with the time
        // view present.
        if (audioService != null && isPlayingThisPlaylist()) {
            int currentPositionMsecs;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentPositionMsecs = audioService.getPosition();
                if (currentPositionMsecs != -1) {
                    setTimeText(TimeFormatter.format(currentPositionMsecs));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The preferences are private to
            // this activity (mode 0) and separate from getPrefs.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The state's name is stored, so playbackState must be non-null here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Defaults to the top row when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, and audioService is released before the base class
        // finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the uri for
        // remote items, or uses the uri alone when there is no title, then formats the result with
        // listening_to. Example: title "Hymn", artist "A", empty album, year "1999" and remote uri
        // u give "Hymn (A, 1999) u".
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String composer = item.artist;
                String piece = item.album;
                String movement = item.year;
                boolean haveComposer = composer != null && composer.length() > 0;
                boolean havePiece = piece != null && piece.length() > 0;
                boolean haveMovement = movement != null && movement.length() > 0;
                if (haveComposer || havePiece || haveMovement) {
                    title = title + " (";
                    if (haveComposer) {
                        title = title + composer;
                        if (havePiece) {
                            title = title + ", " + piece;
                        }
                        if (haveMovement) {
                            title = title + ", " + movement;
                        }
                    } else if (havePiece) {
                        title = title + piece;
                        if (haveMovement) {
                            title = title + ", " + movement;
                        }
                    } else if (haveMovement) {
                        title = title + movement;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + ' ';
                    }
                    title = title + item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(com.welletec.biblia.nvi.emportugues.R.string.listening_to, description);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show from the trackInfo fields; each optional section
        // hides its heading, line and text together when its field is empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title instead.
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(com.welletec.biblia.nvi.emportugues.R.string.track_has_no_title) : trackInfoTitle);
                }
                View heading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                // The album, year, shoutcast and description sections repeat the artist pattern
                // with their own view ids.
                heading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_heading);
                line = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_line);
                text = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                heading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_heading);
                line = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_line);
                text = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                heading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                heading = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_heading);
                line = trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.welletec.biblia.nvi.emportugues.R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after this callback returns and the new text has been set.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257491.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem theItem = trackInfoItem;
            if (theItem != null) {
                if (theItem.type.isLiveStream()) {
                    // Live streams whose URL differs from lastFailedStreamUri are queried with
                    // StreamInfoTask; for that failed URL the dialog opens at once with empty
                    // metadata.
                    if (hasNewHtml(theItem.uri)) {
                        trackInfoItem = theItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final StreamMetadata metadata) {
                                showTrackInfo(theItem, metadata);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{theItem.uri});
                        return;
                    }
                    showTrackInfo(theItem, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = theItem;
                // For non-live items the fetched fields are not used; the dialog is filled from
                // the item itself, and the metadata callback does nothing.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(String title, String album, String artist, String year) {
                        showTrackInfo(theItem, StreamMetadata.empty());
                    }

                    @Override
                    public final void onTrackInfo(StreamMetadata metadata) {
                    }
                };
                // Assets are read through an AssetFileDescriptor, and anything else goes to
                // RemoteTrackInfoTask by uri.
                if (theItem.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTrackInfoTask;
                    try {
                        String uri = theItem.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String folderAndFile = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                        // AssetManager.openFd throws IOException for a missing asset or one stored
                        // compressed.
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(folderAndFile)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On an open failure the task and item are cleared, and the progress
                        // dialog is closed in a posted runnable so it runs after onPrepareDialog
                        // returns.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showToast(getString(com.welletec.biblia.nvi.emportugues.R.string.error_getting_web_page, theItem.uri, "File error"));
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{theItem.uri});
                return;
            }
            // With no item to describe, the progress dialog is closed and a "No item" error toast
            // is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(com.welletec.biblia.nvi.emportugues.R.string.error_getting_web_page, "", "No item"));
                    }
                });
            }
        }
    }

    void showTrackInfo(final AudioItem theItem, final StreamMetadata metadata) {
        // Clears the fetch state at once, then on the handler closes the progress dialog, fills
        // the trackInfo fields and opens dialog 2, whose onPrepareDialog reads them. Only stream
        // metadata fills the shoutcast section, and artist, album and year are set to empty
        // strings here.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String content;
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item "Radio X" with song "Song" gives "Radio X", two line
                        // separators, then "Song"; an empty song title leaves just the item title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? theItem.title + lineSep + lineSep + metadata.getSongTitle() : theItem.title;
                        // Builds one line each for online or offline status (a non-zero status
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        content = getString(metadata.status != 0 ? com.welletec.biblia.nvi.emportugues.R.string.metadata_status_online : com.welletec.biblia.nvi.emportugues.R.string.metadata_status_offline) + lineSep + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + lineSep + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + lineSep + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + lineSep + getString(com.welletec.biblia.nvi.emportugues.R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackInfoTitle = theItem.title;
                        content = "";
                    }
                    trackInfoShoutcast = content;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item itself, and the dialog starts
                    // scrolled to the top.
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * A null URL is never new. Otherwise only the URL equal to lastFailedStreamUri counts as not new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastFailedStreamUri);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(com.welletec.biblia.nvi.emportugues.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both closing paths clear showingTrackInfo, so the dialog is not treated
                        // as open after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // An indeterminate progress dialog shown while the info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.welletec.biblia.nvi.emportugues.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs cancels the task, discards the item and
                        // removes the dialog.
                        if (Radio257491.this.trackInfoTask != null) {
                            Radio257491.this.trackInfoTask.cancel(true);
                            Radio257491.this.trackInfoTask = null;
                            Radio257491.this.trackInfoItem = null;
                            Radio257491.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED, and an empty result array counts as
                // denied. The track index comes from pendingRequestArg, set before the request.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access is now granted and
        // a request is pending, the storage-permission step runs next; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is re-read according to the
        // manager's stored status: EXPANDED starts a new expansion, SAVED a load accepting a copy
        // up to 24 hours old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257491_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file in private mode, holding the shuffle and repeat modes; it is
        // separate from the activity's own preferences used for the list position.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", 0);
    }

    // The radio screen always starts with repeat turned off.
    private static Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE is not consulted, so loaded and expanded playlists always get
        // OFF.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored PLAYLIST_MODE wins, then this playlist's mode, then the service's, else
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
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

    @Override
    protected void onToolbarSwatchReady(int color, int lightColor) {
        // -1 means no swatch colour, and the controls then keep their background; applyThemeColor
        // still runs with lightColor.
        if (color != -1) {
            themeColor = color;
            LinearLayout controls = (LinearLayout) findViewById(com.welletec.biblia.nvi.emportugues.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(themeColor);
            }
        }
        applyThemeColor(lightColor);
    }

    private void applyThemeColor(int accentColor) {
        // Chooses the accent: -1 takes the toolbar theme's primary colour, and any other value is
        // used as is. When a theme resolves, toolbarSwatchColor becomes the theme's secondary
        // colour derived from the accent. The accent tints play, pause and stop and colours the
        // title and time text.
        int color = accentColor;
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, com.welletec.biblia.nvi.emportugues.R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.toolbarSwatchColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.welletec.biblia.nvi.emportugues.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarSwatchColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        ImageView button = (ImageView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.play);
        if (button != null) {
            // SRC_IN keeps each icon's shape and fills it with the accent colour.
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView button2 = (ImageView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.pause);
        if (button2 != null) {
            button2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.track_title);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        text = (TextView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.time_current);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        button = (ImageView) findViewById(com.welletec.biblia.nvi.emportugues.R.id.stop);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
