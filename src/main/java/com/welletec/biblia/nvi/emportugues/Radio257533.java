/*
 * Shows a fixed radio playlist as a scrolling list, with play, pause, stop, previous, next,
 * shuffle and repeat controls. Playback itself runs in AudioService, which the activity binds in
 * onStart and unbinds in onStop. The playlist is either built directly from resource arrays or
 * obtained from the Radio257533_PlaylistManager service. That service's LOAD, EXPAND and SAVE
 * replies come back as local broadcasts to PlaylistManagerReceiver, which passes them to the bound
 * service through updateAudioService. AudioServiceReceiver turns the service's state, position,
 * text and error broadcasts into changes to the title, time text, seek bar and play/pause buttons,
 * but only while the service is playing this same playlist. Long-pressing a row opens a context
 * menu for setting the track as a sound (after a write-settings and storage permission chain),
 * sharing, cache actions, or a track info dialog filled by background tasks.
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
 * The activity is its own click, row-click and row context-menu listener; refreshList passes it to
 * PlaylistAdapter in all three roles, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Radio257533 extends AndromoActivity implements
        View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The activity's playlist. When onServiceConnected finds that the service already holds the
     * same playlist, this field is switched to the service's own object, so later mode changes
     * through either reference reach both.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder's serviceRef, so it can be null even after binding. It is cleared in
     * onDestroy, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once the connection callback runs. serviceBinding is set as soon as
     * bindService is called. Together they keep onStart and playTrack from binding a second time
     * while a bind is already under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to AudioService. On connect it refreshes the controls, then decides whether to
     * adopt the service's playlist or hand it this one, and finally performs any auto-play request
     * that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service rather than the service itself, so get()
            // may return null. Every block below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Run first so the title, time and buttons reflect whatever the service is already
            // doing before the playlist hand-over below.
            updatePlaybackUi();

            // If the service is paused on this playlist, the time text starts blinking right away,
            // matching what the Paused broadcast does in AudioServiceReceiver.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // With both sides present there are two cases. If the service already has a non-empty
            // playlist that isSameAs this one, its instance replaces ours and the adapter is
            // pointed at it. If the service has no playlist or an empty one, it is given ours. A
            // different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 with autoplay turned off is written every time this
                        // activity hands a playlist to the service, in this callback, playTrack,
                        // onClick and the force actions.
                        audioService.playerType = (3);
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = (3);
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launching intent takes priority over the
                // general pending flag. Both are reset after use, so the auto-play happens at most
                // once per request.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    /**
     * Bound state of the cache service. Cache-dependent menu actions fall back to starting
     * AudioCacheService with an intent when cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect it selects the cache file the service works on, then asks it to load the
     * activity's own cache file if that file exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio257533_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache connection also drops playbackHelper, which is tied to that
            // connection.
            playbackHelper = null;
        }
    };
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheListener playbackHelper;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold the contents of the info dialog. They are written to the
     * saved-state bundle and read back in onCreate, so the dialog can be shown again with the same
     * text after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is currently being fetched, set while the wait dialog is up. onCreate
     * treats a restored value as an interrupted fetch and loads the playlist with a zero maximum
     * age.
     */
    AudioItem pendingTrack;
    /**
     * The fetch task in progress. It is cancelled by cancelling the wait dialog and in onDestroy,
     * and cleared by every completion callback.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewStatus treats a stream URI equal to this one as already seen, so onPrepareDialog shows
     * empty stream metadata instead of starting a new fetch. It is kept across recreation under
     * LAST_BAD_7_HTML_KEY.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the resource track list has to go through the playlist manager. In that case
     * onCreate and onRestart load or expand it through the service, and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu is built and when
     * needRefreshAction removed the item, so showRefreshAction defers in both cases.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it once
     * refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Permission request code and row index carried through the asynchronous permission dialogs;
     * -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Action of the intent used to bind AudioService in onStart.
     */
    public static final String ACTION_START = "com.welletec.biblia.nvi.emportugues.audio.action.START";
    /**
     * A single Toast reused by showToast, so rapid shuffle and repeat toggles replace the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced in applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch text colour.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver and cleared in onStop, so every
     * use has a branch for a null seek bar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Passed to StationNames.getName to build the share text when no track title is available; it
     * starts at -1.
     */
    int lastPlayingIndex = -1;
    private static boolean sEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatch;
    /**
     * These feature switches gate both the context-menu entries and their handlers in
     * onContextItemSelected. All start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on each blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Keys for the saved-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Sound kinds passed to SetRingtoneService as RINGTONE_TYPE and turned into display names by
     * getSoundTypeName, which rejects any other value.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Request codes 1 to 3 are used both for the storage permission request and for
     * pendingRequestCode. 50 identifies the return from the write-settings screen in
     * onActivityResult, so it must stay different from the other three.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Row to play as soon as both the playlist and the service are available, read from the
     * launching intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread. Task
     * callbacks use it to change dialogs and fields on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each tick shows or hides the time text according to blinkState and then flips it.
     * AudioServiceReceiver starts it on Paused and stops it, making the text visible again, on
     * Preparing, Playing and Stopped.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the seek bar and time text from the service position, and posts itself again after
     * 1000 ms for as long as the service reports playing. When playback ends it simply stops
     * rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Builds share text of the form "title (artist, album, year)", leaving out empty parts and
     * their commas. For a remote track it appends the URI, and the whole result is placed in the
     * listening_to string. Example: title "Song", no artist, album "LP", year "1999" gives "Song
     * (LP, 1999)" before wrapping.
     */
    private String buildTrackTitle(AudioItem track) {
        String format = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a track with just a title stays bare.
                if (showArtist || showAlbum || showYear) {
                    trackTitle += " (";

                    if (showArtist) {
                        trackTitle += artist;
                        if (showAlbum) trackTitle += ", " + album;
                        if (showYear) trackTitle += ", " + year;
                    } else if (showAlbum) {
                        trackTitle += album;

                        if (showYear) trackTitle += ", " + year;
                    } else if (showYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // A remote track gets its URI after a space, so the shared text carries a playable
                // link along with the name.
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += track.uri;
                }

                format = trackTitle;
            } else {
                // A track with no title falls back to its URI alone; with neither, format stays
                // empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    format = track.uri;
                }
            }
        }

        // The text is placed in listening_to in every case, including a null track or an empty
        // format.
        format = getString(R.string.listening_to, format);
        return format;
    }
    /**
     * Second step of setting a sound. It records the request first, because the dialog and
     * permission callbacks read the pending fields rather than the arguments. Without
     * WRITE_EXTERNAL_STORAGE it either explains and asks, or asks directly, and returns; the grant
     * then arrives in onRequestPermissionsResult. With the permission already held it applies the
     * sound at once and clears the pending state.
     */
    private void requestRingtonePermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due,
            // typically after an earlier refusal; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257533.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;

                                    default:
                                        // Any button other than OK, and a cancel via back or
                                        // outside tap, drops the pending request so a stale row
                                        // index is never used later.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

            return;
        }

        // Each request code maps to its sound type; an unknown code applies nothing but still
        // clears the pending state.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsSound(itemIndex, SOUND_TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                setAsSound(itemIndex, SOUND_TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                setAsSound(itemIndex, SOUND_TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Used as the id of the placeholder playlist in expandPlaylist and of the playlist built
     * directly in onCreate, so both paths produce playlists with the same id.
     */
    private static final String BASE_STREAM_PATH = "Radio257533/radio_playlist_1572";
    /**
     * File name under which the playlist manager loads and saves this activity's playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio257533_playlist.json";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Asks the playlist manager to load the saved playlist if it is no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expansion. onCreate passes 0 while info dialog state is being restored and 86,400,000 (24
     * hours) otherwise.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.action.LOAD", null, this, Radio257533_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Fills the info dialog for a live stream and shows it. The work is posted to mainHandler
     * because it may be reached from a background task callback. A null or empty metadata object
     * leaves only the track title. Otherwise the song title is appended under two line breaks, and
     * a five-line block of status, listeners, peak, maximum and bitrate is built.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    String shoutcastString;
                    // StreamMetadata.empty() is compared by reference, so only that exact instance
                    // counts as empty here.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = track.title;
                        shoutcastString = "";
                    } else {
                        String delimiter = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + delimiter + delimiter + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status selects the online text, and zero selects offline.
                        shoutcastString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter;

                        shoutcastString += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter;
                        shoutcastString += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter;
                        shoutcastString += getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter;
                        shoutcastString += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are cleared because stream metadata has none, so
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(track.uri);
                }
            });
        }
    }
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be the
     * same object. It stores the mode by enum name for getPlaybackMode and shows the toast only
     * when text is given. commit writes synchronously, so the mode is stored before the next read.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastString) {
        if (playlist != null) playlist.shuffleMode = newMode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = newMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) showToast(toastString);
    }
    /**
     * Same pattern as setPlaylistMode for repeat. The service is updated through its setter, the
     * local playlist directly, and the mode is stored by enum name under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastString) {
        if (audioService != null) audioService.setRepeatMode(newRepeatMode);
        if (playlist != null) playlist.repeatMode = newRepeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) showToast(toastString);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from API 23 (M); below that this returns
        // true without asking.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * True only for a non-null URL that differs from lastFailedStreamUri. A null URL gives false.
     */
    private boolean isNewStatus(String url) {
        boolean isNew = (url != null && !url.equals(lastFailedStreamUri));
        return isNew;
    }

    /**
     * OK and Cancel share one listener, so each handler tells them apart by the which argument.
     * Back or a tap outside goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener canceler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(canceler)
                .create().show();
    }

    /**
     * The pause button is shown only when playing and the service's playlist is this one;
     * otherwise play is shown. Exactly one of the two is visible whenever both views exist. Both
     * views are looked up lazily because the controls come from an inflated stub.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPauseButton = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of setting a sound on API 23 and above. It records the request and, after
     * confirmation, opens the system write-settings screen for this app. The return is handled in
     * onActivityResult under REQUEST_WRITE_SETTINGS, which continues to the storage permission
     * step. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A colour of -1 means "use the toolbar theme's primary colour"; any other value is used as
     * given. The secondary colour starts as the primary and is replaced with the theme's derived
     * value when a toolbar theme resolves. Play, pause and stop icons are tinted, and the title
     * and time texts coloured, with the primary colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme resolved, primaryColor keeps its previous value, which on the
            // first call is the field's initial value.
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Final step of setting a sound. The checks run in order: external storage mounted, playlist
     * present, index valid, not a live stream, and for ringtones a phone radio present. Each
     * failure shows a long toast and stops. On success SetRingtoneService is started with the
     * track, the playlist folder and the sound type; its outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem track = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
            if (track == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams have no fixed file to install, so they are refused for every sound
            // type.
            if (track.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only ringtones need telephony; notification and alarm sounds are still allowed on
            // devices without a phone radio.
            if (!hasTelephony() && (soundType == SOUND_TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared against
     * no_track by the Stopped handling.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) titleView.setText(text);
    }

    /**
     * The time view is found on first use and kept until the activity is recreated; the blinker
     * and progress runnable use the same field.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Makes trackIndex current and, if both the adapter item and the service exist, hands the
     * playlist to the service and starts it with the play action and TRACK_INDEX. With no service
     * or no item at that row nothing is sent, though the playlist's current index has already
     * moved. recyclerView must already be set, as onCreate does.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi, which only writes the title
            // when titleView is null, fetch the new now-playing text.
            titleView = null;

            // If not bound yet, binding is started with the same intent and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed here directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a sound type to its display name. Any value other than the three constants throws
     * IllegalArgumentException, so callers pass only those.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A placeholder
     * built by the expander (id, source, shuffle mode from preferences, repeat off, owning class)
     * is registered as the manager's current playlist first. The intent carries the resource ids
     * and file name and asks for a save after expanding. The refresh spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257533_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = BASE_STREAM_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        // Shuffle mode comes from getPlaybackMode, so a mode the user stored survives the rebuild,
        // while repeat is always reset to OFF.
        Playlist.ShuffleMode currentMode = getPlaybackMode();
        expander.shuffleMode = currentMode;

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257533_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257533_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257533_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257533_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257533_track_types);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. It then performs a waiting auto-play, but only when the service
     * is stopped, or paused on a different playlist. The condition groups as stopped || (paused &&
     * different). Example: service paused on this same playlist means no restart, while a stopped
     * service plays the requested row.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(Radio257533.this,
                    Radio257533.this, Radio257533.this, playlist, R.layout.audio_list_row_radio257533);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A specific row request is consumed here whether or not it played, so it cannot fire
            // again on a later refresh.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no auto-play requested there is nothing left to clear, so the method ends.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared for the shuffle and repeat modes. It is distinct from
     * getPreferences, the activity-private file used for the scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in priority order: stored preference, then the local playlist,
     * then the service, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode currentMode = null;

        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (savedMode != null) currentMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (currentMode == null) {
            if (playlist != null) currentMode = playlist.shuffleMode;
            else if (audioService != null) currentMode = audioService.getShuffleMode();
            else currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return currentMode;
    }

    /**
     * With nothing stored the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). When a playlist
     * exists it also stores its playback state name and current index. Nothing is written before
     * the layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's. Receivers and
     * controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reports true when TelephonyManager is unavailable; only an explicit PHONE_TYPE_NONE counts
     * as having no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, removed or shared storage all count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = true;

        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            mounted = false;
        }

        return mounted;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu has not been
     * built yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon, and any deferred spinner request
     * is dropped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. It sets the title only when no
     * title view is cached, and shows the current time or 0:00. While playing it schedules
     * progressRunnable to keep the time moving, and it always updates the play/pause buttons.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) setTitleText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000L);
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }
    /**
     * Ids for the legacy showDialog mechanism; CONTEXT_MENU_TRACK_INFO is a context-menu group id
     * and must not clash with the MENU_ constants.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Hands the current playlist to the playlist manager and asks it to save it under
     * PLAYLIST_FILENAME; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.action.SAVE", null, this, Radio257533_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio257533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void updateAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist is neither the one this activity had nor the same as
                // the new one, the method returns early and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept unless it is -1 or no longer points at the
                    // service's current item. In that case the item is looked up in the new list,
                    // first by identity and then by URI. Example: the service reports index 3, but
                    // the item there differs from what is playing; the playing item's position in
                    // the new list, or -1, is used instead.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied; otherwise the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a playlist, so rows can show
                // playing or paused on the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service adopts the new playlist here, including when it previously had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) return;
        playTrack(index);

        String event = getAnalyticsEventName();
        String name = getActivityTitleForAnalytics();

    }
    /**
     * Context-menu group ids. The group names the action, and the item id carries the row index,
     * which onContextItemSelected reads back.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_DO_SHARE = 4;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ADD_TO_CACHE = 12;
    private static final int MENU_CANCEL_CACHE = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_FROM_CACHE = 15;
    private static final int MENU_FORCE_PAUSE = 16;
    private static final int MENU_FORCE_STOP = 17;
    private static final int MENU_DO_FORCE_RELEASE = 18;
    private static final int MENU_DELETE_FILE = 19;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem track = playlist.getItem(index);

        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_DO_SHARE, index, 0, R.string.audio_context_menu_share);
        }


    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257533_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service on each press, so play always acts on this
                // activity's list and current row, or row 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = (3);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                String e = getAnalyticsEventName();
                String n = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist the move is sent to the service. Otherwise
            // only the local cursor moves and the rows are redrawn, so the next play starts from
            // the new row.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getPlaybackMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
            // playlist or mode as OFF.
            Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (currentRepeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled = false;

        if (trackIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The sound groups share one chain: write-settings access first (automatic below API
            // 23), then the storage permission, then setAsSound. Each step resumes the next from
            // its result callback.
            case MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }

                    handled = true;
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }

                    handled = true;
                }
                break;

            case MENU_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }

                    handled = true;
                }
                break;

            // Builds plain-text share content from the selected row. If the text is empty it falls
            // back to the station name, and the chooser starts only when the intent was built.
            case MENU_DO_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String listeningTo = buildTrackTitle(track);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, StationNames.getName(this, lastPlayingIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    handled = true;
                }
                break;

            // Only marks the track and opens the wait dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_TRACK_INFO_WAIT.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }

                handled = true;
                break;

            // Downloads a file track and plays it when done. The PLAY intent carries the row,
            // player type, playlist id, manager prefix and title, plus a PendingIntent to reload
            // the playlist first. Each PendingIntent gets a fresh IdGenerator request code,
            // because PendingIntents differing only in extras would otherwise be treated as the
            // same one.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257533_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio257533_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is asked directly. Otherwise AudioCacheService
                            // is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay; the break inside the bound branch leaves the
            // switch before the fallback startService.
            case MENU_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent serviceIntent;
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadDefault(track.uri);
                            break;
                        }
                        startService(serviceIntent);
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_CANCEL_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case MENU_PLAY_NOW:
            case MENU_PLAY_FROM_CACHE:
                playTrack(trackIndex);

                String e = getAnalyticsEventName();
                String n = getActivityTitleForAnalytics();

                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so long-pressing another row has no effect on playback.
            case MENU_FORCE_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case MENU_FORCE_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = (3);
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the current track it stops playback outright and resets the cached size to 0.
            // For any other row it only resets the size, and only if the cache service is bound.
            // Rows are redrawn whenever something changed.
            case MENU_DO_FORCE_RELEASE:
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = (3);
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (cacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setItemSize(uri, 0);
                        }

                        playlistChanged = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        cacheService.setItemSize(uri, 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Same bound-or-intent pattern as MENU_ADD_TO_CACHE, using the DELETE action.
            case MENU_DELETE_FILE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        Intent serviceIntent;
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                        } else {
                            cacheService.deleteItem(track.uri);
                            break;
                        }
                        startService(serviceIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257533_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) stub.setVisibility(View.GONE);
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

        // The list view is required and is used without a null check here and in refreshList and
        // playTrack.
        recyclerView = (RecyclerView) Radio257533.this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio257533.this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastFailedStreamUri = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            // A restored pendingTrack means a track info fetch was interrupted by recreation, so
            // the playlist below is loaded with maxAge 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored status text is shown at once, before the service connects and replaces
            // it.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto-play starts off on every creation; only the intent's explicit row index can
        // request playback here.
        autoPlayPending = false;

        if (!Radio257533_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257533_track_types, R.array.Radio257533_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 while the info dialog is being restored forces a fresh load;
                // otherwise a saved playlist up to 24 hours old is accepted.
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                // A non-expandable list is built directly from the four resource arrays, with the
                // same id, source and modes that expandPlaylist uses, and displayed without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio257533.this);
                expander.id = BASE_STREAM_PATH;
                expander = expander.withResources(this, R.array.Radio257533_track_files, R.array.Radio257533_track_titles,
                        R.array.Radio257533_track_descriptions, R.array.Radio257533_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                Playlist.ShuffleMode mode = getPlaybackMode();
                expander.shuffleMode = mode;

                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability while the manager is busy; after
            // recreation the restored values are kept, and the spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257533_track_types,
                        R.array.Radio257533_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio257533_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 selects the theme's toolbar colour until onToolbarSwatchReady supplies a swatch
        // colour.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Radio257533.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio257533.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(Radio257533.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad once the base activity signals a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        {
            audioService = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveScrollPosition();

                expandPlaylist();

                String event = getAnalyticsEventName();
                String name = getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is empty or equals
                // no_track, plus the URI of a remote current item. It falls back to the playlist's
                // current row, and finally to the station name. The service branch is chosen
                // whenever it has a track, even from another playlist.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildTrackTitle(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, lastPlayingIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;

    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        ScrollView scrollView;
        String text;
        View header;
        View line;
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The stored view is filled only while the dialog is meant to be showing.
                if (!showingTrackInfo || trackInfoView == null) return;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Artist, album, year, stream status and description each show their heading,
                // divider and text only when the value is non-empty, and hide all three otherwise.
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the dialog has laid out the
                            // new text; the restored offset would be lost if applied before
                            // layout.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_TRACK_INFO_WAIT:
                final AudioItem track = pendingTrack;
                // A wait dialog with no track, for example one restored by the system, is removed.
                // The removal is posted because the dialog is still being prepared.
                if (track == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        });
                    }
                    break;
                }

                // For a stream already marked by lastFailedStreamUri, empty metadata is shown at
                // once. Otherwise a StreamInfoTask fetches it, and a null result also leads to the
                // empty view.
                if (track.type.isLiveStream()) {
                    if (!isNewStatus(track.uri)) {
                        showTrackInfo(track, StreamMetadata.empty());
                        break;
                    }

                    pendingTrack = track;

                    trackInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                        public void onTrackInfo(final StreamMetadata streamInfo) {
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (streamInfo != null) {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(track, streamInfo);
                                        }
                                    });
                                }
                            } else {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(track, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                    });

                    // The task receives the stream URI as its only parameter.
                    trackInfoTask.execute(new String[]{track.uri});
                } else {
                    pendingTrack = track;

                    // Shared callback for file tracks. A result fills title (falling back to the
                    // track title), album, artist, year and description, clears the stream block
                    // and swaps the wait dialog for the info dialog. A null result only closes the
                    // wait dialog.
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(final TrackInfo metadataObject) {
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (metadataObject != null) {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            String title = metadataObject.title;
                                            String album = metadataObject.album;
                                            String artist = metadataObject.artist;
                                            String year = metadataObject.year;
                                            String description = track.description;

                                            trackInfoShoutcast = "";

                                            if (title != null && title.length() > 0) {
                                                trackInfoTitle = title;
                                            } else {
                                                trackInfoTitle = track.title;
                                            }

                                            trackInfoAlbum = (album != null) ? album : "";
                                            trackInfoArtist = (artist != null) ? artist : "";
                                            trackInfoYear = (year != null) ? year : "";
                                            trackInfoDescription = (description != null) ? description : "";

                                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            } else {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                                            showingTrackInfo = false;
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Bundled assets are opened through the asset manager, with the playlist
                    // folder prefixed when set. If opening fails, the task state is cleared and
                    // the wait dialog removed instead of waiting for a callback that will not
                    // come.
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fileUri = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT);

                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Non-asset tracks have their info read from the track URI by the remote
                        // task.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) setAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                break;
            }

            case REQUEST_NOTIFICATION: {
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) setAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_ALARM: {
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) setAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257533_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastFailedStreamUri);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read only while the dialog is showing. Otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null) {
                trackInfoScrollY = content.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(ACTION_START, null, this, AudioService.class);
            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Broadcasts from AudioService that AudioServiceReceiver turns into title, time, seek
            // bar and button changes.
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Playlist manager results for this activity, handled in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        {
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask = null;
            }
        }

        if (serviceBound) {
            // serviceBinding is cleared together with serviceBound, allowing onStart to bind
            // again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int selectedSwatch, int swatchTextColor) {
        if (selectedSwatch != -1) {
            toolbarSwatch = selectedSwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarSwatch);
        }

        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        {
            {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the stored shuffle mode, sync it into the service and redraw the list.
     * NOT_LOADED starts an expansion, and an ERROR_EXPANDING status only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or the same one, and then the service is given the new
                // instance explicitly.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                Playlist newPlaylist = Radio257533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playbackMode;
                    updateAudioService(playlist);
                    refreshList();
                    // A freshly loaded list is saved again right away; the expanded branch skips
                    // this because expansion already asked for a save.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (3);
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        // Same resume-blinking rule as in onServiceConnected for a service paused
                        // on this playlist.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                Playlist newPlaylist = Radio257533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playbackMode;
                    updateAudioService(playlist);
                    refreshList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (3);
                    }
                }

                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of every playlist row with the files on
     * disk and with the service's playback. owner must be set before execute, since nothing here
     * assigns it. The task returns a Boolean telling onPostExecute whether the rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257533 owner;

        protected final Object doInBackground(Object [] parms) {
            boolean stateChanged = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result is false.
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            } else {
                // Storage and connectivity are sampled once per pass, so all rows are judged
                // against the same conditions.
                boolean storageAvailable = isExternalStorageMounted();
                boolean startQueuedDownloads = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean thisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another playlist a placeholder item is compared instead of the service's
                    // item, so rows of this list are not treated as the playing track.
                    AudioItem currentTrack = (thisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = owner.playlist.size();

                    // The loop also ends early once the task is cancelled.
                    for (int n = 0; n < trackCount && !super.isCancelled(); n++) {
                        AudioItem track = owner.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isTrackNow = track.isSameAs(currentTrack);

                            if (owner.cacheService.isCached(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);

                                // A flagged entry whose file name is empty, or whose file is
                                // missing or unreadable because storage is unmounted, loses its
                                // flag.
                                if (item.flagged) {
                                    boolean isValid = false;

                                    if (storageAvailable && owner.cacheService != null && item.fileName != null) {
                                        if (item.fileName.length() > 0) {
                                            File file = new File(owner.cacheService.getItemPath(item.fileName));
                                            if (file.exists()) isValid = true;
                                        }
                                    }

                                    if (!isValid) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = false;

                                    if (storageAvailable && owner.cacheService != null && item.fileName != null) {
                                        if (item.fileName.length() > 0) {
                                            File file = new File(owner.cacheService.getItemPath(item.fileName));
                                            if (file.exists()) isValid = true;
                                        }
                                    }

                                    if (isValid) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    stateChanged = true;
                                }

                                // The state is read from the entry fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = item.state;

                                // Queued entries start downloading only when the network is up and
                                // the track is a downloadable non-live file. Otherwise an entry
                                // left as PLAYING or STREAMING that is not the current track of
                                // this playlist is set to STOPPED.
                                if (!startQueuedDownloads || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!thisPlaylist || !isTrackNow) {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            stateChanged = true;
                                        }
                                    }
                                } else if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    owner.cacheService.downloadDefault(track.uri);
                                }
                            }

                            // The track being played gets STREAMING or PLAYING from the service
                            // while it plays, and PAUSED while paused.
                            if (thisPlaylist && isTrackNow) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    stateChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {

                // Without the audio service only the file-validity checks run; playback states are
                // left as they are.
                int trackCount = owner.playlist.size();

                for (int n = 0; n < trackCount && !super.isCancelled(); n++) {
                    AudioItem track = owner.playlist.getItem(n);
                    if (track == null) continue;
                    String uri = track.uri;

                    if (owner.cacheService.isCached(uri)) {
                        CacheItem item = owner.cacheService.getItem(uri);

                        if (item.flagged) {
                            boolean isValid = false;

                            if (storageAvailable && owner.cacheService != null && item.fileName != null) {
                                if (item.fileName.length() > 0) {
                                    File file = new File(owner.cacheService.getItemPath(item.fileName));
                                    if (file.exists()) {
                                        isValid = true;
                                    }
                                }
                            }

                            if (!isValid) {
                                owner.cacheService.setItemFlag(uri, false);
                                stateChanged = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isValid = false;

                            if (storageAvailable && owner.cacheService != null && item.fileName != null) {
                                if (item.fileName.length() > 0) {
                                    File file = new File(owner.cacheService.getItemPath(item.fileName));
                                    if (file.exists()) {
                                        isValid = true;
                                    }
                                }
                            }

                            if (isValid) {
                                owner.cacheService.setItemFlag(uri, true);
                            } else {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            stateChanged = true;
                        }
                    }
                }

            }
            }

            return stateChanged;
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a pass that was not cancelled and changed at least one cache
         * record.
         */
        protected final void onPostExecute(Object result) {
            Boolean stateChanged = (Boolean) result;

            if (!super.isCancelled()) {
                if (stateChanged && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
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
     * Updates the controls from AudioService broadcasts and ignores all of them unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name and is turned back into
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows the play button and stops
                    // blinking. It clears the title unless it currently reads no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing refreshes everything from the service, which also restarts the
                    // one-second progress updates.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                }

                // Rows are redrawn after every state change so per-row playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, and TimeFormatter renders it
                    // the same way as the periodic updates.
                    int time = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title is not
                // no_track, the title is blanked, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTitleText(text);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

                // A service error message replaces the title text; a missing message leaves the
                // title unchanged.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

}
