/*
 * Shows a radio playlist with play, pause and stop controls, and drives playback through a bound
 * AudioService that receives the activity's playlist. The playlist is built in one of two ways. A
 * fixed playlist is built at once from four resource arrays. An expandable one is loaded, expanded
 * and saved by the playlist manager service, whose local broadcasts hand the result to
 * PlaylistManagerReceiver. That receiver swaps the playlist in and syncs it into the audio
 * service. Playback state reaches the screen through AudioServiceReceiver, which only reacts while
 * the service plays this activity's playlist. Track details come from a progress dialog whose
 * fetch ends in showTrackInfo. Setting a track as ringtone, notification or alarm sound first
 * passes the write-settings and storage-permission steps, which carry the request in
 * pendingRequestType and pendingItemIndex.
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
 * Implements the click listener for the control buttons, plus the adapter's row click and context
 * menu callbacks. refreshPlaylistView passes this activity as both listeners when it creates the
 * PlaylistAdapter, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio257480 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog. DIALOG_PROGRESS starts the info fetch from
     * onPrepareDialog, and DIALOG_TRACK_INFO shows what the fetch produced; showTrackInfo removes
     * the first before showing the second.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * File name given to the cache service each time cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Radio257480_cache.dat";
    /**
     * File the playlist manager loads from and saves to. The same name goes with the load, expand
     * and save actions, and with the load intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio257480_playlist.json";

	/**
	 * The three sound request codes serve as pendingRequestType values and as the request code of
	 * the storage permission request. onRequestPermissionsResult therefore switches on them to
	 * pick the matching RingtoneManager type.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Kept apart from the sound codes so onActivityResult can recognise the return from the system
	 * write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each entry's item id is the row position, so onContextItemSelected
     * chooses the action by group and uses the item id as the playlist index.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_WITH_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_IMMEDIATELY = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE_PLAYING = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_FLUSH = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

    /**
     * Passed as the load action's maximum age. onCreate sends it on a fresh start and 0 when track
     * info is being restored, and onRestart sends it when reloading a saved playlist.
     */
    private static final long ONE_DAY = 86400000L;    // 24 hours

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Light primary color from the toolbar swatch, painted onto the music controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and the stop handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. It may be null at any
     * time before connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache service binding state; cacheConnection sets and clears it together with
     * audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers register through this local manager, so only broadcasts sent inside the
     * app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info fields survive recreation through the instance state. setTrackInfo writes them
     * and onPrepareDialog turns each into a visible or hidden row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(DIALOG_PROGRESS) and
     * cleared when details arrive or the fetch is cancelled. It is saved so a recreated activity
     * treats itself as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * Fetch currently running. The progress dialog's cancel listener and onDestroy cancel it and
     * drop it.
     */
    TrackInfoTask infoTask;
    /**
     * Kept across recreation under the LastBad7Html key; isNewHtml compares each stream uri
     * against it.
     */
    volatile String lastFailedStreamUri;    // so we don't retry a bad page

    /**
     * True when the resource arrays describe a playlist the manager must expand. Such playlists
     * are loaded in onCreate, saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready. Whichever of
     * onServiceConnected or refreshPlaylistView acts on it clears it.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu entry whose action view becomes a spinner. It is null until the menu is built,
     * and stays null when refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressPending;
    /**
     * Controls whether the refresh entry stays in the options menu. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up. The dialog's OK button and cancel clear it, and
     * onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's matching
     * instance, and PlaylistManagerReceiver replaces it with the manager's current playlist after
     * a load or expand.
     */
    private Playlist playlist;
    private CacheListener pendingLoad;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index given to StationNames.getName for the share text used when no other text could be
     * built.
     */
    int lastIndex = -1;

	/**
	 * Request type and playlist index held while a permission prompt or the write-settings screen
	 * is open, so the result callbacks know which sound to set for which track. -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    /**
     * Tint for the control buttons and the title and time texts; applyThemeColor overwrites this
     * starting value from the theme or the swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set before bindService and cleared in onStop. This keeps onStart from
     * binding a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

	/**
	 * These flags gate both the context menu entries and the matching branches of
	 * onContextItemSelected. All four start false, together with shareInMenu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = false;
    private boolean shareInMenu = false;

	/**
	 * Flipped on each blink tick; the next tick shows the time view when it is true and hides it
	 * when it is false.
	 */
	private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. The fetch callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. It is played once the service
     * connects or the list refreshes, then reset to -1 so it fires only once.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it stores the service and reconciles playlists. An absent or empty service
     * playlist receives the activity's playlist. A matching one replaces the activity's playlist,
     * so both sides share one object. Then any pending autoplay or play-first request runs.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service) {
                // The binder exposes the service through serviceRef; the later checks on
                // audioService cover a null result from get().
                audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // The controls are refreshed before any playlist work, so they reflect whatever
                // the service is already doing.
                updatePlaybackUi();

                // A service paused on this playlist makes the elapsed time blink at once, just as
                // a Paused broadcast would.
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                    startBlinking();

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // if running playlist is not defined or does not contain
                    //      any tracks, set its contents;
                    // otherwise, if running playlist appears to be
                    //   same as the activity's playlist:
                    //   replace activity's playlist with service's playlist
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's object means index and state changes the service
                        // makes appear directly in the list once the adapter is pointed at it.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Player type 3 is the same value onStart sends in the bind intent,
                            // and autoplay is switched off before any explicit play request.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView.getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    else {
                        // An absent or empty service playlist is handed the activity's playlist
                        // with the same player type and autoplay settings.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A track requested through the launch intent takes precedence over
                    // playFirstPending. Both are cleared so refreshPlaylistView does not play
                    // again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                        return;
                    }

                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
    };

    /**
     * Stores the cache service and points it at this activity's cache file; losing the connection
     * also drops pendingLoad.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service) {
                audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.setCurrentFile(CACHE_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                pendingLoad = null;
            }
    };

    /**
     * Each run flips the time view between visible and invisible; startBlinking and stopBlinking
     * drive the Blinker, and stopBlinking forces the view visible again.
     */
    private Blinker blinkRunner =
        new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    // currentTimeView is found lazily by setTimeText, so a tick before that lookup
                    // changes nothing, not even blinkVisible.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible?
                                                          View.VISIBLE :
                                                          View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Reads the service position and shows it. It reschedules itself every second through
     * whichever view exists, and the loop stops by itself once the service is no longer playing.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public final void run() {
                int position;

                if (audioService != null) {
                    if (seekBar != null) {
                        position = audioService.getPosition();

                        // For a position of -1 the bar is still given -1 while the text shows
                        // 0:00; any other value is formatted by TimeFormatter.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }

                        else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        // Reposting only while playing ends the loop on pause or stop. A later
                        // Playing state restarts it through updatePlaybackUi.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(Radio257480.this.progressUpdater, 1000L);
                    }

                    else {
                        // Without a seek bar only the time text is updated, and the repost goes
                        // through the time view instead.
                        position = audioService.getPosition();

                        if (position != -1)
                            setTimeText(TimeFormatter.format(position));

                        else
                            setTimeText("0:00");

                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(Radio257480.this.progressUpdater, 1000L);
                    }
                }
            }
        };

    /**
     * Builds share text in the form title (artist, album, year) using only the parts that are
     * present, adds the uri for remote items, and wraps the result in listening_to. For example,
     * title Song with no artist, album A and year 1999 gives "Song (A, 1999)". A titleless item
     * uses its uri alone, and a null item wraps an empty description.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one extra part exists, so a bare title
                // never ends in an empty pair.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum)
                            description += ", " + album;

                        if (hasYear)
                            description += ", " + year;
                    }

                    else if (hasAlbum) {
                        description += album;

                        if (hasYear)
                            description += ", " + year;
                    }

                    else if (hasYear)
                        description += year;

                    description += ")";
                }

                else
                    description = title;

                // A remote item adds its uri after a space; the length check avoids a leading
                // space, although the title already makes the description non-empty here.
                if (item.isRemote())
                    description += (description.length() > 0? " " : "") +
                                   item.uri;
            }

            else {
                // A titleless item falls back to its uri whether remote or not; with no uri
                // either, the description stays empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }

        // The description always goes through listening_to, so the returned text is never just the
        // raw description.
        return getString(R.string.listening_to, description);
    }

	/**
	 * Stores the request, then follows one of three paths. When storage write permission is held,
	 * the sound is set at once. When a rationale should be shown, a dialog re-requests the
	 * permission on OK. Otherwise the system is asked directly. The request type doubles as the
	 * permission request code that onRequestPermissionsResult switches on.
	 */
	private void setSoundWithPermission(int requestType, int itemIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, permission) ==
                             PackageManager.PERMISSION_GRANTED) {
            // Each request type maps to its RingtoneManager type; an unknown type matches no case
            // and only the pending state is cleared.
            switch (requestType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setSoundFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setSoundFor(itemIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM_SOUND:
                    setSoundFor(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending state is cleared because this path waits for no callback.
            pendingRequestType = -1;
            pendingItemIndex = -1;
            return;
        }

        // If user has denied the permission previously,
        //      display a dialog to explain why we need it and request again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                               permission)) {
            String explanation =
                getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener confirm;
            DialogInterface.OnCancelListener cancel;

            confirm =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                    	// default sits with the negative case, so any button other than OK drops
                    	// the pending request.
                    	switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request type goes out as the request code, so the
                                    // answer lands in the matching case of
                                    // onRequestPermissionsResult.
                                    ActivityCompat
                                        .requestPermissions(Radio257480.this,
                                            new String[] {
                                                Manifest.permission
                                                                    .WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestType);
                                break;

                        }
                    }
                };

            // Back or a touch outside the dialog also drops the pending request.
            cancel =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

            showConfirmDialog(explanation, confirm, cancel);
		}

        else {
            // Permission has not been granted yet.
            // Request the permission. The result will be received in
            //      onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                               new String[] { permission },
                               requestType);
        }
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME if it is no older than
	 * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.action.LOAD",
                       null, this, Radio257480_PlaylistManager.class);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the fetched metadata, possibly from a task callback. It clears the task state at
     * once and posts the dialog swap to the UI thread: the progress dialog goes, the fields are
     * filled, scrolling resets to the top and the info dialog shows.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    setTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog. Null metadata or StreamMetadata.empty() gives the
     * title alone and an empty Shoutcast section, which hides that row. Artist, album and year are
     * always blank here, so those rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastMetadata;

        // The comparison is by identity, so only the very object returned by
        // StreamMetadata.empty() counts as empty; another metadata object with blank fields still
        // builds the status block.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The song title sits two line breaks below the item title, for example a station
            // name, a blank line, then the current song.
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title +
                    lineSeparator + lineSeparator +
                    metadata.getSongTitle();

            else
                trackInfoTitle = item.title;

            // metadata.status of 0 reads as offline; any other value reads as online.
            shoutcastMetadata =
                getString(metadata.status != 0?
                              R.string.metadata_status_online :
                              R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                          Integer.valueOf(metadata.currentListeners),
                          Integer.valueOf(metadata.uniqueListeners)) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                          Integer.valueOf(metadata.peakListeners)) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                          Integer.valueOf(metadata.maxListeners)) +
                lineSeparator +
                getString(R.string.metadata_bitrate,
                          Integer.valueOf(metadata.bitrate));
        }

        else {
            trackInfoTitle = item.title;
            shoutcastMetadata = "";
        }

        trackInfoShoutcast = shoutcastMetadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Shows the specified message and OK/Cancel buttons and performs
     *      the specified actions.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirm,
                                   DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirm)
            .setNegativeButton(android.R.string.cancel, confirm)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    /**
     * Shows pause only while the service plays this activity's playlist and playing is true; in
     * every other case play shows. After each call exactly one of the two buttons that exist is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (isPlayingCurrent)
                playButton.setVisibility(View.GONE);

            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlayingCurrent)
                pauseButton.setVisibility(View.VISIBLE);

            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from the last failed stream uri. A null uri gives
     * false, so it also skips the metadata fetch.
     */
    private boolean isNewHtml(final String htmlString) {
        return htmlString != null && !htmlString.equals(lastFailedStreamUri);
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and playback
     * state. When the service holds a playlist that neither matches the activity's playlist nor is
     * the same as newPlaylist, it returns without touching the service. A null service playlist is
     * simply replaced.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service already holds the activity's current playlist, index mapping is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Example: the service index is 3 but the item playing is not item 3. The
                    // playing item is then looked up in newPlaylist, first with indexOf and then
                    // by its uri; a null current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();

                    // find the service's current track in the new playlist
                    //      if the service playlist's index points elsewhere
                    if (index == -1 ||
                            !AudioItem.areSame(
                                servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        }

                        else
                            index = -1;
                    }

                    // isValidIndex rejects -1, so an unmatched track leaves newPlaylist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied even when no index was remapped, so the list shows the service's play
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	private boolean canWriteSettings() {
		// Settings.System.canWrite(Context) was added in API level 23,
		// so we don't need to request at runtime on older versions
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request and, on OK, opens the system screen for this package's write-settings
	 * access. onActivityResult resumes with setSoundWithPermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestType,
	                                            int itemIndex) {
		DialogInterface.OnClickListener confirm;
		DialogInterface.OnCancelListener cancel;
        String explanation =
			getString(R.string.write_settings_permission_request);

        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        confirm =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,
                                          int which) {
                    switch (which) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
							    new Intent(
								    Settings.ACTION_MANAGE_WRITE_SETTINGS);

							// The package uri selects this app's own entry on the settings screen.
							intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                            startActivityForResult(intent,
							                       REQUEST_CODE_WRITE_SETTINGS);
                            break;

                    }
                }
            };

        cancel =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            };

        showConfirmDialog(explanation, confirm, cancel);
	}

	/**
	 * Storage permission answers arrive here under the sound request type used as request code. A
	 * granted answer sets the sound for the stored index, and the pending state is cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
				break;

			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingItemIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                }
				break;

			case REQUEST_CODE_SET_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
				break;

			// Other request codes go to the base activity, yet the pending state below is still
			// reset.
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return from the write-settings screen, granted access continues to the storage permission
	 * step with the stored request; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode,
	                             int resultCode,
	                             Intent intent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both stored values must still be set; -1 in either means the request was already
				// abandoned.
				if (pendingRequestType != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingRequestType, pendingItemIndex);
			}
			
			else {
				pendingRequestType = -1;
                pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE.
     * setSoundFor and the context menu use this to block ringtones on devices without a phone
     * radio.
     */
    private boolean hasTelephony() {
		boolean haveTelephony = true;
		TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
			haveTelephony = telephonyManager.getPhoneType() !=
                                TelephonyManager.PHONE_TYPE_NONE;

		return haveTelephony;
	}

	/**
	 * Only the fully mounted state counts; media mounted read-only returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
                    .equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu is built there is no item to animate, so the request is remembered and
	 * replayed from onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
	    if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
	        startProgressPending = false;
	    }
	    else
	        startProgressPending = true;
	}

	/**
	 * Also clears any remembered request, so a menu built afterwards does not start a spinner.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

	    startProgressPending = false;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and telephony
	 * for ringtones, and shows a toast for the first failure. A passing item is sent with the
	 * playlist folder and the sound type to SetRingtoneService, whose result broadcasts are
	 * registered for in onStart.
	 */
	private void setSoundFor(int itemIndex, int type) {
		AudioItem item;

		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
	
		item = null;

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(itemIndex))
			item = playlist.getItem(itemIndex);

		if (item == null) {
			Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream cannot become a sound; the toast names the sound type through
		// getSoundTypeName.
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
                          getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Do not allow setting of ringtone on devices that do not have a
		//     telephony stack.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its localized name for toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getSoundTypeName(int type) {
		int titleId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				titleId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
        }

		return getString(titleId);
	}

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and checks the status the
     * manager stored. An expanded status re-expands, and a saved status reloads a playlist no
     * older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257480_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY);
        }
    }

    /**
     * Publishes a playlist carrying the id and modes but no track resources as the manager's
     * current playlist. It then asks the manager to fill it from the four resource arrays and save
     * it. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until then or until an
     * expanding error.
     */
    private void expandPlaylist() {
	    Intent intent;

        intent =
            new Intent("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.action.EXPAND",
                       null, getApplicationContext(),
                       Radio257480_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);

        // Same id as the fixed playlist onCreate builds directly.
        builder.id = "Radio257480/radio_playlist_1541";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio257480_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257480_track_files);
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257480_track_titles);
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257480_track_descriptions);
        intent.putExtra(
            "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257480_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        // Asks the manager to write PLAYLIST_FILENAME after expanding, so a later load action can
        // find it.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. It finally starts an autoplay or play-first request if the service is
     * stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_radio257480));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A service that is playing, or paused on this same playlist, is left alone, yet the
            // request is still consumed. With no request pending the method returns early and
            // playFirstPending stays as it was.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrent))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }

            else if (!playFirstPending)
                return;

            else {
                boolean isPlayingCurrent =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrent))
                    playTrack(0);
            }

            playFirstPending = false;
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores the saved state and then
     * builds the playlist. Expandable playlists go through the manager, while fixed ones are built
     * from resources at once. A load or expand already running is left to finish and only its
     * spinner is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257480_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID keeps the inflated root's own
        // id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used here without a null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // A saved pendingItem means a fetch was running, so it counts as restoring track info and
        // the playlist load accepts any saved file.
        if (savedInstanceState != null) {
            restoringTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again straight away and reassigned to statusText
            // through setTrackTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else
            restoringTrackInfo = false;

        Intent intent = getIntent();

        if (intent != null) {
            // -1 is the default and means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is busy, no new load starts; its broadcast will deliver the playlist
        // to PlaylistManagerReceiver.
        if (!Radio257480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio257480_track_types,
                    R.array.Radio257480_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // a saved playlist is used unless it is older than a day;
                //      when restoring track info any saved one is used
                loadPlaylist(
                    !showingTrackInfo && !restoringTrackInfo?
                        ONE_DAY : 0L);
            }

            else {
                // A fixed playlist is built from the four parallel resource arrays and shown at
                // once without a manager round trip.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);

                builder.id = "Radio257480/radio_playlist_1541";
                Playlist.PlaylistExpander tracksBuilder =
                    builder.withResources(this,
                               R.array.Radio257480_track_files,
                               R.array.Radio257480_track_titles,
                               R.array.Radio257480_track_descriptions,
                               R.array.Radio257480_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }

        else {
            // With saved state, playlistExpandable and refreshNeeded were already restored above,
            // so they are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio257480_track_types,
                        R.array.Radio257480_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio257480_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no swatch is known yet, so the color comes from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds the audio service unless a binding exists or is pending, registers the three local
     * receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter;

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 3; binding alone does not
            // deliver the action to the service's onStartCommand.
            Intent intent =
                new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null,
                           this, AudioService.class);

            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none exists. onStop unregisters and nulls each
        // one, so a start after a stop registers fresh receivers.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on each pause, so it survives both rotation and leaving the
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the fetch task, the service binding, the receivers and the cached views. Broadcasts
     * sent while stopped are missed, and the updatePlaybackUi call in onStart brings the controls
     * back up to date.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Both views are looked up again lazily; a null trackTitleView also makes updatePlaybackUi
        // rewrite the title on the next call.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running fetch so its callback does not post dialogs for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the dialog contents and flags under the keys onCreate reads back. The scroll offset is
     * read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        View scrollView;

        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch item is saved so onCreate treats the new instance as restoring track
        // info.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo",
                                      showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                          trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share entry is kept only when shareInMenu is set, and the refresh entry only when
     * refreshNeeded is set. A spinner requested earlier starts now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

		if (shareInMenu) {
			item = menu.findItem(R.id.share);
			if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    if (item != null) {
			        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        item.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		}

		else
			menu.removeItem(R.id.share);

		if (refreshNeeded) {
		    refreshMenuItem = menu.findItem(R.id.refresh);

		    if (startProgressPending)
		        startRefreshAnimation();
		}

		else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
		}

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position first, then re-expands the playlist from its
            // resource arrays.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat changes need a playlist; without one, handled stays false and the item goes
            // to the base class.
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

            // The share text prefers the service's now-playing text plus the uri of a remote
            // current item. Next it uses the activity's current item, and last a station name.
            case R.id.share:
                String message = "";

                if (audioService != null &&
                        audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying
                                .equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";

                        message += currentItem.uri;
                    }
                }

                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                    message = buildTrackDescription(playlist
                                                        .getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                        StationNames.getName(
                            this, lastIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop sends the service its own stop action, whatever playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this,
                                   audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only with a bound service whose playlist isSameAs the activity's playlist. The
     * receiver, the buttons and updatePlaybackUi are all gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                   playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * For the info dialog, each of the artist, album, year, stream metadata and description rows
     * either shows its text or hides together with its heading and divider when empty. For the
     * progress dialog, it starts the fetch for pendingItem. Live streams fetch stream metadata,
     * while assets and remote files fetch tags, and each fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        View headingView;
        View lineView;
        TextView valueView;
        int resId;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    resId = R.id.title_text;
                    titleView = (TextView)trackInfoView.findViewById(resId);

                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        titleView.setText(title);
                    }

                    // Each row is a heading, a divider line and a text; all three change
                    // visibility together.
                    resId = R.id.artist_heading;
                    headingView = trackInfoView.findViewById(resId);
                    resId = R.id.artist_line;
                    lineView = trackInfoView.findViewById(resId);
                    resId = R.id.artist_text;
                    valueView = (TextView)trackInfoView.findViewById(resId);

                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    resId = R.id.album_heading;
                    headingView = trackInfoView.findViewById(resId);
                    resId = R.id.album_line;
                    lineView = trackInfoView.findViewById(resId);
                    resId = R.id.album_text;
                    valueView = (TextView)trackInfoView.findViewById(resId);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    resId = R.id.year_heading;
                    headingView = trackInfoView.findViewById(resId);
                    resId = R.id.year_line;
                    lineView = trackInfoView.findViewById(resId);
                    resId = R.id.year_text;
                    valueView = (TextView)trackInfoView.findViewById(resId);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    resId = R.id.shoutcast_heading;
                    headingView = trackInfoView.findViewById(resId);
                    resId = R.id.shoutcast_line;
                    lineView = trackInfoView.findViewById(resId);
                    resId = R.id.shoutcast_text;
                    valueView = (TextView)trackInfoView.findViewById(resId);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    resId = R.id.description_heading;
                    headingView = trackInfoView.findViewById(resId);
                    resId = R.id.description_line;
                    lineView = trackInfoView.findViewById(resId);
                    resId = R.id.description_text;
                    valueView = (TextView)trackInfoView.findViewById(resId);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            resId = R.id.scrollview;
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(resId);

                            if (scrollView != null) {
                                // restore the scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Copied into a final local so the listeners below capture this item even if
                // pendingItem later changes.
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose uri equals lastFailedStreamUri, or is null, skips the fetch and
                        // shows the dialog without metadata.
                        if (isNewHtml(audioItem.uri)) {
                            // pendingItem stays set while the fetch runs, so a recreated activity
                            // can restart it.
                            pendingItem = audioItem;

                            TrackInfoTask.Listener listener =
                                    new TrackInfoTask.Listener() {
                                @Override
                                public final void
                                onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };

                            StreamInfoTask streamTask =
                                new StreamInfoTask(listener);

                            infoTask = streamTask;

                            streamTask.execute(new String[] { audioItem.uri });
                        }

                        else
                            showTrackInfo(audioItem, StreamMetadata.empty());
                    }

                    else {
                        pendingItem = audioItem;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                            // The tag values are not used; the dialog shows the item's own title
                            // and description, as setTrackInfo does with null metadata.
                            @Override
                            public final void onTrackInfo(String title, String album, String artist, String year) {
                                showTrackInfo(audioItem, null);
                            }
                        };

                        // Asset files open through the asset manager, prefixed with the playlist's
                        // folder when it is non-empty. For example, folder music and uri a.mp3
                        // open music/a.mp3.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(listener);

                            infoTask = assetTask;

                            try {
                                String filename = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                // add music folder, if any
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(filename)
                                });
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            setTrackTitle(getString(
                                                R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        }

                        else {
                            RemoteTrackInfoTask remoteTask =
                                new RemoteTrackInfoTask(listener);

                            infoTask = remoteTask;

                            remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            setTrackTitle(getString(
                                R.string.error_could_not_get_selected_item));
                        }
                    });
                }
                break;
        }
    }

    /**
     * Builds each dialog once, and onPrepareDialog refreshes its contents before every show. The
     * removeDialog calls in the fetch paths make the next showDialog build a new progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case DIALOG_TRACK_INFO:
                DialogInterface.OnClickListener positive =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                                  int which) {
                            showingTrackInfo = false;
                        }
                    };

                DialogInterface.OnCancelListener cancel =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };

                // Kept in a field because onPrepareDialog and onSaveInstanceState look up views
                // inside it.
                trackInfoView = LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, positive)
                            .setOnCancelListener(cancel)
                            .create();
                break;

            case DIALOG_PROGRESS:
                // Cancelling the progress dialog stops the running fetch and drops the pending
                // item. With no task running, nothing is cleared.
                DialogInterface.OnCancelListener listener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    };

                ProgressDialog progressDialog =
                        new ProgressDialog(this);

                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(listener);
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index. Prev and next go through the service only when it plays this playlist; otherwise they
     * move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        int resId;

        if (view != null) {
            resId = view.getId();

            // play stream or resume stream if paused
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                   audioService.getClass());

                    // With no playlist, track 0 is requested.
                    int trackIndex =
                        playlist != null?
                            playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                                        trackIndex);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
                                        3);

                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

			// stop receiving stream
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this,
                                   audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this,
                                   audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (resId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                   audioService.getClass());
                    startService(prevIntent);
                }

                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                        playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
            }

            else if (resId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this,
                                   audioService.getClass());
                    startService(nextIntent);
                }

                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                        playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
            }

            else if (resId == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle and toasts the new state.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (resId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or mode counts as OFF, so the first tap then turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode =
                    playlist != null && playlist.repeatMode != null?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected uses as the playlist
     * index. The sound and share entries appear only when their flags are set, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                           int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_INFO, position, 0,
                         R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
        // Item id -1 is never a row position added by onCreateItemContextMenu, so it goes to the
        // base class. Otherwise the group picks the action and the id is the track index.
        int index = contextItem.getItemId();

        if (index == -1)
            return super.onContextItemSelected(contextItem);

        int groupId = contextItem.getGroupId();
        AudioItem item;
        Intent intent;

        // Track info stores the item and opens the progress dialog; onPrepareDialog then starts
        // the fetch. true is returned even when nothing was found.
        if (groupId == CONTEXT_MENU_GROUP_ID_INFO) {
            if (playlist != null) {
                item = playlist.getItem(index);
                if (item != null) {
                    pendingItem = item;

                    showDialog(DIALOG_PROGRESS);
                }
            }

            return true;
        }

        switch (groupId) {
            // Sound entries first need system write-settings access, then storage write
            // permission. Each step keeps the request type and index in pendingRequestType and
            // pendingItemIndex.
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, index);

                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);

                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, index);

                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                }
                break;

            // Share builds the same description as buildTrackDescription, with a toast when the
            // playlist or item is missing.
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (canShare) {
                    intent = null;

                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            String message = buildTrackDescription(item);

                            if (message.length() == 0)
                                message =
                                    getString(R.string.listening_to,
                                              StationNames.getName(
                                                  this, lastIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }

                        else
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }

                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download-and-play builds a play intent to run after the download. It carries the
            // track index, player type 3, the playlist id, the manager prefix, the title and a
            // pending intent that loads PLAYLIST_FILENAME.
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_WITH_PLAY:
                if (playlist != null) {
                    item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        // The two pending intents use different request codes from IdGenerator, so
                        // the system does not treat them as one pending intent.
                        int playId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent =
                            new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null,
                                       this, AudioService.class);

                        playIntent.putExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                currentPlaylist.id);

                        playIntent.putExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257480_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra(
                                "com.welletec.biblia.nvi.emportugues.extra.TITLE", title);

                        Intent playlistLoadIntent =
                            Radio257480_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);

                        playIntent.putExtra(
                            "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this, IdGenerator.next(),
                                    playlistLoadIntent, 0));

                        PendingIntent onCompletionPendingIntent =
                            PendingIntent.getService(this, playId,
                                                     playIntent, 0);

                        // The bound cache service is called directly. Without it, a DOWNLOAD
                        // intent carrying autoplay and the same pending intent starts the service.
                        if (onCompletionPendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri,
                                    false, true,
                                    onCompletionPendingIntent);

                            else {
                                Intent downloadIntent =
                                    new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                                        item.uri);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
                                                        true);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                                        onCompletionPendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }

                        else
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Plain download makes the same bound-or-intent choice, with autoplay false and no
            // pending intent.
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                                    item.uri);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
                                                    false);

                            startService(downloadIntent);
                        }

                        else
                            audioCacheService.downloadDefault(item.uri);
                    }
                }
                break;

            // Cancel needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_GROUP_ID_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(index);

                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_PLAY_IMMEDIATELY:
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the row is the current track of the playlist the service is
            // playing; stop below uses the same test.
            case CONTEXT_MENU_GROUP_ID_PAUSE_PLAYING:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(
                        new Intent(audioService.getPauseAction(), null,
                                   this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_GROUP_ID_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(
                        new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass()));
                }
                break;

            // Flush stops playback first when the row is the current track being played, then sets
            // the cached size to 0. The list redraws only when something changed.
            case CONTEXT_MENU_GROUP_ID_FLUSH:
                if (audioService != null && playlist != null) {
                    boolean statusChanged = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(
                                playlist.getUri(index), 0);

                        statusChanged = true;
                    }

                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(
                            playlist.getUri(index), 0);
                        statusChanged = true;
                    }

                    if (statusChanged) {
                        RecyclerView.Adapter adapter =
                            playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete uses the bound cache service, or starts it with a DELETE intent for the
            // item's uri when it is not bound.
            case CONTEXT_MENU_GROUP_ID_DELETE:
                if (playlist != null) {
                    item = playlist.getItem(index);

                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                            deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                                  item.uri);

                            startService(deleteIntent);
                        }

                        else
                            audioCacheService.deleteItem(item.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(contextItem);
        }

		return true;
	}

    /**
     * Starts the Blinker that flips the elapsed time view; the Paused state and a paused service
     * at connect time call this.
     */
    private void startBlinking() {
        if (blinkRunner != null)
            blinkRunner.start();
    }

    /**
     * Needs currentTimeView to be looked up already, and forces the time visible, because the last
     * blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the time text back to zero, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

			if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded playlists both replace the activity's playlist, take repeat OFF and the
     * stored shuffle mode, sync into the service and redraw the list. A playlist that could not be
     * loaded triggers an expand, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            Playlist loaded;
            boolean updateService;

            if ("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateService is decided before the playlist is replaced. It stays true only
                // when the service is bound and holds either no playlist or one that isSameAs the
                // old activity playlist.
                updateService = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                loaded = Radio257480_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A freshly loaded playlist is saved back at once with its new modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }

            else if ("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                                       .equals(action))
                expandPlaylist();

            else if ("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                                       .equals(action)) {
                updateService = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                loaded = Radio257480_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Runs even when no playlist came back, so a PLAYLIST_EXPANDED broadcast always
                // stops the spinner.
                stopRefreshAnimation();
            }

            else if (!"com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                       .equals(action) &&
                     "com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.broadcast.ERROR"
                                       .equals(action)) {
                // Only the ERROR action reaches here. Its status extra names a PlaylistStatus, and
                // valueOf throws on a name that is not one.
                String statusString = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist, so only this playlist's
     * state drives the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.extra.STATE");

                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state string, so STATE_CHANGED must carry a
                // PlaybackState name. Blinking runs only in Paused, and stops in Preparing, Stopped
                // and Playing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text and the pause button before
                    // playback begins, and zeroes the progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(
                                audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // Stopped zeroes the bar and the time text and shows the play button.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // keep the "no track" text, clear anything else
                        if (statusText != null &&
                                !statusText
                                    .equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing calls updatePlaybackUi, which restarts the once-a-second progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list redraws after each state change so the rows can reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED"
                                        .equals(action)) {
                // Seek positions reach the time text even when no seek bar was found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                }

                else {
                    int seekPosition = intent.getIntExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                      .equals(action)) {
                // Empty text becomes no_track. While stopped with some other title showing, the
                // incoming text is blanked instead.
                String text = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");

                boolean noText = text == null || text.length() == 0;

                if (noText)
                    text = getString(R.string.no_track);

                else if (audioService != null &&
                        audioService.getPlaybackState() ==
                                     AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }

            else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED"
                                      .equals(action) &&
                     "com.welletec.biblia.nvi.emportugues.broadcast.ERROR"
                                      .equals(action)) {
                // Error messages replace the track title; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra(
                    "com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each cached item's flag and state with
     * the files on storage and with what the service is playing. It returns whether anything
     * changed, so onPostExecute can redraw the list. Cancellation is checked before each item.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read all state
         * through it.
         */
        Radio257480 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
            boolean notify = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                CacheItem.CacheState status;
                boolean storageMounted = isExternalStorageMounted();
                boolean online = NetworkState.isConnected();
                boolean isPlayingCurrent;
                boolean sameTrack;

                if (activity.audioService != null) {
                    isPlayingCurrent = activity.playlist
                        .isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, the placeholder from
                    // AudioItem.empty() is compared instead, so sameTrack is decided against that
                    // placeholder.
                    AudioItem item = isPlayingCurrent?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int position = 0;
                                 position < size && !isCancelled();
                                 position++) {
                        String uri;
                        AudioItem playlistItem =
                            activity.playlist.getItem(position);

                        if (playlistItem == null)
                            continue;

                        uri = playlistItem.uri;

                        sameTrack = playlistItem.isSameAs(item);

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(uri);

                            // fileExists holds only with storage mounted, with a non-empty path whose file
                            // exists under getItemPath. A flagged item that fails this check is
                            // unflagged.
                            if (cacheItem.flagged) {
                                boolean fileExists =
                                    storageMounted &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService
                                            .getItemPath(
                                                cacheItem.fileName))
                                                    .exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(
                                        uri, false);
                                    notify = true;
                                }
                            }

                            else if (cacheItem.state ==
                                         CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                    storageMounted &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService
                                            .getItemPath(
                                                cacheItem.fileName))
                                                    .exists();

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }

                                else {
                                    activity.audioCacheService
                                        .setItemStatus(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }

                                notify = true;
                            }

                            status = cacheItem.state;

                            // Queued items start downloading only while online. PLAYING or
                            // STREAMING items that are no longer the service's current track are
                            // set back to STOPPED.
                            if (online && status == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() &&
                                        !playlistItem.type.isLiveStream())
                                    activity.audioCacheService.downloadDefault(playlistItem.uri);
                            }

                            else if ((status == CacheItem.CacheState.PLAYING ||
                                      status == CacheItem.CacheState.STREAMING) &&
                                     (!isPlayingCurrent || !sameTrack)) {
                                // was playing but no longer is
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                notify = true;
                            }
                        }

                        // The service's current row is stamped STREAMING, PLAYING or PAUSED; any
                        // other service state skips the row through continue.
                        if (isPlayingCurrent && sameTrack) {
                            CacheItem.CacheState playType;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    playType = CacheItem.CacheState.STREAMING;
                                else
                                    playType = CacheItem.CacheState.PLAYING;
                            }

                            else if (activity.audioService.isPaused())
                                playType = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setItemStatus(uri, playType);
                            notify = true;
                        }
                    }
                }

                else {
                    // Without a service only the file checks run. Each cached item that gets past
                    // the continue checks has had its flag or state changed, so notify is set.
                    int size = activity.playlist.size();

                    for (int position = 0;
                                 position < size && !isCancelled();
                                 position++) {
                        String uri;
                        AudioItem playlistItem =
                            activity.playlist.getItem(position);

                        if (playlistItem == null)
                            continue;

                        uri = playlistItem.uri;

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(uri);

                            if (cacheItem.flagged) {
                                boolean fileExists =
                                    storageMounted &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService
                                            .getItemPath(
                                                cacheItem.fileName))
                                                    .exists();

                                if (fileExists)
                                    continue;

                                activity.audioCacheService.setItemFlag(uri, false);
                            }

                            else {
                                if (cacheItem.state !=
                                        CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                boolean fileExists =
                                    storageMounted &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService
                                            .getItemPath(
                                                cacheItem.fileName))
                                                    .exists();

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }

                                else {
                                    activity.audioCacheService
                                        .setItemStatus(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            notify = true;
                        }
                    }
                }
            }

            return notify;
        }

        /**
         * A cancelled task or a missing list view skips the redraw.
         */
        @Override
        protected void onPostExecute(Boolean notify) {
            if (!isCancelled() && notify && activity.playlistView != null) {
                RecyclerView.Adapter adapter =
                    activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Moves the playlist's current index, then asks the service to play that position if the
     * adapter has an item there. If the binding was lost, it binds again with the play intent and
     * leaves the UI update to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        AudioItem item = adapter != null?
                    (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent =
                new Intent(audioService.getPlayAction(), null,
                           this, audioService.getClass());

            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                                position);

            startService(playIntent);

            // Cleared so the next updatePlaybackUi rewrites the title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Writes the shuffle mode into both playlists and into the PLAYLIST_MODE preference, which
     * getPlaybackMode reads first. A non-empty message is shown as a toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist =
                        audioService != null?
                            audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist and stores it as
     * REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored preference wins; otherwise the activity playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);

            if (modeName != null)
                mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Uses a fixed file name rather than a per-activity one, so any class opening the same name
     * sees these shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playbackState.name());

                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. It then sets the title if the view was not
     * looked up yet, shows the position, schedules the progress loop while playing and updates the
     * buttons.
     */
    void updatePlaybackUi() {
        int position;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                position = audioService.getPosition();

                setTimeText(position != -1?
                                TimeFormatter.format(position) : "0:00");

                // The progress loop starts only after setTimeText above has found the time view.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }

            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so the slot is set before the
     * SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.welletec.biblia.nvi.emportugues.Radio257480.PlaylistManager.action.SAVE",
                       null, this, Radio257480_PlaylistManager.class);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);

        Radio257480_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() { }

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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means no light primary color, so the controls keep their background. The secondary color
     * always goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryLight, int secondary) {
        LinearLayout controls;

        if (primaryLight != -1) {
            toolbarColor = primaryLight;
            controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(secondary);
    }

    /**
     * Primary color comes from the toolbar theme when secondary is -1, and from secondary
     * otherwise. It tints the play, pause and stop buttons and colors the title and time texts. A
     * theme id of 0 leaves the current primaryColor in place.
     */
    private void applyThemeColor(int secondary) {
        int resId;

        if (secondary == -1) {
            resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (resId != 0) {
                primaryColor =
                    ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, resId));
            }
        }

        else
            primaryColor = secondary;

        secondaryColor = primaryColor;
        resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor =
                ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, resId),
                    primaryColor);
        }

        ImageView button;

        button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor,
                                  PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor,
                                  PorterDuff.Mode.SRC_IN);

        TextView view;

        view = (TextView)findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(primaryColor);

        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(primaryColor);

        button = (ImageView)findViewById(R.id.stop);
        
        if (button != null)
            button.setColorFilter(primaryColor,
                                  PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
