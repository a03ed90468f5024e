/*
 * Runs a radio-style audio player screen that shows a playlist in a RecyclerView and drives a
 * bound AudioService, while the service reports its state back through local broadcasts. onCreate
 * builds the track list. It either asks Radio257503_PlaylistManager to load or expand a saved
 * playlist or builds one directly from resource arrays. onStart binds the playback service and
 * registers receivers, and onStop unbinds, unregisters and saves an expandable playlist. Transport
 * buttons and per-track context menus send intents to AudioService, AudioCacheService or
 * SetRingtoneService. Setting a track as a ringtone, notification or alarm passes through a
 * write-settings step and a storage-permission step, tracked by a pending type and track index.
 * Track info is fetched by background tasks behind a progress dialog and then shown in an info
 * dialog.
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
 * The audio player activity
 *
 */

public class Radio257503 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them.
     * Preparing PROGRESS_DIALOG is also what starts the track info lookup for pendingTrackItem.
     */
    private final static int INFO_DIALOG = 2;
    private final static int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it so a ringtone
     * request that was waiting for that access can continue.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    private static boolean sFirstRun = true;

    /**
     * Static, so every instance shares one checker; isParentReachable passes this activity to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // The index of the currently playing track
    int playingIndex = -1;

    // The radio playlist
    private Playlist playlist;
    // Indicates whether the playlist is expandable
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the service and the playlist are both ready. onCreate sets it
     * false, and the service connection or refreshTrackList clears it after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index to auto-play, read from the launching intent's "AutoPlayTrack" extra. -1 means
     * none. When set, it takes precedence over autoPlayPending and is reset to -1 after its single
     * attempt.
     */
    private int autoPlayTrackIndex = -1;

    private boolean retainingInstance;

    /**
     * The list of tracks and its linear layout manager. The layout manager is also what
     * saveScrollPosition and restoreScrollPosition read and move.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // The text string in the current player status controls
    private String statusText;

    /**
     * Holds a ringtone request across permission round trips. The type is 1, 2 or 3 (ringtone,
     * notification or alarm) and the track is a playlist index. -1 in both means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * One toast is reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queueing separate toasts.
     */
    private Toast trackToast = null;

    /**
     * Toolbar-derived colours for the player controls. The two defaults are ARGB white with alpha
     * 0xDF, and they stand until applyToolbarColor resolves colours from the theme or the toolbar
     * swatch.
     */
    private int toolbarColor;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * bindRequested stops onStart from issuing a second bindService while a bind is already in
     * flight. serviceBound is set by the connection callback, and onStop resets both after
     * unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Obtained from the service binder in onServiceConnected and dropped in onDestroy. Nearly
     * every control path checks it for null, because commands can arrive before the bind
     * completes.
     */
    private AudioService audioService;

    private boolean cacheBound = false;
    /**
     * Filled in by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with intents that carry the same request.
     */
    private AudioCacheService audioCacheService;

    private CacheListener playbackSession;
    /**
     * The refresh menu item, kept only when needRefreshAction is true. showRefreshAction and
     * hideRefreshAction swap its action view, and it is null when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records that the refresh spinner was requested before the menu item
     * existed, so onCreateOptionsMenu can show it once the item is created. needRefreshAction
     * decides whether the refresh item stays in the menu.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Gate the set-as-ringtone, notification, alarm and share actions. The context menu offers
     * each entry, and onContextItemSelected performs it, only while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    // Indicates whether the "Share Now Playing" option is visible
    private boolean shareVisible = false;

    /**
     * Obtained in onCreate. The three receiver fields below are non-null exactly while they are
     * registered with it, between onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Looked up lazily by setCurrentTimeText. It is both the elapsed-time label and the view the
     * blinker hides and shows.
     */
    private TextView currentTimeView;

    /**
     * Phase of the blink. Each run of the blinker applies the current phase and then flips it, so
     * consecutive runs alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Task callbacks post dialog work through
     * it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Transport buttons, found once and reused. updatePlayPauseButtons keeps exactly one of play
     * and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * While playback is paused, the blinker is started so the elapsed-time label flashes. The
     * Playing, Stopped and Preparing states stop it and force the label visible again.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop. Each run reads the service position, writes it to the seek bar and the time
     * label, and reposts itself 1000 ms later only while the service is playing. The loop
     * therefore ends by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows "0:00". For
                    // example, position 75000 is formatted by TimeFormatter for display.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The -1 position is passed to the seek bar as is; ProgressBar clamps
                        // progress into its range.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1*1000);
                    }
                } else {
                    // With no seek bar, only the time label is updated, and the repost goes
                    // through the label instead of the seek bar.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1 * 1000);
                    }
                }
            }
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Unwraps the service from the binder's serviceRef, then reconciles playlists and runs any
        // pending auto-play. The later steps recheck audioService for null before using it.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Controls are synced first so they show the service's current track and time before
            // any playlist is handed over.
            syncPlaybackUi();

            // If the service is already paused on this playlist, the time label resumes blinking,
            // as the Paused broadcast would have done.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles the playlists. If the service has no list or an empty one, it receives
            // ours. If it holds the same list, this activity adopts the service's instance so both
            // share one cursor and playback state. If it holds a different list, the service is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Both the adapter and this field switch to the service's object, so later
                    // cursor changes made by the service show up in the list rows.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = ((PlaylistAdapter)trackList.getAdapter());
                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto-play runs only after the playlists are reconciled. For example, a
                // launch with AutoPlayTrack=2 calls playTrack(2) and then resets the index to -1,
                // so a reconnect does not replay it.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Unwraps the cache service the same way as the playback connection, then points it at
            // its working file and loads this screen's saved cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257503_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // On disconnect, the bound flag and the playback session are cleared;
            // audioCacheService itself is kept.
            playbackSession = null;
        }
    };

    private SeekBar seekBar;
    private TextView trackTitleView;

    // Button click handler
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Transport commands go out as startService intents
        // built from the service's own action strings and class, so the service receives them
        // through its start-command path while this activity is only bound to it.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // The service is given this playlist before the play intent, so the TRACK_INDEX extra
            // refers to our list. A null playlist sends index 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257503.this, audioService.getClass());
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                // Analytics event details; the results are not used
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio257503.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257503.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // The current track will be at the next lower index
            if (isPlaybackActive()) {
                // When the service is playing this list, it performs the skip. Otherwise only the
                // local cursor moves and the list is redrawn to highlight the new row, without
                // starting playback.
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio257503.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // The current track will be at the next higher index
            if (isPlaybackActive()) {
                // Mirrors the previous button: the service advances when it is playing this list,
                // otherwise the cursor advances locally with AdvanceReason.MANUAL.
                Intent intent = new Intent(audioService.getNextAction(), null, Radio257503.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle reads the stored mode through getPlaylistMode, so a mode saved in
                // preferences wins over the list's field.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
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

    // Context menu item click handler
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context menu item carries the track index as its item id and the action as its
        // group id, as onCreateItemContextMenu adds them.
        int index = item.getItemId();
        // Items without a track index, with id -1, are passed to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are ringtone, notification and alarm, and each is gated on its allowed
        // flag. If system settings are already writable, the request goes straight to the
        // storage-permission step. Otherwise write-settings access is requested first and
        // onActivityResult resumes the request.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            } break;

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            } break;

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            } break;

            case 4: {
                if (shareAllowed) {
                    // Sharing builds text with buildNowPlayingText for the chosen track. An empty
                    // result falls back to the station name for playingIndex.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String stationName = StationNames.getName(this, playingIndex);
                                nowPlaying = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } break;

            case 6: {
                // Remembers the track and shows the progress dialog. onPrepareDialog for that
                // dialog reads pendingTrackItem and starts the matching info task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
            } break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play, only for downloadable tracks that are not live streams.
                    // A PLAY intent for this index, carrying the playlist id, the manager prefix
                    // and an optional title, is wrapped in a PendingIntent that the cache runs
                    // after the download finishes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct.
                        // Extras do not take part in PendingIntent matching, so reusing one code
                        // would hand back an earlier intent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist tempList = playlist;
                        String currentStation = audioItem.title;
                        Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (tempList != null) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", tempList.id);
                        }
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257503_PlaylistManager.getActionPrefix());
                        if (currentStation != null && !currentStation.isEmpty()) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", currentStation);
                        }
                        // A second PendingIntent lets the playback side ask the playlist manager
                        // to reload the saved playlist file before it plays.
                        Intent loadIntent = Radio257503_PlaylistManager.createLoadIntent(this, "Radio257503_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay flag and the
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // The requested resource
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                // Play automatically
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                // Play this after successfully downloading the file
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            // Analytics event details; the results are not used
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download without playback, under the same eligibility rule as the
                    // download-then-play action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // The requested resource
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            // Do not play automatically
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null) {
                    // Cancelling works only through the bound cache service; there is no intent
                    // fallback for it.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15: {
                // Both groups play the chosen track, exactly like a tap on the row.
                playTrack(index);
                // Analytics event details; the results are not used
                getEventPrefix();
                getActivityTitleForAnalytics();
            } break;

            case 16: {
                if (audioService != null && playlist != null) {
                    // Check that we manipulate the track which the service is playing
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Pause and stop are sent only when the service is playing this list and this
                    // index is its current track, so acting on another row never interrupts the
                    // playing track.
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;

            case 17: {
                if (audioService != null && playlist != null) {
                    // Check that we manipulate the track which the service is playing
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;

            case 18: {
                if (audioService != null && playlist != null) {
                    // Check that we manipulate the track which the service is playing
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    // For the playing track, playback is stopped first and its cache size reset to
                    // 0. For any other track, only the size is reset, and only when the cache
                    // service is bound. The list is redrawn only if something changed.
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        // Reset the cache entry of the track
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy of the track, through the bound service when
                        // there is one or otherwise through a DELETE intent that names the URI.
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

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as consumed, even when its flag or a null check
        // made it do nothing.
        return true;
    }

    // Builds the context menu of a track
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds a menu only for a valid index. Each entry carries the track index as its item id
        // and its action as its group id, which is how onContextItemSelected decodes it. The info
        // entry needs a resolvable item, and the ringtone entry also needs a cellular radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularRadio()) {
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

    // Handler for PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Play the selected track
        playTrack(position);

        // Analytics event details; the results are not used
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257503_activity_title);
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared parentChecker with the "material" key.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and then prunes it. Share is kept and pinned as an icon action only
        // when shareVisible is true. Refresh is kept only when needRefreshAction is true, and a
        // spinner requested earlier through progressWhenReady is applied now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Remove the refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Handler for options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true and is set false for items the superclass should also see, including
        // both shuffle items after their mode is applied.
        int itemId = item.getItemId();
        boolean handled = true;

        if (itemId == R.id.refresh) {
            // Record the current scroll position in the list
            saveScrollPosition();

            // Refresh the current play list
            expandPlaylist();

            // Analytics event details; the results are not used
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            // Inform the user that there is no current track
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            // Build the "Now playing" text for the currently playing track
            String nowPlaying = "";
            // Share text for the service's track: the listening-to string around its title,
            // skipped if the title is the no-track placeholder, then the URI appended after a
            // space when the item is remote. A title "Morning" with a remote URI gives the
            // listening text followed by " " and the URI.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                // Append the URL only if there's a URL
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(audioItem);
            }
            // If there is no track or resource, make something generic
            if (nowPlaying.length() == 0) {
                String stationName = StationNames.getName(this, playingIndex);
                nowPlaying = getString(R.string.listening_to, stationName);
            }
            // Share the currently playing track title and the link, if any.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
        } else if (itemId == R.id.stop) {
            // Stop playing
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257503.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle is applied with no toast and still reported as unhandled.
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        // The superclass runs only when this method did not handle the item, because of
        // short-circuit evaluation.
        return handled || super.onOptionsItemSelected(item);
    }

    // Handler for the result of the write settings request
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and write access is re-checked directly. If access is now
        // granted and a request is pending, it moves on to the storage-permission step. Otherwise
        // the pending request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handler for runtime permissions request result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes here are the pending types 1 to 3, because requestRingtonePermission uses
        // the type as the request code. Type 3 maps to sound type 4, the alarm code
        // getSoundTypeName accepts. The track comes from pendingPermissionTrack, and the pending
        // fields are cleared whatever the outcome.
        boolean discardPermission = false;
        switch (requestCode) {
            case 1: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, 1);
                }
            } break;
            case 2: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, 2);
                }
            } break;
            case 3: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, 4);
                }
            } break;
            default: {
                discardPermission = true;
            } break;
        }
        if (discardPermission) {
            // fall back in case the requestCode code did not match
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear request code, which is used to retry the operation on user consent.
        pendingPermissionType = -1;
        // Clear the track index, which is used to retry the operation on user consent.
        pendingPermissionTrack = -1;
    }

    // Requests the playlist manager to expand the playlist from the track resources
    private void expandPlaylist() {
        // Parks a playlist shell as the manager's current playlist, with a fixed key, the current
        // shuffle mode, repeat off and this class as owner. It then sends EXPAND with the ids of
        // the file, title, description and type arrays, and asks the manager to save the result.
        // The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which
        // hides the spinner shown here.
        Intent expandIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257503_PlaylistManager.class);

        // The key of this playlist
        String playlistKey = "Radio257503/radio_playlist_1558";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistKey;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257503_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257503_track_files);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257503_track_titles);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257503_track_descriptions);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257503_track_types);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257503_playlist.json");
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh progress
        showRefreshAction();
    }

    /**
     * Sound type codes are 1, 2 and 4. Callers translate the menu's type 3 into 4, and any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * System settings write access has a runtime check only from Android 6.0 (API 23); earlier
     * versions report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showPermissionDialog(String msg,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that switches on the button. Dismissing with Back
        // goes to the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Shows a short message, reusing the same toast
    private void showToast(String message) {
        // Null or empty messages show nothing. The toast is created on first use and then only has
        // its text replaced.
        if (message != null && message.length() > 0) {
            if (trackToast == null) {
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (trackToast != null) {
                trackToast.setText(message);
                trackToast.show();
            }
        }
    }

    /**
     * Records the request and explains why access is needed. OK opens the system write-settings
     * screen for this app with REQUEST_WRITE_SETTINGS, and onActivityResult picks the request up
     * from there. Cancel or Back clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Retain the operation type in order to retry the operation when the user consent is received.
        pendingPermissionType = type;
        // Retain the track index in order to retry the operation when the user consent is received.
        pendingPermissionTrack = index;
        // Set up a listener for when the user responds to the inline request
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's own toggle.
                        intent.setData(Uri.parse("package:" + "com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    } break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    } break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        // Set up a listener when the user cancels the dialog (for example, pressing Back)
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear request code
                pendingPermissionType = -1;
                // Clear the track index, which is used to retry the operation on user consent.
                pendingPermissionTrack = -1;
            }
        };
        // Display the inline request for Write System Settings access
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * With storage permission already granted, the request runs at once, mapping type 1 to 1, 2 to
     * 2 and 3 to 4, and the pending fields are cleared. Otherwise the permission is requested,
     * after a rationale dialog when the platform advises one, using the type as the request code
     * so onRequestPermissionsResult can recover both the type and the track.
     */
    private void requestRingtonePermission(final int type, int index) {
        // Retain the operation type in order to retry the operation when the user consent is received.
        pendingPermissionType = type;
        // Retain the track index in order to retry the operation when the user consent is received.
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, 4);
                    break;
            }

            // Clear request code
            pendingPermissionType = -1;
            // Clear the track index, which is used to retry the operation on user consent.
            pendingPermissionTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Set up a listener for when the user responds to the inline request
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType is read when OK is tapped, so the request
                                // code is the type recorded by this call.
                                ActivityCompat.requestPermissions(Radio257503.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                            } break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            } break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Set up a listener when the user cancels the dialog (for example, pressing Back)
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear request code
                        pendingPermissionType = -1;
                        // Clear the track index, which is used to retry the operation on user consent.
                        pendingPermissionTrack = -1;
                    }
                };
                // Display the inline request for file I/O access
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    private void setAsRingtoneOrSound(int index, int soundType) {
        // Runs its checks in order: storage mounted, a playlist, a valid index with an item, not a
        // live stream, and a cellular radio when the sound type is 1. The first failure shows a
        // toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and
        // the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Check if the stream can be set as a ringtone
                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeName(soundType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularRadio() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Named preferences that hold the PLAYLIST_MODE and REPEAT_MODE values written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        // getPreferences is keyed to this activity class. A missing index defaults to 0, the top
        // of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as 0. Alongside the
            // scroll index, the playlist's playback state name and cursor are written, and commit
            // writes them synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * state. The activity field must be set before execute, and doInBackground returns a Boolean
     * that says whether any entry changed. onPostExecute then redraws the track list unless the
     * task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257503 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUi = false;
            // The pass needs both a playlist and a bound cache service; otherwise it reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // exists is only ever true while storage is mounted. Otherwise flagged entries lose
                // their flag and DOWNLOADED entries are reset to NONE.
                boolean storageMounted = isExternalStorageMounted();
                boolean onLine = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Check if the service is playing the same playlist
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get the currently playing list item
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, a placeholder item stands in for
                        // the current one, so no row is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    // Check the status of the cached files
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on every iteration, so cancel(true) from onStop ends a long pass
                        // early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        boolean cached = activity.audioCacheService.isCached(url);
                        if (cached) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                // Double-check that the local file exists
                                boolean exists = storageMounted && isFileExisting(activity, cacheItem.fileName);
                                if (!exists) {
                                    // Remove the flag
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updateUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Double-check that the local file exists
                                boolean exists = storageMounted && isFileExisting(activity, cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    // Reset the state
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are started only while the device reports a
                            // connection, and only for downloadable tracks that are not live
                            // streams.
                            if (onLine && state == CacheItem.CacheState.QUEUED) {
                                // Start any queued download requests
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // service's current track is downgraded to STOPPED.
                                if (!samePlaylist || !current) {
                                    // The item is no longer playing
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }
                        // Update the status of the item the service is playing
                        if (samePlaylist && current) {
                            // The service's current row is marked STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused. A stopped service
                            // leaves the row's status as it is.
                            AudioCacheService target = null;
                            CacheItem.CacheState status = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    target = activity.audioCacheService;
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    target = activity.audioCacheService;
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                target = activity.audioCacheService;
                                status = CacheItem.CacheState.PAUSED;
                            }
                            if (target != null) {
                                target.setItemStatus(url, status);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Check the status of the cached files
                    int count = activity.playlist.size();
                    // Without a bound playback service, only the disk checks run; queued downloads
                    // and playing states are not touched.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean cached = activity.audioCacheService.isCached(url);
                        if (cached) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                // Double-check that the local file exists
                                boolean exists = storageMounted && isFileExisting(activity, cacheItem.fileName);
                                if (exists) {
                                    // All is well
                                } else {
                                    // Remove the download flag
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updateUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The file may exist but hasn't been flagged
                                boolean exists = storageMounted && isFileExisting(activity, cacheItem.fileName);
                                if (exists) {
                                    // Flag the file
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // Reset the state
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cs = activity.audioCacheService;
            }
            return updateUi;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The raw AsyncTask passes the result as an Object, so it is cast back to the Boolean
            // that doInBackground boxed.
            Boolean updateUi = (Boolean)result;
            if (!isCancelled()) {
                if (updateUi && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handle of the cache sync task, which onStop cancels and clears.
     */
    private CacheSyncTask trackInfoTask;

    // The detailed info dialog
    private View trackInfoView;
    // Info for detailed dialog
    String trackInfoTitle;
    /**
     * Strings shown in the info dialog. onSaveInstanceState and onCreate save and restore them, so
     * the dialog can be rebuilt after recreation. showTrackInfoDialog sets album, artist and year
     * to empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and re-applied after the dialog lays
     * out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. While it is non-null the progress dialog is in play,
     * and it is parceled into the saved state so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Volatile because it is read from task callbacks as well as the UI thread. It is restored
     * from saved state and compared against stream URLs by isNewBadHtml.
     */
    volatile String lastFailedStreamUri;

    /**
     * True only for a non-null URL that differs from lastFailedStreamUri.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    /**
     * Clears the loader and the pending item at once, then posts the dialog work to the handler so
     * it runs on the handler's thread whichever thread the task listener used. The progress dialog
     * is removed, the info fields are filled and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast = "";
                    // Empty metadata is recognised by identity with StreamMetadata.empty(), which
                    // is the value every listener substitutes for null.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the title reads the item title, a blank line, and
                            // then the song, for example "Station", newline, newline, "Live Song".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        // Five lines follow: online or offline (status not 0 means online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        stringBuilder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(newLine);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        stringBuilder.append(newLine);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        stringBuilder.append(newLine);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        stringBuilder.append(newLine);
                        stringBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = stringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio257503.INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // INFO_DIALOG inflates the track info layout and keeps the view in trackInfoView, so
        // onPrepareDialog and onSaveInstanceState can reach its children. PROGRESS_DIALOG is an
        // indeterminate spinner whose cancel aborts the running task.
        Dialog dialog = null;
        switch (id) {
            case INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            } break;

            case PROGRESS_DIALOG: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running track info task
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            // removeDialog drops the managed instance, so the next showDialog
                            // builds a fresh progress dialog.
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // INFO_DIALOG fills five sections. Each heading, divider line and text is shown when its
        // value is non-empty and set to GONE otherwise, and an empty title falls back to the
        // no-title string.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be applied to content of full height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case PROGRESS_DIALOG: {
                // Each preparation starts a lookup for pendingTrackItem, including after
                // recreation, since that field is restored. Live streams use StreamInfoTask,
                // assets use AssetTrackInfoTask, and anything else uses RemoteTrackInfoTask. Every
                // listener turns null metadata into StreamMetadata.empty() before calling
                // showTrackInfoDialog.
                final AudioItem taskItem = pendingTrackItem;
                if (taskItem != null) {
                    AsyncTask task;
                    // A live stream whose URL equals lastFailedStreamUri skips the lookup and
                    // shows the dialog at once with empty metadata.
                    if (taskItem.type.isLiveStream()) {
                        // A live stream whose URL equals lastFailedStreamUri skips the lookup and shows
                        // the dialog at once with empty metadata. isNewBadHtml is also false for a
                        // null URL.
                        if (isNewBadHtml(taskItem.uri)) {
                            pendingTrackItem = taskItem;
                            task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata meta) {
                                    StreamMetadata safeMeta;
                                    if (meta != null) {
                                        safeMeta = meta;
                                    } else {
                                        safeMeta = StreamMetadata.empty();
                                    }
                                    showTrackInfoDialog(taskItem, safeMeta);
                                }
                            });
                            trackInfoLoader = (TrackInfoTask)task;
                            task.execute(taskItem.uri);
                        }
                        else {
                            showTrackInfoDialog(taskItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        if (taskItem.isAsset()) {
                            pendingTrackItem = taskItem;
                            task = new AssetTrackInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata meta) {
                                    StreamMetadata safeMeta;
                                    if (meta != null) {
                                        safeMeta = meta;
                                    } else {
                                        safeMeta = StreamMetadata.empty();
                                    }
                                    showTrackInfoDialog(taskItem, safeMeta);
                                }
                            });
                            trackInfoLoader = (TrackInfoTask)task;
                            try {
                                String fileName = taskItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the task state is cleared and the
                                // progress dialog is removed in a posted runnable, outside the
                                // prepare call.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            pendingTrackItem = taskItem;
                            task = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata meta) {
                                    StreamMetadata safeMeta;
                                    if (meta != null) {
                                        safeMeta = meta;
                                    } else {
                                        safeMeta = StreamMetadata.empty();
                                    }
                                    showTrackInfoDialog(taskItem, safeMeta);
                                }
                            });
                            trackInfoLoader = (TrackInfoTask)task;
                            task.execute(taskItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // With no track to look up, the progress dialog is removed in a posted
                    // runnable rather than inside onPrepareDialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            } break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the controls stub is inflated before the buttons are looked up.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title in the Toolbar
        setToolbarTitle(R.string.Radio257503_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own root id in place
            // instead of overriding it.
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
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

        // Set up the list view
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Whether track info is being shown or fetched
        boolean trackInfoPending;
        // If the activity is being created from a save instance state
        if (savedInstanceState != null) {
            // A pending track info task counts as showing info too, so either one affects how old
            // a saved playlist may be when it is loaded.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed straight into the title view; setTrackTitle also
            // stores it back.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play request is read here and runs once the service connects or the list
            // refreshes.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no second request is sent, because the
        // result will arrive as a broadcast. Otherwise an expandable list is loaded from its saved
        // file, and a fixed list is built synchronously from the resource arrays and shown.
        if (!Radio257503_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257503_track_types, R.array.Radio257503_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The limit stays 0 when an info
                    // dialog is showing or pending.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                requestPlaylistLoad(maxAge);
            } else {
                // Build the playlist from the track resources
                String playlistKey = "Radio257503/radio_playlist_1558";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = playlistKey;
                expander = expander.withResources(this, R.array.Radio257503_track_files, R.array.Radio257503_track_titles, R.array.Radio257503_track_descriptions, R.array.Radio257503_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            // On a fresh start during a busy manager the flags are computed again; on recreation
            // the saved flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257503_track_types, R.array.Radio257503_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257503_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while expanding
                showRefreshAction();
            }
        }

        // Make the volume keys control the media stream when this app active
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display the banner ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its icon colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and cleared first, then the pending item and the service
        // reference are dropped.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause persists the scroll position and the playlist cursor.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Handler for state persistence
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // When coming back from the stopped state, an expandable list is refreshed according to
        // the manager's status. EXPANDED triggers a fresh expansion, and SAVED reloads the saved
        // file subject to the one-day (86,400,000 ms) age limit.
        super.onRestart();

        // Is this a playlist that may be refreshed?
        if (playlistExpandable) {
            // Reload the banner ad
            AdManager.refresh();

            PlaylistStatus state = Radio257503_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);   // milliseconds
            }
        }
    }

    private static String getEventPrefix() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Handler for state persistence
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Handler for state persistence
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate. The info dialog's scroll offset is captured only
        // while the dialog is showing and its view exists.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        // Binding with BIND_AUTO_CREATE creates AudioService if needed, and the guard prevents
        // double binding. Each receiver is registered only if its field is null, which onStop
        // guarantees by nulling them. The UI is then synced from whatever service reference is
        // already held.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Get controller references and restore button visibility states
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        // An expandable list is saved only when the manager is not already saving or expanding.
        // Then the cache task is cancelled, the service unbound, the receivers unregistered and
        // the cached views dropped so they are looked up again on the next start.
        super.onStop();

        // Check if the list is expandable and not saving or expanding
        if (playlistExpandable && Radio257503_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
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

        // Clearing the title view makes the next syncPlaybackUi rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // Shows the playlist in the track list and starts any pending auto-play
    private void refreshTrackList() {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257503));
        } else {
            PlaylistAdapter pa = ((PlaylistAdapter)trackList.getAdapter());
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack=1 while the service is paused on another list,
            // track 1 starts. If the service is paused on this same list instead, nothing starts
            // and the request is still cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = false;
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). Playback starts when the service is stopped, or when it is
                // paused on a different list. The request is cleared afterwards even when nothing
                // started, so it fires at most once.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = false;
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Requests the playlist manager to load the saved playlist, limited by the given age
    private void requestPlaylistLoad(long timeoutMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On NOT_LOADED,
        // PlaylistManagerReceiver expands the list instead.
        Intent loadIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.LOAD", null, this, Radio257503_PlaylistManager.class);
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257503_playlist.json");
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillisecs);
        startService(loadIntent);
    }

    // Requests the playlist manager to save the current playlist
    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist itself goes through the manager's
        // static current-playlist slot, set just before the intent is sent.
        Intent saveIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.action.SAVE", null, this, Radio257503_PlaylistManager.class);
        saveIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257503_playlist.json");
        // Hand the playlist to the playlist manager
        Radio257503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list already matches the playlist field, the new list is handed over as
        // is. If not, it is handed over only when it is the same list as the service's, with its
        // cursor moved to the service's track. The service's playback state is copied across
        // whenever the service holds a list.
        if (audioService != null && newPlaylist != null) {
            // Retrieve the last-played track from the service
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                Playlist.ensureInitialized();
                if (!playerList.matches(playlist)) {
                    // Only the same playlist is handed over
                    if (!playerList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's cursor is trusted only if it points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by item
                    // and then by URI. If the service's item sits at index 4 of the loaded list,
                    // the cursor becomes 4.
                    int trackIndex = playerList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playerList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem match = audioService.getCurrentItem();
                        if (match != null) {
                            // Find the same track in the loaded list
                            trackIndex = newPlaylist.indexOf(match);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(match.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Updates the player controls with the service's state
    void syncPlaybackUi() {
        // Does nothing unless the service is playing this playlist. The title is written only when
        // trackTitleView is null, which happens after onStop or playTrack cleared it. A playing
        // service also starts the one-second progress loop.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Synchronize the current time view
                int position = audioService.getPosition();
                String positionText = "0:00";
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                }
                setCurrentTimeText(positionText);

                // Add the progress update runnable
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1*1000);  // every second
                }
            } else {
                // No track
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Updates the position in the current player status controls
    private void setCurrentTimeText(String text) {
        // The label is looked up on first use and reused after that.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Updates the track title in the current player status controls
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can still
        // keep it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Shows the refresh progress
    private void showRefreshAction() {
        // If the refresh item exists, its action view becomes an indeterminate spinner. If not,
        // progressWhenReady is set so onCreateOptionsMenu applies the spinner later.
        boolean start = true;
        // If the refresh menu item exists
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            start = false;
        }
        progressWhenReady = start;
    }

    // Hides the refresh progress
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private boolean isPlaybackActive() {
        // True only when the service holds the same list as this screen. The transport controls
        // and the service receiver act on that condition.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved mode name is parsed with valueOf, which throws for a name that is not a
        // constant. With no saved mode, the order is the playlist's mode, then the service's mode,
        // then SEQUENTIAL.
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows as playing only when the service plays and is on this list, so a service busy with
        // another list leaves play visible.
        boolean playing = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the cursor, then reads the item from the adapter. The play command is sent only when
     * an item exists and the service reference is set. The title view is cleared so the next sync
     * rewrites the title.
     */
    private void playTrack(int selectIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(selectIndex) : null);

        if (item != null && audioService != null) {
            // Set the play data and command the service to explicitly start the track selected by the user
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257503.this, audioService.getClass());
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", selectIndex);
            startService(playIntent);

            // Forces the track title to be refreshed
            trackTitleView = null;
            // Without a binding, the play intent itself is used to bind, and the connection
            // callback syncs the UI once it arrives.
            if (serviceBound == false) {
                // Bind and wait for the service to connect
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Reset text
                syncPlaybackUi();
            }
        }
    }

    /**
     * Sets the mode on both the local and the service's list objects, persists its name under
     * PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Remember the mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter, the local list through its field, and the
     * name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Remember the mode
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A broadcast receiver which is registered to receive broadcasts from the Radio257503_PlaylistManager service. These
     * broadcasts are sent to indicate that the playlist has been loaded, saved or expanded, or that an error occurred.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with
            // repeat OFF and the stored shuffle mode, sync the service and refresh the list. Only
            // LOADED saves it again and resyncs the controls, and only EXPANDED hides the refresh
            // spinner.
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameList = false;
                // isSameList is true when the service has no list or holds one like the playlist
                // being replaced. It stays false with no service, so the later direct hand-over
                // never runs without one.
                if (audioService != null) {
                    // Check whether audioService is already playing this list
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    } else {
                        isSameList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist localPlaylist = Radio257503_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    savePlaylist();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Get controller references and restore button visibility states
                    syncPlaybackUi();

                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist so expand it.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = false;
                if (audioService != null) {
                    // Check for this service already playing this list
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    } else {
                        isSameList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist localPlaylist = Radio257503_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is parsed with valueOf; only ERROR_EXPANDING changes the
                    // UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * A broadcast receiver which is registered to receive broadcasts from the
     * AudioService service.
     * These broadcasts are sent to indicate when the player state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            String action = intent.getAction();
            if (isPlaybackActive() == false) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                // Synchronize the UI
                String stateText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, and the switch resets or syncs the
                // controls for each state. The list is redrawn afterwards so row states follow.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On Stopped, the title is blanked unless it already shows the no-track
                        // text.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the seek bar progress
                if (seekBar != null) {
                    // A missing position extra counts as 0, which resets both the seek bar and the
                    // label.
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the track text
                String nowPlaying = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. When the service is stopped and the
                // title is not already that string, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null && statusText.equals(getString(R.string.no_track)) == false)) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A broadcast receiver which is registered to receive broadcasts from the
     * SetRingtoneService Service.
     * These broadcasts are sent to indicate the result of the ringtone selection operation.
     */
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
     * A broadcast receiver for broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean hasCellularRadio() {
        // Without a TelephonyManager the device is assumed to have a radio; PHONE_TYPE_NONE means
        // it has none.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks that the cache service has the file on disk
    private static boolean isFileExisting(Radio257503 activity, String filename) {
        // False when the cache service is not bound or the name is null or empty. Otherwise the
        // cache service resolves the name to a path, which is checked on disk.
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getItemPath(filename)).exists();
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        // Only MEDIA_MOUNTED counts as mounted, so storage mounted read-only reports false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }
        return mounted;
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the title followed by a bracketed list of artist, album and year, leaving out the
        // parts that are missing, and appends the URI after a space for remote items. Title "Song"
        // with artist "A" and album "B" gives "Song (A, B)". With no title, the URI alone is used,
        // and the result is always wrapped in the listening-to string.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String url = audioItem.uri;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += url;
                }
            }
            else if (url != null && url.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    // Theming support

    // Applies the suggested toolbar colors to the player controls
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // -1 means no primary colour, so the controls' background is left as it is. The dark
        // colour is then used as the icon colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryDarkColor);
    }

    // Applies theme-related modifications to widgets
    private void applyToolbarColor(int iconColor) {
        // -1 resolves the icon colour from the toolbar theme attribute. If that attribute is
        // missing, the previous colour, initially 0xDFFFFFFF, stays. The accent starts as the icon
        // colour and is replaced by the theme's secondary colour when the theme resolves.
        if (iconColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedWrapper = ThemeUtils.getThemedContext(this, themeResId);
                iconColor = ThemeUtils.getPrimaryColor(themedWrapper);
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }

        // Get the accent color for the button
        toolbarAccentColor = toolbarIconColor;
        int accentResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (accentResId != 0) {
            Context themedWrapper = ThemeUtils.getThemedContext(this, accentResId);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(themedWrapper, toolbarIconColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN tinting replaces the icon's colour and keeps its alpha shape.
            playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(toolbarIconColor);
        }

        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(toolbarIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
