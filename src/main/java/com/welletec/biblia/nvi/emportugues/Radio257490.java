/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * driven by a bound audio service and by local broadcasts from it and from a playlist manager
 * service. onCreate builds the playlist from resource arrays or asks the manager to load a JSON
 * file, whose result reaches PlaylistManagerReceiver and replaces the playlist field; onStart
 * binds the service and registers receivers, and onStop undoes both. On connection the activity
 * hands the service its playlist or adopts the service's equal one. Context menu entries fetch
 * track info into dialogs, drive cache downloads, or set a track as a system sound after
 * permission checks.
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

public class Radio257490 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The string value is
     * the only link between the save and restore sides, so each constant must be used on both.
     * KEY_LAST_BAD7_HTML carries lastFailedStreamUri and KEY_SHOWING_TRACK_INFO carries
     * showingTrackInfo.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * STATE_FROM_NOTIFICATION_KEY is read from the launching intent. The other three are keys in
     * the activity's own preferences, written by saveListPosition; of those, only the list index
     * is read back, by restoreListPosition, with a default of 0.
     */
    private static final String STATE_FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String STATE_LIST_INDEX_KEY = "listIndex";
    private static final String STATE_PLAYBACK_STATE_KEY = "playerState";
    private static final String STATE_TRACK_INDEX_KEY = "currentTrack";

    /**
     * KEY_GETTING_TRACK_INFO stores pendingTrack as a parcelable. A non-null value found in
     * onCreate counts as an info dialog in progress, which changes the max age passed to
     * loadPlaylistFile.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Stores refreshAnimating, so a spinner requested before the menu existed is started again
     * once the recreated activity builds its menu.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra giving a track index to play once the service and playlist are both ready; -1
     * or absent means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * These three values double as permission request codes and as the sound-type selectors that
     * setSoundWithPermission switches on. Because requestPermissions is called with the sound type
     * as its code, onRequestPermissionsResult can map each code back to a RingtoneManager type.
     * They must stay distinct from each other and from codes the base class handles in its own
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    private static boolean initialState = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch colour other than -1, applied as the background of the music controls
     * layout.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives
     * recreation. The receiver compares it with the no_track string to decide whether a stopped
     * player blanks the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; a disconnect leaves
     * it set and clears only serviceBound. Most methods treat null as not yet connected and do
     * nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheService is set only by cacheConnection. Where it is null, the download and delete
     * context actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for SHOW_TRACK_INFO; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved across recreation, restored by
     * a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Content of the info dialog. onPrepareDialog hides the heading, line and text of any row
     * whose string is null or empty, so an empty string here removes that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the waiting dialog is shown and cleared when a
     * result or failure arrives, or when the waiting dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch, cancelled in onDestroy and when the waiting dialog is cancelled;
     * callbacks clear it on completion.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml: a live stream whose uri equals this value skips the metadata fetch
     * and opens the dialog with empty metadata. Volatile because task callbacks may run off the
     * main thread.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when the resource arrays describe an expandable playlist. It selects loading from the
     * JSON file over building from resources, makes onStop save the playlist, and enables the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; cleared after
     * that single use and reset to false in onCreate.
     */
    private boolean playFirstOnLoad;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh action, or null before the menu exists or when needRefreshAction removed
     * it; the spinner helpers only touch it when non-null.
     */
    private MenuItem refreshItem;

    /**
     * Pending spinner request: set when a spinner is asked for before refreshItem exists, honoured
     * in onCreateOptionsMenu, and cleared once shown or stopped.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be visible; cleared by its OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheListener pendingRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index passed to StationNames.getName to build fallback share text when no track text could
     * be made.
     */
    int selectedIndex = -1;

    /**
     * Remember a sound request while a permission dialog or the settings screen is open; -1 means
     * nothing is pending, and every finishing path resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting values are replaced by applyColorTheme, which onCreate calls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested stops onStart and playTrackAt from issuing a second bind while one is
     * outstanding; onStop clears both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates the matching context menu entry in onCreateItemContextMenu and its handler
     * in onContextItemSelected; shareEnabled gates the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean trackShareEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Visibility the next blinker tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted by task callbacks run on the main thread,
     * where dialogs and fields can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK; consumed once by onServiceConnected or
     * refreshPlaylistView and then set back to -1 so a later reconnect does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds the bound audio service. On connection it refreshes the controls, starts the time
     * blink when paused on this playlist, reconciles which playlist instance the service uses, and
     * starts a requested track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance;
            // audioService can still be null afterwards, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // If the service is paused on this playlist, the blinker is started so the time
            // display blinks.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState pbState = audioService.getPlaybackState();
                if (pbState == AudioService.PlaybackState.Paused) {
                    markTimePaused();
                }
            }

            // Reconciles playlists: a service with no or an empty playlist takes this one, while a
            // service already holding an equal playlist keeps its instance, which the activity and
            // adapter then adopt so current index and playback state are shared. A different
            // non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 3 is set on the service wherever this activity hands it a playlist
                    // or issues a command for it.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A requested track wins over playFirstOnLoad; both are cleared afterwards.
                // Example: launched with AutoPlayTrack 2, the first connection plays index 2 and
                // later connections play nothing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is given its working file name and this activity's
            // own cache file through loadIfNotMissing; cacheBound mirrors the connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio257490_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingRequest is dropped with the connection.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, giving a blinking clock while
     * paused; markTimeActive stops it and forces the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and time text from the service position, then reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself after a pause or stop. A
     * position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Posting on the view ties the next tick to it; when isPlaying is false no
                    // tick is posted and updatePlaybackUi must start the loop again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. Title plus any of artist, album and year in parentheses, in
     * that order and comma separated; remote items add a space and their uri. Example: title
     * "Morning", artist "Choir", year "1999", no album gives "Morning (Choir, 1999)". A track
     * without a title uses only its uri, and a null item gives an empty body. The result is always
     * wrapped by the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The nested branches keep separators only between present parts, e.g. album and
                // year alone give "(Album, 1999)" with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String moreInfo = title + " (";
                    if (hasArtist) {
                        moreInfo += artist;
                        if (hasAlbum) {
                            moreInfo += ", " + album;
                            if (hasYear) {
                                moreInfo += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            moreInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        moreInfo += album;
                        if (hasYear) {
                            moreInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        moreInfo += year;
                    }
                    moreInfo += ")";
                    text = moreInfo;
                }
                else {
                    text = title;
                }
                // Only titled items get the uri suffix; the untitled branch below already uses the
                // uri as the whole text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Applied even to an empty body, so the returned string is never empty whenever the format
        // string has its own text.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The request code is the sound type chosen in setSoundWithPermission, so each case resumes
     * setAsSound with the stored track index when the first result is a grant. An empty grant
     * array, seen when the request is cancelled, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every code, including ones passed to the superclass, so a stale request
        // cannot be replayed later.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request first, since the permission dialogs answer asynchronously and
     * onRequestPermissionsResult needs the index. With storage write permission already granted,
     * the sound is set at once; otherwise either a rationale dialog or a direct permission request
     * is shown and this call returns with the request still pending.
     */
    private void setSoundWithPermission(final int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType is the request code here, which equals
                                // soundType unless another request replaced it while the rationale
                                // was open.
                                ActivityCompat.requestPermissions(Radio257490.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending values kept; they are cleared by the dialog's negative
                // button, its cancel, or onRequestPermissionsResult.
                return;
            }
            else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, soundType);
                return;
            }
        }
        // Any sound type other than the three constants does nothing, but the pending values are
        // still cleared.
        switch (soundType) {
            case RINGTONE_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Looks up the time view lazily because onStop drops some cached views; if the layout has no
     * such view the call silently does nothing.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup so the text is saved even when the title view
     * is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file. maxAge is in milliseconds;
     * callers pass 1000 * 60 * 60 * 24 = 86,400,000, one day, or 0. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.action.LOAD",
                null, this, Radio257490_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257490_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Acts only when the service is connected and playing this playlist. The title is refreshed
     * only while trackTitleView is null, which playTrackAt arranges by clearing it; the time shows
     * the position or 0:00, and the progress loop is started when the service is playing.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the one-second progress loop; with no time view found nothing is posted
                // and the loop stays idle.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Marks the index current in the playlist even when nothing can play. With an adapter item and
     * a connected service, the service takes the playlist and receives its play action with the
     * index through startService. If not yet bound, a bind is requested and onServiceConnected
     * later refreshes the UI; otherwise the UI is refreshed now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(intent);
            // Refresh title once service binds
            trackTitleView = null;
            // The intent is the play intent, reused only to name the service class for binding.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A playing service whose playlist is not this one still
     * shows play, so the user can start this playlist. Buttons missing from the layout are
     * skipped.
     */
    private void updatePlayControls(boolean playing) {
        if (playing) {
            // Only show pause if playing our playlist; otherwise show play for selection
            playing = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is placed with setCurrentPlaylist before the SAVE intent is sent, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.action.SAVE",
                null, this, Radio257490_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257490_playlist.json");
        Radio257490_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Completion callback of the stream metadata task. It clears the task and pending track, then
     * posts to the main handler to replace the waiting dialog with the info dialog. A song title
     * is appended after two line separators, e.g. "Radio" and "Hymn" give "Radio", a blank line,
     * then "Hymn"; the status line is online when metadata.status is non-zero, followed by
     * listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AudioDialogIds.WAITING_TRACK_INFO);
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity, so only that sentinel
                    // instance counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        int stringResId;
                        if (metadata.status != 0) {
                            stringResId = R.string.metadata_status_online;
                        }
                        else {
                            stringResId = R.string.metadata_status_offline;
                        }
                        shoutcast = getString(stringResId) + separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so rows left from an earlier track are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AudioDialogIds.SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null string that differs from lastFailedStreamUri.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastFailedStreamUri);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise true only when the
     * path given by getItemPath exists on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    // Moves the service's current track and state onto the given playlist when both hold the same files
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a connected service and a new playlist; the early return below leaves the
        // service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist already matches the activity's current playlist, its
                // index is left as is; otherwise it must be the same as the new playlist or
                // nothing changes.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // Recomputes the index when the service's stored index is -1 or points at a
                    // different item than the one actually playing. The playing item is found by
                    // identity first, then by uri. Example: the service plays the item at index 4
                    // of its copy, and the new list has that uri at index 2, so the new list
                    // becomes current at 2.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid in the new playlist leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied whenever the service had a playlist, so the new instance reports the
                // service's playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached only when the early return did not fire; the service then uses the new
            // instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops blinking and forces the time visible. Pausing starts the blinker.
     */
    private void markTimeActive() {
        // Without a time view the blinker is left running.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker whose runnable toggles the time view; markTimeActive is the only way this
     * file stops it.
     */
    private void markTimePaused() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar lazily, as onStop clears it, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Used when the system write-settings permission is missing. The request is stored, and OK
     * opens the system screen for this app's package with request code 50, which onActivityResult
     * checks; Cancel or dismissal clears the request.
     */
    private void requestWriteSettings(final int ringtoneType, int trackIndex) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a phone type of NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            telephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        boolean available = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            available = true;
        }
        return available;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index with an item, not a live stream,
     * and telephony when the type is a ringtone. Each failure shows a long toast and stops. On
     * success SetRingtoneService gets the item, the playlist folder and the type. Example: an
     * alarm sound on a device without telephony proceeds, while a ringtone there shows the on-wifi
     * message.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Telephony matters only for ringtones; notification and alarm sounds skip
                        // that check.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A value of -1 means derive the primary colour from the toolbar theme; if that theme
     * attribute is missing the previous primaryColor is kept. The secondary colour starts equal to
     * the primary and is derived from the theme when available. Play, pause and stop icons are
     * tinted and the title and time text coloured with the primary colour; views missing from the
     * layout are skipped.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument, as the
     * callers do with BUTTON_POSITIVE; back or outside-touch dismissal reaches only the cancel
     * listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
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
     * Settings.System.canWrite exists only from API 23; earlier versions grant the permission at
     * install time, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the animation starts once the menu is created
        if (refreshItem != null) {
            // Replacing the action view with the indeterminate progress layout shows the spinner;
            // the deferred request is then done.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restoring a null action view brings back the normal icon; the deferred request is cleared in
     * any case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll position. With a playlist and a connected service it starts a requested
     * track, or track 0 when playFirstOnLoad is set, only if the service is stopped or paused on
     * another playlist. Example: paused on this same playlist, nothing starts and the request is
     * discarded.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257490));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Start the requested track unless this playlist is already paused in the service
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-play request nothing further happens, and
                // playFirstOnLoad is left false.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Cleared once either request was handled.
            playFirstOnLoad = false;
        }
    }

    /**
     * Private preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to a label for toast text; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                final int ringtone = R.string.ringtone;
                return getString(ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                final int notification = R.string.notification_sound;
                return getString(notification);
            case RingtoneManager.TYPE_ALARM:
                final int alarm = R.string.alarm_sound;
                return getString(alarm);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist or is not connected, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name for valueOf to succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE"));
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and progress resets.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        markTimeActive();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is blanked except when it already shows the no_track message,
                    // which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        markTimeActive();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        markTimeActive();
                        break;
                    // Play is shown and the time blinks until the next state change.
                    case Paused:
                        updatePlayControls(false);
                        markTimePaused();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so rows reflect the playing track.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // Position arrives in the broadcast, defaulting to 0 when missing; the seek bar is
                // moved only when one is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title does not already show no_track. Example: after a stop,
                // late text from the previous track clears the title instead of showing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
     * Reacts to playlist manager results: a loaded or expanded playlist replaces the current one,
     * a failed load falls back to expanding, and the spinner stops on expansion success or an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // had no playlist or one equal to the old playlist.
                boolean playWhenReady = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF and shuffle comes from saved preferences, overriding
                // what the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257490_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back to the JSON file.
                    savePlaylist();
                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes controls, then restores the blink when the service is paused on
                    // this playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            markTimePaused();
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file, the playlist is rebuilt from resources, with a spinner
                // shown until PLAYLIST_EXPANDED or an error.
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is requested here, since expandPlaylist
                // asks the manager to save after expanding.
                boolean playWhenReady = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257490_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never outlives
                // the expansion.
                stopRefreshAnimation();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback state. owner must be set before execute. It returns true when
     * any entry changed, and onPostExecute then redraws the list on the main thread unless
     * cancelled. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio257490 owner;

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter<?> adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Storage and network state are read once per pass.
                boolean storageMounted = isExternalStorageMounted();
                boolean online = NetworkState.isConnected();
                String uri;
                CacheItem item;
                if (owner.audioService != null) {
                    boolean matches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist, so no row
                    // counts as the current track.
                    AudioItem audioItem = matches ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audio = owner.playlist.getItem(index);
                        if (audio != null) {
                            uri = audio.uri;
                            // True for the row matching the service's current item; always false
                            // when the service plays another playlist.
                            boolean isGettingStarted = audio.isSameAs(audioItem);
                            if (owner.cacheService.isCached(uri)) {
                                item = owner.cacheService.getItem(uri);
                                // A kept entry keeps its flag only while storage is mounted with its file
                                // present. A downloaded entry gains the flag under the same
                                // condition and otherwise drops back to NONE.
                                if (item.flagged) {
                                    if (!(storageMounted && owner.cachedFileExists(item.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && owner.cachedFileExists(item.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;

                                // Queued entries start a download only while online, and only for
                                // downloadable items that are not live streams.
                                if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        owner.cacheService.downloadDefault(audio.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!matches || !isGettingStarted)) {
                                    // The user must have stopped the audio so that the item player
                                    // is no longer active
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves that row's status
                            // unchanged.
                            if (matches && isGettingStarted) {
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag and downloaded checks run; entries in any
                    // other state are skipped.
                    int itemCount = owner.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audio = owner.playlist.getItem(index);
                        if (audio != null) {
                            uri = audio.uri;
                            if (owner.cacheService.isCached(uri)) {
                                item = owner.cacheService.getItem(uri);
                                if (item.flagged) {
                                    if (storageMounted && owner.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && owner.cachedFileExists(item.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog; they must not clash with ids the superclass handles.
     */
    class AudioDialogIds {
        static final int SHOW_TRACK_INFO = 2;
        static final int WAITING_TRACK_INFO = 3;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, and unregisters every receiver. onStart redoes the binding and
     * registration.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if we expanded it
        if (playlistExpandable && !Radio257490_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped so later lookups find them afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch so its callback cannot post dialog work to a finished
     * activity; audioService is cleared before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, which creates the service if needed; binding does not
        // deliver the START action to the service's start handling. The flag keeps a second
        // onStart from binding while this bind is outstanding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
        // this process arrive; each is created only when the previous one was unregistered by
        // onStop.
        if (audioReceiver == null) {
            IntentFilter intf = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intf);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intf = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intf.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intf);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intf = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intf.addAction("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.broadcast.ERROR");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio257490.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intf);
            }
        }
        // Has effect only when audioService is already set from an earlier connection; on a first
        // start the connection callback refreshes the UI instead.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position is saved every time the activity leaves the foreground, so
        // restoreListPosition finds it after any return.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the views must be found before the playlist view is refreshed.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257490_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With the id set to View.NO_ID the inflated controls keep the ids from their own
            // layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes clicks to onClick; a control absent from the layout is skipped.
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

        // The RecyclerView is required here; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingInfo;
        // Restores the info dialog state, spinner request, refresh flag and expandability. A saved
        // pending track counts as an info dialog in progress.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastFailedStreamUri = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored title is pushed to the view at once, since no broadcast may arrive to
            // set it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields -1, meaning no track is requested.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(STATE_FROM_NOTIFICATION_KEY, false);
        }
        playFirstOnLoad = false;
        // Only when the manager is idle does this activity choose a source: expandable playlists
        // are loaded from the JSON file, others are built synchronously from the resource arrays.
        // While the manager is loading or expanding, its pending broadcast will deliver the
        // playlist, so only flags and the spinner are restored.
        if (!Radio257490_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257490_track_types, R.array.Radio257490_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day limit of 86,400,000 ms applies normally; 0 is passed when an info
                // dialog is showing or being fetched.
                loadPlaylistFile(!showingTrackInfo && !showingInfo ? 1000L * 60 * 60 * 24 : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so playlists built either way compare as
                // the same list.
                expander.id = "Radio257490/radio_playlist_1548";
                Playlist.PlaylistExpander configured = expander.withResources(
                        this,
                        R.array.Radio257490_track_files,
                        R.array.Radio257490_track_titles,
                        R.array.Radio257490_track_descriptions,
                        R.array.Radio257490_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getPlaylistMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation these flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257490_track_types, R.array.Radio257490_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257490_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // Track initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    /**
     * SHOW_TRACK_INFO inflates the info layout once into trackInfoView, and closing it either way
     * clears showingTrackInfo. WAITING_TRACK_INFO is an indeterminate progress dialog whose
     * cancellation cancels the fetch and removes the dialog, so the next show creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            case AudioDialogIds.SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                ret = new AlertDialog.Builder(this)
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
            case AudioDialogIds.WAITING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(AudioDialogIds.WAITING_TRACK_INFO);
                        }
                    }
                });
                ret = progress;
                break;
            default:
                ret = super.onCreateDialog(id);
                break;
        }
        return (ret);
    }

    /**
     * Runs before each display of a managed dialog. For the info dialog it fills the title,
     * falling back to track_has_no_title, and shows or hides each row depending on its string. For
     * the waiting dialog it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AudioDialogIds.SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoText != null) {
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    infoText.setText(title);
                }

                View infoLine = trackInfoView.findViewById(R.id.artist_heading);
                View infoRow = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                    if (infoRow != null) infoRow.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoLine != null) infoLine.setVisibility(View.GONE);
                    if (infoRow != null) infoRow.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                infoLine = trackInfoView.findViewById(R.id.album_heading);
                infoRow = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                    if (infoRow != null) infoRow.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoLine != null) infoLine.setVisibility(View.GONE);
                    if (infoRow != null) infoRow.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                infoLine = trackInfoView.findViewById(R.id.year_heading);
                infoRow = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                    if (infoRow != null) infoRow.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoLine != null) infoLine.setVisibility(View.GONE);
                    if (infoRow != null) infoRow.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                infoLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoRow = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                    if (infoRow != null) infoRow.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoLine != null) infoLine.setVisibility(View.GONE);
                    if (infoRow != null) infoRow.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                infoLine = trackInfoView.findViewById(R.id.description_heading);
                infoRow = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                    if (infoRow != null) infoRow.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the restored text has been laid
                        // out; scrolling earlier would have no content height to move through.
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
                }
                else {
                    if (infoLine != null) infoLine.setVisibility(View.GONE);
                    if (infoRow != null) infoRow.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == AudioDialogIds.WAITING_TRACK_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams fetch stream metadata; other items read tag fields from an asset or
                // a remote file.
                if (item.type.isLiveStream()) {
                    // Stream metadata is fetched only when the uri differs from lastFailedStreamUri;
                    // otherwise the dialog opens with empty metadata.
                    if (hasNewHtml(item.uri)) {
                        pendingTrack = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // The task reports through showTrackInfo, which runs on the handler.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist,
                                                final String year) {
                            // Title and description come from the item and album, artist and year
                            // from the task; the dialog change is posted so it runs on the main
                            // thread.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(AudioDialogIds.WAITING_TRACK_INFO);
                                        Radio257490.this.trackInfoTitle = item.title;
                                        Radio257490.this.trackInfoAlbum = album;
                                        Radio257490.this.trackInfoArtist = artist;
                                        Radio257490.this.trackInfoYear = year;
                                        Radio257490.this.trackInfoShoutcast = "";
                                        Radio257490.this.trackInfoDescription = item.description;
                                        Radio257490.this.trackInfoScrollY = 0;
                                        Radio257490.this.showingTrackInfo = true;
                                        Radio257490.this.showDialog(AudioDialogIds.SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(AudioDialogIds.WAITING_TRACK_INFO);
                                        Radio257490.this.trackInfoTitle = item.title;
                                        Radio257490.this.trackInfoAlbum = "";
                                        Radio257490.this.trackInfoArtist = "";
                                        Radio257490.this.trackInfoYear = "";
                                        Radio257490.this.trackInfoShoutcast = "";
                                        Radio257490.this.trackInfoDescription = item.description;
                                        Radio257490.this.trackInfoScrollY = 0;
                                        Radio257490.this.showingTrackInfo = true;
                                        Radio257490.this.showDialog(AudioDialogIds.SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(AudioDialogIds.WAITING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * pendingTrack is saved only while a fetch runs; the scroll offset is read from the dialog
     * only while it is shown, otherwise the field keeps its last value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastFailedStreamUri);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable playlists. An EXPANDED status triggers a fresh expansion,
        // while SAVED reloads the file with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257490_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * The share action is shown always or removed, and the refresh action is kept only when
     * needRefreshAction is set. A spinner requested before the menu existed starts here, now that
     * refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The scroll position is saved first, because the expanded playlist replaces the list
            // and restoreListPosition then scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                {
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                isHandled = true;
                break;
            // Repeat entries apply only with a playlist and pass no toast text, so no toast
            // appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.share: {
                // Share text comes, in order, from the service's now-playing text, unless it is
                // no_track, plus a remote item's uri; otherwise from the playlist's current item;
                // and as a last resort from the station name for selectedIndex.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        String notPlaying = getString(R.string.no_track);
                        if (!nowPlayingText.equals(notPlaying)) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
            }
            // Shuffle entries update state but are not marked handled, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items use the track index as their item id and the action as their group,
        // matching what onCreateItemContextMenu adds.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();
            // Track info group
            if (group == 6) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrack = trackItem;
                        showDialog(AudioDialogIds.WAITING_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (group) {
                case 1:
                    // Sound groups first need the system write-settings permission, then storage
                    // permission through setSoundWithPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (trackShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads the track and plays it when done: the cache service
                            // receives a PendingIntent for a PLAY intent to AudioService with the
                            // track index, playlist id, manager prefix, title and a nested
                            // PendingIntent that reloads the playlist file. Fresh request codes
                            // from IdGenerator keep these PendingIntents from matching and
                            // replacing earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257490_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257490_PlaylistManager.createLoadIntent(this, "Radio257490_playlist.json");
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download without autoplay, directly when the cache service is bound
                            // or through an intent otherwise.
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Stops playback when the row is the current track, and in either case
                        // sets the cached item size to 0 through the cache service; the list is
                        // redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; known groups report the item as
                    // handled.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and starts its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String action = audioService.getPlayAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise only
                // the playlist's current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved mode and shows a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // If now sequential, then set shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // If shuffle mode is on, then turn it off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Current repeat mode of the playlist, OFF without one
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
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

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int selectedColor) {
        // A swatch of -1 leaves the controls background unchanged; the selected colour is passed
        // on, where -1 makes applyColorTheme fall back to the toolbar theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorTheme(selectedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Items are added with the track index as item id and group codes that
        // onContextItemSelected switches on. A null item gets a generic header and no info entry;
        // the ringtone entry also needs telephony, matching the check in setAsSound.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                final int infoResId = R.string.audio_context_menu_track_info;
                int infoItemId = index;
                menu.add(6, infoItemId, 0, infoResId);
            } else {
                final int titleId = R.string.audio_context_menu_title;
                menu.setHeaderTitle(titleId);
            }

            if (ringtoneEnabled && hasTelephony()) {
                final int ringtoneResId = R.string.audio_context_menu_ringtone;
                menu.add(1, index, 0, ringtoneResId);
            }
            if (notificationEnabled) {
                final int notificationResId = R.string.audio_context_menu_notification_sound;
                menu.add(2, index, 0, notificationResId);
            }
            if (alarmEnabled) {
                final int alarmResId = R.string.audio_context_menu_alarm_sound;
                menu.add(3, index, 0, alarmResId);
            }
            if (trackShareEnabled) {
                final int shareResId = R.string.audio_context_menu_share;
                menu.add(4, index, 0, shareResId);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257490_activity_title);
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
        // Asks the shared static checker whether a parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A mode name missing from PLAYLIST_MODE falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL; a stored name must match a ShuffleMode constant for valueOf to
     * succeed.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Saved shuffle mode; the fallbacks apply only without one
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int lastPosition = prefs.getInt(STATE_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }
    }

    private static String getEventPrefix() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, together with
            // the playback state name and current index; commit writes synchronously before
            // onPause returns.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYBACK_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(STATE_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used throughout: true only when the service is connected and its playlist is the same
     * as this activity's, so receivers and controls ignore another screen's playback.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A default playlist with the same id and modes is placed as the manager's current
     * playlist first; the result returns as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257490.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257490_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257490/radio_playlist_1548";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist defaultPlaylist = expander.build();

        Radio257490_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257490_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257490_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257490_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257490_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257490_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Applies the mode to the service and the playlist when present and persists it under
     * REPEAT_MODE; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be different
     * instances, and persists it under PLAYLIST_MODE, the key getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout used in onCreate.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

}
