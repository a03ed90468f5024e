/*
 * Runs a radio-style audio screen: it shows a playlist in a RecyclerView, drives a bound
 * AudioService through intents, and mirrors the service's broadcasts in the play and pause
 * buttons, a time label and a track title. The playlist comes straight from resource arrays, or,
 * when it is expandable, the playlist manager service loads, expands and saves it as a JSON file.
 * The manager's broadcasts then replace the activity's playlist and pass it to the audio service
 * through syncServicePlaylist. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so service and receiver references are null-checked everywhere else.
 * Context-menu actions set sounds after a write-settings then storage permission chain, share a
 * track, fetch track or stream metadata into a managed dialog, and manage the audio cache.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter, so list taps arrive in onItemClick and long
 * presses in onCreateItemContextMenu.
 */
public class Radio257483 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending sound request.
     */
    static final int WRITE_SETTINGS_PERMISSION = 50;

    // Intent extra IDs
    static public final String AUTOPLAY_TRACK = "AutoPlayTrack";
    static public final String FROM_NOTIFICATION = "fromNotification";
    // State and dialog bundle fields
    static private final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * Bundle keys for the track-info dialog. onSaveInstanceState writes them and onCreate reads
     * them back. A saved item under this key means a metadata fetch was under way.
     */
    static private final String TRACK_INFO_ITEM = "GettingTrackInfo";
    static private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Key for lastFailedStreamUri, so a stream whose status page failed is still skipped after the
     * activity is recreated.
     */
    static private final String LAST_BAD_SHOUTCAST_HTML = "LastBad7Html";
    static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for progressWhenReady, the flag that makes the refresh spinner start once the options
     * menu exists.
     */
    static private final String REFRESH_PROGRESS_STARTED = "StartProgressWhenActionReady";
    static private final String REFRESH_NEEDED = "NeedRefreshAction";
    static private final String EXPANDABLE = "PlaylistIsExpandable";
    static private final String STATUS_TEXT = "StatusText";

    // Maximum age of the saved playlist file
    static final private long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;

    // Persistent state that gets saved in a bundle
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * then.
     */
    private boolean refreshNeeded;
    /**
     * Menu item whose action view shows the spinner; null until the menu is created, and null
     * again when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays; it selects the
     * file-based load, save and restart paths over the direct build from resources.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Set by showRefreshItem when the spinner was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    /**
     * Last text given to the title view. It is kept so it survives recreation, and so the
     * receivers can tell a blanked title from the no-track message.
     */
    private String statusText;
    // Connection to the service
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that was requested but may not have connected yet, so onStart does not bind a
     * second time.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    /**
     * Context-menu sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // UI
    private Toast toast = null;
    /**
     * Tint for the controls; applyToolbarColor replaces this starting value from the toolbar theme
     * or the swatch, and shadedColor is derived from it there.
     */
    private int accentColor = -536870913;
    private int shadedColor = -536870913;
    /**
     * These flags gate the set-sound and share context-menu entries, both when the menu is built
     * and again when a choice is handled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * Chooses whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShare = false;
    /**
     * Background color given to the music controls when the toolbar swatch reports a color other
     * than -1.
     */
    private int swatchColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cached title view. onStop and playTrack set it to null, and updateNowPlaying only writes the
     * title while it is null, so those resets make the next update rewrite the title.
     */
    private TextView trackTitle;

    /**
     * Contents of the track-info dialog (id 2). onPrepareDialog copies them into its views, and a
     * null or empty string hides the matching row.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata the progress dialog (id 3) is fetching. It is cleared when a fetch ends
     * or is cancelled, and saved in the bundle while it is non-null.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose status page could not be read; isNewHtml refuses to fetch that
     * URI again. Being volatile, a write on any thread is seen by the others.
     */
    volatile String lastFailedStreamUri;
    /**
     * Passed to StationNames.getName for the share text when no track text is available; nothing
     * in this class changes it from -1.
     */
    int stationIndex = -1;
    /**
     * Inflated body of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * find its rows and scroll view.
     */
    private View trackInfoView;

    /**
     * Connection to AudioService; onStart binds it and onStop unbinds it, and each connect resyncs
     * the playlists and runs any pending autoplay.
     */
    final private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service runs in our own process, so the binder hands out the service itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried; it does
            // nothing unless the service already holds this playlist.
            updateNowPlaying();
            // Connecting while the service is paused on this playlist restarts the blinking time
            // label.
            if ((audioService != null) && (isPlayingPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Sync service playlist with ours
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: an empty service gets our list, a service holding equal content
                // lends us its instance, and a service with some other list is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service is empty or hasn't been initialized yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Take over the service's playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Set the list's adapter again with the new playlist so it displays the
                    // proper icons.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An index from the AUTOPLAY_TRACK extra wins over the generic pending flag; each
                // is consumed once, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to the cache service. On connect it selects the working cache file, then calls
     * loadIfNotMissing with this screen's own cache file name. A disconnect drops the cache
     * listener.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257483_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    /**
     * Each tick flips the time label between visible and invisible. Every caller that stops the
     * blinker also forces the label visible, so it is not left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility((titleVisible ? View.VISIBLE : View.INVISIBLE));
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service position and reschedules itself every 1000 ms while the service is
     * playing, so the chain ends once playback stops. A position of -1 shows 0:00, and the seek
     * bar, when present, gets the same value.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the share phrase for an item: the title, then artist, album and year in parentheses,
     * then the URI for remote items; with no title, only the URI is used. For title "Song", artist
     * "A", no album and year "1999" on a remote item, the subtitle is "Song (A, 1999) " plus the
     * URI. The result is that subtitle placed in the listening_to string; a null item gives an
     * empty argument.
     */
    private String getListeningToText(AudioItem item) {
        StringBuilder subtitle = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // There is title metadata, add it to the result
                subtitle.append(title);
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis appears only when at least one tag exists, and commas go only
                // between tags that are present.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    subtitle.append(" (");
                    if (hasArtist) {
                        subtitle.append(artist);
                        if (hasAlbum) {
                            subtitle.append(", ").append(album);
                        }
                        if (hasYear) {
                            subtitle.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        subtitle.append(album);
                        if (hasYear) {
                            subtitle.append(", ").append(year);
                        }
                    } else {
                        if (hasYear) {
                            subtitle.append(year);
                        }
                    }
                    subtitle.append(")");
                }
                if (item.isRemote()) {
                    if (subtitle.length() > 0) {
                        subtitle.append(" ");
                    }
                    subtitle.append(item.uri);
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    subtitle.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, subtitle.toString());
    }

    /**
     * Records the request as pending, then runs it at once if storage write permission is held, or
     * asks for the permission, showing an explanation first when the platform says one is due. The
     * permission request code is the menu type 1 to 3, which onRequestPermissionsResult maps back
     * to a sound type.
     */
    private void requestSetSound(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio257483.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio257483.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // The user has denied permission, so make sure we clean up.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Prompt for permission.
                                ActivityCompat.requestPermissions(Radio257483.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }

                            default:
                                // The user has denied permission, so make sure we clean up.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user has denied permission, so make sure we clean up.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Explain why we need to write to external storage
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(Radio257483.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Already got the permission, do what we came here for
            switch (ringtoneType) {
                case 1: {
                    setAsSound(trackIndex, 1);
                    break;
                }

                case 2: {
                    setAsSound(trackIndex, 2);
                    break;
                }

                // Menu type 3 is passed on as sound type 4, the value getSoundTypeName names as an
                // alarm sound; types 1 and 2 pass through unchanged.
                case 3: {
                    setAsSound(trackIndex, 4);
                    break;
                }
            }
            // Pending state is cleared here only on the immediate path; the permission paths clear
            // it in their dialog callbacks or in onRequestPermissionsResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities accepted as parents, read from a string-array resource.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (this.getString(R.string.Radio257483_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    /**
     * True only when the service is bound and holds a playlist with the same content as ours. The
     * display updates and most broadcast handling are skipped otherwise, since the service may
     * hold some other list.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Asks for track 0 to start once the service and list are ready; onCreate resets it, and
     * refreshList or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the system write-settings screen. If the grant is now present, the pending
        // request moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    // Continue processing the original request
                    requestSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service our playlist first, so the play action targets this screen's
            // list at its current index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The action and the target class both come from the bound service object.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Skips go through the service when it holds our list. Otherwise only the local
                // cursor moves, and the list is redrawn so the marked row follows it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio257483.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio257483.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, updating our playlist, the service's
                // playlist and the saved preference, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or repeat mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, and restores dialog and refresh state from the bundle. It
     * then gets a playlist: built directly from resource arrays when not expandable, or loaded by
     * the playlist manager from the saved file when expandable. While the manager is already busy
     * it starts nothing, and the manager's later broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfo = false;
        setToolbarTitle(R.string.Radio257483_activity_title);

        // Set up the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks keep any button already found; all three clicks are handled in onClick.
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

        // Set up the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A saved item means a metadata fetch was running, which counts as showing track info for
        // the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            trackInfoShowing = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString(LAST_BAD_SHOUTCAST_HTML);
            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Putting back the saved title at once avoids an empty title until the service reports
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(REFRESH_PROGRESS_STARTED);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. A value of 0 or more is played once the service
            // connects or the list is refreshed.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // A load or build starts only when the manager is neither loading nor expanding; otherwise
        // its pending broadcast delivers the playlist.
        if (!Radio257483_PlaylistManager.isLoadingOrExpanding(Radio257483.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257483_track_types, R.array.Radio257483_track_files);
            if (playlistExpandable) {
                long maxAgeMilliseconds;
                // A maximum age of 0 is passed when the track-info dialog was showing. Otherwise
                // the saved file is accepted for up to one day: 1000 ms × 60 × 60 × 24 =
                // 86,400,000 ms.
                maxAgeMilliseconds = (showingTrackInfo) ? 0 : PLAYLIST_MAX_AGE;
                refreshNeeded = true;
                loadPlaylistFromFile(maxAgeMilliseconds);
            } else {
                // Non-expandable lists are built at once from the four resource arrays, with the
                // same id, source, shuffle and repeat settings that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio257483.this);
                expander.id = "Radio257483/radio_playlist_1543";

                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio257483_track_files, R.array.Radio257483_track_titles, R.array.Radio257483_track_descriptions, R.array.Radio257483_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation these flags already came from the bundle; a fresh start computes
            // them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257483_track_types, R.array.Radio257483_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion started
            // earlier is still running.
            if (Radio257483_PlaylistManager.isExpanding(Radio257483.this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // If no display is returned, displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch color is known yet, so the accent comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs: id 2 shows track info, and id 3 is the cancellable progress
     * dialog shown while metadata is fetched. Managed dialogs are created once and then reused, so
     * content for each showing is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up the rows
                // and the scroll view in this view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio257483.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later save does not
                                // record the dialog as open.
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShare, the share item is pinned to the toolbar with an icon; otherwise it is
        // removed from the menu.
        if (showShare) {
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

        // The refresh item exists only for expandable lists. If a spinner was requested before the
        // menu existed, it starts now that refreshItem is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running metadata fetch so it does not go on after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        // Repeat items count as handled only when a playlist exists. The shuffle items below apply
        // the mode but leave processed false, so the base class also receives them.
        if (id == R.id.repeat_mode_off) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(mode, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(mode, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(mode, null);
                processed = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            processed = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (id == R.id.share) {
            StringBuilder subtitle = new StringBuilder();
            if ((audioService != null) && (audioService.hasTrack())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    subtitle.append(getString(R.string.listening_to, title));
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote())) {
                    if (subtitle.length() > 0) {
                        subtitle.append(" ");
                    }
                    subtitle.append(currentItem.uri);
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                String subtitleStr = getListeningToText(playlist.getCurrentItem());
                subtitle.append(subtitleStr);
            }
            // An empty subtitle falls back to the station name for stationIndex.
            String titleText = (subtitle.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : subtitle.toString();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, titleText);
            startActivity(intent);
            processed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return (processed);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, playback state and current track each time the screen leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields. For dialog 3, starts the metadata
     * fetch for trackInfoItem, whose result later removes dialog 3 and shows dialog 2. This runs
     * on every showDialog call, so each showing of the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below follows one rule: the heading, divider and text are shown only
            // for a non-empty value, and are GONE otherwise, so no empty rows remain.
            if ((trackInfoShowing) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title shows a fixed message instead of a blank heading.
                        titleText.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)){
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
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout pass,
                        // restoring the offset saved by onSaveInstanceState; it only happens when
                        // there is a description.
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
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams read the stream's status page; other items read their tags from an
                // asset file or from a remote URI.
                if (item.type.isLiveStream()) {
                    // Internet stream, read the stream's status page
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                // The task hands over null when the page could not be read.
                                if (metadata != null) {
                                    // Real metadata fills the stream rows; the failure path
                                    // records the URI and shows the dialog with empty stream info.
                                    onSuccess(metadata);
                                } else {
                                    onFailure(metadata);
                                }
                            }

                            public void onSuccess(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void onFailure(StreamMetadata metadata) {
                                // Remember the failing page so it isn't requested again
                                lastFailedStreamUri = item.uri;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        // Stored so that cancelling dialog 3 can cancel it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            // The tags arrive as strings, all null when the track cannot be read.
                            if ((title == null) && (album == null) && (artist == null) && (year == null)) {
                                onFailure(item);
                            } else {
                                // The merged item keeps the original URI, description and type,
                                // and takes only the tags that were read.
                                AudioItem result = new AudioItem(item.uri, title, item.description, item.type);
                                result.album = album;
                                result.artist = artist;
                                result.year = year;
                                onSuccess(result);
                            }
                        }

                        // The fields are set on the handler's thread, the thread that built the
                        // activity, and then the progress dialog is swapped for the info dialog. A
                        // missing title falls back to the URI, and the stream-info row is blanked.
                        public void onSuccess(final AudioItem result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ((result != null) && (handler != null)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = result.title;
                                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                            trackInfoTitle = result.uri;
                                        }
                                        trackInfoAlbum = result.album;
                                        trackInfoArtist = result.artist;
                                        trackInfoYear = result.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = result.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        // A failure only closes the progress dialog; no info dialog is shown.
                        public void onFailure(AudioItem result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" with URI "a.mp3" opens "audio/a.mp3".
                            String path = (playlist != null) ? playlist.folder : null;
                            if ((path != null) && (!"".equals(path))) {
                                trackPath = path + "/" + trackPath;
                            }
                            task.execute(this.getAssets().openFd(trackPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is just closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed by requestSetSound and map to sound types 1,
     * 2 and 4, as there. The pending state is cleared after every result, granted or not,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, coming back to the screen refreshes the ad and reloads the list
     * according to the manager's recorded status. After EXPANDED it starts a fresh expansion;
     * after SAVED it loads the file if at most one day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expansionType = Radio257483_PlaylistManager.readStatus(Radio257483.this);
            if (expansionType == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expansionType == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The fetch item is saved only while a fetch runs, and the scroll offset only while the dialog
     * is showing; the other fields are always written, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(LAST_BAD_SHOUTCAST_HTML, lastFailedStreamUri);

        outState.putBoolean(TRACK_INFO_SHOWING, trackInfoShowing);
        // The offset is read from the live scroll view so the description reopens at the same
        // place.
        if ((trackInfoShowing) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_PROGRESS_STARTED, progressWhenReady);
        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, registers the local receivers for service state, ringtone
     * results and playlist-manager results, and refreshes the now-playing display; onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first has not connected yet.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            // Service broadcasts for state, text, position, track and errors; the receiver ignores
            // them unless the service holds this playlist.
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
            // Results from the playlist manager, which PlaylistManagerReceiver uses to replace the
            // list or to expand it again.
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure the track title and position are displayed
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list on the way out unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio257483_PlaylistManager.isSavingOrExpanding(Radio257483.this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing the cached views makes the next start look them up again and lets
        // updateNowPlaying rewrite the title.
        trackTitle = null;
        seekBar = null;
        // Removes the spinner and clears any deferred spinner request.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no swatch color, in which case the control bar keeps its background and only
        // the text and icon colors are updated.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Chooses the accent color: the toolbar theme's primary color when bodyTextColor is -1,
     * otherwise bodyTextColor itself. It derives shadedColor from the theme's secondary color,
     * then tints the play, pause and stop icons and the title and time text. A theme attribute
     * that resolves to 0 leaves the previous accent in place.
     */
    private void applyToolbarColor(int bodyTextColor) {
        if (bodyTextColor == -1) {
            // No color given, take it from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = bodyTextColor;
        }
        shadedColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            shadedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream, and, for ringtones, the device has telephony. The
     * first check that fails shows its own toast. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone (type 1) needs it.
                        if ((hasTelephony()) || (soundType != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached; without it the call does nothing.
     */
    private void setTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * If the menu does not exist yet, progressWhenReady records the request for
     * onCreateOptionsMenu; once the spinner is set, the flag is false.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
        progressWhenReady = (refreshItem == null);
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    private int autoPlayTrack = -1;

    /**
     * Moves our cursor to the position. Then, when the adapter has an item there and the service
     * reference is set, it gives the service this playlist and sends a play intent with the index.
     * An unbound service is bound with the same intent; a bound one updates the display at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((clickItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateNowPlaying write the new track's title.
            trackTitle = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Sound types 1, 2 and 4 map to the ringtone, notification and alarm names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (typeName);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Gives the manager a playlist built from an expander with this screen's id, source, saved
     * shuffle mode and repeat OFF. It sends the four resource array ids and the file name, and
     * asks the manager to save after expanding. The spinner stays until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257483_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio257483/radio_playlist_1543";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist travels through the manager's static setCurrentPlaylist instead of an
        // intent extra.
        Radio257483_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resource arrays for the manager to expand
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257483_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257483_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257483_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257483_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257483_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    // Refreshes the recycler view list items
    private void refreshList() {
        // Returns early when the list view is not set up yet.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with the activity as its listeners and the radio row
        // layout; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio257483.this, Radio257483.this, Radio257483.this, playlist, R.layout.audio_list_row_radio257483));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start a pending autoplay if the service is ready
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistMatches))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistMatches))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sources in order: the saved PLAYLIST_MODE preference, our playlist, the service, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    /**
     * Scrolls to the index stored by saveListPosition in the activity's own preferences, or to the
     * top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state and current index are written alongside the scroll
                        // position, and commit writes them before returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to the JSON file; as with expansion, the
     * playlist goes through the manager's static slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.action.SAVE", null, this, Radio257483_PlaylistManager.class);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257483_playlist.json");
        Radio257483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file within the given age. The receiver adopts the list on
     * PLAYLIST_LOADED and falls back to expanding from resources on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.action.LOAD", null, this, Radio257483_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257483_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to our playlist, and stores its name under REPEAT_MODE.
     * The toast only appears for non-empty text, so menu selections that pass null show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastText) {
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

        if ((showToastText != null) && (showToastText.length() > 0)) {
            showToast(showToastText);
        }
    }

    /**
     * One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * One toast is reused, so repeated mode toggles replace its text instead of queuing new
     * toasts.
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
     * Writes the mode into our playlist and into the service's playlist, which may be different
     * objects, and saves its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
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

        if ((showToastText != null) && (showToastText.length() > 0)) {
            showToast(showToastText);
        }
    }

    /**
     * Before API 23 (M) the platform has no per-app write-settings grant, so the result there is
     * always true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(Radio257483.this)) {
                allowed = false;
            }
        }
        return (allowed);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the track position as its item id and the action as its group id: 6 for
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes these.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs both the flag and telephony, matching the check in setAsSound.
            if ((canSetRingtone) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Reads the group id as the action and the item id as the track position; an item id of -1 and
     * unknown groups go to the base class. Known groups report the item as handled even when their
     * guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Ringtone
                    if (canSetRingtone) {
                        // With write-settings granted, the request goes straight to the storage
                        // step. Otherwise the user is first sent to the system settings screen,
                        // and onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestSetSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }

                case 2: {
                    // Notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestSetSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }

                case 3: {
                    // Alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestSetSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }

                case 4: {
                    // Share
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String subtitle = getListeningToText(audioItem);
                                String titleText = (subtitle.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : subtitle;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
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
                    break;
                }

                case 6: {
                    // Retrieve the audio item metadata
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item must be stored before showDialog(3), since onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    // Download to the cache and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-stream items are downloaded; other items are
                        // ignored without a message.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            // When the download finishes, it fires a PendingIntent that plays this
                            // track in AudioService. That intent carries the playlist id, the
                            // manager's action prefix and a nested PendingIntent that reloads the
                            // saved JSON playlist.
                            int notificationId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257483_PlaylistManager.getActionPrefix());
                            String title = audioItem.title;
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio257483_PlaylistManager.createLoadIntent(this, "Radio257483_playlist.json");
                            // Fresh request codes from IdGenerator keep the system from returning
                            // an earlier PendingIntent with old extras, since extras are not part
                            // of a PendingIntent's identity.
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio257483.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Queue a download to the cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if ((cacheItem != null) && (cacheItem.isDownloadable()) && (!cacheItem.type.isLiveStream())) {
                            // Queues a plain download with no autoplay, through the bound service
                            // or a DOWNLOAD intent.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadDefault(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }

                // Both groups play the track at the position.
                case 14:
                case 15: {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId))) {
                        // Pause and stop act only when the service holds our list and this
                        // position is its current track, so the same entry on another row does
                        // nothing.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: {
                    // Stop
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case 18: {
                    // Remove from the cache, stopping playback first if it's the current track
                    if ((audioService != null) && (playlist != null)) {
                        boolean cacheUpdated = false;
                        // Playback is stopped first when the item is the current one. Its cached
                        // size is then set to 0, but only when the cache service is bound, and the
                        // list redraws only after such a change.
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            cacheUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            cacheUpdated = true;
                        }
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            // Deleting goes through the bound service when there is one, otherwise
                            // through a DELETE intent.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return (processed);
    }

    /**
     * Stores the request as pending and shows an explanation. OK opens the system write-settings
     * screen for this package with request code WRITE_SETTINGS_PERMISSION. Cancel, back, or any
     * other button drops the pending request.
     */
    private void requestWriteSettings(int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // The user has denied permission, so make sure we clean up.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the system settings page for this app
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    default: {
                        // The user has denied permission, so make sure we clean up.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The user has denied permission, so make sure we clean up.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        // Explain why we need to write system settings
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClick, onCancel);
    }

    /**
     * True when the URL is non-null and differs from the last failed stream URI. A URL that failed
     * stays blocked until another stream fails and replaces it, also across recreation through the
     * bundle.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if ((url != null) && (!url.equals(lastFailedStreamUri))) {
            newHtml = true;
        }
        return (newHtml);
    }

    /**
     * Ends the fetch state at once. Then, on the handler's thread, it swaps the progress dialog
     * for the info dialog, filled from the stream item and its metadata and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info fields from a stream item and its status page
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Fills the dialog fields for a stream: title, status lines and description.
        String shoutcastInfo;
        // Identity comparison: only null or the object returned by StreamMetadata.empty() counts
        // as having no data.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // With a song title, the dialog title becomes the station title, a blank line and
                // then the song, for example "Station", separator, separator, "Song".
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline depending on whether status is non-zero, then current
            // and unique listeners, peak, maximum and bitrate, each from its own string resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // The tag fields are blanked so onPrepareDialog hides those rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to onCancel.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setNegativeButton(android.R.string.cancel, onClick)
                        .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a manager that reports
     * PHONE_TYPE_NONE rules out phone ringtones.
     */
    private boolean hasTelephony() {
        boolean telephony = false;

        TelephonyManager manager = (TelephonyManager) Radio257483.this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            telephony = true;
        }

        return (telephony);
    }

    /**
     * Shows pause while playing and play otherwise. It counts as playing only when the service
     * holds our list, so playback of another list leaves play visible.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Does nothing unless the service holds our list. With a track, it writes the title only while
     * trackTitle is null, shows the position (-1 as 0:00), and starts the 1000 ms progress loop
     * while playing. Without a track it shows 0:00. The buttons then follow the service's playing
     * state.
     */
    void updateNowPlaying() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
                if ((audioService.isPlaying()) && (timeCurrent != null)) {
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * for the file at the cache service's path for that name. Static so the background task can
     * call it with its activity.
     */
    static private boolean isCachedFile(Radio257483 activity, String filename) {
        boolean cached = false;
        if ((activity.audioCacheService != null) && (filename != null) && (filename.length() > 0)) {
            File fileObj = new File(activity.audioCacheService.getItemPath(filename));
            cached = fileObj.exists();
        }
        return (cached);
    }

    // Hands the new playlist to the audio service, keeping the service's current track
    private static void syncServicePlaylist(final Radio257483 activity, final Playlist newPlaylist) {
        // The service keeps its list when it holds neither the new list nor one with equal
        // content. Otherwise the new list takes the service's playback state and, for equal
        // content, the service's current track, then replaces the service's list. When the service
        // has no list, the new list is set directly.
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // At the call sites the activity's playlist has already been replaced by
                // newPlaylist, so this tests whether the service holds the new list itself.
                boolean equalID = servicePlaylist.matches(activity.playlist);
                if (!equalID) {
                    boolean equalValues = servicePlaylist.isSameAs(newPlaylist);
                    if (!equalValues) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the service's
                    // current item. Otherwise the new list is searched for that item, first by
                    // equality, then by URI. If it moved from index 4 to index 6, index 6 becomes
                    // current; if it is not found, the new list's index is left alone.
                    if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem()))) {
                        // Track indices don't match, so set the index of the new list to the
                        // audio service's current track.
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen; local broadcasts are delivered on the
     * main thread, so each branch may touch views.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new list to the service is decided against the old playlist,
                // before it is replaced: only an empty service, or one holding the old list's
                // content, is updated.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257483_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Loaded lists always start with repeat OFF and the saved shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio257483.this, playlist);
                    refreshList();
                    // The adopted list is written straight back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A service paused on the new list restarts the blinking time label, as on
                    // connect.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built by expanding the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save, since expandPlaylist already asked the
                // manager to save after expanding; the spinner is hidden even when no playlist
                // came back.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257483_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio257483.this, playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws; only an
                    // expansion error changes the screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }

                        default: {
                            break;
                        }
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
     * Mirrors AudioService broadcasts in the controls, ignoring all of them while the service
     * holds some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState playbackState;
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // The current media playlist isn't ours so prevent any further processing
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // Every state change ends with the list redrawn so the row icons follow the state.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the seek bar and time and shows play. It stops blinking with
                    // the label left visible, and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the service's text and the pause button at once and resets
                    // the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows play and starts blinking the time label until another state
                    // stops it.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position reads as 0.
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message. A non-empty text arriving while the
                // service is stopped is blanked, unless the title already shows the no-track text.
                if ((trackTitle == null) || (trackTitle.length() == 0)){
                    trackTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        // Clear the title while stopped
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; without a message the title is
                // left as it is.
                String trackTitle = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the cache files
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist and bound services the task reads and whose list it redraws.
         */
        Radio257483 activity;

        /**
         * Walks the activity's list in the background and reports whether any cache entry changed.
         * With the audio service bound, it also updates play states; without it, only the
         * downloaded flags are checked. Cancellation is checked before each item.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean mediaPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service holds our list;
                    // otherwise a placeholder item stands in for it.
                    AudioItem currentItem = (mediaPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String key = trackItem.uri;
                            boolean current = (trackItem.isSameAs(currentItem));
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A flagged entry loses its flag when storage is unmounted or its
                                // file is gone. An unflagged DOWNLOADED entry is flagged when its
                                // file exists, and reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!(cacheAvailable && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading while connected, for
                                // downloadable non-stream items. A PLAYING or STREAMING mark on a
                                // track that is not current in the service becomes STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                                        activity.audioCacheService.downloadDefault(trackItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && ((!mediaPlaylist) || (!current))) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of our list becomes STREAMING or PLAYING,
                            // depending on how the service plays it, or PAUSED; a stopped service
                            // leaves it unchanged.
                            if ((mediaPlaylist) && (current)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String key = trackItem.uri;
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Without the service, only the flag rules apply: entries that
                                // already agree with their files are skipped, and any correction
                                // counts as a change.
                                if (cacheItem.flagged) {
                                    if (cacheAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return (changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list redraws only after a run that was not cancelled and changed something.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
