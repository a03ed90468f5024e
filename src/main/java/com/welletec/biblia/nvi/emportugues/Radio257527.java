/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives a
 * bound AudioService through start intents, updating the screen from the service's local
 * broadcasts. The playlist is built directly from string-array resources, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio257527_PlaylistManager. Those
 * results come back as broadcasts to PlaylistManagerReceiver, with the playlist itself passed
 * through the manager's static current-playlist slot. onStart binds the service and registers
 * three receivers that onStop unregisters, so the connection callback and the receivers act only
 * between those two calls. Track details open in dialog 2, after dialog 3 waits for a background
 * lookup whose listener posts results to the main handler; context-menu groups send rows to
 * ringtone setting, sharing and cache downloads.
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
 * Serves as its own click listener for the play, pause and stop buttons and as the adapter's
 * row-click and row-context-menu listener. Each of these ends in service intents or playlist
 * changes handled further down.
 */
public class Radio257527 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Used only to pick a station name through StationNames when a share text would otherwise be
     * empty; it starts at -1.
     */
    int stationIndex = -1;
    /**
     * Type code 1, 2 or 3 (ringtone, notification, alarm) of a set-sound request waiting on a
     * permission or settings screen; -1 means nothing is waiting. Cleared together with
     * pendingTrackIndex once the request is served or refused.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track for the waiting set-sound request, read back in onActivityResult
     * and onRequestPermissionsResult; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The receivers are non-null exactly while registered with broadcastManager; onStart creates
     * them only when null and onStop unregisters and nulls them, so a start never registers a
     * second copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;

    /**
     * ARGB defaults kept until applyThemeColor replaces themeColor from the toolbar theme or the
     * toolbar swatch; toolbarColor holds the swatch background.
     */
    private int themeColor = 0xDFFFFFFF, toolbarTextColor = 0xDFFFFFFF, toolbarColor;

    /**
     * The list view and its layout manager; saveListPosition and restoreListPosition use the
     * manager to keep the scroll position across visits.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Set from the binder in audioServiceConnection; every use checks for null because actions can
     * arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding is raised before bindService so a repeated onStart or playTrack does not bind
     * twice while the connection is pending; serviceBound is raised by the connection callback and
     * both are lowered on unbind in onStop.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    /**
     * The four allowed flags decide which entries onCreateItemContextMenu and
     * onContextItemSelected offer; refreshSpinning remembers a spinner request made before the
     * refresh menu item existed, and needsRefresh decides whether that item is kept at all.
     */
    private boolean retainingInstance, ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = false,
        shareMenuVisible = false, refreshSpinning, needsRefresh;
    /**
     * playlistExpandable marks a playlist that comes through the playlist manager rather than
     * built in place; autoPlayFirst asks the next list refresh or service connection to start
     * track 0.
     */
    private boolean playlistExpandable, autoPlayFirst;
    private boolean blinkVisible = false;
    private MenuItem refreshItem;

    /**
     * The playlist shown in the list; after the service connects it may become the same object the
     * service holds, so index changes made by either side are seen by both.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private CacheListener serviceTask;

    private View trackInfoView;

    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Contents of the track-info dialog, filled by setTrackInfo or TrackInfoListener and saved in
     * onSaveInstanceState so a recreated activity can show the dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Last text put into the title view, kept so it can be restored after recreation and compared
     * with the no-track text by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * URL of the stream whose metadata lookup last failed; volatile because it is written from a
     * lookup callback and read by isNewBadHtml on the main thread.
     */
    volatile String lastFailedStreamUri;
    private TextView trackTitleView, timeCurrentView;
    /**
     * Track whose info lookup is running; saved as a parcelable so a recreated activity restarts
     * the lookup, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * True while dialog 2 is meant to be on screen; both of its dismiss paths clear it, and
     * onCreate uses it to skip the cached-playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description area, captured in onSaveInstanceState and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // toggles the elapsed time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick alternates the elapsed-time view between visible and invisible, so while
        // paused the time flashes at the Blinker's rate; stopBlinking makes it visible again.
        @Override
        public void run() {
            if (timeCurrentView != null){
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the main thread, so lookup callbacks post
     * their dialog work through it to run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent;
     * refreshTrackList or the service connection plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reads the service position on each run and shows it on the seek bar and in the time text. It
     * reposts itself one second later only while the service reports playing, so the loop ends on
     * pause or stop until updateNowPlaying schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null){
                if (seekBar != null){
                    int position = audioService.getPosition();
                    if (position != -1){
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else{
                        // Here the position is -1; ProgressBar.setProgress clamps values below its
                        // minimum, so the bar shows the start while the text reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else{
                    int position = audioService.getPosition();
                    if (position != -1){
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else{
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()){
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable(){
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad strip once the base class signals a delayed load.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position){
        // Negative positions, such as the -1 a recycler reports for a row no longer bound, are
        // ignored.
        if (position < 0){
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position){
        // Each entry's item id carries the row position and its group id picks the action, which
        // is how onContextItemSelected finds both: 6 opens track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)){
            AudioItem audio = playlist.getItem(position);
            if (audio != null){
                menu.setHeaderTitle(audio.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, because hasPhoneService reports a
            // device with no phone type as unable to ring.
            if (ringtoneAllowed && hasPhoneService()){
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed){
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed){
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed){
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no time view; onStop does not
     * clear this reference, unlike the title and seek bar.
     */
    private void setCurrentTimeText(String s){
        if (timeCurrentView == null){
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null){
            timeCurrentView.setText(s);
        }
    }

    /**
     * Records the text even when the title view is missing, so onSaveInstanceState still saves
     * what the title should show.
     */
    private void setTrackTitle(String s){
        statusText = s;
        if (trackTitleView == null){
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null){
            trackTitleView.setText(s);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Radio257527_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the permission was granted and a set-sound request is waiting, it is resumed;
        // otherwise the waiting request is dropped.
        if (requestCode == 50){
            if (canWriteSettings()){
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1){
                    requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else{
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onClick(View v){
        if (v != null){
            int id = v.getId();
            // Hands the shown playlist to the service, then starts it with the play action and the
            // playlist's current index (0 without a playlist). Starting the service, not only
            // binding it, lets playback outlive this screen.
            if (id == R.id.play){
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause){
                if (audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop){
                if (audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev){
                // When the service holds this playlist, previous is sent to the service; otherwise
                // only the local cursor moves and the rows are redrawn, with no playback started.
                if (isPlayingPlaylist()){
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next){
                // Same split as previous: service next when it holds this playlist, otherwise a
                // manual advance of the local cursor only.
                if (isPlayingPlaylist()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle){
                // Toggles between the two shuffle modes using the stored mode, so the choice
                // persists across screens through the audio preferences.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat){
                // A null playlist or repeat mode counts as OFF; each click steps OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Builds the controls, the list and the playlist. State saved by onSaveInstanceState is
        // read back before the playlist is requested so the track-info dialog flags and spinner
        // flags are known.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257527_activity_title);
        // The stub is swapped for the radio controls layout; setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout, which onToolbarSwatchReady later looks
        // up.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null){
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null){
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if not already held and wired to this activity's onClick.
        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null){
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null){
            stopButton.setOnClickListener(this);
        }
        // A fixed size lets the recycler skip relayout of the list itself when rows change.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        boolean trackInfoPending;
        // The saved keys mirror onSaveInstanceState. A saved pending track counts as pending track
        // info even when the dialog was not showing, since its lookup must restart.
        if (savedInstanceState != null){
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null){
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else{
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null){
            // Any AutoPlayTrack extra is stored for refreshTrackList or the service connection to
            // play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is off at creation; only the AutoPlayTrack extra can start
        // playback here.
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is requested from its saved file, and a
        // fixed one is built right away from the four resource arrays. When the manager is already
        // busy, its broadcast will deliver the playlist, so only the flags and the spinner are
        // restored.
        if (!Radio257527_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257527_track_types, R.array.Radio257527_track_files);
            if (playlistExpandable){
                needsRefresh = true;
                // reload a playlist up to a day old, or always when track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else{
                // Uses the same id, source, modes and owner class as expandPlaylist, so playlists
                // built either way carry matching settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257527/radio_playlist_1566";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257527_track_files,
                    R.array.Radio257527_track_titles, R.array.Radio257527_track_descriptions, R.array.Radio257527_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else{
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resources.
            if (savedInstanceState == null){
                needsRefresh = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio257527_track_types, R.array.Radio257527_track_files);
            }
            if (Radio257527_PlaylistManager.isExpanding(this)){
                startRefreshSpin();
            }
        }
        // music stream
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the current rotation of the default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null){
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take its colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch(id){
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which){
                        // Both the OK button and a cancel clear the flag, so onSaveInstanceState
                        // stops carrying the dialog forward.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface){
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface){
                        if (pendingTask != null){
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
    public void onDestroy(){
        // Cancels any lookup in flight and drops the service and pending-track references before
        // the base class tears down.
        if (pendingTask != null){
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean processed = false;
        switch(item.getItemId()){
            case R.id.goto_current_track:
                // This screen answers the go-to-current-track item with a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so the list can return to it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                // Prefers the service's now-playing text, followed by the track URL when the
                // current item is remote; without a loaded service track it uses the label of the
                // playlist's current item; if both are empty it names the station.
                String shareTitle = "";
                if (audioService != null && audioService.hasTrack()){
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))){
                        shareTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()){
                        if (shareTitle.length() > 0){
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    shareTitle = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0){
                    shareTitle = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                processed = true;
                break;
            case R.id.stop:
                // Stop is sent only when the service is bound, but the item counts as handled
                // either way.
                if (audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, which may be a
     * different object, then commits PLAYLIST_MODE so the next getPlaylistMode sees it at once. An
     * empty or null description skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastDescription){
        if (playlist != null){
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null){
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastDescription != null && toastDescription.length() > 0){
            showToast(toastDescription);
        }
    }

    /**
     * A stored mode wins; without one the shown playlist's mode is used, then the service's, then
     * SEQUENTIAL. A stored name that matches no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode(){
        Playlist.ShuffleMode defaultShuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null){
            defaultShuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (defaultShuffleMode == null){
            if (playlist != null){
                defaultShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null){
                defaultShuffleMode = audioService.getShuffleMode();
            }
            else{
                defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultShuffleMode;
    }

    /**
     * Sets the mode on the service and the shown playlist and commits REPEAT_MODE to the audio
     * preferences; a null or empty description skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastDescription){
        if (audioService != null){
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null){
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastDescription != null && toastDescription.length() > 0){
            showToast(toastDescription);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible){
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else{
            menu.removeItem(R.id.share);
        }
        if (needsRefresh){
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning){
                startRefreshSpin();
            }
        }
        else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        AudioItem audio;
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == -1){
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()){
            case 6:
                // track info
                if (playlist != null){
                    // Opening dialog 3 runs onPrepareDialog, which starts the lookup for this
                    // pending track.
                    audio = playlist.getItem(itemId);
                    if (audio != null){
                        pendingTrack = audio;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each sound type needs its allowed flag. Without write-settings access the
                // request is parked and the settings screen is offered; onActivityResult resumes
                // it.
                if (ringtoneAllowed){
                    if (canWriteSettings()){
                        requestSetRingtone(1, itemId);
                    }
                    else{
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed){
                    if (canWriteSettings()){
                        requestSetRingtone(2, itemId);
                    }
                    else{
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed){
                    if (canWriteSettings()){
                        requestSetRingtone(3, itemId);
                    }
                    else{
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed){
                    // A share is sent only when the row resolves to an item; a missing playlist or
                    // item gives an error toast instead.
                    intent = null;
                    if (playlist != null){
                        audio = playlist.getItem(itemId);
                        if (audio != null){
                            String shareTitle = buildTrackLabel(audio);
                            if (shareTitle.length() == 0){
                                shareTitle = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        }
                        else{
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null){
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // download, then play
                if (playlist != null){
                    audio = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams can be cached.
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()){
                        // A fresh request code for the play PendingIntent, kept apart from the one
                        // used for the load PendingIntent below.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audio.title;
                        // Describes what should happen once the download completes: play this
                        // index of this playlist, with the manager prefix and optional title
                        // carried as extras.
                        Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null){
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257527_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()){
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }
                        // A PendingIntent that loads the same playlist file travels inside the
                        // play intent.
                        Intent loadIntent = Radio257527_PlaylistManager.createLoadIntent(this, "Radio257527_playlist.json");
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // With flags 0, a PendingIntent whose intent matches an earlier one apart
                        // from extras, under the same request code, is handed back with the
                        // earlier extras. Each call therefore takes a fresh code from
                        // IdGenerator.next(), so the track index, title and playlist id are the
                        // ones of this request.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null){
                            // A bound cache service gets the PendingIntent directly; otherwise the
                            // cache service is started with the same URI, autoplay flag and intent
                            // as extras.
                            if (audioCacheService != null){
                                audioCacheService.download(audio.uri, false, true, service);
                            }
                            else{
                                Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audio.uri);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else{
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (playlist != null){
                    audio = playlist.getItem(itemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()){
                        // Download without autoplay, through the bound service when available or
                        // by starting the cache service otherwise.
                        if (audioCacheService == null){
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else{
                            audioCacheService.downloadDefault(audio.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with no binding nothing happens.
                if (playlist != null && audioCacheService != null){
                    audio = playlist.getItem(itemId);
                    if (audio != null){
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing, so menus on other rows cannot interrupt playback.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Stops playback first if the row is the playing track, then sets the cached size
                // of its URI to 0 through the cache service. Without a cache service only the
                // playing-track case changes anything; rows are redrawn on any change.
                if (audioService != null && playlist != null){
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null){
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null){
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed){
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null){
                    audio = playlist.getItem(itemId);
                    if (audio != null){
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService == null){
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                        else{
                            audioCacheService.deleteItem(audio.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean isPlayingPlaylist(){
        // True only when the service is bound and holds a playlist that isSameAs reports equal to
        // the shown one. Most screen updates are gated on this, so broadcasts about another
        // playlist leave this screen alone.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void restoreListPosition(){
        // Reads from the activity's own preferences, not the shared audio preferences; with no
        // saved value the list scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null){
            int globalIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null){
                trackLayoutManager.scrollToPosition(globalIndex);
            }
        }
    }

    private void saveListPosition(){
        if (trackLayoutManager != null){
            // -1 means no row is fully visible, as with an empty list, and is stored as 0. The
            // playback state and current index of the playlist are stored alongside.
            int globalIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (globalIndex == -1){
                globalIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null){
                    editor.putInt("listIndex", globalIndex);
                    if (playlist != null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    public void onPause(){
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        if (id == 2){
            if (showingTrackInfo && trackInfoView != null){
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null){
                    // An empty or null title shows a placeholder string instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if (artistHeading != null){
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if (artistHeading != null){
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null){
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if (albumHeading != null){
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null){
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if (albumHeading != null){
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null){
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0){
                    if (yearHeading != null){
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null){
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if (yearHeading != null){
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null){
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                    if (shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null){
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null){
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if (shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null){
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0){
                    if (descriptionHeading != null){
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because scrolling before layout has no content
                        // height to move through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null){
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable(){
                                @Override
                                public void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips the final return below, which the other branches of
                        // this section also reach.
                        return;
                    }
                }
                else{
                    if (descriptionHeading != null){
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null){
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3){
            AudioItem track = this.pendingTrack;
            if (track != null){
                // A live stream fetches its stream metadata unless its URL is the one that failed
                // last time; in that case the dialog opens at once with empty metadata.
                if (track.type.isLiveStream()){
                    if (isNewBadHtml(track.uri)){
                        this.pendingTrack = track;
                        StreamLoadListener listener = new StreamLoadListener(track);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    openTrackInfo(track, StreamMetadata.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoListener listener = new TrackInfoListener(track);
                // A bundled asset is opened by path, with the playlist's folder in front when set:
                // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (track.isAsset()){
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    pendingTask = assetTask;
                    try{
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch(IOException e){
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingTrack = null;
                        if (handler != null){
                            handler.post(new AssetErrorRunnable(track));
                        }
                        return;
                    }
                }
                // Any other track is read from its URI by RemoteTrackInfoTask.
                RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, NoTrackRunnable closes the progress dialog and shows a
            // no-track toast.
            if (handler != null){
                handler.post(new NoTrackRunnable());
            }
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // On a return to the screen, an expandable playlist is re-expanded if the manager last
        // reported EXPANDED, or reloaded if its saved file is under a day old when it reported
        // SAVED.
        if (playlistExpandable){
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257527_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED){
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle){
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Keys written here are read back in onCreate. The dialog scroll position is captured only
        // while the dialog is showing, and a pending track is written only when a lookup is
        // running.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null){
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null){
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart(){
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding){
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel in the binding intent.
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null){
            // The service broadcasts that AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null){
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null){
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null){
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null){
            // Results from the playlist manager, handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onStop(){
        super.onStop();
        // The state is saved only when the manager is idle.
        if (playlistExpandable && !Radio257527_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylistState();
        }
        if (cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound){
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null){
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor){
        if (backgroundColor != -1){
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null){
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * With -1, themeColor comes from the toolbar theme's primary colour, and if the theme
     * attribute resolves to 0 the previous themeColor stays. toolbarTextColor is then derived from
     * the same theme as a secondary colour, and play, pause, stop, title and time are tinted with
     * themeColor.
     */
    private void applyThemeColor(int color){
        if (color == -1){
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0){
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        }
        else{
            themeColor = color;
        }
        toolbarTextColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0){
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null){
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null){
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null){
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null){
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null){
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds an empty playlist carrying this screen's id and settings, parks it in the manager's
     * static slot, and asks the manager to fill it from the four resource arrays and save it to
     * the JSON file. The result comes back as PLAYLIST_EXPANDED or ERROR, which stop the spinner
     * started here.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio257527_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257527/radio_playlist_1566";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257527_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257527_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257527_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257527_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257527_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257527_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Asks the manager for the saved playlist file no older than maxAgeMillis; 0 is passed when
     * track info is being restored. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver expand from resources.
     */
    private void requestPlaylistLoad(long maxAgeMillis){
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.action.LOAD",
            null, this, Radio257527_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257527_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE intent is sent, so
     * the manager saves this screen's current playlist.
     */
    private void savePlaylistState(){
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.action.SAVE",
            null, this, Radio257527_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257527_playlist.json");
        Radio257527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. A pending autoplay index starts only when the service is stopped, or paused
     * on a different playlist, and is cleared either way so it runs at most once.
     */
    private void refreshTrackList(){
        if (trackList == null){
            return;
        }
        if (trackList.getAdapter() == null){
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257527);
            trackList.setAdapter(adapter);
        }
        else{
            PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null){
            if (autoPlayTrack >= 0){
                boolean playlistsDiffer = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistsDiffer)){
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else{
                // Without a pending index, track 0 is played only when autoPlayFirst was
                // requested.
                if (!autoPlayFirst){
                    return;
                }
                boolean playlistsDiffer = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistsDiffer)){
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter returns an item at that index and
     * the service is bound. If the service turns out to be unbound, it binds with the same intent
     * and leaves the screen update to onServiceConnected.
     */
    private void playTrack(int index){
        if (playlist != null){
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying write the new track's title,
            // since it only sets the title when that reference is null.
            trackTitleView = null;
            if (!serviceBound){
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Acts only while the service is playing this playlist. It shows the position (0:00 when the
     * service reports -1 or has no track), schedules the one-second progress loop while playing,
     * and toggles the play and pause buttons.
     */
    void updateNowPlaying(){
        if (audioService != null && isPlayingPlaylist()){
            if (audioService.hasTrack()){
                if (trackTitleView == null){
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null){
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else{
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // keeps the position of the current track when the service already holds the same playlist
    private void syncServicePlaylist(Playlist newPlaylist){
        // Needs both a service and a new playlist. If the service's playlist does not match the
        // shown one and is not the same as the new one, nothing is changed or handed over.
        // Otherwise the new playlist gets the service's current index and playback state before
        // replacing the service's playlist.
        if (audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null){
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)){
                    if (!servicePlaylist.isSameAs(newPlaylist)){
                        return;
                    }
                    // The service's own index is trusted only if its item there is the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first by item and then by URI: a track at index 4 in the old list and 5 in
                    // the new one ends at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null){
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1){
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else{
                            index = -1;
                        }
                    }
                    // An index not found, or out of range, leaves the new playlist's cursor where
                    // it was.
                    if (newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the pending lookup and posts the dialog work to the main thread, because callers
     * include lookup callbacks. The progress dialog is removed before dialog 2 opens with its
     * scroll reset to the top.
     */
    void openTrackInfo(final AudioItem item, final StreamMetadata metadata){
        pendingTask = null;
        pendingTrack = null;
        if (handler != null){
            handler.post(new Runnable(){
                @Override
                public void run(){
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream metadata, the title gains the song title and the stream section lists
     * status, listener counts and bitrate, one per line. Otherwise only the item's title is used
     * and the stream section is empty. Artist, album and year are blanked in both cases.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata){
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()){
            String separator = System.getProperty("line.separator");
            // For example, item title "Radio" and song title "Song" give "Radio", two line
            // separators, then "Song". A status of 0 shows offline; any other value shows
            // online.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else{
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks the file at the
     * path the cache service gives for that name.
     */
    private boolean cacheFileExists(String filename){
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Also forces the time view visible, so blinking never leaves it hidden mid-cycle.
     */
    private void stopBlinking(){
        if (blinkTimer != null && timeCurrentView != null){
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking(){
        if (blinkTimer != null){
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows position zero.
     */
    private void resetSeekBar(){
        if (seekBar == null){
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * Type uses 1, 2 or 4, the values getRingtoneTypeName names; anything else throws there when a
     * toast needs the name. The request fails with a toast when external storage is not mounted,
     * the index resolves to no item, the item is a live stream, or a ringtone is asked for on a
     * device without phone service.
     */
    private void startSetRingtoneService(int trackIndex, int type){
        if (!isExternalStorageMounted()){
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (playlist != null){
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null){
                if (item.type.isLiveStream()){
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // type 1 is a ringtone
                if (hasPhoneService() || type != 1){
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else{
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // check if device has phone service when requesting ringtone
    private boolean hasPhoneService(){
        // A missing telephony manager is treated as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // check if can modify system settings
    private boolean canWriteSettings(){
        // Below API 23 writing system settings needs no runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // request is 1 for ringtone, 2 for notification sound, 3 for alarm sound
    private void requestSetRingtone(int request, int trackIndex){
        // The request is parked first so the permission dialog paths can read it. When storage
        // permission is already granted, the sound is set at once and the parked request cleared;
        // request 3 maps to type 4, the alarm type.
        pendingRingtoneType = request;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED){
            switch(request){
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        switch(which){
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Radio257527.this, permissions, pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
        }
        else{
            // Without a rationale, the permission is requested directly with the request type as
            // request code.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, request);
        }
    }

    /**
     * Parks the request and explains why system settings access is needed. Accepting opens the
     * write-settings screen for this package under request code 50, handled in onActivityResult,
     * and any other outcome drops the request.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex){
        pendingRingtoneType = request;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch(which){
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog){
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; cancelListener
     * covers the back key and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener){
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps type 1, 2 and 4 to their display names and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type){
        int nameId;
        switch(type){
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)){
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen state: a loaded or expanded playlist replaces
     * the shown one, a missing saved file triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            Playlist currentPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playlistPlaying;
            if ("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the shown playlist is replaced: the service should take the new
                // playlist if it has none or holds the old shown one.
                playlistPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                currentPlaylist = Radio257527_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null){
                    // The manager's playlist is adopted with repeat forced OFF and the stored
                    // shuffle mode, reconciled with what the service is playing, shown, and saved
                    // back through the manager.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistState();
                    if (playlistPlaying){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If the service is paused on this playlist, the time starts blinking straight
                    // away.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                        startBlinking();
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same handover as a load, without the save step; the manager saves after
                // expanding because expandPlaylist asked it to.
                playlistPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                currentPlaylist = Radio257527_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null){
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (playlistPlaying){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpin();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257527.PlaylistManager.broadcast.ERROR".equals(action)){
                // Only ERROR_EXPANDING changes anything here; a status name that matches no
                // constant makes valueOf throw IllegalArgumentException.
                String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusName != null){
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch(playlistStatus){
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the binding made in onStart or playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder service){
            // Takes the service from the binder, marks it bound, refreshes the controls, and
            // starts blinking if the service is paused on this playlist.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                startBlinking();
            }
            if (playlist != null && audioService != null){
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given the shown playlist. If it
                // already holds the same playlist, the activity and adapter switch to the
                // service's instance so both sides share one object.
                if (audioPlaylist == null || audioPlaylist.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else{
                    if (playlist.isSameAs(audioPlaylist)){
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter tracks = (PlaylistAdapter)trackList.getAdapter();
                        if (tracks != null){
                            tracks.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // A pending AutoPlayTrack index takes priority over the first-track request, and
                // both are cleared once one is served.
                if (autoPlayTrack >= 0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst){
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            // Only the bound flag is cleared.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service){
            // Loads the shared cache index file unless missing, then selects this screen's own
            // cache file.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.loadIfNotMissing("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio257527_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * One Toast is reused, so quick repeated shuffle or repeat clicks replace the text on screen
     * rather than queueing more toasts; null or empty messages are ignored.
     */
    private void showToast(String message){
        if (message != null && message.length() > 0){
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs(){
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Appends the album, artist and year present in brackets, separated by commas: title "Song",
     * album "A", artist "B" and year "C" give "Song (A, B, C)", and without the album "Song (B,
     * C)". Remote items get a space and the URI appended. Items without a title use the URI alone,
     * and the result is placed in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem){
        String trackLabel = "";
        if (audioItem != null){
            String title = audioItem.title;
            if (title != null && title.length() > 0){
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0,
                    hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear){
                    title += " (";
                    if (hasAlbum){
                        title += album;
                        if (hasArtist){
                            title += ", " + artist;
                        }
                        if (hasYear){
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist){
                        title += artist;
                        if (hasYear){
                            title += ", " + year;
                        }
                    }
                    else if (hasYear){
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()){
                    trackLabel = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else{
                    trackLabel = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0){
                trackLabel = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName(){
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate progress layout.
     * Without it, the request is remembered in refreshSpinning and applied by onCreateOptionsMenu.
     */
    private void startRefreshSpin(){
        if (refreshItem != null){
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else{
            refreshSpinning = true;
        }
    }

    /**
     * Removing the action view restores the normal refresh icon; the remembered request is cleared
     * either way.
     */
    private void stopRefreshSpin(){
        if (refreshItem != null){
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another screen's playback
     * cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (!isPlayingPlaylist()){
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)){
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw. Stopped resets the
                // position, shows play and blanks the title unless it already reads no-track.
                // Preparing shows the service's title with pause shown and the position at zero.
                // Playing restarts the progress loop, and Paused shows play and blinks the time.
                switch(AudioService.PlaybackState.valueOf(stateName)){
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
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
                // Rows are redrawn after any state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)){
                if (seekBar != null){
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else{
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String nowPlaying = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. While stopped, a real text is blanked
                // unless the title already reads no-track, matching how the Stopped state clears
                // the title.
                if (nowPlaying == null || nowPlaying.length() == 0){
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped){
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)){
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null){
                    // Service errors replace the title; a null message leaves it unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // true unless the URL is the one whose stream info last failed to load
    private boolean isNewBadHtml(String url){
        // A null URL returns false, so no stream lookup starts for it.
        return url != null && !url.equals(lastFailedStreamUri);
    }

    private void updatePlayPauseButtons(boolean audioStarted){
        // Pause is shown and play hidden only when audio has started on this playlist; otherwise
        // play is shown and pause hidden.
        boolean isPlaylist = audioStarted && isPlayingPlaylist();
        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null){
            if (isPlaylist){
                playButton.setVisibility(View.GONE);
            }
            else{
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null){
            if (isPlaylist){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView(){
        // Supplies the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist on a worker thread, bringing each cached entry's flag and state into line
     * with storage, network and what the service is playing, and reports whether anything changed.
     * onPostExecute redraws the rows only then, and the loops stop early when the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio257527 activity;

        // runs on a worker thread
        @Override
        protected final Object doInBackground(Object[] args){
            String urlOrPath;
            CacheItem fileItem;
            AudioItem item;
            boolean isChanged = false;
            // Needs both a playlist and a cache service; otherwise it returns false.
            if (activity.playlist != null && activity.audioCacheService != null){
                boolean storageMounted = isExternalStorageMounted();
                boolean isNetworkAvailable = NetworkState.isConnected();
                if (activity.audioService != null){
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, nowPlaying is the empty item, so no
                    // row counts as now playing.
                    AudioItem nowPlaying = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for(int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++){
                        item = activity.playlist.getItem(i);
                        if (item != null){
                            urlOrPath = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isCached(urlOrPath)){
                                fileItem = activity.audioCacheService.getItem(urlOrPath);
                                // A pinned entry is unpinned unless storage is mounted with its
                                // file present. A downloaded entry is pinned under the same test,
                                // and reset to NONE otherwise.
                                if (fileItem.flagged){
                                    // Per the note above: the pin survives only with mounted
                                    // storage and an existing file.
                                    if (!(storageMounted && activity.cacheFileExists(fileItem.fileName))){
                                        activity.audioCacheService.setItemFlag(urlOrPath, false);
                                        isChanged = true;
                                    }
                                }
                                else if (fileItem.state == CacheItem.CacheState.DOWNLOADED){
                                    if (storageMounted && activity.cacheFileExists(fileItem.fileName)){
                                        activity.audioCacheService.setItemFlag(urlOrPath, true);
                                    }
                                    else{
                                        activity.audioCacheService.setItemStatus(urlOrPath, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState itemState = fileItem.state;
                                // Queued entries start downloading once the network is up, for
                                // downloadable items that are not live streams.
                                if (isNetworkAvailable && itemState == CacheItem.CacheState.QUEUED){
                                    if (item.isDownloadable() && !item.type.isLiveStream()){
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylist || !isNowPlaying)){
                                    activity.audioCacheService.setItemStatus(urlOrPath, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isPlaylist && isNowPlaying){
                                if (activity.audioService.isPlaying()){
                                    if (activity.audioService.isStreaming()){
                                        activity.audioCacheService.setItemStatus(urlOrPath, CacheItem.CacheState.STREAMING);
                                    }
                                    else{
                                        activity.audioCacheService.setItemStatus(urlOrPath, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                }
                                else if (activity.audioService.isPaused()){
                                    activity.audioCacheService.setItemStatus(urlOrPath, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else{
                    // Without a service, only the pin and download checks run; entries those
                    // checks leave unchanged are skipped with continue, so isChanged is set only
                    // when a flag or state was written.
                    for(int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++){
                        item = activity.playlist.getItem(i);
                        if (item != null){
                            urlOrPath = item.uri;
                            if (activity.audioCacheService.isCached(urlOrPath)){
                                fileItem = activity.audioCacheService.getItem(urlOrPath);
                                if (fileItem.flagged){
                                    if (storageMounted && activity.cacheFileExists(fileItem.fileName)){
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(urlOrPath, false);
                                }
                                else if (fileItem.state == CacheItem.CacheState.DOWNLOADED){
                                    if (storageMounted && activity.cacheFileExists(fileItem.fileName)){
                                        activity.audioCacheService.setItemFlag(urlOrPath, true);
                                    }
                                    else{
                                        activity.audioCacheService.setItemStatus(urlOrPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                else{
                                    continue;
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null){
                AudioCacheService service = activity.audioCacheService;
            }
            return isChanged;
        }

        @Override
        protected final void onPostExecute(Object result){
            // The result is the Boolean built by doInBackground.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.trackList != null){
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled(){
        }
    }

    // receives the tags read from an asset or a file
    class TrackInfoListener implements TrackInfoCallback {
        /**
         * The track the lookup was started for; its URI, description and type are carried into the
         * tagged copy.
         */
        final AudioItem trackInfo;

        TrackInfoListener(AudioItem trackInfo){
            this.trackInfo = trackInfo;
        }

        // unreadable tags arrive as null
        @Override
        public void onTrackInfo(TrackInfo info){
            // A successful read makes an AudioItem with the read title, album, artist and year
            // over the original URI, description and type.
            AudioItem tags = null;
            if (info != null){
                tags = new AudioItem(trackInfo.uri, info.title, trackInfo.description, trackInfo.type);
                tags.album = info.album;
                tags.artist = info.artist;
                tags.year = info.year;
            }
            onPostExecuteCompleted(tags, info != null);
        }

        public void onPostExecuteCompleted(AudioItem tags, boolean succeeded){
            // Clears the pending lookup, then posts to the main thread to fill the dialog fields
            // and swap dialog 3 for dialog 2. On failure the original item's fields are used; the
            // description always comes from the original item.
            pendingTask = null;
            pendingTrack = null;
            final AudioItem source = succeeded && tags != null ? tags : trackInfo;
            if (handler != null){
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        removeDialog(3);
                        trackInfoTitle = source.title;
                        trackInfoAlbum = source.album;
                        trackInfoArtist = source.artist;
                        trackInfoYear = source.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackInfo.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    // receives the metadata of a stream
    class StreamLoadListener implements TrackInfoTask.Listener {
        /**
         * The stream whose metadata was requested.
         */
        final AudioItem filePointer;

        StreamLoadListener(AudioItem trackInfo){
            this.filePointer = trackInfo;
        }

        @Override
        public void onTrackInfo(StreamMetadata metadata){
            onPostExecuteCompleted(metadata, metadata != null);
        }

        public void onPostExecuteCompleted(StreamMetadata metadata, boolean succeeded){
            // Clears the running lookup before the dialog opens.
            pendingTask = null;
            // A failure records the URL in lastFailedStreamUri, so reopening that track's info skips the
            // fetch.
            if (succeeded && metadata != null && metadata != StreamMetadata.empty()){
                openTrackInfo(filePointer, metadata);
            }
            else{
                lastFailedStreamUri = filePointer.uri;
                openTrackInfo(filePointer, StreamMetadata.empty());
            }
        }
    }

    class AssetErrorRunnable implements Runnable {
        /**
         * The item shown when its asset could not be opened.
         */
        final AudioItem filePointer;

        AssetErrorRunnable(AudioItem item){
            this.filePointer = item;
        }

        @Override
        public void run(){
            // Opens dialog 2 with empty metadata, so it shows only the title and description.
            openTrackInfo(filePointer, StreamMetadata.empty());
        }
    }

    class NoTrackRunnable implements Runnable {

        @Override
        public void run(){
            // Closes the progress dialog and reports that there is no track to describe.
            removeDialog(3);
            Toast.makeText(Radio257527.this, R.string.no_track, Toast.LENGTH_LONG).show();
        }
    }

}
