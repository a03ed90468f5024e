/*
 * Runs a radio playlist screen. It lists audio items in a RecyclerView, drives a bound
 * AudioService through intents, and copies the service's state back into the play, pause, time and
 * title views. The playlist is either built straight from resource arrays or obtained from
 * Radio257531_PlaylistManager. PlaylistManagerReceiver turns the manager's load and expand
 * broadcasts into a new playlist, a refreshed list and a hand-over to the service through
 * syncServicePlaylist. onStart binds the service and registers three local broadcast receivers,
 * and onStop saves, unbinds and unregisters them, so receiver-driven updates arrive only between
 * those calls. Context and options menu actions cover track info dialogs, setting a ringtone
 * through a chain of permission steps, sharing, cache downloads, and shuffle or repeat modes kept
 * in shared preferences.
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

import java.io.File;
import java.io.IOException;

public class Radio257531 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static helper consulted by isParentReachable, which passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    /**
     * Lower-casing the concatenated "Radio_event" gives "radio_event".
     */
    private static String getEventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * file actually on external storage and, when the audio service is bound, with what is
     * playing. The activity field must be assigned before execute, because doInBackground
     * dereferences it straight away. The Boolean result tells onPostExecute whether any record
     * changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257531 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to reconcile, and
            // returning false keeps onPostExecute from redrawing.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean listChanged = false;
            // Both conditions are read once per pass. A storage or network change during the loop
            // is therefore only seen on the next run.
            boolean cacheEnabled = isExternalStorageMounted();
            boolean downloadAllowed = NetworkState.isConnected();
            // With the audio service bound, the pass also tracks the active item. Otherwise the
            // else branch below only repairs cache flags and DOWNLOADED records.
            if (activity.audioService != null) {
                // The active item is looked up only when the service holds this same playlist.
                // Otherwise AudioItem.empty() is used, so no item of this list matches as active
                // in the checks below.
                boolean activeIsCurrentPlaylist = activity.playlist.isSameAs(
                                activity.audioService.getPlaylist());
                AudioItem activeAudioItem = activeIsCurrentPlaylist ? activity.audioService
                        .getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // Checking cancellation on every iteration lets onStop's cancel(true) end a long
                // pass between two items.
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem audio = activity.playlist.getItem(i);
                    if (audio != null) {
                        String uri = audio.uri;
                        boolean audioIsActive = audio.isSameAs(activeAudioItem);
                        // Items the cache service has no record for skip the repair steps, but can
                        // still be marked as the active item further down.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(uri);
                            // A flagged record claims a usable file. The flag is cleared when
                            // storage is not mounted, when the file name is null or empty, or when
                            // no file exists at the path getItemPath returns for it.
                            if (cacheItem.flagged) {
                                boolean itemIsCached = cacheEnabled && activity
                                        .audioCacheService != null && cacheItem.fileName !=
                                        null && cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName)))
                                        .exists();
                                if (!itemIsCached) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    listChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unflagged DOWNLOADED record is settled either way. It is
                                // flagged when its file is present and reset to NONE when the file
                                // is absent, and both outcomes count as a change.
                                boolean itemIsCached = cacheEnabled && activity
                                        .audioCacheService != null && cacheItem.fileName !=
                                        null && cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName)))
                                        .exists();
                                if (itemIsCached) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start their default download only while the network is
                            // connected, and only when the item is downloadable and not a live
                            // stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                    activity.audioCacheService
                                            .downloadDefault(audio.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state ==
                                    CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for an item that is
                                // not the service's current one is set to STOPPED, so only one row
                                // shows as active.
                                if (!activeIsCurrentPlaylist || !audioIsActive) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The active item's record is overwritten from the service's live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                        // service state leaves the record as it is.
                        if (activeIsCurrentPlaylist && audioIsActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                // With no audio service nothing can be active, so only the flag and DOWNLOADED
                // repairs run, and queued downloads are not started.
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem audio = activity.playlist.getItem(i);
                    if (audio != null) {
                        String uri = audio.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(uri);
                            if (cacheItem.flagged) {
                                boolean itemIsCached = cacheEnabled && activity
                                        .audioCacheService != null && cacheItem.fileName !=
                                        null && cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName)))
                                                .exists();
                                if (itemIsCached) {
                                    // A flagged record with its file present is already correct,
                                    // so the item is left untouched.
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                                listChanged = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean itemIsCached = cacheEnabled && activity
                                        .audioCacheService != null && cacheItem.fileName !=
                                        null && cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName)))
                                                .exists();
                                if (itemIsCached) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return listChanged;
        }
        /**
         * Runs on the UI thread with the value from doInBackground and redraws the whole list only
         * when that pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because every return in doInBackground yields a boolean, which is
            // boxed to Boolean.
            boolean listChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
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
     * Listens for the audio service's local broadcasts and updates the seek bar, time label, title
     * and buttons. Each broadcast is dropped unless the service holds this activity's playlist, so
     * playback of another list never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The STATE extra must be the name of an AudioService.PlaybackState constant, because
            // valueOf throws for any other string, including null.
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // with the label left visible, and resets progress to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may not have been looked up yet, so it is found before being
                    // reset. The title is blanked unless it already shows the no_track text, in
                    // which case that message stays.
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
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // updatePlaybackUi also schedules the once-a-second progress refresh while the
                    // service is playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The time label blinks while paused until a later Preparing, Stopped or
                    // Playing state stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // A state change can alter any row's icons, so every row is redrawn, not only the
                // active one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. The seek bar moves only if it has
                // been looked up, but the time text is always updated.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String s = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A real text is replaced by
                // an empty title while the service is stopped and the title does not already show
                // no_track, which matches the Stopped case above.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(
                                    R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitleText(s);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String s = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitleText(s);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the results the playlist manager broadcasts. updatePlayer is computed before the
     * playlist field is replaced, because it compares the service's list with the screen's old
     * list. Computing it afterwards would compare against the new list instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlayer;
            if ("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // True when the service has no list yet, or already holds this screen's old list,
                // so the freshly loaded list may take its place there.
                updatePlayer = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded list always restarts with repeat off. Shuffle comes from the saved
                // preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio257531_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point the playlist field already equals loadedList, so inside
                    // syncServicePlaylist the playlist field and newList refer to the same object.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // savePlaylist makes this list the manager's current playlist and requests a
                    // SAVE to the shared file name.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi never starts the blinker, so it is restarted here when the
                    // service is paused on this list.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays, and the outcome arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same hand-over as PLAYLIST_LOADED, but nothing is saved here because
                // expandPlaylist asked the manager to save after expanding. The refresh spinner is
                // hidden even when no list came back.
                updatePlayer = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio257531_PlaylistManager
                        .getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String m = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (m != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING needs action: it stops the spinner that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(m);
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
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Last swatch colour other than -1, used as the background of the music control bar.
     */
    private int toolbarSwatchColor;
    /**
     * Copy of the title text, written only by setTrackTitleText. The receivers compare it with
     * no_track, and it is saved and restored with the instance state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below make up the track info dialog (id 2).
     * showTrackInfo or the lookup listeners fill them, onPrepareDialog reads them, and they are
     * saved and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable, so a recreated activity restarts the lookup when onPrepareDialog runs for id 3.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Saved under and restored from the "LastBad7Html" key. isNewBadHtml compares stream uris
     * against it.
     */
    volatile String lastFailedStreamUri;
    /**
     * Whether the resource arrays describe a playlist that needs the manager to expand it. It
     * decides between a manager load and a direct build in onCreate, and it gates saving in onStop
     * and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 if nothing else is playing, then
     * clear the flag.
     */
    private boolean refreshOnResume;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner once the item is there. Saved as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu. On a fresh start onCreate derives it from
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask.Listener trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName to name the station whenever the share text would otherwise
     * be empty.
     */
    int currentIndex = -1;
    /**
     * pendingPermissionType holds the requested action (1 ringtone, 2 notification sound, 3 alarm
     * sound) and pendingRingtoneType holds the track index. They survive the permission dialogs
     * and the write settings screen, and both go back to -1, meaning nothing pending, after every
     * outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Created on first use and then reused by showToast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which onCreate calls last, before either colour is applied to
     * a view.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested keeps onStart from binding twice before onServiceConnected sets serviceBound.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and, a second time, their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread whichever thread a track info listener calls back on.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    // Toggles the current time label while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up. Each tick applies blinkVisible
            // and then flips it, so the label alternates between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Builds share text for one track. With a title, whichever of artist, album and year are
     * non-empty are added in that order inside parentheses, separated by commas, and a remote
     * item's uri follows after a space. Without a title the uri alone is used. For example, title
     * "Hymn", artist "Choir" and year "1999" give "Hymn (Choir, 1999)". The result is always
     * wrapped in the listening_to string, so a null item, or one with neither title nor uri, gives
     * listening_to with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                boolean isStream = item.isRemote();
                if (isStream) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }
    /**
     * Storage step of the ringtone chain, which needs WRITE_EXTERNAL_STORAGE. If that permission
     * is missing, it is requested with permissionType as the request code, after a rationale
     * dialog when the system asks for one, and onRequestPermissionsResult finishes the job. If it
     * is held, permissionType 1, 2 or 3 selects TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * and ringtoneType is the track index. For example, (2, 5) sets track 5 as the notification
     * sound.
     */
    private void saveWithPermission(int permissionType, int ringtoneType) {
        // Stored first so the dialog callbacks and the later permission result can still find them
        // after this method returns.
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;
        // checkSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, only when the
        // permission is held, so any other value sends the flow to a request.
        if (ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives both buttons this one listener, so which
                                // tells them apart. Only the positive button goes on to the system
                                // request; every other outcome clears the pending pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionType, which equals
                                        // permissionType here, becomes the request code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(
                                                Radio257531.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        permissionType);
            }
        }
        else {
            switch (permissionType) {
                case 1:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the action runs, so a later permission result cannot repeat it.
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }
    /**
     * Asks Radio257531_PlaylistManager to load the saved playlist file, with maxAgeMillis sent as
     * its MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts. Callers pass 86400000, which is 24 hours, or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.action.LOAD",
                null, this, Radio257531_PlaylistManager.class);
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257531_playlist.json");
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }
    /**
     * Receives live stream metadata. The pending lookup is cleared at once, and the UI work is
     * posted to the handler, which removes the progress dialog and opens the track info dialog.
     * With metadata, the current song follows the item title after two line separators: "Station"
     * and "Tune" give "Station", a blank line, then "Tune". The shoutcast section lists status,
     * listeners, peak, maximum and bitrate. Null or empty metadata leaves only the item's title
     * and description.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String tempStr;
                    if (info != null && info != StreamMetadata.empty()) {
                        String endl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status counts as online.
                        tempStr = info.status != 0 ? getString(
                                R.string.metadata_status_online) : getString(
                                R.string.metadata_status_offline);
                        tempStr += endl + getString(R.string
                                .metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        tempStr += endl + getString(R.string
                                .metadata_peak_listeners, info.peakListeners);
                        tempStr += endl + getString(R.string
                                .metadata_max_listeners, info.maxListeners);
                        tempStr += endl + getString(R.string
                                .metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = tempStr;
                    }
                    else {
                        trackInfoTitle = item.title;
                        tempStr = "";
                        trackInfoShoutcast = tempStr;
                    }
                    // Artist, album and year are cleared so that onPrepareDialog hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top. Only a dialog rebuilt after
                    // recreation uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog runs before the dialog appears and copies the fields set
                    // above into its views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    // Hands the freshly loaded playlist to the audio service, keeping the active track selected.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a bound service or a non-null list.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            // When the service holds no list, the new list is handed over as it is, without index
            // or state changes.
            if (currentList != null) {
                Playlist.ensureInitialized();
                // A service list that neither matches the screen's playlist nor is the same list
                // as newList belongs to other playback, so the method returns and leaves it in the
                // service.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newList)) {
                        return;
                    }
                    // The service list's own current index is kept only when the item at it is the
                    // one the service is playing. Otherwise the playing item is searched in
                    // newList, first as an object and then by uri. For example, if the service
                    // plays index 4 of the old list and the reloaded list holds that uri at 3,
                    // index 3 is selected.
                    int activeIndex = currentList.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(
                            currentList.getItem(activeIndex), audioService
                                    .getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = newList.indexOf(activeItem);
                            if (activeIndex == -1) {
                                activeIndex = newList.indexOfUri(activeItem.uri);
                            }
                        }
                        else {
                            activeIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(activeIndex)) {
                        newList.setCurrentIndex(activeIndex);
                    }
                }
                // The playback state is copied so rows drawn from the new list show the service's
                // state.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Every place this activity hands a list to the service also sets playerType to 3.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }
    /**
     * True only for a non-null string that differs from lastFailedStreamUri. lastFailedStreamUri survives
     * recreation through the saved state.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastFailedStreamUri)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Applies the mode to this screen's list and to the service's list, which may be different
     * objects. Its name is stored under PLAYLIST_MODE, the key getPlaylistMode reads first. commit
     * writes synchronously, so a reload straight afterwards sees the new mode. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentList = audioService != null ? audioService.getPlaylist()
                : null;
        if (currentList != null) {
            currentList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Same pattern for repeat, except that the service is told through setRepeatMode rather than
     * by editing its list. The name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * OK and Cancel share one click listener, so callers switch on which. A back press or an
     * outside tap goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, callback)
        .setNegativeButton(android.R.string.cancel, callback)
        .setOnCancelListener(cancelCallback)
        .create()
        .show();
    }
    /**
     * Shows pause and hides play only when forCurrentTrack is true and the service holds this
     * playlist; in every other case play is shown and pause hidden. Each button is looked up on
     * first use and cached after that.
     */
    private void updatePlayPauseButtons(boolean forCurrentTrack) {
        boolean useCurrentTrack = forCurrentTrack &&
                isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useCurrentTrack) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (useCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Settings step of the ringtone chain, used when the app cannot write system settings. OK
     * opens the system screen for this package with request code 50. onActivityResult then checks
     * again and, if writing is allowed, continues with saveWithPermission using the stored type
     * and index. Any other choice clears the pending pair.
     */
    private void requestWriteSettings(final int permissionType, final int ringtoneType) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }
    /**
     * The view is cached after its first successful lookup. If it cannot be found, the text is
     * dropped without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id
                    .time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * A defaultPrimaryColor of -1 means primaryColor comes from the toolbar_theme attribute. When
     * that attribute resolves to 0, the previous primaryColor is kept. secondaryColor starts as
     * primaryColor and is replaced when the theme gives a mode. The primary colour tints the play,
     * pause and stop icons and colours the title and time text.
     */
    private void applyThemeColors(int defaultPrimaryColor) {
        if (defaultPrimaryColor == -1) {
            int primaryColorMode = ThemeUtils.resolveThemeAttr(this, R
                    .attr.toolbar_theme);
            if (primaryColorMode != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryColorMode));
            }
        }
        else {
            primaryColor = defaultPrimaryColor;
        }
        secondaryColor = primaryColor;
        int mode = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (mode != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, mode), primaryColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id
                .time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks the request before handing the work to SetRingtoneService. External storage must be
     * mounted, a playlist must exist, the index must be valid, and the item must not be a live
     * stream. Each failed check shows a toast and returns. The item, the playlist's folder and the
     * type go to the service in its intent.
     */
    private void setAsRingtone(final int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type is refused on a device without a phone radio;
                // notification and alarm sounds still go ahead.
                if (!hasTelephony()) {
                    if (type
                            == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, so type
            // must be one of them even on this error path.
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reuses one Toast and replaces its text, so quick repeated messages update the same toast
     * rather than creating new ones. Null or empty messages are ignored.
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
     * statusText is updated even when the view cannot be found, so the receivers' checks and the
     * saved state follow the last requested title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Selects index in this playlist, hands the list to the service and sends the service's play
     * action with TRACK_INDEX. The current index changes even when the adapter has no item there
     * or the service is unbound, and in those cases nothing is sent. Clearing trackTitleView makes
     * updatePlaybackUi look the view up again and refresh the title from the service. If the
     * service is not yet bound, the same play intent is used to bind, and onServiceConnected
     * finishes the UI update.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Autoplay is switched off before the explicit play request is sent.
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (serviceBound) {
            updatePlaybackUi();
        }
        else {
            bindRequested = true;
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }
    /**
     * Starts a rebuild of the playlist from the Radio257531 resource arrays. A list built by the
     * expander is made the manager's current playlist before the EXPAND request, and the manager
     * is asked to save after expanding. The refresh spinner starts now, and
     * PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257531_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257531/radio_playlist_1570";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // This local list shadows the field. The field only changes when the expanded list arrives
        // in the receiver.
        Playlist playlist = expander.build();
        Radio257531_PlaylistManager
                .setCurrentPlaylist(playlist);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257531_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257531_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257531_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257531_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257531_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. With a bound service, the requested autoplay track, or track 0
     * when refreshOnResume is set, is played only if the service is stopped or paused on a
     * different list. For example, autoPlayTrack 2 while the service is paused on this same list
     * plays nothing, yet autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener)this,
                    (PlaylistAdapter.ContextMenuListener)this, playlist,
                    R.layout
                            .audio_list_row_radio257531));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean b = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !b) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!refreshOnResume) {
                    // There is nothing to start, and refreshOnResume is already false.
                    return;
                }
                boolean b = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !b) {
                    playTrack(0);
                }
            }
            refreshOnResume = false;
        }
    }
    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
        return prefs;
    }
    /**
     * Resolves the shuffle mode in this order: saved preference, this playlist, the service, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    /**
     * Scrolls to the listIndex that saveListState wrote, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first fully visible row, using 0 when the layout manager returns -1 because no
     * row is fully visible, together with the playlist's state and current index. onPause and the
     * refresh action call it so the list reopens at the same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist
                                .playbackState.name());
                        editor.putInt("currentTrack", playlist
                                .getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped. Callers check isPlaying or isPaused separately where the difference matters.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService
                        .getPlaylist());
    }
    /**
     * Before API 23 (M) there is no runtime grant for writing settings, so writing is assumed to
     * be allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }
    /**
     * Only PHONE_TYPE_NONE counts as having no phone radio. A missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager
                    .PHONE_TYPE_NONE) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Any state other than MEDIA_MOUNTED, including a read-only mount, counts as unavailable
     * storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Puts the indeterminate progress layout into the refresh item. If the menu does not exist
     * yet, progressRunning records the request, and onCreateOptionsMenu calls back here once the
     * item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }
    /**
     * Also drops any deferred request, so a spinner asked for before the menu existed is not shown
     * later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }
    /**
     * Does nothing unless the service holds this playlist. With a track loaded, the time shows the
     * service position, or 0:00 when the position is -1. While playing, the progress runnable is
     * scheduled one second ahead. The buttons follow isPlaying. The title is refreshed from the
     * service only when trackTitleView is null, which playTrack and onStop force by clearing it.
     */
    void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String currentPositionTime = "";
                if (currentPosition != -1) {
                    currentPositionTime =
                            TimeFormatter.format(currentPosition);
                }
                else {
                    currentPositionTime = "0:00";
                }
                setCurrentTimeText(currentPositionTime);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable,
                                1000L);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Makes this screen's list the manager's current playlist, then requests SAVE to the shared
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.action.SAVE",
                null, this, Radio257531_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257531_playlist.json");
        Playlist playlist = this.playlist;
        Radio257531_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Updates every second. It writes the service position to the seek bar, if that has been
     * looked up, and to the time label, showing 0:00 for -1. It reposts itself only while the
     * service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                String currentPositionTime = "";
                int currentPosition = -1;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionTime =
                                TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        currentPositionTime = "0:00";
                    }
                    setCurrentTimeText(currentPositionTime);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(Radio257531.this.progressRunnable,
                                1000L);
                    }
                }
                else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        currentPositionTime =
                                TimeFormatter.format(currentPosition);
                    }
                    else {
                        currentPositionTime = "0:00";
                    }
                    setCurrentTimeText(currentPositionTime);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(Radio257531.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A tap on a row plays that track, and negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action as the group id and the track index as the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The track info entry needs a non-null item, and the ringtone entry also
     * needs a phone radio. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index,
                        0,
                        R.string
                                .audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index,
                        0,
                        R.string
                                .audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index,
                        0,
                        R.string
                                .audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index,
                        0,
                        R.string
                                .audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index,
                        0,
                        R.string
                                .audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257531_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean b = false;
        return b;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On connection the activity keeps the service reference, refreshes the UI and resumes the
     * blinker if the service is paused on this list. It then reconciles the lists. If the service
     * already holds this same list, the service's instance replaces the screen's, so both share
     * one current index and state. If the service holds no list or an empty one, this screen's
     * list is given to it. A pending autoplay or refreshOnResume request is then played, and both
     * requests are cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused
                        ) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean b = Radio257531.this
                            .playlist.isSameAs(servicePlaylist);
                    if (b) {
                        Radio257531.this
                                .playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                }
                else {
                    if (refreshOnResume) {
                        playTrack(0);
                        refreshOnResume = false;
                    }
                }
            }
        }
        // Only the flag is cleared. audioService still refers to the old service until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Keeps the cache service for CacheSyncTask and the download, cancel, size and delete menu
     * actions. While it is null, the download and delete actions fall back to starting
     * AudioCacheService with an intent.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // The shared audio_cache.dat is set as the current file first, and loadIfNotMissing is
            // then given this screen's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            String cacheFilename = "Radio257531" + "_cache.dat";
            audioCacheService.loadIfNotMissing(cacheFilename);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader
                    = null;
        }
    };
    /**
     * Request code 50 comes from the write settings screen opened by requestWriteSettings. If
     * writing is now allowed and both pending values are set, the chain continues in
     * saveWithPermission; otherwise the pending pair is cleared. The superclass still receives
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingPermissionType != -1) {
                        int type = pendingRingtoneType;
                        if (type != -1) {
                            saveWithPermission(pendingPermissionType, pendingRingtoneType);
                        }
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the transport and mode buttons. Play hands this list to the service and plays its
     * current index. Prev and next go through the service only when it holds this list; otherwise
     * they move the list's cursor and redraw without starting playback. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio257531.this,
                            audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio257531.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio257531.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                boolean playing = isCurrentPlaylistPlaying();
                if (playing) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio257531.this,
                            audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(Radio257531.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                boolean playing = isCurrentPlaylistPlaying();
                if (playing) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio257531.this,
                            audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(Radio257531.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The current mode comes from getPlaylistMode, so a saved preference takes
                // priority over the list's own field.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press then selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }
    /**
     * The item id carries the track index and the group id carries the action, as set up in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. Every handled
     * group returns true, even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Track info
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, notification sound and alarm sound
                case 1:
                    // When system settings cannot be written, requestWriteSettings runs first.
                    // Either way saveWithPermission finally calls setAsRingtone with this action's
                    // type and the row index. Groups 2 and 3 follow the same path.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Share
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // Falls back to the station name when the description comes out
                                // empty.
                                String s = describeItem(track);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                            StationNames.getName(Radio257531.this, currentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Download and play when done
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Two fresh request codes from IdGenerator keep the play and load
                            // PendingIntents distinct from earlier ones whose intents compare
                            // equal.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
                                    3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257531_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257531_PlaylistManager.createLoadIntent(this,
                                    "Radio257531_playlist.json");
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly with the PendingIntent.
                                // Otherwise the same request is sent as a DOWNLOAD intent with
                                // AUTOPLAY true and the PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri,
                                            false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string
                                        .error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Same bound-or-intent fallback as the group above, with AUTOPLAY
                            // false and no play request.
                            if (audioCacheService != null) {
                                audioCacheService
                                        .downloadDefault(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel download
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Play
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause
                case 16:
                    // Pause and stop act only on the row that is the current item of the list the
                    // service holds. Any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                Radio257531.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stop
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                Radio257531.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Stops playback when this row is the service's current item and sets the
                    // row's cached size to 0, then redraws the list if anything changed. Without
                    // the cache service, a row that is not current is left unchanged.
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete the cached file
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent carries the uri to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService
                                        .deleteItem(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and the list, restores the track info and menu state from a saved
     * bundle, and reads AutoPlayTrack. It then gets the playlist. Nothing new is started while the
     * manager is loading or expanding. An expandable playlist is loaded from its saved file. Any
     * other playlist is built directly from the resource arrays and shown. Theme colours are
     * applied last, after all views exist.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257531_activity_title);

        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            musicControlsStub.setInflatedId(-1);
            Object o = musicControlsStub.inflate();
            if (o == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restored = false;
        // A saved bundle means the activity is being recreated. restored becomes true when the
        // track info dialog was open or a lookup was pending, and that later stops the 24 hour age
        // limit from being applied to the playlist load.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            lastFailedStreamUri = state.getString("LastBad7Html");
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressRunning = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshOnResume = false;
        // While the manager is busy, no new load is started, and PlaylistManagerReceiver takes the
        // playlist from its broadcast. On a fresh start refreshNeeded is recomputed so the refresh
        // item appears.
        if (Radio257531_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257531_track_types, R.array
                        .Radio257531_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is shown for an expansion only, not for a plain load.
            if (Radio257531_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257531_track_types, R.array
                    .Radio257531_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours and is used on a plain start. When recreating with the
                // track info dialog open or a lookup pending, 0 is passed instead.
                long maxAgeInMilliseconds = 0L;
                if (!showingTrackInfo && !restored) {
                    maxAgeInMilliseconds = 86400000L;
                }
                startPlaylistLoad(maxAgeInMilliseconds);
            }
            else {
                // A list that is not expandable needs no round trip through the manager, so it is
                // built and shown here synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257531/radio_playlist_1570";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio257531_track_files,
                        R.array.Radio257531_track_titles, R.array.Radio257531_track_descriptions, R.array
                        .Radio257531_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                String className = getClass().getName();
                loadedExpander.ownerClassName = className;
                playlist = loadedExpander.build();
                refreshList();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adContainerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainerLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }
    /**
     * Id 2 inflates the track info layout and keeps it in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its views; closing that dialog either way clears
     * showingTrackInfo. Id 3 is an indeterminate progress dialog, and cancelling it stops the
     * running lookup and removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Track info
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            // Progress while the track info is being read
            case 3:
                String title = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * The share item is forced into the action bar when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept only when refreshNeeded is set. A spinner requested
     * before the menu existed is applied now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adContainerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainerLayout);
    }
    /**
     * A running track info lookup is cancelled and the pending item dropped. The service reference
     * is cleared before the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles goto, refresh, the shuffle and repeat presets, share and stop. Any item not marked
     * handled falls through to the superclass. Refresh saves the list position first, so
     * restoreScrollPosition can return to it once the expanded list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio257531.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat presets need a playlist. Without one they are not marked handled and
                // reach the superclass.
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
            // The share text prefers the service's now-playing text, unless it equals no_track,
            // and adds the current item's uri when that item is remote. Without a loaded track it
            // describes the list's current item. An empty result falls back to the station name
            // for currentIndex.
            case R.id.share: {
                String text = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0) {
                        if (!itemTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, itemTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = describeItem(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(Radio257531.this,
                            currentIndex));
                }
                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio257531.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        else {
            handled = true;
        }
        return handled;
    }
    /**
     * The list position and the playlist's state and index are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }
    /**
     * Runs each time a managed dialog is about to show. For id 2 it fills the title, using
     * track_has_no_title when the title is empty, and shows each of artist, album, year, shoutcast
     * and description, with its heading and divider, only when non-empty. For id 3 it starts the
     * lookup for pendingItem: stream metadata, asset tags or remote file tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R
                            .id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id
                            .artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id
                            .album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id
                            .year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R
                            .id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast
                            .length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R
                            .id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription
                            .length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the content
                            // height already includes the new description text.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: {
                final AudioItem item = pendingItem;
                // A progress dialog rebuilt with no pending item has nothing to wait for, so its
                // removal is posted to run after this preparation finishes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                else {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri matches lastFailedStreamUri skips the network lookup and
                        // shows only the item's own fields.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener
                                    = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{
                                    (item.uri)});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    // Files and assets report title, album, artist and year. An empty title falls
                    // back to the item's own title, and the shoutcast section stays empty.
                    TrackInfoTask.Listener listener
                            = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                final String artist, final String year) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist's folder when one is set. For
                    // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folderPartName = playlist != null ? playlist.folder : null;
                            if (folderPartName != null && !"".equals(folderPartName)) {
                                path = folderPartName + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened still opens the dialog, showing only
                            // the item's title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Every item that is neither a live stream nor an asset is read from its
                        // uri by RemoteTrackInfoTask.
                        RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(listener);
                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{
                                (item.uri)});
                    }
                }
            }
            break;
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }
    /**
     * Request codes 1, 2 and 3 are the permissionType values saveWithPermission used, and
     * pendingRingtoneType holds the track index. A grant calls setAsRingtone with the matching
     * RingtoneManager type; a denial does nothing. The pending pair is cleared for every request
     * code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }
    /**
     * When a stopped screen comes back, an expandable playlist is re-synced with the manager. An
     * EXPANDED status starts a fresh expansion, and a SAVED status reloads the saved file within
     * the 24 hour limit. Any other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257531_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks the instance as retained across a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }
    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the dialog is showing; otherwise TrackInfoScrollY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastFailedStreamUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }
    /**
     * Binds to AudioService with its START action unless a bind is already in place or requested.
     * It then registers the audio, ringtone and playlist manager receivers with the local
     * broadcast manager, each only if not yet registered. The final updatePlaybackUi covers a
     * service that is already bound; a new bind updates the UI again in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent
                    .CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257531.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent
                    .CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }
    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The cache sync task is cancelled and the service unbound. The three receivers are
     * unregistered and cleared so onStart registers fresh ones. The cached title and seek bar
     * views are dropped so later updates look them up again, and the refresh spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio257531_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * A swatch colour of -1 leaves the control bar's background unchanged. toolbarTextColor goes
     * to applyThemeColors, where -1 again means the colour comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int toolbarTextColor) {
        if (swatchPrimaryColor != -1) {
            toolbarSwatchColor = swatchPrimaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R
                    .id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Supplies the layout in which onCreate looks up the recycler, the music control stub and the
     * ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
