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

public class Radio257465 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sInitialized = true;

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * Obtained in onCreate; every receiver below is registered through it in onStart and
     * unregistered through it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null just while registered, and onStart checks for null so a
     * second onStart does not register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shared across instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when it is not -1.
     */
    private int swatchColor;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; onStop unbinds without
     * clearing it, so most callers null-check it rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * choose between binding and a plain UI refresh.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared in onStop, so onStart does not request a second
     * bind while one is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Item whose track info is being fetched; onSaveInstanceState stores it as a parcelable so a
     * recreated activity knows a fetch was under way, and showTrackInfo, onDestroy and the
     * progress dialog's cancel handler clear it.
     */
    AudioItem pendingItem;


    /**
     * Name of the saved playlist file handed to the manager service for both loading and saving.
     */
    private static final String PLAYLIST_FILENAME = "Radio257465_playlist.json";

    /**
     * Playlist shown by the adapter; it is replaced when the manager broadcasts a loaded or
     * expanded list, and onServiceConnected swaps in the service's own instance when the two are
     * the same list.
     */
    private Playlist playlist;
    /**
     * Whether the track resources must be expanded by the manager service; it decides between
     * loading and building in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * URI of the last stream whose metadata lookup returned null, checked by hasNewHtml so that
     * stream is not queried again; it is kept across recreation in the instance state.
     */
    volatile String lastFailedStreamUri;

    private boolean retaining;
    /**
     * When true, track 0 is played once both the service and the playlist are available; onCreate
     * resets it to false and the auto-play code clears it after use.
     */
    private boolean autoPlayFirst;

    /**
     * Keys in the activity's own preferences written by saveScrollPosition; restoreScrollPosition
     * reads back the list index.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";


    private View trackInfoView;
    /**
     * True while the track info dialog is up; it is saved so a recreated activity can restore the
     * dialog's state, and it makes onCreate load the playlist with an age limit of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog contents; showTrackInfo fills them, onCreate restores
     * them from the bundle, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Fetch currently running for the progress dialog; cancelled by that dialog's cancel handler
     * or by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private CacheListener activeDialog;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Passed to StationNames.getName to build the fallback share text when no track description is
     * available; it starts at -1.
     */
    int selectedIndex = -1;

    /**
     * Sound action waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track it
     * applies to; -1 means nothing is pending, and the permission handlers reset both to -1 once
     * the request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * shown toast rather than queuing another one.
     */
    private Toast toast = null;


    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Initial colors that applyThemeColor, which onCreate calls, replaces when a color is given or
     * the toolbar theme resolves.
     */
    private int themeColor = -536870913;
    private int blendedThemeColor = -536870913;


    /**
     * Each flag gates one context menu entry in onCreateItemContextMenu and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;


    /**
     * shareEnabled gates the context menu share entry; shareMenuVisible decides whether the
     * options menu keeps the share action.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu dropped it;
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the dialog code use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over autoPlayFirst and is reset to -1 after being acted on.
     */
    private int autoPlayTrack = -1;


    /**
     * On connection it stores the service, refreshes the now-playing views and restarts the pause
     * blink, then reconciles playlists: a service with no list receives this one, and a service
     * holding the same list supplies its own instance so both sides share the current index and
     * state. A pending auto-play runs last, once the service has the list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose reference holds an AudioService, or the
            // cast throws; the reference may yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                // A paused playback of this list restarts the blinking time label, matching the
                // Paused case in AudioServiceReceiver.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();
                // A missing or empty service list receives this playlist, with auto-play turned
                // off so the hand-over alone does not start playback.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // Service has no playlist, so set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    // Adopting the service's instance keeps the activity's current index and
                    // playback state identical to the service's, and the adapter is pointed at the
                    // same object.
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // The index from the intent wins over autoPlayFirst, and both are cleared so a
                // later reconnection does not restart the track.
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
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Applies the audio service's broadcasts to the controls, ignoring all of them while the
     * service is playing some other playlist so another screen's playback does not alter this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                case Stopped:
                    // onStop clears seekBar, so it is looked up again here; the layout may have no
                    // seek bar, hence the second check.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);


                    // Stopping the blink forces the label visible, otherwise it could stay hidden
                    // at the off phase of the blink.
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is cleared on stop unless it currently shows the no-track text,
                    // which is left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;

                default:
                    break;
                }

                // Rows are rebound so their indicators follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is a position in milliseconds; the seek bar shows it as progress
                    // and the label shows it formatted, with the label alone updated when there is
                    // no seek bar.
                    final int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message; a real text that arrives while the
                // service is stopped blanks the title, unless the title already shows the no-track
                // message.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the track title; a broadcast without a message
                // leaves the title alone.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            final String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully
            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }


    /**
     * Handles results from the playlist manager service: a loaded or expanded list becomes the
     * activity's playlist with repeat off and the resolved shuffle mode, is attached to the
     * service and shown; a failed load starts an expansion; an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list against the list the activity held before this broadcast.
                boolean playNow = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode is set to OFF here regardless of the REPEAT_MODE preference that
                // setRepeatMode writes.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                // The manager exposes the resulting list through a static accessor rather than the
                // intent, so null means no list is available.
                Playlist newPlaylist = Radio257465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current index when the service holds the same list; the
                    // playNow branch below hands the list over again even if this call returned
                    // early.
                    attachPlaylistToService(playlist);

                    refreshList();

                    // The loaded list is written back through the manager, with this instance
                    // published as its current list.
                    savePlaylist();


                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // updateNowPlaying does not restart the blink, so a paused playback of this
                    // list needs it here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we failed to load the playlist file, just expand the list
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Same hand-over as for a loaded list, but without the save, since the expansion
                // request already asks the manager to save after expanding.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist newPlaylist = Radio257465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden once expansion finishes, whether or not a list came back.
                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // Enum.valueOf throws if the status extra is not a PlaylistStatus constant
                    // name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorText);
                    switch (errorStatus) {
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
     * Gives newPlaylist to the service while preserving what the service is playing. If the
     * service's old list does not match the activity's playlist and is not the same list as
     * newPlaylist, it returns without handing anything over. Otherwise the current index is
     * carried across: the old list's index is kept when it still points at the service's current
     * item, else the item is searched for in newPlaylist by reference and then by URI. For
     * example, if the service plays an item at index 5 of newPlaylist while the old index points
     * elsewhere, newPlaylist's index becomes 5.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.ensureInitialized();
            if (!oldPlaylist.matches(playlist)) {
                if (!oldPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int index = oldPlaylist.getCurrentIndex();
                // An index of -1, or one whose item differs from the service's current item,
                // cannot be carried over and is recomputed.
                if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                    // The index kept by the old playlist does not match the playing item, so look the item up.
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        index = newPlaylist.indexOf(nowPlayingItem);
                        if (index == -1) {
                            // Not found by reference, try matching by path.
                            index = newPlaylist.indexOfUri(nowPlayingItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index not found in the new list leaves the new list's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state so rows render the real state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }


    /**
     * Resolves the shuffle mode in order of precedence: the PLAYLIST_MODE preference, then the
     * current playlist, then the service, then SEQUENTIAL. For example, a stored "SHUFFLE" returns
     * SHUFFLE even if the playlist is sequential. valueOf throws if the stored string is not a
     * ShuffleMode constant name.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    /**
     * A named preferences file, unlike getPreferences used for the scroll position, so the shuffle
     * and repeat settings are stored under a name that is not tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Asks the manager service to read the saved playlist file, passing the age limit in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.action.LOAD", null, this, Radio257465_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * The playlist is published as the manager's current list before the service starts, so the
     * save works on this instance; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.action.SAVE", null, this, Radio257465_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio257465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Builds an empty playlist carrying the id, source, modes and owner class, publishes it as the
     * manager's current list, and asks the manager to fill it from the four track resource arrays
     * and save it afterwards. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257465_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257465/radio_playlist_1530";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio257465_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257465_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257465_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257465_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257465_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }


    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll row, then runs any pending auto-play. For example, with
     * autoPlayTrack 3, the track plays if the service is stopped, or if it is paused on a
     * different list; while it is playing nothing starts, but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257465);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both the list and the service; without them the pending values stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist newPlaylist = audioService.getPlaylist();
                boolean playNow = playlist.isSameAs(newPlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !playNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                final Playlist newPlaylist = audioService.getPlaylist();
                boolean playNow = playlist.isSameAs(newPlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playNow) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }


    /**
     * Stores the first fully visible row, plus the playlist's state and current index, in the
     * activity's preferences. With no fully visible row (for example an empty list), -1 is stored
     * as 0 so the later scrollToPosition gets a valid position.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    /**
     * True for a non-null URI that differs from the last stream whose lookup failed. For example,
     * if the last failure was URI u, asking again for u returns false and the dialog opens with
     * empty metadata instead of a new lookup.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastFailedStreamUri);
    }


    /**
     * Receives the fetch result, clears the pending task and item, and on the main thread swaps
     * the progress dialog for the track info dialog. Stream metadata adds the song title under the
     * item title and a block of status, listener and bitrate lines; artist, album and year are
     * left empty and the dialog opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extraText = "";
                    String newLine = System.getProperty("line.separator");
                    // The check against StreamMetadata.empty() is by reference, and it catches the
                    // value passed in for streams whose earlier lookup failed.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // For example, item title "Station" and song title "Hymn" give
                            // "Station", a blank line, then "Hymn".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the listener, peak, max and
                        // bitrate values are formatted into their string resources in that order.
                        extraText = getString(
                            metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = extraText;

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
     * Saves what onCreate needs to resume: the item whose info is being fetched, the last failed
     * stream, the dialog flag and its contents, the spinner and refresh flags, the expandable flag
     * and the status text. The scroll offset is read from the live dialog view, and only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Reconciles the cache service's records for the playlist's items with the files on storage
     * and the audio service's state, off the main thread. It returns whether any record changed so
     * onPostExecute can refresh the list. The radio field must be assigned before execute, since
     * the task reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio257465 radio;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Nothing is checked unless both the playlist and the cache service exist.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Storage and connectivity are sampled once per run, not per item.
                boolean storageMounted = isExternalStorageMounted();
                boolean allowDownloads = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used for
                    // comparison instead of its current item.
                    boolean sameList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem nowPlayingItem = sameList ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                            if (radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // A local entry keeps its flag only while storage is mounted
                                // and its file still exists. A missing path, an empty path or
                                // unmounted storage clears the flag.
                                if (cacheItem.flagged) {
                                    boolean foundIt = storageMounted && radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!foundIt) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean uploaded = storageMounted && radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (uploaded) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while connected, and live
                                // streams or non-downloadable items are left queued.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record marked playing or streaming that is not the
                                    // service's current item is reset to STOPPED.
                                    if (!sameList || !isNowPlaying) {
                                        // Marked as playing but not the current item of the service's list
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched in any other
                            // state.
                            if (sameList && isNowPlaying) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; download and playback
                    // states are left as they are.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean foundIt = storageMounted && radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!foundIt) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean uploaded = storageMounted && radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (uploaded) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                // Playlist loaded, but no cache service
                AudioCacheService svc = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the UI alone, since onStop cancels it when the activity
            // leaves the screen.
            if (isCancelled()) {
                return;
            }

            if (changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Stores the cache service when it connects and configures it with two file names:
     * audio_cache.dat as the current file, then the Radio257465_cache.dat load. Disconnection
     * clears the bound flag and activeDialog.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257465_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            activeDialog = null;
        }
    };


    /**
     * Toggles the time label between visible and invisible on each run, giving the blinking paused
     * indicator; the service receiver starts it on Paused and stops it, with the label made
     * visible, on the other states.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (currentTimeView != null) {
                                                    currentTimeView.setVisibility(
                                                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                    blinkVisible = !blinkVisible;
                                                }
                                            }
                                        }
    );
    private boolean blinkVisible;


    /**
     * Shows pause instead of play only when the caller reports playing and the service is playing
     * this playlist; otherwise play is shown. The buttons are looked up lazily because the views
     * may not exist yet.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Polls the service position and shows it on the seek bar and the time label, then reschedules
     * itself one second later while the service is playing, so the loop ends on its own once
     * playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int millisecs = audioService.getPosition();
                if (millisecs != -1) {
                    seekBar.setProgress(millisecs);
                    setCurrentTimeText(TimeFormatter.format(millisecs));
                } else {
                    // Can't get the current position. Just show the SeekBar
                    // position and a placeholder for the "current time" TextView.
                    seekBar.setProgress(millisecs);
                    setCurrentTimeText("0:00");
                }
                // Update in a second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int millisecs = audioService.getPosition();
                if (millisecs != -1) {
                    setCurrentTimeText(TimeFormatter.format(millisecs));
                } else {
                    // Can't get the current position. Just show a placeholder
                    // for the "current time" TextView.
                    setCurrentTimeText("0:00");
                }
                // Update in a second
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };


    /**
     * True only when the service is connected, a playlist exists, and the service's list is the
     * same as this one; the receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257465_activity_title);
    }


    /**
     * Class names of the possible parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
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
    protected void onUserLeaveHint() {

    }


    /**
     * Lower-cases "Radio", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Inflates the radio controls, wires the buttons and the list, restores saved state, and
     * obtains the playlist: it waits when the manager is already loading or expanding, asks it to
     * load when the tracks are expandable, or builds the list directly from resources otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257465_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(-1), which is View.NO_ID, lets the inflated controls keep the id
            // declared in their own layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons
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

        // The layout must contain the recycler view; the calls below would throw otherwise.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startProgressBar = false;
        // A saved pending item means a track info fetch was under way, which later sets the
        // playlist load's age limit to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startProgressBar = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Recorded for the auto-play done in onServiceConnected or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is busy no new request is made; the expandable flag is computed only
        // on a fresh start, since a restored bundle already holds it, and the spinner is shown if
        // an expansion is running.
        if (Radio257465_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio257465_track_types, R.array.Radio257465_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257465_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio257465_track_types, R.array.Radio257465_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh start without the info dialog or a pending fetch gets 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, one day; otherwise the limit is 0.
                long maxAgeMillis = !showingTrackInfo && !startProgressBar ? 24 * 60 * 60 * 1000 : 0;

                loadPlaylist(maxAgeMillis);
            } else {
                // Tracks that need no expansion are built synchronously from the resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257465/radio_playlist_1530";
                expander = expander.withResources(
                    this, R.array.Radio257465_track_files, R.array.Radio257465_track_titles,
                    R.array.Radio257465_track_descriptions, R.array.Radio257465_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolvePlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);


        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to resolve the color from the toolbar theme.
        applyThemeColor(-1);
    }


    /**
     * A swatch of -1 leaves the controls background unchanged; the theme color is applied in any
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(themeColor);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }



    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Negative positions are ignored; the event name and title are computed alongside the play
     * request.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();

    }


    /**
     * Moves the playlist to the index, takes the item from the adapter, hands the playlist to the
     * service and sends a play request for that index. The playlist's index moves even when there
     * is no item or no service and nothing is played. When the service is not bound, the same
     * intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Needs the adapter to be set, since the item comes from it rather than from the playlist.
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(
            audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
        startService(intent);

        // updateNowPlaying sets the title only while this field is null, so clearing it makes the
        // next refresh look the view up and write the new now-playing text.
        trackTitleView = null;


        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }


    /**
     * Refreshes the title, time label and buttons from the service, only while it plays this
     * playlist. The title is written only when trackTitleView is null, and a progress poll is
     * scheduled one second ahead while the service is playing.
     */
    void updateNowPlaying() {
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int millisecs = audioService.getPosition();
                setCurrentTimeText(millisecs != -1 ?
                    TimeFormatter.format(millisecs) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Keeps the share action shown as an icon or removes it; keeps the refresh item only when the
     * playlist needs a refresh action, and starts its spinner if one was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Share text is built from the service's now-playing text plus the URI of a remote item, or
     * else from the playlist's current item, or else from the station name at selectedIndex. For
     * example, a remote track playing as "Song" gives the listening_to text for "Song", a space,
     * then the item's URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.refresh: {
            // The scroll row is saved first so refreshList can restore it once the expanded list
            // arrives.
            saveScrollPosition();

            expandPlaylist();
            final String eventName = getEventName();
            final String activityTitle = getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // This item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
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
        case R.id.shuffle_mode_off:
            // The shuffle cases leave handled false, so the base class also receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            // The stop item reports handled even when no service is connected.
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);

            }
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Applies the mode to the activity's playlist and the service's, and stores it under
     * PLAYLIST_MODE, where resolvePlaylistMode finds it first next time. The message is shown only
     * when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        // Save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE; the
     * message is shown only when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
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
     * The scroll row is saved on every pause, so restoreScrollPosition has a recent value.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retaining = false;
    }


    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds the audio service, unregisters the receivers and drops cached views. Results
     * from the manager that arrive after this point are not received.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257465_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }


    /**
     * On return, a playlist last left EXPANDED is expanded again and one left SAVED is reloaded
     * with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257465_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    /**
     * Reads the player type, binds the audio service with the START action and player type 3
     * unless already bound or pending, registers the service, ringtone and playlist receivers, and
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257465.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so this refresh may use the previous binding's
        // reference until onServiceConnected replaces it.
        updateNowPlaying();
    }


    /**
     * Builds the per-row context menu; the menu item id carries the track index and the group id
     * names the action. Invalid indexes and a missing playlist give no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones additionally need a telephony-capable device.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * Reads the track index from the item id and dispatches on the group id. The sound actions
     * first need write-settings permission, then the storage permission, before setItemAsSound
     * runs; the other groups act on the item at that index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1:     // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:     // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:     // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:     // Share
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String shareText = describeTrack(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
        case 6:     // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Storing the item before showDialog lets onPrepareDialog start the fetch for
                    // it.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11:    // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Builds a play intent for the index with player type 3, playlist id,
                        // manager prefix, title and a pending load of the saved playlist, and
                        // wraps it as a PendingIntent the cache service can fire after the
                        // download. Without a bound cache service the request is sent as a
                        // DOWNLOAD action instead.
                        int notificationId = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio257465_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio257465_PlaylistManager.createLoadIntent(this, "Radio257465_playlist.json");
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent contentIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        if (contentIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, contentIntent);
                            } else {
                                intent = new Intent(
                                    "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);

                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(intent);
                            }
                            final String eventName = getEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        case 12:    // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    Intent intent = null;
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            intent = new Intent(
                                "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        case 13:    // Remove from cache
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:    // Play Now
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:    // Pause
            // Pause and stop act only when the service plays this list and the row is its current
            // track.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:    // Stop
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // For the current track it stops playback and resets the cached size to 0; for any other
        // row the size is reset only when the cache service is connected; the list is rebound if
        // either happened.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:    // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    Intent intent = null;
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.uri);
                    } else {
                        intent = new Intent(
                            "com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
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


    /**
     * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
     * Previous and next go through the service while it plays this list, otherwise they move the
     * playlist's own index and rebind the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;


            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                    playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode is resolved with the stored preference first, so the toggle follows
            // the saved setting.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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


    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Cancels a running info fetch and drops the service reference before the base class is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;



        super.onDestroy();
    }


    /**
     * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both
     * OK and cancel clear showingTrackInfo so the dialog is not restored. Cancelling the progress
     * dialog stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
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
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // The pending item is cleared and the dialog removed only when a task exists.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }


    /**
     * Fills the track info dialog from the trackInfo fields, hiding the heading, divider and text
     * of any empty section; for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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

                // SHOUTcast Info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when a description is shown, and
                        // it is posted so it runs after the dialog's layout.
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
            }
            break;
        // Starts the fetch that the progress dialog waits for, chosen by item kind. Streams use
        // StreamInfoTask, unless the URI equals lastFailedStreamUri, in which case the info shows at once
        // with empty metadata. Assets are opened from the APK under the playlist folder. Anything
        // else goes to RemoteTrackInfoTask. Every path ends in showTrackInfo or a dismissal.
        case DIALOG_GETTING_TRACK_INFO:
            // With no pending item, for example after a recreation, the progress dialog is
            // dismissed.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                // A failed lookup records the stream, so it is not asked again.
                                if (metadata == null) {
                                    lastFailedStreamUri = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // A playlist folder is prefixed to the asset name; for example folder
                            // "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog removed on the main thread.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }


    /**
     * A color of -1 takes the primary color of the toolbar theme; any other value is used as
     * given. The secondary color of that theme, blended with it, goes into blendedThemeColor. The
     * theme color then tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        blendedThemeColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            blendedThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView iconView;
        TextView titleView;

        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below Android M there is no write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the action from
     * there. The other button or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * No telephony service is treated as capable; a phone type of NONE is not.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setItemAsSound(int trackIndex, int type) {
        // Requires mounted storage, a valid index and an item that is not a live stream; a
        // ringtone additionally needs telephony. For example, type 2 proceeds on a device without
        // a phone, while type 1 shows the Wi-Fi-only message. The request then goes to
        // SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestSoundPermission(int requestCode, int trackIndex) {
        // Records the pending action, then requests the storage permission if it is missing, with
        // a rationale dialog first when the system suggests one. With the permission granted it
        // acts at once, mapping request code 3 to sound type 4; for example an alarm request (3)
        // calls setItemAsSound with 4.
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the permission request code, so
                                // onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(
                                    Radio257465.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {

            switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, 1);
                break;
            case 2:
                setItemAsSound(trackIndex, 2);
                break;
            case 3:
                setItemAsSound(trackIndex, 4);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 for the stored track; a denied or
     * empty result does nothing, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {


        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, 2);
            }

            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, 4);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Code 50 is the return from the write-settings screen; with the grant in place the
        // pending sound action continues to the storage check.
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Accepts only the sound types 1, 2 and 4 and throws for anything else, which is why callers
     * map request code 3 to type 4 first.
     */
    private String getSoundTypeName(int type) {
        int nameResId = R.string.ringtone;

        switch (type) {
        case 1:
            nameResId = R.string.ringtone;
            break;
        case 2:
            nameResId = R.string.notification_sound;
            break;
        case 4:
            nameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameResId);
    }

    /**
     * Describes a track for sharing: a titled item gives the title with artist, album and year in
     * parentheses when present, plus the URI for remote items; an untitled item gives its URI
     * without details. For example, title "T", artist "A" and year "Y" without an album give "T
     * (A, Y)". The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            trackDescription = item.title;
            if (trackDescription == null || trackDescription.length() <= 0) {
                trackDescription = item.uri;
                if (trackDescription == null || trackDescription.length() <= 0) {
                    trackDescription = "";
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate progress layout;
     * without it, the request is remembered so onCreateOptionsMenu can show the spinner later.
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
     * The remembered request is cleared even when there is no menu item yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }


    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissal
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final Dialog alertDialog = builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alertDialog.show();
    }

}
