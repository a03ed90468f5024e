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
 * The activity is its own click listener for the play, pause and stop buttons and its own
 * item-click and context-menu listener for PlaylistAdapter; refreshList passes this three times to
 * the adapter constructor, and onItemClick and onCreateItemContextMenu receive row positions back
 * from it.
 */
public class Radio257500 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable returns its answer for this
     * activity and the string material.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * The list this screen shows. It is null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, and onServiceConnected may swap
     * it for the service's own instance when both describe the same playlist, after which changes
     * made through either reference affect the same object.
     */
    private Playlist playlist;
    private CacheListener pendingLoader;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can still
     * hold the last service after onStop unbinds; nearly every use null-checks it, and
     * isPlaylistActive returning true guarantees it is non-null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheServiceConnection connects. While it is null, the context-menu cache actions
     * send DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcast hub obtained in onCreate; onStart registers the three receivers on it and
     * onStop unregisters them, so broadcasts only reach this screen between those two calls.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks isCancelled inside its loops and in
     * onPostExecute, so cancelling stops both the scan and the list refresh.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; it is used to delay dialog removal and display until the current
     * callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Passed to StationNames.getName to build the fallback share text when no item description is
     * available.
     */
    int selectedIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog (id 2) should be shown. OK and cancel clear it,
     * showTrackInfo sets it, and it is saved as ShowingTrackInfo so a recreated activity knows the
     * dialog was open and loads an expandable playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm, as mapped in requestSetPermission)
     * waiting on a permission step; -1 means none. The type doubles as the storage-permission
     * request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index paired with pendingRingtoneType; both are set together and reset to -1 together
     * whenever a permission flow ends, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved as StatusText and compared with the no_track string by the receiver.
     */
    private String statusText;
    /**
     * The refresh item of the current options menu, or null when the menu has not been created yet
     * or needsRefresh removed the item; showRefreshMenu falls back to startProgressPending in that
     * case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and reused; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, saved while the dialog is showing and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, written by showTrackInfo and round-tripped through instance state. A
     * null or empty value hides the heading, divider and text of its row in onPrepareDialog,
     * except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created on first use and then reused by showToast, which only updates its text before
     * showing it again.
     */
    private Toast toast = null;
    /**
     * Item whose information is being looked up. It is set before showDialog(3), read when dialog
     * 3 is prepared, cleared once the result or a failure arrives, and saved as GettingTrackInfo
     * so a recreated activity knows a lookup was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup; cancelled with interruption when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI for which the network lookup is skipped: differsFromLastHtml returns false for
     * it, so onPrepareDialog shows empty metadata instead. It is saved and restored under the key
     * LastBad7Html; volatile makes a write from one thread visible to others.
     */
    volatile String lastFailedStreamUri;

    /**
     * Seek bar, looked up lazily by the Stopped branch of AudioServiceReceiver and nulled in
     * onStop; progressUpdater and the position broadcast fall back to the time text alone while it
     * is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view. updatePlaybackUi only pushes the service's now-playing text while this is
     * null, so playTrack and onStop null it to force that refresh on the next update.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Tint for the control icons and colour for the title and time text; applyToolbarColor
     * replaces the starting value.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Background applied to the music_controls view when onToolbarSwatchReady gets a swatch other
     * than -1.
     */
    private int toolbarColor;
    /**
     * Derived from themeColor in applyToolbarColor, using the toolbar theme's secondary colour
     * when that theme resolves.
     */
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Sets themeColor, then toolbarAccentColor, then recolours the controls. A color of -1 means
     * no explicit colour: the toolbar_theme attribute is resolved and, if it names a theme, the
     * primary colour of a context themed with it is used; if it resolves to 0, themeColor keeps
     * its previous value. Any other value is used as given, so an accent passed by
     * onToolbarSwatchReady tints every control directly. onCreate calls this with -1 after the
     * controls are inflated.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            themeColor = color;
        }
        toolbarAccentColor = themeColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // Asks for the toolbar theme's secondary colour, handing themeColor along with the
            // themed context.
            toolbarAccentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
        }
        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its colour; every view is null-checked because a layout without it yields null from
        // findViewById.
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     * playTrack uses it to choose between binding first and updating the UI at once.
     */
    private boolean serviceBound = false;
    /**
     * Whether the playlist comes from the manager service (load, expand, save) instead of being
     * built directly from resources. Worked out from the track type and file arrays in onCreate
     * and restored as PlaylistIsExpandable; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service connects or refreshList runs with no autoPlayTrack, track 0 is
     * started; onCreate sets it to false and each place that acts on it resets it afterwards.
     */
    private boolean refreshOnResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Set just before bindService so onStart does not request a second binding while one is in
     * flight; onStop resets it when it unbinds.
     */
    private boolean bindPending = false;
    /**
     * Records that the refresh spinner was asked for before a refresh menu item existed;
     * onCreateOptionsMenu honours it once the item is found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needsRefresh;

    /**
     * Feature switches for the row context menu. Each one both adds its entry in
     * onCreateItemContextMenu and is checked again in onContextItemSelected; all start false here.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;

    /**
     * Returns true only for a non-null URL that differs from lastFailedStreamUri, so a null URL is
     * treated like the remembered one and gets empty metadata. For example, with
     * lastFailedStreamUri null, a URL u1 gives true; once lastFailedStreamUri equals u1, the same
     * URL gives false.
     */
    private boolean differsFromLastHtml(String url) {
        return (url != null && !url.equals(lastFailedStreamUri));
    }

    /**
     * Does nothing for null or empty text. The Toast is built once with empty text and afterwards
     * only its text is changed before show, so the shuffle and repeat messages reuse one Toast
     * object.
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
     * Counts as having phone service when TelephonyManager is unavailable (null) or reports any
     * phone type other than PHONE_TYPE_NONE; only an explicit NONE returns false. It hides the
     * ringtone menu entry and blocks setting a ringtone in setRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //region Permissions

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings grant, so this is always true there;
        // from M on it asks Settings.System.canWrite.
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Stores the pending request, then shows a dialog explaining the write-settings grant. OK
     * opens the system ACTION_MANAGE_WRITE_SETTINGS screen with request code 50; onActivityResult
     * picks that code up, checks canWriteSettings again and moves on to requestSetPermission with
     * the stored values. Cancel, any other button, or dismissing the dialog clears the pending
     * pair.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of setting a sound: ensures WRITE_EXTERNAL_STORAGE. If it is already granted,
     * the sound is set at once; type 1, 2 and 3 map to ringtone, notification and alarm, so type 2
     * with index 5 calls setRingtone(5, TYPE_NOTIFICATION). Otherwise the system request is sent
     * with type as request code, first through an explanatory dialog when the platform says a
     * rationale should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void requestSetPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, read when the button is
                                // pressed, so onRequestPermissionsResult can map it back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Radio257500.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String typeText = getString(R.string.file_save_permission_request);
                showPermissionDialog(typeText, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside 1 to 3 sets nothing, but the pending pair is still cleared below.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that branches on the which argument; dismissing the dialog
     * by back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by requestSetPermission. The sound is
     * set only when the first result is PERMISSION_GRANTED; an empty grantResults array, which the
     * platform delivers when the request is interrupted, counts as a refusal. Any other code goes
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after setRingtone has already read pendingTrackIndex, and for every request
        // code, so no stale request survives.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    //endregion

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connection for the AudioService binding made in onStart or playTrack. The binder is
            // cast to ServiceBinder and the service taken from its serviceRef; the null checks
            // below cover a get() that returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update the UI if the service is already playing.
            updatePlaybackUi();

            // A service already paused on this playlist starts the blinking of the time text,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Three cases: a service with no or an empty playlist receives this one; a service
            // holding the same playlist gives its instance to this screen and the adapter, so
            // index and state are shared; a service on a different playlist is left untouched so
            // it keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopt the service's instance of the same playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack from the launching intent wins over refreshOnResume, and each is
                // consumed once so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs make the time
     * blink. It is started when playback is paused and stopped for Preparing, Playing and Stopped,
     * each stop being followed by forcing the view visible in case it was left hidden.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * When the cache service connects, it is told which file to use as current and to load this
     * screen's cache file; a disconnect clears cacheBound and pendingLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257500_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise asks
     * the service for the file's path and checks that the file exists on disk. CacheSyncTask calls
     * it from its background thread.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Brings the controls in line with the service, but only when the service reference exists and
     * plays this screen's playlist. A position of -1 from the service shows 0:00. While playing,
     * progressUpdater is scheduled one second later and keeps rescheduling itself. The title is
     * only refreshed when trackTitleView is null, which playTrack and onStop arrange.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the text before touching the view so statusText is right even when the layout has no
     * track_title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean progressBlinkOn = false;

    /**
     * Looks the time view up on first use and silently skips the text when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Runs once a second while the service is playing: reads the position, shows it on the seek
     * bar if one is cached and always in the time text, and reposts itself only if isPlaying is
     * still true, so pausing or stopping ends the loop. A position of -1 shows 0:00, and in the
     * seek-bar branch is also passed to setProgress.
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
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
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
     * Selects the row in the local playlist, then, if the adapter has an item at that position and
     * a service reference exists, hands the playlist to the service and sends its play action with
     * the row as TRACK_INDEX through startService. Without a live binding it binds first and the
     * UI catches up in onServiceConnected; otherwise the UI is refreshed now. recyclerView must
     * already be set, as onCreate does.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem a = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (a != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached view makes the next updatePlaybackUi push the new now-playing
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back: group 6 is track info (only when the item exists), 1
     * ringtone (also needs phone service), 2 notification sound, 3 alarm sound and 4 share. An
     * invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs: id 3 is an indeterminate progress dialog shown while track information is
     * fetched, id 2 the information dialog itself; other ids go to the superclass. Each is created
     * once and reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Removing instead of dismissing makes the next showDialog(3) build a
                            // fresh dialog, which again triggers the lookup in onPrepareDialog.
                            // This cleanup only happens if a task is recorded.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing clear the flag, so a later save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For id 2 it copies the trackInfo fields into
     * the reused view; for id 3 it starts the lookup, so showing the progress dialog is what
     * launches the task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional row (artist, album, year, stream statistics, description) hides
                // its heading, divider and text together when its value is null or empty and shows
                // all three with the text otherwise, so values from an earlier track never linger
                // in the reused view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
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
            }
            // Preparing dialog 3 starts the lookup for gettingTrackInfoItem. A stream whose URL
            // equals lastFailedStreamUri skips the network fetch and shows empty info.
            case 3: {
                // Copied into a final local so the listeners below still have the item after
                // gettingTrackInfoItem is cleared.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            // StreamInfoTask fetches the URI in the background; the listener
                            // receives the metadata and passes it to showTrackInfo.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Files share one listener: packaged assets go to AssetTrackInfoTask
                        // through a file descriptor, anything else to RemoteTrackInfoTask with the
                        // URI.
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                            trackInfoTask = assetTask;
                            try {
                                String itemPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is prefixed with the playlist's folder when that
                                // is set and non-empty; for example folder music and URI a.mp3
                                // become music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    itemPath = folder + "/" + itemPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(itemPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioex) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // empty metadata is shown through the handler, after this
                                // preparation has returned.
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(fileListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, for example after a restore without one, the
                    // progress dialog is removed on a later pass of the main loop rather than
                    // during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Code 50 comes from requestWriteSettings. The result code is not read; canWriteSettings is
     * checked again instead. If granted and a request is still pending, the storage step follows;
     * if not, the pending pair is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSetPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * it at the playlist's current index (0 without a playlist); pause and stop send the matching
     * service actions. Previous and next go through the service when it plays this playlist, and
     * otherwise only move the local index and redraw the rows. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, a null mode counting
     * as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playIndex);
                    serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            // isPlaylistActive implies audioService is non-null, so it is used
                            // here without a separate check.
                            if (isPlaylistActive()) {
                                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlaylistActive()) {
                                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    // The current mode comes from getPlaylistMode, so the stored
                                    // preference decides which way the toggle goes.
                                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One private preferences file shared by the shuffle and repeat settings (PLAYLIST_MODE and
     * REPEAT_MODE); the list scroll state lives separately in getPreferences.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the stored PLAYLIST_MODE name, then the local playlist,
     * then the service, then SEQUENTIAL. Once a mode has been stored, it wins over whatever the
     * playlists hold.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores it with a synchronous commit so getPlaylistMode sees it at once. A toast
     * appears only for non-empty text; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist pd = audioService != null ? audioService.getPlaylist() : null;
        if (pd != null) {
            pd.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Like setPlaylistMode, but the service is updated through setRepeatMode rather than by
     * writing to its playlist, and the name is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Handles row menu choices. The item id is the row position and the group id the action; an id
     * of -1, or an unknown group, goes to the superclass. Every handled group returns true, even
     * when a condition inside stops it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(index);
                        if (a != null) {
                            // Set before showDialog(3) because onPrepareDialog reads the item from
                            // this field.
                            gettingTrackInfoItem = a;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1, 2 and 3 take the write-settings route first when the app lacks
                        // that grant, and otherwise go straight to the storage check; both routes
                        // keep the group number as the pending type.
                        if (canWriteSettings()) {
                            requestSetPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String sharedText = describeItem(audioItem);
                                // Falls back to the station name when the description comes back
                                // empty.
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play for a downloadable, non-stream item. A play
                            // intent for AudioService carries the track index, player type 3,
                            // playlist id, manager action prefix and title, plus a PendingIntent
                            // that makes the playlist manager load the saved playlist file. Each
                            // PendingIntent gets a fresh request code from IdGenerator, so
                            // separate requests are not matched to one existing PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String itemTitle = audioItem.title;
                            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257500_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio257500_PlaylistManager.createLoadIntent(this, "Radio257500_playlist.json");
                            PendingIntent loaderIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", loaderIntent);
                            PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoPlay != null) {
                                // Without a connected cache service the download is requested
                                // through an intent carrying the autoplay PendingIntent; with one,
                                // download is called directly with the same PendingIntent.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlay);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Same eligibility check as group 11, but the download does not start
                    // playback.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both simply play the row.
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 17: {
                    // Stop (17) and pause (16) are sent only when the row is the service's current
                    // track on this same playlist; other rows are ignored.
                    boolean isThisPlaylist = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            isThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (isThisPlaylist) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Group 18 stops playback directly when the row is the one playing, and in
                    // either case sets the cached size for its URI to 0 when the cache service is
                    // connected, then redraws the rows so the cache state shows.
                    boolean isThisPlaylist = false;
                    boolean changingCache = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            isThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (isThisPlaylist) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                                }
                                changingCache = true;
                            } else if (audioCacheService != null) {
                                changingCache = true;
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                        }
                        if (changingCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    boolean isThisPlaylist = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            isThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (isThisPlaylist) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the row's cached file, directly when the cache service is connected
                    // and through a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(index);
                        if (a != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(a.uri);
                            } else {
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", a.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Turns a lookup result into the text of dialog 2. The task fields are cleared immediately on
     * the calling thread; the UI work is posted to the handler, removes the progress dialog and
     * then shows dialog 2 with showingTrackInfo set. The statistics become five lines: online or
     * offline (status 0 gives offline), current and unique listeners, peak, maximum and bitrate,
     * joined by the platform line separator. Artist, album and year are reset to empty here, so
     * after a lookup only title, statistics and description rows can appear.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String shoutcastInfo;
                    // StreamMetadata.empty() is compared by identity, so only that exact sentinel
                    // instance means no metadata. For example, title "A" with stream name "B"
                    // gives "A", a blank line, then "B".
                    if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcastInfo = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        title = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for an item. A title is followed by the non-empty artist, album and
     * year in parentheses, separated by commas, and remote items add their URI after a space; for
     * example title Song, artist X, no album and year 1999 give Song (X, 1999). Without a title
     * the URI alone is used, or nothing. The result is always wrapped in the listening_to string,
     * even for a null item.
     */
    private String describeItem(AudioItem a) {
        String itemDescription = "";
        if (a != null) {
            itemDescription = a.title;
            if (itemDescription != null && itemDescription.length() > 0) {
                String artist = a.artist;
                String album = a.album;
                String year = a.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                if (a.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += a.uri;
                }
            } else {
                itemDescription = "";
                if ((a.uri != null && a.uri.length() > 0)) {
                    itemDescription = a.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException, and every call of setRingtone here passes one of
     * those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount, or no storage, returns false.
     */
    private static boolean isStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid and
     * holds an item, the item is not a live stream, and a ringtone needs phone service. Each
     * failure shows a toast and stops. On success the item, the playlist folder and the type go to
     * SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem a = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (a != null) {
                if (a.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", a);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Installs the adapter on the first call, with this activity as all three listeners and the
     * station row layout, and later only swaps its playlist; then restores the saved scroll
     * position. With a service reference, a pending autoPlayTrack is checked and consumed;
     * otherwise refreshOnResume may start track 0, and if it is false the method returns before
     * the reset below.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio257500));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. The track therefore starts when playback is stopped, or
                // when the service is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whichever way the check went: for example, if the
                // service was already playing this playlist, the track is not started now or
                // later.
                autoPlayTrack = -1;
            } else {
                if (!refreshOnResume) {
                    return;
                }
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
                    playTrack(0);
                }
            }
            refreshOnResume = false;
        }
    }

    /**
     * Reads listIndex from the activity's own preferences file (0 when absent) and scrolls to it;
     * saveListState writes that value.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current track.
     * A result of -1, which the layout manager gives when no row is fully visible, becomes 0.
     * commit writes synchronously, so the values are stored before onPause returns. Nothing is
     * saved before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * as MAX_AGE_MILLISECS; 86400000 is 24 × 60 × 60 × 1000, one day. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.action.LOAD", null,
                this, Radio257500_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257500_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A skeleton playlist
     * is registered with the manager first, carrying the fixed id, AUTOMATIC source, the current
     * shuffle mode, repeat OFF and this class name as owner; the intent then names the file to
     * save to and asks for a save after expanding. The spinner is shown until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257500_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio257500/radio_playlist_1556";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257500_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257500_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257500_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257500_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257500_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257500_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * The playlist is handed to the manager before the SAVE intent goes out, so the service saves
     * this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.action.SAVE", null,
                this, Radio257500_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257500_playlist.json");
        Radio257500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // When the service has a playlist that does not match the old local one, it is only
        // replaced by one with the same identity; the service's current index is kept if it still
        // points at the service's current item, otherwise that item is searched for in the new
        // list by identity and then by URI. For example, an index of -1 with the current item
        // found at 5 in the new list selects 5. The service's playback state is copied in, then
        // the new list is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the old local one, no index remapping is
                // done and only the playback state is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svcCurrent = audioService.getCurrentItem();
                        if (svcCurrent != null) {
                            index = newPlaylist.indexOf(svcCurrent);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svcCurrent.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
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
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Share is pinned to the action bar with its icon when shareInMenu is set and removed
     * otherwise. Refresh is kept only when needsRefresh; keeping a reference lets showRefreshMenu
     * swap in a spinner, and a spinner asked for before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem menuItem = item;
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshMenu();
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
     * Replaces the refresh icon with an indeterminate progress layout; when the menu item is not
     * there yet, startProgressPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        startProgressPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshMenu() {
        startProgressPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    /**
     * Share text: with a service that has a track, the now-playing text (unless empty or the
     * no_track placeholder) wrapped in listening_to, plus the URI of a remote current item;
     * otherwise the playlist's current item through describeItem; if still empty, the station
     * name. Refresh saves the list position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                String sharedText = description.length() == 0 ?
                        getString(R.string.listening_to, StationNames.getName(this, selectedIndex)) :
                        description;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // The shuffle items apply the mode and still report unhandled, so the superclass also
            // receives them; the repeat items are unhandled only without a playlist.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        // The superclass is consulted only for items not marked handled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio257500.parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257500_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same playlist; receivers and UI updates use it to ignore playback of another playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Sets up the controls, list and restored state, then decides how the playlist arrives. If the
     * playlist manager is idle, an expandable playlist is loaded from the saved file, while a
     * fixed one is built from the resource arrays and shown at once. If the manager is busy, its
     * broadcast will deliver the playlist; expandability is only worked out again on a fresh
     * start, and the spinner shows while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoringTrackInfo = false;
        setToolbarTitle(R.string.Radio257500_activity_title);
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated controls keep the id from their
            // own layout.
            controls.setInflatedId(-1);
            View group = controls.inflate();
            if (group == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = this.findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores the track-info state; a pending lookup item also counts as restoring track
        // info, so an expandable playlist is then loaded with a zero max age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) restoringTrackInfo = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent; it is consumed by onServiceConnected or
            // refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnResume = false;
        boolean busy = Radio257500_PlaylistManager.isLoadingOrExpanding(this);
        if (!busy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257500_track_types,
                    R.array.Radio257500_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // For example, a restore with track info open passes 0L; a normal start passes one
                // day, 86400000 ms.
                loadPlaylist(restoringTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257500/radio_playlist_1556";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio257500_track_files,
                        R.array.Radio257500_track_titles, R.array.Radio257500_track_descriptions,
                        R.array.Radio257500_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                builder.shuffleMode = shuffleMode;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257500_track_types,
                        R.array.Radio257500_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio257500_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ll = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ll);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyToolbarColor(-1);
    }

    /**
     * A swatch of -1 is treated as no swatch and leaves the controls' background alone; the accent
     * always goes to applyToolbarColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int accent) {
        int color = swatchRgb;
        int defaultColor = -1;
        if (color != defaultColor) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accent);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE, which creates it without starting it, unless a
     * binding exists or is pending. Each receiver is created and registered only when null; onStop
     * unregisters and nulls them, so every start registers one of each. updatePlaybackUi then runs
     * with whatever service reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ll);
    }

    /**
     * Only for expandable playlists: the manager's recorded status decides whether to re-expand
     * (EXPANDED) or reload the file with a one-day age (SAVED); any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257500_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * List position and playback state are saved on every pause, so restoreScroll finds them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate. The description scroll is captured only while the
     * dialog is showing and its view has a scroll view; otherwise TrackInfoScrollY is not written
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds the service, unregisters the three receivers and nulls them so
     * onStart registers fresh ones, and drops cached views so they are looked up again.
     * audioService itself is kept.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257500_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Cancels any running lookup and drops the references to the item and the service before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    //region Inner Classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Mirrors AudioService broadcasts into the controls. Every action is ignored unless this
     * screen's playlist is the service's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant for valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, resets progress to 0 and stops the blink
                        // so the time text stays visible.
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop, except when it is null or already the
                        // no_track placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Rows are redrawn after any state change so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                String text;
                // The position defaults to 0 when missing and is shown on the seek bar, if cached,
                // and always as text.
                int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    text = TimeFormatter.format(position);
                    setTimeText(text);
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the current title is not no_track, matching the Stopped branch
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install
     * the manager's current playlist, forcing repeat OFF and the stored shuffle mode, attach it to
     * the service and redraw the list; only the loaded case saves it again and refreshes the
     * controls. PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name)) {
                // Evaluated before playlist is replaced, so it compares the service's playlist
                // with the outgoing local one; it is also true when the service has none.
                boolean setForService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio257500_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();
                    if (setForService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(name)) {
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(name)) {
                boolean setForService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio257500_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    if (setForService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if no playlist came back.
                hideRefreshMenu();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(name)) {

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257500.PlaylistManager.broadcast.ERROR".equals(name)) {
                String statusPlain = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusPlain != null) {
                    // Only ERROR_EXPANDING changes anything; the STATUS extra must name a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusPlain);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Rotation read in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, -1 for none; the first of onServiceConnected
     * or refreshList to act on it resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with playback. Fields are read through radio, which must be set before
     * execute. It returns true when anything changed, and onPostExecute then redraws the rows
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio257500 radio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Without a playlist or a connected cache service, nothing is checked and false is
            // returned.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheReadable = isStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                int count;

                if (radio.audioService != null) {
                    boolean isActivePlaylist = (radio.playlist.isSameAs(radio.audioService.getPlaylist()));
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target; isCurrentItem only matters below together with isActivePlaylist.
                    AudioItem current = isActivePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (radio.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                // A flagged record stays flagged only while storage is mounted and
                                // its file exists. An unflagged DOWNLOADED record becomes flagged
                                // when the file is there and is reset to NONE when it is not;
                                // either way the change is counted.
                                if (cacheItem.flagged) {
                                    boolean confirmed = (cacheReadable && radio.cachedFileExists(cacheItem.fileName));
                                    if (!confirmed) {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean confirmed = (cacheReadable && radio.cachedFileExists(cacheItem.fileName));
                                    if (confirmed) {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with a network connection
                                // and only if downloadable and not a live stream. A PLAYING or
                                // STREAMING record that is not the current item of the active
                                // playlist is marked STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isActivePlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item of the active playlist gets its record set from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState state = null;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused: the record is left as it is and
                                    // nothing is counted.
                                    continue;
                                }
                                radio.audioCacheService.setItemStatus(key, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; download and playback states
                    // are not touched.
                    count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (radio.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                if (cacheItem.flagged) {
                                    boolean confirmed = (cacheReadable && radio.cachedFileExists(cacheItem.fileName));
                                    if (!confirmed) {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean confirmed = (cacheReadable && radio.cachedFileExists(cacheItem.fileName));
                                    if (confirmed) {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result unboxes here; rows are redrawn only when something changed and
            // the task was not cancelled.
            if (!isCancelled()) {
                Boolean cacheChanged = (Boolean) result;
                if (cacheChanged) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    //endregion
}
