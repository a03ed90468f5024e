/*
 * Shows one radio station's playlist in a RecyclerView, with play, pause and stop controls, and
 * drives a bound AudioService by sending it start-service intents and listening for its local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio257473_PlaylistManager, whose results come back through PlaylistManagerReceiver. The
 * playlist, the service reference and the autoPlayTrack/autoPlayPending flags are shared state:
 * whichever of onServiceConnected or refreshList first sees both a playlist and a service starts
 * any pending playback. onStart binds the service and registers the receivers, and onStop undoes
 * both. Context-menu actions set tones through a permission flow held in
 * pendingType/pendingTrackIndex, and show track info through managed dialogs that start background
 * info tasks.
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

/**
 * Activity that implements the playlist row callbacks itself: clicks play a track, and long
 * presses build a context menu whose group id names the action and whose item id is the track
 * index.
 */
public class Radio257473 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog id for the finished track info dialog; used with showDialog, removeDialog,
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the progress dialog shown while a track info task runs;
     * onPrepareDialog for this id is what starts the task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending tone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Station index passed to StationNames.getName when the share text has to fall back to the
     * station name.
     */
    int stationIndex = -1;

    /**
     * Tone action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. The same number is used as the storage-permission request code, so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting for the tone permission, or -1; cleared together with
     * pendingType on every outcome.
     */
    private int pendingTrackIndex = -1;
    /** Player type read from the podcast preferences in onStart(). */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is open; saved across recreation, and reset by the dialog's
     * OK and cancel handlers so a closed dialog is not restored.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog, captured on save and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog text, filled by showTrackInfo and persisted in the saved instance state so
     * a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved as a
     * Parcelable so the fetch restarts after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewBadHtml; restored from the saved state. It is volatile because
     * it may be read off the main thread.
     */
    volatile String lastFailedStreamUri;
    /**
     * One reused Toast, so a quick run of messages replaces the text rather than queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists, so it can be saved
     * and restored with the instance state.
     */
    private String statusText;
    private int swatchColor;
    /**
     * Default control tint, replaced by applyColors with the toolbar theme or swatch primary
     * color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set once the player service connects and cleared on disconnect or unbind; together with
     * serviceBinding it stops onStart and playTrack from binding twice.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * True when the track resources call for the PlaylistManager to load or expand the playlist,
     * rather than building it in place.
     */
    private boolean playlistExpandable;
    /**
     * Feature switches checked both when the context menu is built and again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Visibility the blinker gives the time label on its next tick; it flips on every run.
     */
    private boolean labelVisible = false;
    /**
     * Asks for playback of track 0 once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it later.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean retainingConfig;
    /**
     * Created during field initialisation on the thread that builds the activity, so runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is non-null only while registered with broadcastManager; onStart creates them
     * and onStop clears them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index passed in the launch intent's "AutoPlayTrack" extra, or -1; it is consumed once,
     * by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * Cache service reference, set when cacheConnection connects; most cache actions fall back to
     * starting the cache service by intent while it is null.
     */
    private AudioCacheService audioCache;
    private AudioService audioService;
    private CacheListener cacheListener;
    private boolean cacheBound;
    /**
     * Connection to the audio service. On connect it refreshes the now-playing UI, makes the
     * activity and the service share one playlist object, then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef; the code below checks it for null
            // before use.
            Radio257473.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceConnected = true;

            // Refreshes title, time and buttons straight away, without waiting for the service's
            // next broadcast.
            updateNowPlaying();

            // A service that is already paused on this playlist flashes the time label, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // When the service already holds a non-empty playlist that is the same as ours, the
            // activity adopts the service's instance, keeping its current index and state, and
            // points the adapter at it. Otherwise it hands its own playlist to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same playerType value, 3, is sent with every request in this class;
                        // auto-play is switched off so the service does not start on its own.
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

                // An explicit track from the launch intent wins over the generic pending flag.
                // Both are cleared so playback starts only once. This runs only when a playlist
                // exists; otherwise refreshList handles it later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * Connection to the audio cache service: on connect it stores the reference and loads the
     * activity's cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Radio257473.this.audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // The current file is set before loading, so the load targets the right cache file.
            audioCache.setCurrentFile("audio_cache.dat");

            audioCache.loadIfNotMissing("Radio257473_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache listener is dropped along with the binding.
            cacheListener = null;
        }
    };
    /**
     * Flashes the time label while playback is paused; each tick shows or hides it and flips
     * labelVisible for the next tick.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so polling stops by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means unknown; the label then shows "0:00" and the seek bar
                    // is given -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The delay is posted through whichever view exists, the seek bar or the
                        // time label.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from title, album, artist and year. Title "Song", album "Live", year
     * "1999" gives "Song (Live, 1999)"; no album but artist "Band" gives "Song (Band, 1999)".
     * Remote items get " " plus the URI added. Without a title the URI alone is used. The result
     * is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() != 0) {
                final String albumName = item.album;
                final String artistName = item.artist;
                final String year = item.year;
                final boolean haveAlbum = (albumName != null && albumName.length() != 0);
                final boolean haveArtist = (artistName != null && artistName.length() != 0);
                final boolean haveYear = (year != null && year.length() != 0);

                text = title;

                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";

                    if (haveAlbum) {
                        text += albumName;

                        if (haveArtist) {
                            text += ", " + artistName;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        text += artistName;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items carry their URI so the shared text points at the stream.
                if (item.isRemote()) {
                    text = (text.length() > 0) ? text + " " : text;
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() != 0) {
                    text = item.uri;
                }
            }
        }

        // A null item still produces the listening_to text, with an empty argument.
        String prefix = getString(R.string.listening_to, text);
        return prefix;
    }

    /**
     * Runs a tone action (1 ringtone, 2 notification, 3 alarm) once external storage write
     * permission is granted. Without it, the action is stored in the pending fields and permission
     * is requested, after a confirm dialog when Android asks for a rationale. With permission, the
     * type maps to its RingtoneManager constant, and other types do nothing.
     */
    private void setAsWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String text = getString(R.string.file_save_permission_request);

                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type doubles as the request code, so the permission
                            // result arrives in the matching 1 to 3 case.
                            ActivityCompat.requestPermissions(Radio257473.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or dismissing clears the pending action, so a later grant
                            // cannot run a stale request.
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed: the request goes straight out, again using the type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            int ringtoneType;

            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, ringtoneType);
                    break;
            }

            // Permission was already held, so the action ran at once and nothing stays pending.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON file, passing the given
     * maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.action.LOAD", null, this, Radio257473_PlaylistManager.class);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257473_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Finishes a track info request. The task fields are cleared at once, so a later cancel of the
     * progress dialog does nothing. The rest is posted to the main-thread handler, which closes
     * the progress dialog, fills the dialog fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // Compares by reference with StreamMetadata.empty(), the value passed when a
                    // stream's info is not fetched. Real metadata adds the song title after a
                    // blank line, plus a block of status, listener counts and bitrate lines.
                    if (meta != null && meta != StreamMetadata.empty()) {
                        trackInfoTitle = meta.getSongTitle().length() != 0 ? item.title + nl + nl + meta.getSongTitle() : item.title;

                        shoutcastInfo = getString((meta.status != 0)
                                         ? R.string.metadata_status_online
                                         : R.string.metadata_status_offline) + nl
                                     + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + nl
                                     + getString(R.string.metadata_peak_listeners, meta.peakListeners) + nl
                                     + getString(R.string.metadata_max_listeners, meta.maxListeners) + nl
                                     + getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item's info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be separate objects. It stores the mode under PLAYLIST_MODE, where getShuffleMode reads it
     * first. A null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() != 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode through the service setter and on the activity's playlist, then
     * stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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

        if (toastText != null && toastText.length() != 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code; pressing
     * back calls the cancel listener.
     */
    private void showConfirmDialog(String text, final DialogInterface.OnClickListener btnListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, btnListener)
                .setNegativeButton(android.R.string.cancel, btnListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows in place of play only when the service is playing this activity's playlist;
     * playback of anything else shows the play button. The buttons are looked up lazily, because
     * the controls come from a ViewStub.
     */
    private void updateControls(boolean isPlaying) {
        boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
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
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if the cache service has the named file on disk. */
    private boolean cachedFileExists(String fileName) {
        // A null or empty file name gives false without touching the disk; otherwise the file path
        // comes from the cache service.
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastFailedStreamUri; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastFailedStreamUri));
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system screen that grants this app permission
     * to modify system settings. onActivityResult then retries the stored action. Declining or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        String text = getString(R.string.write_settings_permission_request);

        showConfirmDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's entry.
                    intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                    Radio257473.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; the cached toast is created with empty text on first
     * use.
     */
    private void showToast(String message) {
        if (message != null && message.length() != 0) {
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
     * Tints the control buttons and labels. A primaryColor of -1 means take it from the toolbar
     * theme, keeping the previous color if no theme is set. The secondary color is derived from
     * the theme when there is one, and equals the primary otherwise.
     */
    private void applyColors(int primaryColor) {
        if (primaryColor == -1) { // CHECKSTYLE IGNORE 
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // Falls back to the primary color, so secondaryColor always has a value even without a
        // toolbar theme.
        secondaryColor = this.primaryColor;

        // Derive the secondary color from the toolbar theme, if there is one.
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        // Update buttons

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has a phone
     * radio. It then hands the item, the playlist folder and the tone type to SetRingtoneService.
     * Each failed check shows a long toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio257473.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // isCellular is false only when TelephonyManager reports no phone type, so
                    // wifi-only devices cannot set a ringtone. Notification and alarm sounds are
                    // still allowed.
                    if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio257473.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(Radio257473.this, SetRingtoneService.class);

                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(Radio257473.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(Radio257473.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(Radio257473.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up lazily and cached; if the layout has no time label, the call does
     * nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the activity playlist's cursor to the track, then, if the adapter has that item and
     * the service is known, gives the service this playlist and sends a play request with the
     * index. Clearing trackTitleView makes updateNowPlaying set the title again. If the service is
     * not yet connected, it is bound with the same intent, and onServiceConnected updates the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;

        // The item is read through the adapter, so recyclerView must already be set up by
        // onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Tell the audio service to use the same playlist we are
            // playing from.

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text survives in the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * Callers pass only the three types mapped in setAsWithPermission.
     */
    private String getTypeLabel(int type) {
        int typeLabel = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeLabel);
    }

    private static String getEventName() {
        // Lower-cases the literal, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to expand the playlist from
     * the track resources and save it afterwards.
     */
    private void expandPlaylist() {
        // Registers an empty expander-built playlist with the manager before starting it, so the
        // service can fill that playlist from the four track resource arrays and save it to the
        // JSON file. PLAYLIST_EXPANDED stops the refresh animation started here, and so does an
        // ERROR_EXPANDING status.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257473_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio257473/radio_playlist_1536";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist is handed over before startService, so it is already in place when the
        // manager handles the EXPAND request.
        Radio257473_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257473_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257473_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257473_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257473_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257473_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist in later, then restores the saved
     * scroll position. Auto-play runs only if the service is stopped, or paused on another
     * playlist. For example, a service playing another station blocks it. The explicit track and
     * the pending flag are cleared even when nothing plays. Without a service both stay set for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_radio257473));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Only auto-play if nothing is already playing our
            // playlist

            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isPlayingPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isPlayingPlaylist == false)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // Play the new track

        playTrack(trackIndex);

        // Both calls are made for analytics; their results are not used here.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellular()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257473_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean hasWritePermission = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasWritePermission = Settings.System.canWrite(this);
            }

            if (hasWritePermission) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) { // CHECKSTYLE IGNORE (nested-if-depth)
                if (audioService != null) {
                    // Tell the audio service to use the same playlist
                    // we are playing from.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist also ensures audioService is non-null before it is used.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio257473.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next) { // CHECKSTYLE IGNORE 
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio257473.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) { // CHECKSTYLE IGNORE (nested-if-depth)
                // Toggles between sequential and shuffle, based on the stored mode and not on the
                // playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or a null repeat mode counts as OFF, so the first press
                // selects ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) { // CHECKSTYLE IGNORE (nested-if-depth)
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            case 1: // RINGTONE
                // Tone actions need two permissions in turn: write-settings first, through
                // requestWriteSettings, then external storage, through setAsWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings() == true) {
                        setAsWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2: // NOTIFICATION
                if (notificationEnabled) {
                    if (canWriteSettings() == true) {
                        setAsWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3: // ALARM
                if (alarmEnabled) {
                    if (canWriteSettings() == true) {
                        setAsWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4: // SHARE
                // Sharing builds a plain-text ACTION_SEND intent from the item's now-playing text,
                // with the station name as the fallback.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(Radio257473.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(Radio257473.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // INFO
                // Opening the progress dialog is what starts the fetch: onPrepareDialog reads
                // gettingTrackInfo and runs the right task.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11: // DOWNLOAD
                // Downloads a non-live, downloadable track and plays it afterwards. The play
                // request is wrapped in a PendingIntent fired when the download completes, and it
                // carries a second PendingIntent that reloads this playlist from its JSON file.
                // Each PendingIntent gets a fresh IdGenerator request code, so the two do not
                // reuse each other's slot.
                if (playlist != null) { // CHECKSTYLE IGNORE (nested-if-depth)
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) { // CHECKSTYLE IGNORE (nested-if-depth)
                        final int requestCode = IdGenerator.next();
                        final Playlist plist = playlist;
                        final String title = audioItem.title;

                        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", plist.id);
                        }
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257473_PlaylistManager.getActionPrefix());

                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio257473_PlaylistManager.createLoadIntent(this, "Radio257473_playlist.json");

                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by starting the cache service with auto-play
                            // on.
                            if (audioCache != null) {
                                audioCache.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Radio257473.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // DOWNLOAD_OVER_WIFI
                // Same download without auto-play, through downloadDefault or a DOWNLOAD intent
                // with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) { // CHECKSTYLE IGNORE (nested-if-depth)
                        if (audioCache != null) {
                            audioCache.downloadDefault(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13: // SAVE_TO_DEVICE
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: // PLAY
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // PAUSE
                // Pause acts only when the service is on this playlist and the chosen track is the
                // current one; anything else is ignored.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean pausePlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (pausePlayback) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17: // STOP
                if (audioService != null) {
                    if (playlist != null) {
                        boolean stopPlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (stopPlayback) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 18: // RESET
                // For the current track on a shared playlist, playback stops first. In both
                // branches the cached size is set to 0 when the cache is bound, and the list is
                // redrawn. A non-current track with no bound cache is left untouched.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCache != null) {
                                audioCache.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCache != null) {
                            audioCache.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19: // REMOVE_FROM_CACHE
                // Deletes the cached copy, directly or through a DELETE intent to the cache
                // service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                // Closing by OK or back clears showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling cancels the running task, forgets the item and removes the dialog, so
                // the next request builds a new one. With no task, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257473_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        View inflatedView = null;

        if (stub != null) {
            // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the
            // id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);

            stub.setInflatedId(View.NO_ID);
            inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        // recyclerView is dereferenced here and in many later methods, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve the dialog's state

        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A restored refresh animation request is replayed by onCreateOptionsMenu once the
            // menu item exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // Only when the manager is idle does this activity start a load or build a playlist
        // itself.
        if (Radio257473_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257473_track_types, R.array.Radio257473_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // Load (and if necessary expand) the playlist with
                // the PlaylistManager service.

                long maxAge = 1000 * 60 * 60 * 24; // milliseconds * seconds * minutes * hours

                // While track info is showing or being fetched, the maximum age is 0.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Build a static playlist from the track resources.

                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.id = "Radio257473/radio_playlist_1536";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                                R.array.Radio257473_track_files,
                                R.array.Radio257473_track_titles,
                                R.array.Radio257473_track_descriptions,
                                R.array.Radio257473_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // On a fresh start during a manager run, expandability is recomputed; after recreation
            // the saved values already hold.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257473_track_types, R.array.Radio257473_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // If the manager is expanding, the animation is requested; with no menu item yet it is
            // deferred through refreshAnimating.
            if (Radio257473_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(Radio257473.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                handled = true;
                // The list position is saved first, so refreshList can restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
            {
                handled = true;

                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) { // CHECKSTYLE IGNORE (nested-if-depth)
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() != 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) { // CHECKSTYLE IGNORE (nested-if-depth)
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            }
            break;

            case R.id.stop:
            {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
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

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // CHECKSTYLE IGNORE (nested-if-depth)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // CHECKSTYLE IGNORE (nested-if-depth)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // CHECKSTYLE IGNORE (nested-if-depth)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled when the dialog is not marked as showing or its view was never
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) { // CHECKSTYLE IGNORE (break-after-case)
                    return;
                }

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                View heading = null;
                View line = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the description
                            // text has its height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                // With no item to fetch, the dialog is removed through a post, after this prepare
                // call returns.
                if (gettingTrackInfo == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                final AudioItem audioItem = gettingTrackInfo;

                // Live streams fetch stream metadata unless their URL equals lastFailedStreamUri; in that
                // case the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;

                        final TrackInfoTask.Listener metadataCb = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(metadataCb);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                    else { // it's a bad one
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = audioItem;

                    final TrackInfoTask.Listener metadataCb = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata shoutcastResult) {
                            showTrackInfo(audioItem, shoutcastResult);
                        }
                    };

                    // Asset items are opened from the APK and read with an AssetTrackInfoTask.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask;
                        assetTask = new AssetTrackInfoTask(metadataCb);
                        this.trackInfoTask = assetTask;

                        try {
                            String intentUri = audioItem.uri;

                            // The asset path is the playlist's audio folder, a "/", then the item
                            // URI, or the URI alone when the folder is null or empty. Folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3". A dialog restored before
                            // the playlist has loaded has no playlist, and the URI is used alone.
                            String pathName = (playlist != null) ? playlist.folder : null;
                            if (pathName != null && "".equals(pathName) == false) {
                                pathName += "/";
                            }
                            else {
                                pathName = "";
                            }

                            String assetPath = pathName + intentUri;

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is fetched from its URI by a RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTask;
                        remoteTask = new RemoteTrackInfoTask(metadataCb);
                        this.trackInfoTask = remoteTask;
                        String intentUrl = audioItem.uri;
                        remoteTask.execute(intentUrl);
                    }
                }
            }
            break;

            default:
                break;
            }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus plistStatus = Radio257473_PlaylistManager.readStatus(this);

            if (plistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (plistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // milliseconds * seconds * minutes * hours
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
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless we are already bound or binding.

        if (serviceConnected == false && serviceBinding == false) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 3, with BIND_AUTO_CREATE so
            // binding creates the service if needed.
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach
            // these receivers.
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
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (Radio257473_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only once connected; both flags are then cleared so onStart binds
        // again.
        if (serviceConnected) {
            unbindService(playerConnection);

            serviceConnected = false;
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

        // Dropping the title view makes the next updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Before API 23 no special write-settings permission exists, so the check always passes.
        boolean hasWritePermission = true;

        if (Build.VERSION.SDK_INT >= 23 /* Build.VERSION_CODES.M */) {
            hasWritePermission = Settings.System.canWrite(this);
        }

        return hasWritePermission;
    }

    /**
     * The file name is fixed, not derived from this class.
     */
    private SharedPreferences getPrefs() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE keys written by the mode setters.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode wins, then the playlist's, then the service's, then SEQUENTIAL. valueOf
        // throws if the stored name matches no constant.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Carries the audio service's current track and playback state
     * over to the given playlist and hands the playlist to the service.
     */
    private void adoptPlaylistState(Playlist playlist) { // CHECKSTYLE IGNORE 
        // When the service's playlist is a different object that isSameAs the given one, the
        // service's current track is mapped onto it. The service index is kept if it still points
        // at the service's current item; otherwise the item is searched by identity, then by URI.
        // Example: index 3 holding a different item falls back to indexOf. A different playlist
        // returns early and is not handed to the service.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so list rows draw the right play or pause
                // state.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void restoreListPosition() {
        // getPreferences is per-activity storage; with no saved index the list starts at position
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is, plus the playlist's playback
        // state and current track.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is known, a playlist exists and the service's playlist is the
        // same as this one; most UI updates are skipped otherwise.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isCellular() {
        // Defaults to true when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as
        // non-cellular.
        boolean isCellular = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            isCellular = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isCellular;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered in refreshAnimating, so
        // onCreateOptionsMenu can start it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the progress action view if present and always drops any deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshAnimating = false;
    }

    void updateNowPlaying() { // CHECKSTYLE IGNORE 
        // Updates the UI only while the service plays this playlist. The title is set only when
        // trackTitleView is null, as after playTrack or onStop. The time label gets the current
        // position, or "0:00", and polling starts while playing.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager before starting it, so the SAVE request writes
        // this playlist to the JSON file.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.action.SAVE", null, this, Radio257473_PlaylistManager.class);

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257473_playlist.json");

        Radio257473_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // ------------------------------------------------------------
    // CLASS: SetRingtoneReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ------------------------------------------------------------
    // CLASS: AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // The audio service might be playing something
                // else; only update the UI for our playlist.

                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) { // CHECKSTYLE IGNORE (nested-if-depth)
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the title, switches the buttons to playing, stops the
                    // blinker and resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    // Paused swaps back to the play button and starts the time label blinking.
                    case Paused:
                        updateControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Playing:
                        // updateNowPlaying restarts the once-a-second position polling.
                        updateNowPlaying();

                        updateControls(true);

                        // Keep the clock visible.

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Stopped resets the seek bar and time to zero and clears the title; the
                    // no_track text is kept because it is already a placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updateControls(false);

                        // Keep the clock visible.

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it is the "no track" text.

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn, so rows show the new playback state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast, defaulting to 0, and updates the seek bar
                // when one exists.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // CHECKSTYLE IGNORE (nested-if-depth)
                String trackTitle = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");

                // An empty title shows the no_track text. While stopped, any other title stays
                // blank unless no_track is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        // Keep the title cleared while stopped.

                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ------------------------------------------------------------
    // CLASS: PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If our playlist matches what the audio service is
                // playing, we want to force the service to update its
                // playlist.

                boolean forcePlaybackServiceSync = (audioService == null) ||
                                    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false)) ?
                                    false :
                                    true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Radio257473_PlaylistManager.getCurrentPlaylist();

                // The manager's playlist becomes the activity's, with repeat OFF and the stored
                // shuffle mode, then takes over the service's position.
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylistState(playlist);
                    refreshList();
                    // The loaded playlist, with its reset modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (forcePlaybackServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI.

                    updateNowPlaying();

                    // Restores the blinking label if the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If our playlist matches what the audio service is
                // playing, we want to force the service to update its
                // playlist.

                boolean forcePlaybackServiceSync = (audioService == null) ||
                                    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false)) ?
                                    false :
                                    true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Radio257473_PlaylistManager.getCurrentPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylistState(playlist);
                    refreshList();

                    if (forcePlaybackServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welletec.biblia.nvi.emportugues.Radio257473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // animation.
                String statusText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus plistStatus = PlaylistStatus.valueOf(statusText);

                    switch (plistStatus) { // CHECKSTYLE IGNORE (nested-if-depth)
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

    // ------------------------------------------------------------
    // CLASS: AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ------------------------------------------------------------
    // CLASS: CacheSyncTask

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Background task that brings cache entries in line with the files on disk and the
         * service's playback state; activity must be set before execute. It reads activity fields
         * from the worker thread and returns whether any entry changed.
         */
        Radio257473 activity;

        @Override
        protected Boolean doInBackground(Void... exec) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCache != null) {
                AudioCacheService audioCache = activity.audioCache;
                // With external storage unmounted every cached file counts as missing.
                boolean available = isExternalStorageMounted();
                boolean online = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(activity.audioService.getPlaylist());

                    // Non-active items are compared against AudioItem.empty() when the service
                    // plays another playlist.
                    AudioItem activeItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();

                    for (int i = 0; i < count && isCancelled() == false; i += 1) {
                        final AudioItem audioItem = playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String playlistUri = audioItem.uri;
                        boolean isActive = audioItem.isSameAs(activeItem);

                        if (audioCache.isCached(playlistUri)) {
                            final CacheItem cacheItem = audioCache.getItem(playlistUri);

                            if (cacheItem.flagged) {
                                // When external storage is not mounted the file counts as
                                // missing, and the entry is marked not downloaded.
                                boolean fileExists = available && activity.cachedFileExists(cacheItem.fileName);

                                if (fileExists == false) {
                                    audioCache.setItemFlag(playlistUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = available && activity.cachedFileExists(cacheItem.fileName);

                                if (fileExists) {
                                    audioCache.setItemFlag(playlistUri, true);
                                }
                                else {
                                    audioCache.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState playlistState = cacheItem.state;

                            // Online queued entries start downloading, but only for downloadable,
                            // non-live items.
                            if (online && playlistState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                    audioCache.downloadDefault(audioItem.uri);
                                }
                            }
                            else if ((playlistState == CacheItem.CacheState.PLAYING || playlistState == CacheItem.CacheState.STREAMING) && (playlistPlaying == false || isActive == false)) {
                                // Entries left marked PLAYING or STREAMING are set to STOPPED
                                // unless they are the active item of this playlist.
                                audioCache.setItemStatus(playlistUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The active item gets STREAMING, PLAYING or PAUSED from the service. In
                        // any other state the continue skips it, so it does not count as a change.
                        if (playlistPlaying && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCache.setItemStatus(playlistUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioCache.setItemStatus(playlistUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                audioCache.setItemStatus(playlistUri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = playlist.size();

                    for (int i = 0; i < count && isCancelled() == false; i += 1) {
                        final AudioItem audioItem = playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String playlistUri = audioItem.uri;

                        if (audioCache.isCached(playlistUri)) {
                            final CacheItem cacheItem = audioCache.getItem(playlistUri);

                            if (cacheItem.flagged) {
                                boolean fileExists = available && activity.cachedFileExists(cacheItem.fileName);

                                if (fileExists == false) {
                                    audioCache.setItemFlag(playlistUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = available && activity.cachedFileExists(cacheItem.fileName);

                                if (fileExists) {
                                    audioCache.setItemFlag(playlistUri, true);
                                }
                                else {
                                    audioCache.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only for an uncancelled run that changed something and while the
            // list view exists.
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
