/*
 * Plays a radio playlist through a bound AudioService and keeps the list, a control bar and a
 * track info dialog in step with it. onCreate either asks Radio257486_PlaylistManager to load the
 * saved playlist or builds the list directly from resource arrays; the manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into the stored playlist, a sync with the service
 * and a redrawn RecyclerView. The service connection and AudioServiceReceiver feed playback state
 * back into the buttons, time text, seek bar and blinking pause indicator, but only while the
 * service holds this same playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop, so broadcasts reach the screen only while it is started. Track info is fetched
 * while dialog 3 shows progress, then displayed in dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Radio257486 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Named preference file for the shuffle and repeat choices, read through getAudioPrefs.
     */
    private static final String PREF_NAME = "com.welletec.biblia.nvi.emportugues.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name sent with every load, save and expand request, so all three act on the same stored
     * playlist.
     */
    private static final String FILE_NAME_PLAYLIST = "Radio257486_playlist.json";
    /**
     * This key lives in the activity's getPreferences file, not in PREF_NAME.
     */
    private static final String PREF_KEY_SCROLL_POSITION = "listIndex";
    /**
     * Keys for onSaveInstanceState. Renaming one loses that value on the next recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds progressWhenReady, so a spinner request made before the menu existed survives
     * recreation and is applied when the menu is built.
     */
    private static final String STATE_WAITING_FOR_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * True while dialog 2 is meant to be showing. It is saved and restored with the instance
     * state, set when a result is shown and cleared when the dialog is closed with OK or
     * cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState reads it from the live view,
     * and refreshTrackInfoDisplay resets it to 0 for a newly shown result.
     */
    int trackInfoScrollY;
    /**
     * Texts of dialog 2. setTrackInfo and the lookup callbacks fill them, they are saved across
     * recreation, and a null or empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is pending;
     * onSaveInstanceState stores it and onCreate treats a stored one as track info to restore.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * The address of the last live stream whose statistics could not be had (set by
     * Radio257486$15); that stream isn't asked again.
     */
    String lastFailedStreamUri;

    /**
     * Static, so all instances of this screen share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private View trackInfoView;

    /**
     * Checked together with autoPlayIndex. When true and no index is pending, track 0 plays; it is
     * reset whenever autoplay is handled.
     */
    private boolean autoPlayTrack;
    /**
     * Null until onCreateOptionsMenu runs, and also when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh item existed.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setStatusText. A stopped state compares it with the "no track" string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Result of Playlist.isExpandable. It chooses between loading through the manager and building
     * the list directly, and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It can be a different instance from the service's even when
     * isSameAs holds, which is why several methods update both.
     */
    private Playlist playlist;

    /**
     * Background colour taken from the toolbar swatch for the controls bar.
     */
    private int toolbarColor;
    /**
     * Colour for the control icons and the title and time texts; applyToolbarColor replaces it.
     */
    private int toolbarTint = -536870913;

    /**
     * Null until onServiceConnected and again after onDestroy, so nearly every path checks it
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound is true from connection until onStop unbinds. bindRequested keeps onStart from
     * binding a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Visibility the next blink tick gives the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * -1 means none. It is set from the AutoPlayTrack extra and consumed once.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives load, expand and error results from Radio257486_PlaylistManager through the local
     * broadcast manager. It is registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load and expansion share most of their handling; this flag tells them apart.
                boolean loaded = action.endsWith("PLAYLIST_LOADED");
                // The service is updated only when it has no playlist or the previous version of
                // this one, so a list started from elsewhere isn't swapped out.
                boolean updateService = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                // The manager passes the playlist through a static field, not the intent. Null
                // leaves the current list in place but still lets an expansion hide its spinner.
                Playlist tempPlaylist = Radio257486_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Repeat is reset to OFF on every load or expansion, while shuffle comes from
                    // the saved preference or the current lists.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = getPlaybackMode();

                    syncPlaylist(playlist);  // Updates the playlist's playbackState and current index

                    refreshList();

                    // An expansion is saved by the manager itself (SAVE_AFTER_EXPANDING).
                    if (loaded) {
                        savePlaylist();
                    }

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // The same player type value is set wherever this screen hands the service
                        // a playlist.
                        audioService.playerType = 3;
                    }
                    if (loaded) {
                        // After a load, the controls and the paused blink are brought back in line
                        // with a service that is already on this list.
                        updatePlaybackUi();
                        if (audioService != null && isPlayingPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            blinkTimer.start();
                        }
                    }
                }
                // Only expansions start the spinner, so only an expansion result hides it.
                if (!loaded) {
                    hideRefreshProgress();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it from the resources
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                // Only a failed expansion ends the refresh spinner.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshProgress();
                }
            }
        }
    }

    /**
     * Mirrors AudioService playback broadcasts into the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this playlist, so playback
            // started elsewhere doesn't drive these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the new track's text and the pause button, stops any
                            // blink, and zeroes the seek bar and time.
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // onStop drops the seek bar reference, so it is looked up again here
                            // before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The "no track" text is kept; any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the title and time and starts the position poll
                        // through updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused makes the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current track follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // Defaults to 0 when the extra is missing. The same value drives the seek bar and,
                // through TimeFormatter.format, the time text.
                int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                }
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While the service is stopped, a title other than
                // that text is blanked instead of showing the old track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the status text as it was.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef. The steps below check it for null
            // before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Does nothing unless the service already holds this playlist, which isPlayingPlaylist
            // checks.
            updatePlaybackUi();

            if ((audioService != null) && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }

            // Without a playlist yet, autoplay is left to refreshList, which runs once the
            // playlist arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty list takes ours; one playing this list
                // gives us its instance, with its current track.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay runs once per request: an explicit index wins, otherwise autoPlayTrack
                // plays track 0, and both are cleared so a later reconnect doesn't play again.
                // Unlike refreshList, this path plays whatever the service's state.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayTrack = false;
                }
                else if (autoPlayTrack) {
                    playTrack(0);
                    autoPlayTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A named preference file for the shuffle and repeat modes, apart from the activity's
     * getPreferences file, which holds the scroll position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The saved preference wins. Without one, the playlist's mode is used, then the service's,
        // then SEQUENTIAL. Example: no preference, no playlist and a service on SHUFFLE gives
        // SHUFFLE. valueOf throws for a stored name that is no ShuffleMode.
        String savedMode = getAudioPrefs().getString(PREF_KEY_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            //Default is Sequential.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    /**
     * True only when the service's list is the same playlist as the activity's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void restoreScrollPosition() {
        // Reads the row written by saveScrollPosition, or 0 when none was saved.
        int listIndex = getPreferences(Context.MODE_PRIVATE).getInt(PREF_KEY_SCROLL_POSITION, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, the playback state and the current track to the activity
     * preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as with an empty list, stores row 0.
            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }
            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            editor.putInt(PREF_KEY_SCROLL_POSITION, lastIndex);
            if (playlist != null) {
                // Player state and current track are written only when a playlist exists; the
                // scroll row is written regardless.
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are stored before the caller continues.
            editor.commit();
        }
    }

    /**
     * Both the activity's list and the service's list are updated because they can be different
     * instances. The choice is stored under PREF_KEY_PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        // Written whether or not either list exists, so the choice applies to the next playlist
        // built.
        getAudioPrefs().edit().putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name()).commit();
    }

    /**
     * The repeat mode reaches the service through setRepeatMode and is stored under
     * PREF_KEY_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Written even with no service or playlist, so the choice is kept for later.
        getAudioPrefs().edit().putString(PREF_KEY_REPEAT_MODE, repeatMode.name()).commit();
    }

    /**
     * The menu item may not exist yet, because the menu is created after onCreate.
     * progressWhenReady lets onCreateOptionsMenu show the spinner later.
     */
    private void showRefreshProgress() {
        progressWhenReady = true;

        if (refreshMenuItem != null) {
            // Replacing the item's action view with the progress layout shows the spinner in place
            // of the refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // A null action view restores the plain item. The flag is cleared even without a menu,
            // which drops any pending spinner request.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * statusText keeps the text even when the view isn't found, so it survives in
     * onSaveInstanceState and is reapplied in onCreate.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String time) {
        // Looked up lazily, so calls made before the controls are inflated do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Stops the blinking time and leaves it visible, since the blinker may have hidden it.
     */
    private void stopBlinking() {
        blinkTimer.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative index means no row, so nothing plays.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Group 6 is track info; the item id carries the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist adds nothing to the menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    /**
     * The argument is sent as the manager's max-age extra.
     */
    private void loadPlaylist(long minimumAgeInMilliseconds) {
        // Started as a service intent to the manager; the outcome returns to
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.action.LOAD", null, this, Radio257486_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        // Example: 86400000 ms is 24 hours, so a saved file up to a day old is accepted; onCreate
        // passes 0 while track info is being restored.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Null metadata, or the StreamMetadata.empty() instance, shows only the title and
     * description. With metadata, the stream's song follows the title after a blank line and the
     * statistics fill the shoutcast section.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        trackInfoTitle = audioItem.title;
        trackInfoShoutcast = "";
        // Compared by identity with the shared empty instance, which is what a stream whose last
        // fetch failed receives.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }

            // A non-zero metadata.status reads as online. The status line and the four statistics
            // lines are joined with the platform line separator.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                   lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                   lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                   lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                   lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // A stream has no tags, so dialog 2 hides artist, album and year.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The current index is set before the service receives the playlist so both agree on the
     * track. Nothing happens without an item or a service.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // The index is set even when no item or service follows, so the list still moves to
            // that row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so without an adapter nothing plays.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The track index travels with the play action in the intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the view reference makes updatePlaybackUi set the now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binds with the play intent when not yet bound; onServiceConnected then refreshes
                // the controls.
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands inputList to the audio service and carries over the service's current track and
     * playback state when the service is playing the same list.
     */
    private void syncPlaylist(Playlist inputList) {
        if (audioService != null && inputList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.ensureInitialized();

                // A service on another list keeps it, with playerType untouched.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(inputList)) {
                        return;
                    }

                    // Keep the service's current index if it still points at the playing item,
                    // otherwise look the playing item up in the input list, by item then by URI.
                    int currentTrack = serviceList.getCurrentIndex();
                    // Example: the service is at index 2 but now plays an item found at index 4 of
                    // inputList, so indexOf gives 4. When no item matches, indexOfUri tries the
                    // item's URI, and -1 leaves inputList's own index as it was.
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = inputList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = inputList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (inputList.isValidIndex(currentTrack)) {
                        inputList.setCurrentIndex(currentTrack);
                    }
                }

                // The playback state is copied from the service whenever the service has a list
                // and the method did not return early above.
                inputList.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no list, which hands inputList over unchanged.
            audioService.setPlaylist(inputList);
            audioService.playerType = 3;
        }
    }

    /**
     * Null never counts as different.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        // Example: after a failure on one address, that address gives false and any other gives
        // true.
        return (uri != null) && !uri.equals(lastFailedStreamUri);
    }

    /**
     * -1 means take the theme's primary colour. The tint goes to the play, pause and stop icons
     * and both text views.
     */
    private void applyToolbarColor(int colorWanted) {
        if (colorWanted == -1) {
            // A theme that doesn't resolve gives 0 and leaves toolbarTint as it was.
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            toolbarTint = colorWanted;
        }

        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
            ImageView imageView = (ImageView) findViewById(id);
            if (imageView != null) {
                // SRC_IN paints the tint over the icon's opaque pixels, keeping its shape.
                imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current}) {
            TextView textView = (TextView) findViewById(id);
            if (textView != null) {
                textView.setTextColor(toolbarTint);
            }
        }
    }

    /**
     * Receives a live stream's statistics from Radio257486$15. The dialog swap is posted to the
     * main handler, with the progress dialog removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Cleared first, so a fetch that has produced its result is no longer saved or restored as
        // pending.
        clearTrackInfo();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards the managed progress dialog instead of only hiding it.
                removeDialog(3);
                setTrackInfo(audioItem, metadata);
                refreshTrackInfoDisplay();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Forgets the lookup in progress, so onSaveInstanceState no longer stores it.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * A fresh info dialog starts at the top of its text; only a recreated one restores the saved
     * scroll.
     */
    void refreshTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Brings the controls up to date before the info dialog opens over them.
     */
    void prepareTrackInfoDialog() {
        updatePlaybackUi();
    }

    /**
     * Registers a new playlist with the manager and asks it to rebuild the tracks from the
     * resource arrays and save them. PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the
     * spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257486_PlaylistManager.class);
        // The playlist is stored in the manager's static field before the service starts, so the
        // manager has it when it handles the EXPAND intent.
        Radio257486_PlaylistManager.setCurrentPlaylist(newPlaylistExpander().build());

        //Send the resource ids to the service.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257486_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257486_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257486_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257486_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        // Asks the manager to save after expanding, which is why PlaylistManagerReceiver saves
        // only after a load.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    private Playlist.PlaylistExpander newPlaylistExpander() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio257486/radio_playlist_1545";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Each build takes the current shuffle mode and starts with repeat OFF.
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The owner is the runtime class name of this activity.
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /**
     * The adapter is created once and afterwards only given the new playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Created on the first call only; later calls keep the adapter and swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257486));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }

        // Restored after the adapter is set, so the saved row exists to scroll to.
        restoreScrollPosition();

        // Autoplay never interrupts: it plays only when the service is stopped, or paused on a
        // different list. Without the service, it waits for onServiceConnected.
        if ((playlist != null) && (audioService != null) && (autoPlayIndex >= 0 || autoPlayTrack)) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // Example: a stopped service, or one paused on another list, plays the requested
            // track. A service playing anything, or paused on this list, plays nothing, and the
            // request is still cleared below.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayIndex >= 0 ? autoPlayIndex : 0);
            }
            autoPlayIndex = -1;
            autoPlayTrack = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257486_activity_title);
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
        // Parent classes come from a resource array, not from the launching intent.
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
    public void onClick(View view) {
        // Without a connected service every control click does nothing.
        if (view == null || audioService == null) {
            return;
        }

        switch (view.getId()) {
            // Plays from the playlist's current index, or from 0 without a playlist.
            case R.id.play: {
                // The playlist is handed over first, so the play action applies to this list even
                // if the service held another.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);
                break;
            }
            case R.id.pause: {
                // Pause and stop go straight to the service as actions, whatever list it is
                // playing.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }
            case R.id.stop: {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the list's current row moves, and nothing starts playing.
            case R.id.prev:
            case R.id.next: {
                boolean next = view.getId() == R.id.next;
                if (isPlayingPlaylist()) {
                    startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    if (next) {
                        // Moves only the list's current row, with MANUAL as the reason for the
                        // advance.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                    }
                    else {
                        playlist.previous();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles from the effective mode: SEQUENTIAL turns to SHUFFLE, and anything else
                // turns to SEQUENTIAL.
                boolean shuffle = getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
                Toast.makeText(this, shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                break;
            }
            // The switch starts from the playlist's current repeat mode, OFF when there is none.
            case R.id.indicator_repeat: {
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                        Toast.makeText(this, R.string.repeating_current_song, Toast.LENGTH_SHORT).show();
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                        Toast.makeText(this, R.string.repeating_all_songs, Toast.LENGTH_SHORT).show();
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF);
                        Toast.makeText(this, R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu.
        int index = item.getItemId();
        // Items from other groups, or with id -1, go to the superclass. Group 6 returns true even
        // when no item is found at that index.
        if (index != -1 && item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // onPrepareDialog for dialog 3 starts the lookup for trackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers both receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257486_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            viewStub.setInflatedId(View.NO_ID);
            viewStub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        stopButton = (ImageButton) findViewById(R.id.stop);
        // Buttons missing from the inflated layout are skipped.
        for (ImageButton button : new ImageButton[]{playButton, pauseButton, stopButton}) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was shown or being fetched before the restart
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Reads back, under the same keys, the dialog texts and flags that onSaveInstanceState
            // wrote.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_WAITING_FOR_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // -1 means no track was requested.
        autoPlayIndex = getIntent().getIntExtra("AutoPlayTrack", -1);
        autoPlayTrack = false;

        // While the manager is loading or expanding, no new request is sent. The results arrive
        // through the playlist receiver.
        if (!Radio257486_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlists use titles, descriptions, and track types, we can expand them
            // ahead of time; otherwise the list is built directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257486_track_types, R.array.Radio257486_track_files);

            // The expandable path leaves the list empty until PlaylistManagerReceiver delivers the
            // loaded playlist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; accept one up to a day old unless track info is being restored
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                // A list that can't be expanded is built straight from the four resource arrays,
                // with no manager round trip and no refresh item.
                playlist = newPlaylistExpander()
                        .withResources(this, R.array.Radio257486_track_files, R.array.Radio257486_track_titles, R.array.Radio257486_track_descriptions, R.array.Radio257486_track_types)
                        .build();
                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio257486_track_types, R.array.Radio257486_track_files);
            }

            // Only an expansion already under way shows the spinner here; a pending load shows
            // none.
            if (Radio257486_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad loads into the same layout later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 takes the theme's primary colour until onToolbarSwatchReady supplies a tint.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the track info, dialog 3 the progress while it is fetched
        switch (id) {
            // Cancelling the progress dialog stops the fetch and forgets its item.
            case 3: {
                // Indeterminate, since the lookup reports no progress of its own.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling after the task has finished, when infoTask is already null,
                        // leaves everything as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfo();
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            // onPrepareDialog fills the view inflated here. Closing the dialog clears
            // showingTrackInfo so it isn't reshown after recreation.
            case 2: {
                // Inflated with no parent because the dialog hosts it. It is kept in trackInfoView
                // for onPrepareDialog, showSection and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is never offered on this screen.
        menu.removeItem(R.id.share);

        // The refresh item is kept only when the playlist is expandable. A progress request made
        // earlier is applied now.
        if (needRefreshAction) {
            // Kept so showRefreshProgress and hideRefreshProgress can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            // Cancels any pending lookup before the references it would use are cleared.
            infoTask.cancel(true);
        }
        clearTrackInfo();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    return true;
                }
                break;
            // The scroll position is saved before rebuilding so refreshList can restore it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                return true;
            case R.id.goto_current_track:
                // This screen always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Returns true even when no service is connected and nothing is sent.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so a later load or expansion returns the list to the same row.
        saveScrollPosition();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Dialog 3 starts the lookup that matches the item: stream statistics for live items,
            // asset tags for packaged files, tags read from the address otherwise. The helpers
            // Radio257486$15..$18 take the results and show dialog 2.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose last fetch failed isn't fetched again.
                        if (isDifferentFromLastBadHtml(audioItem.uri)) {
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio257486$15(this, audioItem));
                            infoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        TrackInfoCallback callback = new Radio257486$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // Asset paths are relative to playlist.folder. For example, folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3".
                                String uri = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A null or empty folder leaves the URI as it is.
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException for an asset it cannot open, which the
                                // catch below turns into a posted result.
                                assetTask.execute(getAssets().openFd(uri));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // Posted to the main handler like the other results, so the dialog
                                // swap happens on the main thread.
                                mainHandler.post(new Radio257486$17(this, audioItem));
                            }
                        }
                        else {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    mainHandler.post(new Radio257486$18(this));
                }
                break;
            }

            // Each section (heading, divider line and text) is shown only for non-empty text.
            case 2: {
                // Skipped once the flag is cleared, so a dismissed dialog isn't refilled.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    // The saved scroll is restored only when the description section is shown.
                    if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll applies after layout has measured the text.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows a section of the track info view with its text, or hides it when the text is empty.
     *
     * @return Whether the section is shown.
     */
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        // Example: an empty or null text hides heading, line and text; "x" shows all three and
        // sets the text.
        boolean shown = (text != null) && (text.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        for (int id : new int[]{headingId, lineId, textId}) {
            // trackInfoView is set when dialog 2 is created, before onPrepareDialog reaches this
            // method.
            View view = trackInfoView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (shown && textView != null) {
            textView.setText(text);
        }
        return shown;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to the activity reloads the list. EXPANDED status triggers another
        // expansion, and SAVED triggers a load that accepts a file up to a day old.
        if (playlistExpandable) {
            // Ads are refreshed only on this expandable path.
            AdManager.refresh();

            // Any status other than EXPANDED or SAVED sends no request.
            PlaylistStatus status = Radio257486_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending; onCreate treats its presence as a fetch to restore.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        // Kept across recreation, so a stream that failed isn't asked again after a rotation.
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastFailedStreamUri);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The texts are saved whether or not dialog 2 is open.
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_WAITING_FOR_ACTION, progressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds at most once until onStop resets both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it isn't running; the START action and
            // player type travel with the bind intent.
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop unregisters each one
        // and sets it back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls from a service that is still bound; with none it does nothing.
        updatePlaybackUi();
    }

    /**
     * Runs only when the service is on this playlist. The title is set only while trackTitleView
     * is unset, and while playing the time poll starts 1000 ms later.
     */
    void updatePlaybackUi() {
        if (isPlayingPlaylist()) {
            // Without a track, only the time is reset to 0:00.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means none and shows 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // The first poll runs after 1000 ms, and progressRunnable keeps itself going
                    // from there.
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause only while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: a service playing another list gives false, so play shows and pause hides.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the time, and the seek bar when present, then reposts itself every 1000 ms while the
     * service keeps playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position = audioService.getPosition();
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Posting stops once the service stops playing or the time view is gone.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time view's visibility.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Example: with blinkVisible false the time hides and the flag flips, so the next
                // tick shows it again.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager reports saving or expanding.
        if (playlistExpandable && !Radio257486_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving hands the activity's current playlist to the manager through savePlaylist.
            savePlaylist();
        }

        if (serviceBound) {
            // Unbinds only when bound, since unbindService throws IllegalArgumentException for a
            // connection that isn't registered.
            unbindService(serviceConnection);

            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped here and found again lazily after a restart.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed; a later expansion shows it again.
        hideRefreshProgress();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist. The intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257486.PlaylistManager.action.SAVE", null, this, Radio257486_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", FILE_NAME_PLAYLIST);
        // Set before startService, so the manager finds this list when it handles SAVE.
        Radio257486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int swatchTint) {
        // -1 leaves the controls' background as it is.
        if (mainColor != -1) {
            toolbarColor = mainColor;

            // A missing layout leaves the colour stored in toolbarColor but not applied.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch tint is applied whether or not the background colour was given.
        applyToolbarColor(swatchTint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
