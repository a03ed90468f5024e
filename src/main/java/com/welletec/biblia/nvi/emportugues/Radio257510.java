/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it start intents and listening for its local broadcasts. The playlist is either built at
 * once from string-array resources or, when those resources describe an expandable playlist,
 * loaded or expanded by the Radio257510_PlaylistManager service, which answers through
 * PlaylistManagerReceiver. Each playlist that arrives replaces the `playlist` field and is handed
 * to the service by syncServicePlaylist, so the activity and the service can end up sharing one
 * Playlist object. AudioServiceReceiver copies the service's state changes into the play and pause
 * buttons, the title, the elapsed time and the seek bar. onStart binds the service and registers
 * the receivers, and onStop unbinds, unregisters and saves, so `audioService` updates and
 * broadcasts reach the activity only between those two calls.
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
 * The activity is itself the click listener for the control buttons and the row-click and
 * context-menu listener for PlaylistAdapter, which is why refreshTrackList passes `this` three
 * times when it builds the adapter.
 */
public class Radio257510 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * Ids of the two managed dialogs: onCreateDialog builds them and onPrepareDialog fills them
     * each time they are shown. Showing DIALOG_GETTING_INFO is also what starts the track-info
     * query.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending tone request.
     */
    private static final int REQUEST_GO_TO_SETTINGS = 50;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is absent. It is saved under
     * "StatusText", and the Stopped and now-playing branches of AudioServiceReceiver compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    // service binding
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Nearly every
     * control path checks it for null first, because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Used for every receiver registration, so the activity hears only broadcasts sent inside this
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // cache service binding
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private CacheListener cacheServiceState;

    /**
     * A non-null receiver field means that receiver is registered: onStart creates and registers
     * each one only while its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist shown in the list. It is replaced when the playlist manager reports LOADED or
     * EXPANDED, and onServiceConnected swaps it for the service's own instance when both describe
     * the same list.
     */
    private Playlist playlist;
    /**
     * True when the track-type and track-file resources describe an expandable playlist. It
     * decides whether onCreate loads through the manager, whether onStop and onRestart save or
     * reload, and it survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Passed to StationNames.getName to build the fallback share text when no track description is
     * available.
     */
    int lastPlayedIndex = -1;

    /**
     * Auto-play requests consumed once. autoPlayTrack comes from the launching intent's
     * "AutoPlayTrack" extra, with -1 meaning none. Whichever of onServiceConnected or
     * refreshTrackList first has both a playlist and a service plays the track and resets the
     * flags, so the track is not started twice.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Remembers which tone menu group and which track a permission prompt belongs to, so that
     * onRequestPermissionsResult and onActivityResult can finish the job. A value of -1 in either
     * field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI elements
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate from R.id.recycler. playTrack, the receivers and several menu handlers
     * call trackList.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView trackList;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * May be null. onStop clears it, and the Stopped branch of AudioServiceReceiver looks it up
     * again by R.id.seekbar; the other paths fall back to updating only the time text.
     */
    private SeekBar progressBar;
    /**
     * Lazily looked up by setTitleText. Setting it to null has a second effect: updateNowPlaying
     * rewrites the title only while this field is null, so playTrack and onStop clear it to force
     * a title refresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * The refresh action item, which exists only once onCreateOptionsMenu has run with
     * refreshAction true. While it is null, startRefreshing records the request in showProgress
     * instead of showing the spinner.
     */
    private MenuItem refreshItem;

    // state
    private boolean refreshAction;
    private boolean showProgress;

    // context menu and share options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean menuShareAllowed = false;

    /**
     * Toggled on every blinker tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of one still on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only. applyColorTheme, which onCreate calls with -1, replaces both of them
     * from the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int primaryColor = 0xdfffffff;

    /**
     * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
     * it to move dialog changes onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for AudioService. The binding is made either by onStart, with the START action,
     * or by playTrack when it is not yet bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. serviceRef.get() can return null, which the null
            // checks below allow for.
            Radio257510.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the title, the time and the buttons up to date with what the service is
            // already doing, since state broadcasts sent before binding were not seen.
            updateNowPlaying();

            // A service already paused on this playlist restarts the blinking time display, just
            // as a Paused broadcast would.
            if (Radio257510.this.audioService != null && isPlayingThisPlaylist()
                    && Radio257510.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // When the service has no tracks, it takes this playlist without auto-play. When it
            // holds the same list, the activity adopts the service's instance and points the
            // adapter at it, so both share the current index and playback state. A different list
            // is left alone.
            if (playlist != null && Radio257510.this.audioService != null) {
                Playlist servicePlaylist = Radio257510.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio257510.this.audioService.setPlaylist(playlist);
                    Radio257510.this.audioService.playerType = 3;
                    Radio257510.this.audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    Radio257510.this.audioService.playerType = 3;
                    Radio257510.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific requested track takes precedence over autoPlayFirst. Both flags are
                // cleared so that refreshTrackList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays in place until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, points the cache service at its working file and asks it, through
     * loadIfNotMissing, to load this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257510_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the listener together with the flag so that nothing holds state from the
            // disconnected service.
            cacheServiceBound = false;
            cacheServiceState = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Called on every blinker tick. It applies the visibility stored in blinkVisible, then
        // flips it. Callers that stop the blinker set the view back to VISIBLE themselves, because
        // a stop can land on an invisible tick.
        @Override
        public void run() {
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
     * Refreshes the seek bar and the time once a second. It reschedules itself only while
     * isPlaying() is true, so a pause or stop ends the loop after at most one more tick. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs on the UI thread because it is posted through a view. With no service bound, it
            // does nothing and does not reschedule.
            if (audioService != null) {
                if (progressBar != null) {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        progressBar.setProgress(msecs);
                        setTimeText(TimeFormatter.format(msecs));
                    }
                    else {
                        progressBar.setProgress(msecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        setTimeText(TimeFormatter.format(msecs));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with the player's current item. doInBackground returns whether any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * All state is read through this reference from the worker thread, so it must be assigned
         * before execute().
         */
        Radio257510 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network state are sampled once per pass, not once per row.
                boolean storageMounted = isExternalStorageMounted();
                boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service is playing another list, the current item is
                    // AudioItem.empty(), so isSameAs matches no row and no row is treated as
                    // current.
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so cancel() stops the pass at the
                        // next row boundary.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemUrl = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                        // A flagged entry whose file has disappeared loses its flag. An unflagged
                        // DOWNLOADED entry is flagged when its file exists and reset to NONE when
                        // it does not; both cases count as a change.
                        if (activity.audioCacheService.isCached(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            if (cacheItem.flagged) {
                                // The file counts as present only with storage mounted, a
                                // non-empty file name and an existing file at the path getItemPath
                                // returns.
                                boolean exists = storageMounted && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    // cache file was removed
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageMounted && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED download resumes only while online, and only for
                            // downloadable items that are not live streams.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                // resume queued download
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isThisPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The current row's cache state mirrors the player: STREAMING or PLAYING
                        // while playing, depending on isStreaming(), and PAUSED while paused.
                        // Stopped leaves the state unchanged.
                        if (isThisPlaylist && isCurrentItem) {
                            // mirror the player state on the current item
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else { // activity.audioService == null
                    // update entries whose files don't exist anymore
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemUrl = playlistItem.uri;
                        if (activity.audioCacheService.isCached(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            if (cacheItem.flagged) {
                                boolean exists = storageMounted && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    // cache file was removed
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageMounted && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // Runs on the UI thread. A cancelled task or an unchanged pass does not redraw the
            // list.
            if (!isCancelled() && dataChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Builds the share line "title (album, artist, year)" using only the parts present, for
     * example title "Morning", no album, artist "Choir", year "1999" gives "Morning (Choir,
     * 1999)". A remote item gets its URI appended after a space. A blank title falls back to the
     * URI alone.
     */
    private String describeTrack(AudioItem audioItem) {
        String audioText = "";
        if (audioItem != null) {
            String description = audioItem.title;
            if (description != null && description.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The order inside the parentheses is fixed: album first, then artist, then year,
                // each joined by ", ". Any subset prints without gaps, so album plus year gives
                // "(album, year)".
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
                audioText = description;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                audioText = audioItem.uri;
            }
        }

        // The listening_to format is applied even when audioText is empty, so the result includes
        // that resource's own text even for a null item or one with neither title nor URI.
        return getString(R.string.listening_to, audioText);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }

        // Update playlist
        playTrack(index);

        // Report analytics
        String event = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action.
     * onContextItemSelected decodes both, so these two values must stay in step with that switch.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(InfoMenuGroup, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check setAsSound
            // repeats before it applies a ringtone.
            if (ringtoneAllowed && isCellularAvailable()) {
                menu.add(RingtoneMenuGroup, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NotificationMenuGroup, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AlarmMenuGroup, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ShareMenuGroup, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index and the group id selects the action. An id of -1 did not
     * come from onCreateItemContextMenu, so it goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int index = menuItemIndex;
        boolean handled = true;
        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog. The query itself is started by
            // onPrepareDialog when that dialog is shown.
            case InfoMenuGroup:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // The three tone actions share one flow: with write-settings access, go on to the
            // storage-permission step; without it, first ask the user to open the system settings
            // screen, whose result returns through onActivityResult.
            case RingtoneMenuGroup:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(RingtoneMenuGroup, index);
                    } else {
                        requestWriteSettingsPermission(RingtoneMenuGroup, index);
                    }
                }
                break;
            case NotificationMenuGroup:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(NotificationMenuGroup, index);
                    } else {
                        requestWriteSettingsPermission(NotificationMenuGroup, index);
                    }
                }
                break;
            case AlarmMenuGroup:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(AlarmMenuGroup, index);
                    } else {
                        requestWriteSettingsPermission(AlarmMenuGroup, index);
                    }
                }
                break;
            // Shares a plain-text line for the selected track, falling back to the station name
            // when the description is empty. A missing playlist or item shows an error toast
            // instead.
            case ShareMenuGroup:
                if (!shareAllowed) {
                    break;
                }
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String extraText = describeTrack(audioItem);
                        if (extraText.length() == 0) {
                            extraText = getString(R.string.listening_to,
                                    StationNames.getName(this, lastPlayedIndex));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            // Queues a download that plays when finished: the cache service is given a
            // PendingIntent for a PLAY request to AudioService with the track index, playlist id,
            // manager prefix and optional title. A second PendingIntent lets the receiver reload
            // the playlist from "Radio257510_playlist.json" first.
            case DownloadAndPlayMenuGroup:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next().
                        // PendingIntent matching ignores extras, and with flags 0 an existing
                        // match is returned unchanged, so a reused code could hand out an older
                        // track index.
                        final int handlerCode = IdGenerator.next();
                        // The cache service starts playback with this intent once the track is cached
                        final Intent itemIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                null, this, AudioService.class);
                        itemIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                        itemIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            itemIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        itemIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257510_PlaylistManager.getPrefix());
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            itemIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257510_PlaylistManager.createLoadIntent(
                                this, "Radio257510_playlist.json");
                        itemIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent itemPendingIntent = PendingIntent.getService(this, handlerCode,
                                itemIntent, 0);
                        if (itemPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true, which starts the
                            // service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, itemPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                        itemPendingIntent);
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
            // Download only: the same two routes as above, with AUTOPLAY false and no play intent.
            case DownloadMenuGroup:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case CancelMenuGroup:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both start groups simply play the selected row through playTrack.
            case PlayStartMenuGroup:
            case StartMenuGroup:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and Stop act only when the service is on this playlist and the selected row is
            // its current index; pausing any other row does nothing. The command reaches the
            // service as a start intent carrying its pause or stop action.
            case PauseMenuGroup:
                if (audioService != null && playlist != null) {
                    boolean currentlyLoaded =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentlyLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case StopMenuGroup:
                if (audioService != null && playlist != null) {
                    boolean currentlyLoaded =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentlyLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Erase stops playback first when the row is the one playing, then sets the cache
            // entry's size to 0 and redraws the list. Nothing happens unless the player service is
            // bound.
            case EraseMenuGroup:
                if (audioService != null && playlist != null) {
                    boolean currentlyLoaded =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean refreshList = false;
                    if (currentlyLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cache entry, directly or through a DELETE intent when the cache
            // service is not bound.
            case RemoveMenuGroup:
                if (playlist != null) {
                    AudioItem removedItem = playlist.getItem(index);
                    if (removedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(removedItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", removedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The item whose details are being fetched. While it is set, the progress dialog should be
     * running. onSaveInstanceState stores it so that a recreated activity starts the query again.
     */
    AudioItem pendingInfoItem;

    /**
     * The running info query; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Called with the result of a live-stream query. The pending fields are cleared at once, and
     * the UI work is posted to the handler: close the progress dialog, store the dialog text in
     * the trackInfo fields, then show DIALOG_TRACK_INFO, which onPrepareDialog fills from those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String title = "";
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by reference and treated like null, so
                    // only the item title is shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String lineBreak = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        // With a song title, the heading becomes the item title, a blank line and
                        // the song, for example "Radio", line break, line break, "Hymn". An empty
                        // song title leaves just the item title.
                        title = description.length() > 0 ? item.title + lineBreak + lineBreak + description : item.title;
                        // A status of 0 reads as offline; any other value reads as online. The
                        // lines after it add current and unique listeners, peak and maximum
                        // listeners, and bitrate.
                        String onlineStatus = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = onlineStatus + lineBreak;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year sections are emptied, so onPrepareDialog hides them
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registers a bare playlist shell (id, automatic source, stored shuffle order, repeat off,
     * owner class) as the manager's current playlist, then asks the manager to expand the track
     * resource arrays into it and save the result to the playlist file. The answer comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the spinner started here.
     */
    private void expandPlaylistFromResources() {
        Intent resIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257510_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257510/radio_playlist_1564";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257510_PlaylistManager.setCurrentPlaylist(expander.build());
        resIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257510_track_files);
        resIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257510_track_titles);
        resIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257510_track_descriptions);
        resIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257510_track_types);
        resIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257510_playlist.json");
        resIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(resIntent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * scroll position. It then handles auto-play, but only when both the playlist and the service
     * exist; otherwise the flags wait for onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257510));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position in playlist
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // A track already playing, or paused on this playlist, is never interrupted by
                // auto-play.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Sets the playlist's current index, then reads the item through the adapter, so a missing
     * adapter or an out-of-range index does nothing more. With the service present, it hands over
     * the playlist and sends a play intent with the index, binding first if no binding exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the following updateNowPlaying rewrite the title with
            // the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the text before touching the view, so a title set while the view is absent is still
     * saved and restored later.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily, because onStop clears cached views and the controls come from an
     * inflated stub.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Ignores every broadcast unless the bound service is playing this playlist, so another list's
     * playback does not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be an exact PlaybackState name, since valueOf throws on
                // anything else.
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the service's now-playing text, shows the pause button,
                    // stops blinking with the time left visible, and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: zeroes the progress and the time, shows the play button and stops
                    // blinking. It clears the title unless the title already shows the no_track
                    // text.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: shows the play button and starts the blinking time display; the time
                    // text itself is left unchanged.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play state indicator follows
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                int progress;
                if (progressBar != null) {
                    progress = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    progress = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no_track message. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // already shows no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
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
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced. A service with no
                // playlist counts as playing this one.
                boolean isThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The loaded list is read from the manager's static current playlist, not from the
                // intent. It always gets repeat OFF and the stored shuffle order before being
                // synced, shown and saved back to the file.
                Playlist loadedPlaylist = Radio257510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    savePlaylistToFile();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the title and controls
                    updateNowPlaying();
                    // Restarts the blinking time display if the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromResources();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except that the list is not saved here, because the
                // expand request already asked the manager to save it. The spinner stops whether
                // or not a playlist arrived.
                boolean isThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio257510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshing();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
                // spinner; other errors leave it running.
                String playlistStatus = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list matches neither playlist, nothing is handed over. When it is the
        // same list, the current position is carried across: if the service's own index is -1 or
        // no longer points at its current item, the item is searched for in the new list, first as
        // an object and then by URI. For example, a current track at index 4 that sits at index 2
        // in the new list becomes index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the field `playlist` before calling, so `playlist` and
                // newPlaylist normally refer to the same object here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // make sure the new playlist carries the service's playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no playlist at all reaches this point directly and simply receives
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Lower-cases the subject and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String subject = "Radio".toLowerCase();
        return subject + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257510_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that count as parents of this activity come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to install the audio_main layout, which holds the stub,
        // list and ad views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart's receiver registration depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257510_activity_title);

        // Replaces the stub with the radio_controls layout. An inflated id of -1 leaves the
        // inflated root with the id from its own layout, and the stub is hidden if inflation
        // yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so views that come from
        // radio_controls can be found.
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

        trackList = (RecyclerView) findViewById(R.id.recycler);

        // Recyclerview has fixed size
        trackList.setHasFixedSize(true);

        // Add layout manager to the recyclerview
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean retainedInstance = false;
        // Restores the info-dialog state. retainedInstance becomes true when the dialog was open
        // or a query was pending, and that forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retainedInstance = showingTrackInfo;
            // Restored under the key "LastBad7Html"; hasNewHtml compares stream URLs against it.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                retainedInstance = true;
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
                setTitleText(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            // -1 when the launching intent asks for no particular track.
            autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is not already loading: an expandable playlist shows the refresh
        // action and is loaded from its saved file, accepting a file up to 24 × 60 × 60 × 1000 =
        // 86,400,000 ms (one day) old. A retained dialog lowers the limit to 0. A non-expandable
        // playlist is built synchronously from the resource arrays and shown at once.
        if (!Radio257510_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257510_track_types, R.array.Radio257510_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // Reuse a saved playlist for up to a day
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || retainedInstance) {
                    // If info dialog was open, reload playlist immediately
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257510/radio_playlist_1564";
                expander = expander.withResources(this, R.array.Radio257510_track_files,
                        R.array.Radio257510_track_titles, R.array.Radio257510_track_descriptions,
                        R.array.Radio257510_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // playlist is loading
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257510_track_types, R.array.Radio257510_track_files);
                refreshAction = playlistExpandable;
            }
            if (Radio257510_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Set the volume controls behavior for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remembers the screen rotation at creation time.
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take its colors from the toolbar theme.
        applyColorTheme(-1);
    }

    private boolean retainingConfig;

    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreListPosition can return to it after
        // a playlist refresh or a new launch.
        super.onPause();

        // Save list position
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player with a START action intent and registers the three local receivers, each
     * only if not already registered. It then refreshes the controls from whatever the service is
     * doing.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back to its file unless the manager is already saving
        // it.
        if (playlistExpandable && !Radio257510_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only after a completed connection keeps the call paired with a successful
        // bind; the flags are reset so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        progressBar = null;
        stopRefreshing();
    }

    /**
     * On return to a stopped activity, the manager's recorded status decides the next step:
     * EXPANDED triggers a fresh expansion, and SAVED reloads the file when it is at most
     * 86,400,000 ms (one day) old, the same limit onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257510_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The info dialog's view is inflated once and kept in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its fields. Dismissing it by OK or by cancel clears
     * showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the query and forgets the pending item, but
                // only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.action.LOAD", null, this,
                Radio257510_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257510_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the order to both the activity's playlist and the service's, which may be the same
     * object, and stores its name under PLAYLIST_MODE. commit() writes synchronously, so
     * getPlaybackOrder sees the new value immediately. A non-empty info string is also shown as a
     * toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String info) {
        SharedPreferences preferences;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Updates the service, the local playlist and the REPEAT_MODE preference, then shows the info
     * toast if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        SharedPreferences preferences;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * The stored preference wins; without one, the order comes from the playlist, then the
     * service, then SEQUENTIAL. For example, a stored "SHUFFLE" returns SHUFFLE whatever the
     * playlist holds. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat settings live in this named private file, apart from the activity's
        // own preferences, which hold the list position.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Defaults to the top of the list when no position has been saved.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, so position 0 is
            // stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Handles the control-bar buttons. Play hands the playlist to the service and plays its
     * current index, or 0 when there is no playlist. Prev and Next go through the service when it
     * is on this playlist; otherwise they only move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);

                String event = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored order, not the
            // playlist field.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist it reads as OFF,
            // so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    // UI
    private void applyColorTheme(int color) {
        int resId;

        if (color == -1) {
            if ((resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)) != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // This is the default case
        accentColor = primaryColor;

        if ((resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)) != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Update UI for primary and accent colors

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int contentColor) {
        // A background color of -1 means no swatch, so the controls background stays as it was.
        // The content color always goes on to applyColorTheme, and -1 there also falls back to the
        // theme.
        if (bgColor != -1) {
            // Store the controls color (if it's been set)
            controlsBackgroundColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                // Update the background of the music controls
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColorTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is under way; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate reads back. The dialog's scroll offset is read from the live
        // scroll view only while the dialog is open; otherwise the key is left out and onCreate's
        // default of 0 applies.
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View mainView = trackInfoView.findViewById(R.id.scrollview);
            if (mainView != null) {
                trackInfoScrollY = mainView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Contents of the track-info dialog. They are set before showDialog, read by onPrepareDialog
     * and carried across recreation through the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;

    /**
     * True from the moment the info dialog is requested until it is dismissed. It lets
     * onPrepareDialog fill the dialog and makes onCreate reload the playlist at once.
     */
    boolean showingTrackInfo;

    /**
     * Only compared by hasNewHtml: a live stream whose URL equals this value opens the info dialog
     * without a network query. It is saved under "LastBad7Html".
     */
    volatile String lastFailedStreamUri;

    private int displayRotation = -1;

    /**
     * Context-menu group ids, which must all differ. The ringtone, notification and alarm values
     * are also used as permission request codes, so onRequestPermissionsResult maps the request
     * code straight back to a tone type.
     */
    private static final int RingtoneMenuGroup = 1;
    private static final int NotificationMenuGroup = 2;
    private static final int AlarmMenuGroup = 3;
    private static final int ShareMenuGroup = 4;
    private static final int InfoMenuGroup = 6;
    private static final int DownloadAndPlayMenuGroup = 11;
    private static final int DownloadMenuGroup = 12;
    private static final int CancelMenuGroup = 13;
    private static final int PlayStartMenuGroup = 14;
    private static final int StartMenuGroup = 15;
    private static final int PauseMenuGroup = 16;
    private static final int StopMenuGroup = 17;
    private static final int EraseMenuGroup = 18;
    private static final int RemoveMenuGroup = 19;

    /**
     * Records the request, then checks the storage permission. If it is missing, the system
     * request is made, after a rationale dialog when the platform asks for one, with the menu
     * group as request code. If it is granted, the tone is applied immediately and the pending
     * values are cleared.
     */
    private void applyToneWithPermission(int menuGroup, int trackIndex) {
        pendingPermissionType = menuGroup;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Use pending value for permission request and track selected
                                        ActivityCompat.requestPermissions(Radio257510.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // reset it so that if the activity is resuming we don't try again with pending permission type;
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset it so that if the activity is resuming we don't try again with pending permission type;
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            switch (menuGroup) {
                case RingtoneMenuGroup:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NotificationMenuGroup:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AlarmMenuGroup:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // reset it so that if the activity is resuming we don't try again
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons; its `which` argument tells OK from Cancel. Back or
     * outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the request code back to a tone type and applies it to pendingTrackIndex when the first
     * result is a grant. Empty results mean the request was interrupted. The pending values are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RingtoneMenuGroup:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NotificationMenuGroup:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AlarmMenuGroup:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset it so that if the activity is resuming we don't try again
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and, for
     * a ringtone, a phone radio. Each failure shows its own toast. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager tone type.
     */
    private void setAsSound(int trackIndex, int toneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent startIntent =
                                new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", audioItem);
                        startIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", toneType);
                        startService(startIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only for a device whose phone type is PHONE_TYPE_NONE, for example a
        // tablet without a radio. A missing TelephonyManager counts as available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or shared storage does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package. Cancel or back clears the pending values. The screen's result arrives in
     * onActivityResult under REQUEST_GO_TO_SETTINGS.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingPermissionType = menuGroup;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, REQUEST_GO_TO_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // reset it so that if the activity is resuming we don't try again with pending permission type;
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset it so that if the activity is resuming we don't try again with pending permission type;
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Access is checked again on return from the settings screen. If it is now granted, the
        // pending tone request resumes through applyToneWithPermission, which still performs the
        // storage-permission step; otherwise the request is dropped.
        if (requestCode == REQUEST_GO_TO_SETTINGS) {
            // Get write permission result
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applyToneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                // reset it so that if the activity is resuming we don't try again with pending permission type;
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Callers here pass only the three RingtoneManager tone types; any other value throws
     * IllegalArgumentException.
     */
    private String getToneTypeName(int toneType) {
        int descrId;
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                descrId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descrId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descrId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return getString(descrId);
    }

    @Override
    public void onDestroy() {
        // A running query is cancelled and the service reference dropped, so no late callback
        // works on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is shown as an always-visible action when sharing is allowed and removed
     * otherwise. The refresh item is kept only when refreshAction is set, and a spinner requested
     * earlier through showProgress is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (menuShareAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service's now-playing text, adding the URI for a
                // remote item, when the service has a track. Otherwise it comes from describeTrack
                // of the playlist's current item. An empty result falls back to the station name.
                String extraText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = describeTrack(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to,
                            StationNames.getName(this, lastPlayedIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(sendIntent);
                handled = true;
                break;
            // The shuffle options leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then rebuilds the playlist from resources;
            // refreshTrackList later scrolls back to the saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylistFromResources();
                String event = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For DIALOG_TRACK_INFO, fills each section from the trackInfo fields, showing heading,
     * divider and text together or hiding all three when the value is empty. For
     * DIALOG_GETTING_INFO, starts the query that eventually replaces the progress dialog with the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Handle individual dialogs here
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog has been
                                // laid out and has content to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // Captured as a final local so the callbacks below refer to this item even after
                // pendingInfoItem is cleared.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // A live stream is queried only when its URL differs from lastFailedStreamUri;
                    // otherwise the dialog opens with empty stream metadata.
                    if (item.type.isLiveStream()) {
                        // A live stream is queried with StreamInfoTask unless its URL equals
                        // lastFailedStreamUri, in which case the dialog opens at once with empty
                        // metadata.
                        if (hasNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            String url = item.uri;
                            streamInfoTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }
                    pendingInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            // Works on any calling thread: the pending state is cleared at once,
                            // and the dialog swap is posted to the handler. A null metadata result
                            // shows the title and description only.
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read through a file descriptor from the app's assets, and
                    // other items are queried by URI with RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // get path and name
                            String filename = item.uri;
                            String filepath = playlist != null ? playlist.folder : null;
                            // The path is the playlist folder and the file name joined by "/", for
                            // example folder "audio" and URI "a.mp3" give "audio/a.mp3". A null or
                            // empty folder leaves the bare file name.
                            String pathname = filepath != null && !"".equals(filepath) ?
                                    filepath + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. That case drops the query and closes the progress dialog
                            // without showing any info.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        String filename = item.uri;
                        remoteInfoTask.execute(new String[]{filename});
                    }
                    break;
                }
                // Reached when nothing is pending, for example after recreation with no saved
                // item, so the progress dialog is closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * False for null and for the URL last stored in lastFailedStreamUri, which is kept across recreation.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares only the playlists by isSameAs; playback state plays no part, so a stopped
        // service holding this list still counts.
        boolean isIt = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                isIt = true;
            }
        }
        return isIt;
    }

    /**
     * Acts only when the bound service is on this playlist. With no track, it shows "0:00".
     * Otherwise it sets the title when the cached view is cleared, shows the position and starts
     * the once-a-second updater if playing. The buttons are updated in both cases.
     */
    void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (!audioService.hasTrack()) {
                setTimeText("0:00");
            }
            else {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257510.PlaylistManager.action.SAVE", null, this,
                Radio257510_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257510_playlist.json");
        Radio257510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button is shown, and play hidden, only when the caller asks for it and the service
     * is on this playlist; otherwise play is shown. The stop button is not touched.
     */
    private void updatePlayButtons(boolean showingStop) {
        boolean showStop = showingStop;
        if (showStop) {
            showStop = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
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
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise showProgress remembers
     * the request so onCreateOptionsMenu can apply it.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Always clears showProgress, so a spinner requested before the menu existed is not applied
     * later.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        showProgress = false;
    }

}
