/*
 * Runs a radio player screen that lists the tracks of one playlist in a RecyclerView and keeps the
 * play, pause and stop controls, the elapsed time, the seek bar and the title line in step with a
 * bound AudioService. The playlist is built straight from resource arrays, or, when it is
 * expandable, it comes from Radio257506_PlaylistManager: LOAD, EXPAND and SAVE intents go out, and
 * the results come back as local broadcasts to PlaylistManagerReceiver, which fetches the list
 * from the manager's static slot. AudioServiceReceiver turns playback broadcasts into UI changes,
 * but only while the service holds a playlist that isSameAs this screen's. onStart binds the
 * service and registers the receivers, and onStop undoes both. Long-press menu entries open
 * track-info dialogs, start or cancel downloads through AudioCacheService, and set a track as
 * ringtone, notification or alarm sound after the needed permissions are granted.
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
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener, so a tap on a row arrives in onItemClick and a long press arrives in
 * onCreateItemContextMenu.
 */
public class Radio257506 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * An inner, non-static receiver, registered in onStart for the audio service's state,
     * position, now-playing text, track-change and error broadcasts, so it reads and writes the
     * activity's fields directly on the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list never changes these controls; this also drops every broadcast while
            // audioService is still null.
            if (!isPlayingCurrentPlaylist())
                return;

            // The state comes as an enum constant name; PlaybackState.valueOf throws
            // IllegalArgumentException for a name it does not know and NullPointerException when
            // the STATE extra is missing.
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

                // updateControls(true) hides play and shows pause, and updateControls(false) does
                // the reverse; blinking of the elapsed time is the only cue that separates Paused
                // from Stopped.
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows at once, any pause blink stops, and the seek bar and elapsed time go
                    // back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        break;
                    // On Stop the title is blanked, but a title that already reads no_track is
                    // kept so the placeholder stays on screen.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        // statusText always holds what setTrackTitleText last wrote, so this
                        // compares against the text that is on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position and makes the elapsed time blink through the
                    // Blinker until a Preparing, Stopped or Playing state stops it.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Refresh the list so it shows the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The whole list is redrawn so that each row's playback indicator follows the new
                // state; the adapter is null until refreshPlaylistView has run once.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up only in resetSeekBar and set to null in onStop, so it can
                // be null here; the elapsed text is updated in both branches.
                if (seekBar != null) {
                    // Update the seek bar
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formattedTime = TimeFormatter.format(position);
                    setElapsedText(formattedTime);
                } else {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    String formattedTime = TimeFormatter.format(position);
                    setElapsedText(formattedTime);
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no_track string. While the service is stopped,
                // real text is replaced by "" unless the title already reads no_track; in that
                // case the new text is shown.
                String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Clear the text while stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED fails the first test of the condition above and does nothing; only
                // ERROR gets here, and its message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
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
     * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts; a
     * loaded or expanded playlist is not in the intent but is read from
     * Radio257506_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced: true when the service has no
                // playlist at all or holds one isSameAs the old list, so the service moves to the
                // reloaded list only if it was already on this one.
                boolean linkedWithService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always ends with repeat OFF and with the shuffle mode from
                // preferences, whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Check if the loaded playlist is OK
                Playlist newStyle = Radio257506_PlaylistManager.getCurrentPlaylist();

                // When the manager has no playlist in its slot, the current playlist, the view and
                // the service stay as they are.
                if (newStyle != null) {
                    playlist = newStyle;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh so the service's current index and playback
                    // state are on the new playlist when the adapter draws its rows.
                    syncWithService(playlist);

                    // On the first load this creates the adapter; it also scrolls to the saved
                    // list position and may start a pending auto-play.
                    refreshPlaylistView();

                    // Save the playlist to storage
                    savePlaylist();

                    // Sync with the service
                    if (linkedWithService) {
                        // Every place in this class that touches the service sets playerType to 3,
                        // the same value the play intents send as PLAYER_TYPE.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Start blinking if paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // The paused blink otherwise starts only from a Paused state broadcast or
                        // on connect, so it is restored here after the playlist is swapped.
                        startBlinking();
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is expanded again from the
                // resource arrays; that request saves its result and answers with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
                // asks the manager to save after expanding, and without the UI refresh and blink
                // restore.
                boolean linkedWithService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Check if the expanded playlist is OK
                Playlist newStyle = Radio257506_PlaylistManager.getCurrentPlaylist();

                if (newStyle != null) {
                    playlist = newStyle;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();

                    // Sync with the service
                    if (linkedWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local hides the activity field of the same name; it holds a PlaylistStatus
                // constant name written by the manager.
                String statusText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING has
                    // an effect: it stops the refresh spinner so the refresh action can be used
                    // again.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    // Options
    private boolean playlistExpandable;

    // State
    private boolean autoPlayOnConnect;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;

    // UI
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists, and
     * kept across recreation through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu exists, and again when the refresh item is removed;
     * startRefreshAnimation then only records progressPending.
     */
    private MenuItem refreshMenuItem;

    // Services
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, not on
     * disconnect; almost every use below checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, downloads and deletes go to
     * AudioCacheService as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private CacheListener serviceHelper;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        // Lowercases the type name and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257506_activity_title);
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Brings the cache entries for every playlist URL in line with the files on storage, the
     * network state and the service's current track, off the UI thread; onPostExecute redraws the
     * list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(), since doInBackground reads the playlist and both services
         * only through this reference.
         */
        Radio257506 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes the task result, and onPostExecute casts it back to Boolean.
            boolean anyChanges = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // storageMounted is true only while storage is mounted. Otherwise every flagged
                // entry loses its flag and every DOWNLOADED entry drops to NONE.
                boolean storageMounted = isExternalStorageMounted();
                // Used only to decide whether QUEUED entries may start downloading.
                boolean isOnline = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty(), so no row matches the current track and the PLAYING or
                    // STREAMING entries of this list are set to STOPPED below.
                    boolean playlistIsSame = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    AudioItem currentItem = playlistIsSame ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = radio.playlist.size();
                    // The isCancelled check lets the cancel(true) in onStop end the loop between
                    // items instead of after the whole list.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);

                            // Does the cache contain an item for this url?
                            if (radio.audioCacheService.isCached(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
                                // Flag rule: a flagged entry keeps its flag only with storage
                                // mounted and its file present. A DOWNLOADED entry that meets the
                                // same condition gets flagged; otherwise it goes back to NONE.
                                if (cacheItem.flagged) {
                                    // Clear the flag if there is no matching stored file
                                    if (!(storageMounted && radio.isStoredFile(cacheItem.fileName))) {
                                        // Example: a flagged entry while storage is unmounted, or
                                        // whose file is gone, loses its flag and counts as a
                                        // change; a flagged entry with its file present is left
                                        // alone and counts as nothing.
                                        radio.audioCacheService.setItemFlag(itemUrl, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet flagged gains the flag
                                    // when its file is on mounted storage; otherwise it goes back
                                    // to NONE and will need a new download.
                                    if (storageMounted && radio.isStoredFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes count as a change, so a list with any
                                    // unflagged DOWNLOADED entry is redrawn after the sync.
                                    anyChanges = true;
                                }

                                // If we're online, kick off anything queued
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads start only while online, and never for a live
                                // stream or an item that is not downloadable; offline they stay
                                // QUEUED for a later sync.
                                if (isOnline && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.audioCacheService.downloadDefault(item.uri);
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) && (!playlistIsSame || !isSameTrack)) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the service's current track, or that belongs to a list the
                                    // service is not playing, is set to STOPPED.
                                    radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // Does this cache item match the current track?
                            if (playlistIsSame && isSameTrack) {
                                // For the service's current track the entry mirrors the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused; when it
                                // is neither, continue skips the update. This step runs even for
                                // URLs not in the cache.
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!radio.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(itemUrl, newState);
                                anyChanges = true;
                            }
                        }
                    }

                } else {
                    // Service is disconnected
                    int playlistSize = radio.playlist.size();
                    // With no service to compare against, only the flag rule applies; playback
                    // states are left as they are.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;

                            // Does the cache contain an item for this url?
                            if (radio.audioCacheService.isCached(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
                                // The same flag rule as the connected branch, written with
                                // continue: an entry that needs no change skips the anyChanges
                                // update at the end.
                                if (cacheItem.flagged) {
                                    // Clear the flag if there is no matching stored file
                                    if (storageMounted && radio.isStoredFile(cacheItem.fileName))
                                        continue;
                                    radio.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageMounted && radio.isStoredFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            // Only a run that finished without being cancelled and changed something redraws the
            // list.
            if (!isCancelled() && anyChanges && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }


    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it is saved in the instance
     * state, and onCreate then forces a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Captured in onSaveInstanceState and applied again after layout by onPrepareDialog;
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text of the track-info dialog between showTrackInfo and
     * onPrepareDialog and are saved across recreation; an empty or null value hides that field's
     * row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; saved as a Parcelable so that after recreation the
     * progress dialog starts its fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo and the asset failure path set it to null.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Saved to and restored from the instance state; hasNewBadHtml compares stream URLs with it.
     * Being volatile, a write from any thread is seen by later reads.
     */
    volatile String lastFailedStreamUri;

    /**
     * The repeat mode the manager broadcasts apply to a loaded list; it is OFF, so a reloaded
     * playlist does not repeat until the user picks a mode.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    // Private variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private static boolean firstLaunch = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName to build the share text when the message would be empty;
     * stays -1 in this class.
     */
    int fallbackIndex = -1;
    private int toolbarColor;
    private String statusText;

    /**
     * pendingPermissionType and pendingPermissionItem remember which set-as action and which row
     * wait for a permission; -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast is reused by showMessage, so a quick run of mode changes replaces the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColor runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorDark = 0xdfffffff;

    // Context menu and share options
    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed above, these flags gate both the entries added in
     * onCreateItemContextMenu and their handlers in onContextItemSelected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean updateShareMenuItem = false;

    /**
     * Flipped on each blinker tick, so the visibility alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Toggles the elapsed time view on each tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed view once, so two ticks make one full blink; with no
            // time view found yet the tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257506_activity_title);

        // Inflate the radio player controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflation must happen before the findViewById calls below, or the buttons from
        // radio_controls are not in the view tree yet; with NO_ID the inflated root keeps the id
        // its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not set yet, the same lazy lookup updateControls uses.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout set in setContentView must contain R.id.recycler, since it is used without a
        // null check here and elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip measuring itself
        // again when the data changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedShowingTrackInfo = false;
        boolean pendingTrackInfo = false;

        // Restores the track-info and menu state from the last onSaveInstanceState; the keys must
        // match the ones written there.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                pendingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title on screen at once, before the service is bound again.
            if (statusText != null)
                setTrackTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for being called from a startup or PendingIntent via another activity
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once a playlist and the service are both there;
            // -1 means none, and refreshPlaylistView or onServiceConnected use it up.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to the receiver.
        if (!Radio257506_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager and get a refresh action; the others are
            // built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257506_track_types, R.array.Radio257506_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load an existing playlist if it exists,
                // otherwise kick off a background expand task
                long loadAge = 86400000L;
                // Normally a saved playlist up to 86,400,000 ms (24 hours) old may be loaded; with
                // track info shown or pending, a max age of 0 forces a fresh one.
                if (showingTrackInfo || pendingTrackInfo) {
                    // Force a fresh load while track info is shown or pending
                    loadAge = 0L;
                }
                loadPlaylist(loadAge);
            } else {
                // Builds the playlist on the spot from the four resource arrays and shows it at
                // once, with no manager round trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257506/radio_playlist_1561";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257506_track_files, R.array.Radio257506_track_titles, R.array.Radio257506_track_descriptions, R.array.Radio257506_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored needRefreshAction stands; it is worked out again only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257506_track_types, R.array.Radio257506_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expand already running; before the menu exists this only
            // sets progressPending, which onCreateOptionsMenu honours.
            if (Radio257506_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // try to give the audio stream hw volume buttons control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored in displayRotation when a default display is found;
        // otherwise it stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 means no explicit color, so applyThemeColor takes the toolbar theme's primary color.
        applyThemeColor(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog shows the title, or track_has_no_title when it is empty; each further
                // field shows its heading, divider line and text only when non-empty, otherwise
                // all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    // Example: after showTrackInfo the artist is "", so the artist heading, line
                    // and text are all hidden, and the same happens for album and year.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting runs the scroll after layout, when the description has its
                            // height; an immediate scrollTo before layout would have no content to
                            // scroll into.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Runs each time the progress dialog is shown and starts the fetch for
            // pendingTrackItem; the chosen task calls back through a callback that holds the
            // track.
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackItem != null) {
                    final AudioItem track = pendingTrackItem;
                    // For live streams a fetch starts only when this URL differs from lastFailedStreamUri.
                    // Otherwise the dialog opens at once with empty metadata.
                    if (track.type.isLiveStream()) {
                        // When the stream URL equals lastFailedStreamUri, showTrackInfo runs with
                        // empty metadata, which clears the pending fields and posts the switch
                        // from the progress dialog to the info dialog.
                        if (hasNewBadHtml(track.uri)) {
                            pendingTrackItem = track;
                            Radio257506$15 callback = new Radio257506$15(this, track);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = track;
                        Radio257506$16 callback = new Radio257506$16(this, track);
                        // Asset tracks are opened with AssetManager.openFd, which throws for an
                        // asset stored compressed in the package as well as for a missing one;
                        // both go to the catch below.
                        if (track.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingInfoTask = task;
                            try {
                                String url = track.uri;
                                // Prepend the playlist folder if there is one
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "song.mp3" give
                                // "audio/song.mp3"; a null or empty folder leaves the uri as it
                                // is.
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;
                                AssetFileDescriptor assetFd = getAssets().openFd(url);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                // The pending fields are cleared here, before the posted runnable
                                // runs on the main thread.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Radio257506$17(this, track));
                            }
                        } else {
                            // Remote tracks give their URI to RemoteTrackInfoTask, which reports
                            // through the same callback as the asset task.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track, no fetch starts and only a runnable is posted.
                    if (uiHandler != null)
                        uiHandler.post(new Radio257506$18(this));
                }
                break;
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while track info is fetched; cancelling it
                // cancels the task and removes the managed dialog so it is not restored after
                // recreation.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task runs; a cancel after the fetch finished leaves
                        // the managed dialog in place.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not saved as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog; the two values only
     * need to differ from each other and from the base class's dialog ids.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected static final int DIALOG_TRACK_INFO = 2;

    /**
     * True for a non-null URL that differs from the last one recorded in lastFailedStreamUri; a null URL
     * always gives false.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    /**
     * Builds the share text: the title plus, in parentheses, whichever of artist, album and year
     * are non-empty, joined by ", ", then the URI for remote items; an untitled item uses its URI
     * alone.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                message = title;
                // Example: title "Hymn", artist "Choir", no album, year "1999" gives "Hymn (Choir,
                // 1999)"; for a remote item a space and the URI follow, and the whole text goes
                // through the listening_to format.
                if (item.isRemote()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0)
                    message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When updateShareMenuItem is true the share item is pinned to the action bar with the
        // share icon; when false it is removed.
        if (updateShareMenuItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show the refresh button for expandable lists
        if (!needRefreshAction) {
            // refreshMenuItem is cleared along with the item, so a later startRefreshAnimation
            // only records progressPending.
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Shows a spinner that was asked for before the menu existed.
            if (progressPending)
                startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: { // Share via an intent
                String message = "";
                // The share text comes from the first source that gives something: the service's
                // now-playing text plus a remote URI, then the playlist's current item, then the
                // station-name fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeItem(playlist.getCurrentItem());

                if (message.length() == 0) { // fallback
                    message = getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
                }

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(msg);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise they go
                // on to the base class.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a startService intent with the service's own
                    // stop action.
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case -1:
                // We should have set a valid index when creating the context menu
                return super.onContextItemSelected(item);
        }

        // Each entry added by onCreateItemContextMenu has the row position as its item id and the
        // action as its group id, so the group picks the action and the id picks the track.
        int index = item.getItemId();

        switch (item.getGroupId()) {
            // Sets the pending track, then shows the progress dialog, whose onPrepareDialog starts
            // the fetch; the order matters because prepare reads pendingTrackItem.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // From API level M on, writing system settings needs Settings.System.canWrite;
                    // without it the user is sent to the settings screen, and onActivityResult
                    // continues the request.
                    if (canWriteSettings())
                        startSetAs(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        startSetAs(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        startSetAs(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                break;
            case 4: { // Share via an intent
                if (shareAllowed) {
                    Intent msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);

                            if (message.length() == 0) { // fallback
                                message = getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
                            }

                            msg = new Intent(Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (msg != null)
                        startActivity(msg);
                }
                break;
            }

            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each download keeps an older play
                        // PendingIntent, which carries another track index in its extras, from
                        // being reused, since flags 0 keep the extras of a matching one.
                        int requestCode = IdGenerator.next();
                        Playlist popPlaylist = playlist;
                        String popTitle = audioItem.title;
                        Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (popPlaylist != null) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", popPlaylist.id);
                        }
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257506_PlaylistManager.getPrefix());
                        if (popTitle != null && !popTitle.isEmpty()) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", popTitle);
                        }
                        // Reload the current playlist after the download completes
                        Intent loadIntent = Radio257506_PlaylistManager.createLoadIntent(this, "Radio257506_playlist.json");
                        // The service is given a second PendingIntent that reloads the saved
                        // playlist file, alongside the play request that runs once the download
                        // completes.
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued by a direct
                            // call; otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                            // same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                download.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download without autoplay; live streams and items that are not
                        // downloadable are skipped.
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; while it is unbound this entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the row is the current track of the playlist the
                    // service holds; on any other row the entry does nothing.
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (validIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (validIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;

            case 18: // Clear the cached size
                if (audioService != null && playlist != null) {
                    // For the service's current track playback stops before the cached size goes
                    // to 0; for any other row only the size is reset, and only while the cache
                    // service is bound.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Unbound, the delete goes to AudioCacheService as a DELETE intent; bound,
                        // deleteItem is called directly.
                        if (audioCacheService == null) {
                            Intent delete = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // Null or empty messages are ignored; the Toast is created once and only its text
            // changes afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void showTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Clears the pending fetch at once, then posts the dialog switch, so it can be called from
        // a task callback on any thread.
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            final AudioItem item = audioItem;
            final StreamMetadata info = metadata;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only null or the shared StreamMetadata.empty() instance, compared by
                    // reference, count as no metadata. Example: title "Radio" and song "Song" give
                    // "Radio", two line breaks, then "Song".
                    if (info != null && info != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newline + newline + info.getSongTitle()
                                : item.title;
                        // Five lines: online or offline (status non-zero means online), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to "", so onPrepareDialog hides those rows;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private int displayRotation = -1;

    private void applyThemeColor(int color) {

        // Without an explicit color, use the toolbar_theme's primary color
        if (color == -1) {
            // With -1 the toolbar theme's primary color is used; if that attribute does not
            // resolve, themeColor keeps its earlier value.
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The dark variant falls back to the primary color when the theme gives no secondary
        // color.
        themeColorDark = themeColor; // default to primary

        // Get the toolbar_theme tint of the theme color
        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            // getSecondaryColor gets the chosen primary color and works out the dark variant from
            // it within the themed context.
            themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        }

        // These locals hide the button fields and look the views up again; play, pause and stop
        // are tinted with SRC_IN, and the title and time text get the same color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(themeColor);

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(themeColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int popupMenuColor) {
        // Any primary color except 0xffffffff becomes the background of the player controls; the
        // popup menu color is always applied to the buttons and text.
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout playerContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (playerContainer != null)
                playerContainer.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(popupMenuColor);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always switches the service to this screen's playlist and starts at its
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(play);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local cursor moves and the list redraws, with no playback.
            if (isPlayingCurrentPlaylist()) {
                Intent track = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(track);
            } else if (playlist != null) {
                playlist.previous();

                // Refresh the list to show the current track cursor
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent track = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(track);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Refresh the list to show the current track cursor
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for each; with
            // no playlist the current mode counts as OFF.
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
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // See if it's time to refresh the playlist
        if (playlistExpandable) {
            // After a restart an expandable list checks the manager's status: EXPANDED triggers a
            // fresh expand, SAVED a load that accepts a file up to a day old, and other statuses
            // do nothing.
            AdManager.refresh();

            PlaylistStatus status = Radio257506_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context-menu groups 1 to 3 that startSetAs passes to
        // requestPermissions; group 3 maps to ringtone type 4 for setAudioAs.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending fields are cleared after any result, granted or not, and also for codes
        // this class does not handle.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeDescription) {
        if (playlist != null) {
            // The mode goes to both the local and the service's playlist objects, which can be two
            // different objects, and is stored under PLAYLIST_MODE, the key getShuffleMode reads
            // first.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes the preference synchronously before returning.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (modeDescription != null && modeDescription.length() > 0) {
            showMessage(modeDescription);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeDescription) {
        if (audioService != null) {
            // The service gets the mode through its own setter, while the local playlist gets the
            // field directly; the value is stored under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeDescription != null && modeDescription.length() > 0) {
            showMessage(modeDescription);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or invalid position gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry appears only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, as reported by hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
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

    private void startSetAs(int type, int item) {
        // The pending fields are set first because the permission result arrives asynchronously in
        // onRequestPermissionsResult.
        pendingPermissionType = type;
        pendingPermissionItem = item;

        // Three paths: a rationale dialog before asking, a direct request with type as request
        // code, or an immediate setAudioAs when storage write is already granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes requests the permission with pendingPermissionType as its request code; No
                // or cancel clears the pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                ActivityCompat.requestPermissions(Radio257506.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // No
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Menu type 3, the alarm entry, becomes ringtone type 4 here and in
                // onRequestPermissionsResult.
                case 1:
                    setAudioAs(item, 1);
                    break;
                case 2:
                    setAudioAs(item, 2);
                    break;
                case 3:
                    setAudioAs(item, 4);
                    break;
                default:
                    break;
            }
            // The pending fields are cleared after the direct call, since no permission result
            // will follow.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private boolean canWriteSettings() {
        // Below API level M, writing system settings needs no runtime grant, so this is always
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as having none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestSettingsPermission(final int type, final int selectedItem) {
        // Stored so onActivityResult can continue the request after the settings screen closes.
        pendingPermissionType = type;
        pendingPermissionItem = selectedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        // Request code 50 matches the check in onActivityResult; the data URI
                        // points the settings screen at this package.
                        startActivityForResult(intent, 50);
                        // onActivityResult() will be called with the request code
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // No
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener r, DialogInterface.OnCancelListener c) {
        // One listener serves both buttons, and it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, r).setNegativeButton(android.R.string.cancel, r).setOnCancelListener(c)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen with permission granted, startSetAs continues with
        // the storage permission step; without it the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A -1 in either field means the request was already cancelled, so nothing
                // continues.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    startSetAs(pendingPermissionType, pendingPermissionItem);
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAudioAs(int selectedItem, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtone type 1; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1, ringtone, needs telephony; notification and alarm sounds
                        // can be set on devices without it.
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtone = new Intent(this, SetRingtoneService.class);
                            ringtone.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtone.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtone.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtone);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        // Only the mapped types 1, 2 and 4 are accepted, and any other value throws
        // IllegalArgumentException, so callers must pass the type after the 3 to 4 mapping.
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void expandPlaylist() {
        // Start the background process to expand the audio items
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257506_PlaylistManager.class);

        // This playlist is built without resource arrays; the array ids go in the intent, and the
        // manager's static slot carries the playlist's id, source and modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257506/radio_playlist_1561";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Make the playlist available to the expander
        Radio257506_PlaylistManager.setCurrentPlaylist(expander.build());

        // The resource array ids let the manager build the items itself from the files, titles,
        // descriptions and track types.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257506_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257506_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257506_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257506_track_types);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257506_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the PLAYLIST_EXPANDED handler does not save on its own.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.action.LOAD", null, this, Radio257506_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257506_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // Save the current playlist to storage
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.action.SAVE", null, this, Radio257506_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257506_playlist.json");
        // The playlist goes through the manager's static slot, not the intent, so it must be set
        // before the service starts.
        Radio257506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257506));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs on each refresh and scrolls to the first visible row saved in the preferences.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Both auto-play paths need the playlist and the service; until both exist the request
            // waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                // Example: with the service paused on this same playlist nothing is played, but
                // autoPlayTrack is still set to -1.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). autoPlayTrack is consumed on the next line whether or not it
                // played.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnConnect) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else return;

            // Reached after either auto-play branch, so the connect request is dropped whether or
            // not a track started.
            autoPlayOnConnect = false;
        }
    }


    private void syncWithService(Playlist playlist) {
        // Sync with the service
        if (playlist != null && audioService != null) {
            // Without a service playlist, the state copy is skipped and the service just takes
            // this playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // matches compares the service's list with the playlist field, while isSameAs
                // below tests the argument; a service list that isSameAs neither gets nothing from
                // this method.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;

                    // Keep the service's index if it still points at the service's current track
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at its current item.
                    // Example: index 3 and item 3 is the playing track gives 3; otherwise the item
                    // is searched for, then its URI, and -1 if neither is found.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // Otherwise look the service's current track up in the new playlist
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            servicePlaylistIndex = playlist.indexOf(serviceTrack);
                            // Try searching by URL instead
                            if (servicePlaylistIndex == -1)
                                servicePlaylistIndex = playlist.indexOfUri(serviceTrack.uri);
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(servicePlaylistIndex))
                        playlist.setCurrentIndex(servicePlaylistIndex);
                }

                // The playback state is copied whenever the service has a playlist, even when the
                // index step was skipped.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // The service ends up holding the given playlist unless the early return above was
            // taken.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void updateControls(boolean playing) {
        // Play and pause never show together; pause shows only while playing and the service holds
        // this playlist.
        boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
        boolean isPlaying = playing && isCurrentPlaylist;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that isSameAs this one, whether or not it is
        // playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            // The time view is forced visible so a stop during the hidden phase does not leave it
            // blank; without the view the blinker is not stopped at all.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // seekBar is looked up only here, so before any reset or Stopped state the seek bar is not
        // updated.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setElapsedText("0:00");
    }

    void updatePlaybackUi() {
        // Nothing happens until the service is bound and holds this playlist; onServiceConnected
        // calls this again once it is.
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasTrack()) {
            // Update the track title unless we already have a value for it
            if (trackTitleView == null) {
                // The title is fetched only while trackTitleView is null; playTrack and onStop set
                // it to null, so a screen that shows a title keeps it.
                setTrackTitleText(audioService.getNowPlayingText());
            }

            // A position of -1 shows "0:00"; other values are formatted by TimeFormatter.
            int current = audioService.getPosition();
            String formattedTime;
            if (current != -1)
                formattedTime = TimeFormatter.format(current);
            else
                formattedTime = "0:00";
            setElapsedText(formattedTime);

            boolean playing = audioService.isPlaying();
            if (playing) {
                // Starts the once-per-second progress updates, which keep going only while the
                // service reports that it is playing.
                if (currentTimeView != null)
                    currentTimeView.postDelayed(progressTicker, 1000L);
            }
        } else {
            setElapsedText("0:00");
        }

        // The buttons are updated even when the service has no track.
        boolean playing = audioService.isPlaying();
        updateControls(playing);
    }

    private void setTrackTitleText(String text) {
        // Each title written is kept in statusText, which is saved in the instance state and
        // compared against no_track elsewhere.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setElapsedText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position from the service, updates the seek bar when it was found
            // and the elapsed text, then posts itself again one second later only while playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String formattedTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        formattedTime = "0:00";
                    }
                    setElapsedText(formattedTime);

                    // Once playback pauses or stops, the chain ends; updatePlaybackUi starts a new
                    // one.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String formattedTime = TimeFormatter.format(position);
                        setElapsedText(formattedTime);
                    } else {
                        String formattedTime = "0:00";
                        setElapsedText(formattedTime);
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    private Playlist.ShuffleMode getShuffleMode() {
        // Preference order: the stored PLAYLIST_MODE, then the local playlist, then the service,
        // then SEQUENTIAL; valueOf throws if the stored name is not a ShuffleMode.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Makes the given track current and asks the audio service to play it.
     *
     * @param trackIndex The 0-based index of the track to play
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The track is read from the adapter; with no adapter or no item there, nothing is sent to
        // the service, though the playlist index was already set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Setting this to null makes the next updatePlaybackUi fetch the new track's title
            // from the service.
            trackTitleView = null;

            // Make sure the service is bound so we get its broadcasts
            if (!serviceBound) {
                // Binds with the play intent when not yet bound; bindRequested keeps onStart from
                // binding a second time before the connection arrives.
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * serviceBound is set on connect and reset on disconnect and in onStop; bindRequested is set
     * when a bind is sent and reset only in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * A row to play once the playlist and the service are both there; -1 means none.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder, and serviceRef.get() gives the running
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Start blinking if paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Sync the service with the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist; one
                // holding the same playlist is adopted instead, so the screen and the service
                // share one object for index and modes.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Share the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending autoPlayTrack from the intent wins over autoPlayOnConnect; unlike
                // refreshPlaylistView, this plays whatever the service's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference and bindRequested stays
            // true until onStop.
            serviceBound = false;
        }
    };


    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            // The current file is set before the screen's own cache file is loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257506_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    private boolean isStoredFile(String filename) {
        // Needs the bound cache service and a non-empty file name; it checks for the file at the
        // path getItemPath builds.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    private static final String PREF_LIST_INDEX = "listIndex";

    private SharedPreferences getAudioPreferences() {
        // A fixed file name, so the shuffle and repeat choices are shared by every screen that
        // opens the same preferences file.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // getPreferences(0) is this activity's own private preferences file; when no position is
        // stored the list scrolls to the top.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        // Save the position of the list - first visible element is fine
        if (layoutManager != null) {
            // Stores the first fully visible row; when none is fully visible, NO_POSITION, 0 is
            // stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    // The playback state name and current index are stored with the list position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the spinner is deferred through progressPending, which
        // onCreateOptionsMenu checks when the menu is built.
        if (refreshMenuItem == null) {
            progressPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
    }

    private void stopRefreshAnimation() {
        // Removing the action view brings back the plain refresh icon; progressPending is cleared
        // either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when a fetch is under way, so onCreate can tell a
        // pending fetch from none.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last value is not written.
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

        // The refresh-spinner and menu flags are kept so the recreated activity rebuilds the same
        // menu state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so onCreate and refreshPlaylistView scroll back to it.
        saveListPosition();

        // Reset here so that only a retain call after this pause sets it again.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen becomes visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before the bind, so a second onStart or a playTrack before the
            // connection arrives does not bind again.
            bindRequested = true;
            Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created at most once per start and stop cycle; onStop unregisters it
        // and sets it to null so the next onStart registers it again.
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
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Returns early until the service connects; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio257506_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) lets the loop in doInBackground stop at its next isCancelled check, and
        // onPostExecute is not called.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped and looked up again later, which also ends the seek bar
        // updates in the receiver and ticker until resetSeekBar runs.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Remove any activity-bound state
        if (pendingInfoTask != null) {
            // The fetch is cancelled before the activity goes away, so it cannot later try to show
            // a dialog on a destroyed activity.
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        // After this, handlers that check audioService for null skip their service calls.
        audioService = null;

        super.onDestroy();
    }

}
