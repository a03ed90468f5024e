/*
 * Plays the tracks of a Playlist, one MediaPlayer at a time, and reports every change by local
 * broadcast. Commands arrive through onStartCommand. A play request for a playlist the service
 * does not hold is parked in the pending fields while a PendingIntent asks the playlist's manager
 * to load it, and the manager's static hooks post back to the main thread to resume it. start
 * prepares a new player asynchronously; then onPrepared starts the sound, onCompletion moves the
 * playlist on, and onError reports and stops. setState records every state change and decides
 * whether the service runs in the foreground.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Screens bind to it (ServiceBinder), hand it
 * their playlist and send it the actions below with startService; it reports through local
 * broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from start until onPrepared; Stopped is also the state before anything has
     * played.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String
            ACTION_PLAY = "com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
            ACTION_PAUSE = "com.welletec.biblia.nvi.emportugues.audio.action.PAUSE",
            ACTION_STOP = "com.welletec.biblia.nvi.emportugues.audio.action.STOP",
            ACTION_NEXT = "com.welletec.biblia.nvi.emportugues.audio.action.NEXT",
            ACTION_PREVIOUS = "com.welletec.biblia.nvi.emportugues.audio.action.PREVIOUS";

    static final String
            EXTRA_TRACK_INDEX = "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
            EXTRA_TITLE = "com.welletec.biblia.nvi.emportugues.extra.TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
            EXTRA_STATE = "com.welletec.biblia.nvi.emportugues.extra.STATE",
            EXTRA_NOW_PLAYING_TEXT = "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",
            EXTRA_ERROR_MESSAGE = "com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE";

    static final String
            BROADCAST_STATE_CHANGED = "com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.welletec.biblia.nvi.emportugues.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the playlist managers' hooks; set and cleared on the main thread.
     */
    private static AudioService instance;

    /**
     * Kept from the last command that carried PLAYER_TYPE and sent with every state broadcast.
     */
    public int playerType;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Only one player exists at a time, because start and stop release the old one first;
     * callbacks from any other player are ignored.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Changed only through setState, which also copies it to the playlist.
     */
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * While set, a play request waits for the playlist pendingPlaylistId, which the manager was
     * asked to load through pendingLoadIntent.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * -1 names no track, which playTrack turns into the current or the first one.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    /**
     * Called by a playlist manager, on its worker thread, after a fresh load. A play request
     * waiting for this playlist now plays it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting moves the check to the main thread, where instance and the pending fields are
        // used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && service.isAwaiting(playlist)) {
                    // Cleared first, so that a later load of the same playlist does not play it
                    // again.
                    service.autoPlay = false;
                    service.playlist = playlist;
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with the source of an expansion. The
     * manager saves the expanded playlist after this call, so a play request waiting for this
     * playlist asks for it to be loaded again.
     */
    public static void onPlaylistExpanded(final Playlist sourcePlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && service.isAwaiting(sourcePlaylist)) {
                    // The pending fields stay as they are, so the next onPlaylistLoaded for this
                    // id plays the waiting track.
                    service.sendLoadIntent();
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False drops a play request that waits for its playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist, the mode is kept nowhere.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the track in the player comes from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * True while a track is loaded, from its start until stopPlayback.
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The loaded track, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The playback position in milliseconds, or -1 while nothing is prepared.
     */
    public int getPosition() {
        // Only a prepared player is asked for its position; while Preparing or Stopped, -1 comes
        // back.
        return (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ?
                mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The loaded track's title (its uri when it has none), or the no_track text.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Stops and unloads the current track.
     */
    public void stopPlayback() {
        stop();
        currentItem = null;
        // The text goes out empty here, although getNowPlayingText would now give no_track.
        broadcastNowPlayingText("");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26 on; low importance keeps the notification silent, and the
        // channel must exist before startForeground uses it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A command without PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // The playlist moves by its own rules for a MANUAL step; playCurrent then
                    // plays whatever is current, or stops when nothing is.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    playCurrent();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    playCurrent();
                }
            }
        }
        // After the system kills the service, it is not recreated unless new start requests are
        // waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer service may already hold instance, so only this one's own entry is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A player replaced since it began preparing is ignored.
        if (player == mediaPlayer) {
            player.start();
            setState(PlaybackState.Playing);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player == mediaPlayer && playlist != null) {
            // AUTOMATIC lets the playlist apply its repeat and shuffle modes; without a playlist,
            // the service just stops.
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            playCurrent();
        } else if (player == mediaPlayer) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            fail();
        }
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * A request with a playlist id that the service does not hold waits for the manager to load
     * that playlist; otherwise the track at TRACK_INDEX plays.
     */
    private void play(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Say the service holds playlist "p1" and a request names "p2" with a load intent. The
        // index is parked, the title is shown at once and the load intent is sent; when a manager
        // reports "p2" loaded, that index plays. A request that names no playlist, or the one
        // held, plays straight away.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request is dropped and nothing changes.
            if (loadIntent != null) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = loadIntent;
                final String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    broadcastNowPlayingText(title);
                }
                sendLoadIntent();
            }
        } else {
            playTrack(index);
        }
    }

    private boolean isAwaiting(Playlist loaded) {
        // setAutoPlay(false) or a cancelled load intent makes this false, so late loads are
        // ignored.
        return autoPlay && loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
    }

    private void sendLoadIntent() {
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never deliver, so the waiting request is given up.
            autoPlay = false;
        }
    }

    /**
     * Plays a track of the playlist: the given index, else the current one, else the first. The
     * track already loaded resumes when paused and goes on when it plays.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // With index -1 and a valid current index of 3, track 3 plays; if the current index is
            // invalid as well, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // The same track is not restarted: a paused one resumes where it was, and a playing or
        // preparing one is left alone. After stop, mediaPlayer is null, so the track starts over.
        if (mediaPlayer != null && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
                broadcastPosition(mediaPlayer.getCurrentPosition());
            }
            return;
        }
        start(item);
    }

    /**
     * Plays the playlist's current track, or stops when it has none.
     */
    private void playCurrent() {
        // Callers check that the playlist is not null before calling.
        final AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            start(item);
        } else {
            stop();
        }
    }

    private void start(AudioItem item) {
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // State, track index and text go out before loading, so screens show the new track while
        // it prepares.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        broadcastNowPlayingText(getNowPlayingText());
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // An asset uri is looked up inside the playlist's folder: folder "music" with uri
                // "a.mp3" opens "music/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own hold on the file once setDataSource returns, so the
                // descriptor can be closed here.
                afd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparation runs in the background, and onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    private void pause() {
        // A player that is still preparing cannot be paused, so the request is ignored in every
        // state but Playing.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(mediaPlayer.getCurrentPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Position 0 tells listeners that playback is back at the start.
        broadcastPosition(0);
        // This ends only the started state; while screens stay bound, the service lives on.
        stopSelf();
    }

    /**
     * Reports that the current track cannot be played, and stops.
     */
    private void fail() {
        // stop does not clear currentItem, so the message names the track that failed.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_player_error, getNowPlayingText())));
        stop();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Records and broadcasts the state, and shows it in the notification: in the foreground while
     * preparing or playing, a plain notification while paused, none when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding only the playlist sees it.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            // false leaves the foreground but keeps the notification, which is then replaced with
            // the paused version; that version is not ongoing, so the user can dismiss it.
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else {
            // Preparing and Playing keep the service in the foreground, and each call refreshes
            // the notification.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    /**
     * Tapping the notification opens the screen that owns the playlist, or the app.
     */
    private Notification buildNotification() {
        final Intent open;
        if (playlist != null && playlist.ownerClassName != null) {
            // The class is named as text and opened within this app.
            open = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            // This can be null, and the notification then gets no tap action.
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText(String text) {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, as the cache services' broadcasts do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
