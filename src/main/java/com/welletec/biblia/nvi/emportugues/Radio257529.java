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
 * The list adapter reports taps through onItemClick and asks for per-row menus through
 * onCreateItemContextMenu; refreshList passes this activity to the adapter in both roles, and the
 * play, pause and stop buttons use it as their click listener.
 */
public class Radio257529 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for the per-track context menu. onCreateItemContextMenu puts the action in the
     * group id and the track index in the item id, and onContextItemSelected switches on the
     * group, so every group value here must differ from every other one, including the 11 to 19
     * range below.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Further action groups handled by the same switch in onContextItemSelected; play and its
     * alternate share one branch, and each of them expects the track index to arrive as the item
     * id.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ALTERNATE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs. Showing DIALOG_PROGRESS makes onPrepareDialog start a lookup
     * for pendingItem, and the lookup's result fills the trackInfo fields and then shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Permission request codes; each maps to a ringtone type
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings page opened with startActivityForResult; it comes
     * back through onActivityResult, not through onRequestPermissionsResult like the codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;

    /**
     * Shared by all instances of this screen; isParentReachable asks it with the label "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Local broadcast plumbing. The three receivers are created and registered in onStart only
     * while their field is null, and are unregistered and nulled in onStop, so a null field means
     * that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private View trackInfoView;
    /**
     * Lookup running behind the progress dialog; cancelling that dialog cancels it, and the
     * completion paths set the field back to null.
     */
    TrackInfoTask infoTask;

    /**
     * Passed to StationNames.getName to build share text when no track text is available; it
     * starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Permission round-trip state: the request code (1 to 3) and track index of a set-as-sound
     * request that is waiting for a dialog, the settings page or the permission result. -1 means
     * nothing is pending, and each completion or refusal path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The playlist this screen shows. It can be a different object from the one the service plays;
     * isPlayingPlaylist compares them with isSameAs, and onServiceConnected swaps in the service's
     * instance when the two match, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Service reference taken from the binder in audioConnection; it stays set after
     * onServiceDisconnected, which only clears serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not issue a second bind while the first is still
     * connecting; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by onServiceConnected or by refreshList, whichever first runs with both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;

    private int swatchColor;
    /**
     * Colours applied to the play, pause and stop icons and to the title and time text;
     * applyToolbarColor replaces them from the toolbar theme or from the swatch colour it is
     * given.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccent = -536870913;

    /**
     * Cache service state. cacheService is only non-null after cacheConnection connects; the
     * download and delete actions fall back to sending intents to AudioCacheService while it is
     * null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener adHelper;
    private CacheSyncTask cacheTask;

    /**
     * Feature switches. Each one both adds its entry in onCreateItemContextMenu and is checked
     * again in onContextItemSelected, so a disabled action does nothing even if a menu item with
     * its group id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Whether the playlist comes from Radio257529_PlaylistManager instead of straight from
     * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressPending records a
     * spinner request made before that item existed, which onCreateOptionsMenu then applies.
     */
    private boolean needRefreshAction;
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, saved across recreation; the stop handling compares it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, which
     * for an activity is the main thread; the track-info callbacks use it to touch dialogs and
     * fields after a lookup returns.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time text while blinking
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The flag is read before it is flipped, so starting from false the first run hides
            // the time text, the second shows it, and so on; a missing view leaves the flag
            // unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position and writes it to the seek bar and
     * the time text. It re-posts itself only while the service is playing, so a pause or stop ends
     * the loop; updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 is shown as "0:00"; any other value goes through
                    // TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on the time view instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows a short message, ignoring null or empty text; the single Toast is created lazily on
     * first use and only its text changes afterwards.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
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
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect the service reference is stored, the now-playing area is refreshed and the blink
     * is started if this screen's list is paused in the service. The two playlists are then
     * reconciled, and a pending auto-play request runs last, once the service holds this list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    boolean paused = (audioService.getPlaybackState() == AudioService.PlaybackState.Paused);

                    if (paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();

                    // An empty service takes this screen's list. If it already holds the same
                    // list, this screen adopts the service's object so the current index and
                    // playback state are shared, and the adapter is pointed at it; a different
                    // list is left alone.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // A specific track wins over auto-playing the first one; both requests are
                    // cleared so a later reconnect does not start playback again.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at the file audio_cache.dat and asked to load
     * Radio257529_cache.dat through loadIfNotMissing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio257529_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adHelper = null;
        }
    };

    /**
     * True only when the service and this screen hold the same list, as decided by isSameAs.
     * Many actions depend on this check.
     */
    private boolean isPlayingPlaylist() {
        // With no service or no list the answer is false without calling isSameAs.
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                final Playlist serviceList = audioService.getPlaylist();
                result = playlist.isSameAs(serviceList);
            }
        }

        return result;
    }

    /**
     * Holds the request in the pending fields, then checks WRITE_EXTERNAL_STORAGE. When already
     * granted it applies the sound at once and clears the pending fields. Otherwise it asks the
     * system, first through a confirm dialog when the platform says a rationale should be shown;
     * the answer returns to onRequestPermissionsResult with requestCode, which maps back to the
     * sound type.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        final int permState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // On Android 6.0 and later this is the runtime grant; on older versions the manifest grant
        // makes the check report PERMISSION_GRANTED.
        if (permState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the parameter because this runs
                                    // later, after the dialog; the two are equal unless another
                                    // request replaced the pending one in between.
                                    ActivityCompat.requestPermissions(Radio257529.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;

                                // Cancel and any other button drop the pending request, as does
                                // dismissing the dialog through the cancel listener below.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Granted path: the request code picks the RingtoneManager type, e.g.
            // REQUEST_NOTIFICATION becomes TYPE_NOTIFICATION; an unknown code does nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Radio257529_PlaylistManager to load the saved playlist file with an age limit in
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, which either takes the loaded list or falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.action.LOAD",
            null, this, Radio257529_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257529_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with a stream lookup result. The task fields are cleared at once, and the dialog work
     * is posted to the handler so fields and dialogs change on the main thread. Metadata that is
     * null or is the StreamMetadata.empty() value yields just the item title and no stream
     * statistics, whose section onPrepareDialog then hides.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds a new one through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast;

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");

                        // A known song title is added after a blank line, e.g. title "Station"
                        // with song "Tune" gives "Station", two line separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online. The following lines show current
                        // and unique listeners, peak, maximum and bitrate, one per line, each
                        // through its own string resource.
                        final String status = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final StringBuilder sb = new StringBuilder();
                        sb.append(status);
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier file lookup do
                    // not show in a stream's dialog, and the scroll position resets to the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when source is non-null and is not the last stream URL whose lookup came back without
     * metadata. For example, after a failed lookup of stream A, asking again for A skips the
     * network task and shows empty metadata, while a stream B is still looked up.
     */
    private boolean isNewHtml(final String source) {
        return source != null && !source.equals(lastFailedStreamUri);
    }

    /**
     * Contents of the track-info dialog. They are filled before showDialog(DIALOG_TRACK_INFO),
     * read in onPrepareDialog, and saved in onSaveInstanceState so a recreated activity can show
     * the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to pick the lookup; it is saved as a parcelable so onCreate
     * can tell that a lookup was interrupted.
     */
    AudioItem pendingItem;

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas
     * with absent parts skipped, then the URL for remote items. For example title "Hymn", no
     * artist, album "Live" and year "1999" give "Hymn (Live, 1999)". With no title only the URL is
     * used, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String metadata = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                metadata = title;

                // Remote items also carry their address, separated by one space from the title
                // part.
                if (item.isRemote()) {
                    final String url = item.uri;

                    if (metadata.length() > 0) {
                        metadata += " ";
                    }

                    metadata += url;
                }
            } else {
                final String url = item.uri;

                if (url != null && url.length() > 0) {
                    metadata = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, metadata);
    }
    /**
     * Applies the shuffle mode to this screen's list and to the service's current list, which may
     * be a different one, then stores the mode name under PLAYLIST_MODE, where getPlaylistMode
     * reads it first. commit writes synchronously, so the value is stored before the optional
     * toast shows.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist list;

        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }

        if (list != null) {
            list.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, this screen's list gets
     * the field, and the name is stored under REPEAT_MODE. Lists delivered to
     * PlaylistManagerReceiver are given RepeatMode.OFF regardless of this stored value.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause and hides play only when started is true and the service holds this screen's
     * list; otherwise play is visible and pause hidden. The button views are looked up lazily and
     * kept.
     */
    private void updatePlayButtons(final boolean started) {
        final boolean paused = started && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * canWriteSettings gates this path; from Android 6.0 the WRITE_SETTINGS grant is given on a
     * system settings page. The request is stored as pending and, on confirmation, that page is
     * opened for this app; onActivityResult picks the request up again under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: URI opens this app's own entry on the settings page.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Looks the time view up on first use; with no such view in the layout the text is dropped.
     */
    private void setTimeText(final String format) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(format);
        }
    }

    /**
     * A defaultColor of -1 means take the primary colour of the toolbar theme attribute; if the
     * theme has no such attribute toolbarColor keeps its earlier value. The accent starts as that
     * colour and is replaced by the theme's secondary colour when the attribute exists. Only
     * toolbarColor is applied here, as an SRC_IN tint on the icons and as the text colour.
     */
    private void applyToolbarColor(int defaultColor) {
        if (defaultColor == -1) {
            final int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                toolbarColor = defaultColor;
            }
        } else {
            toolbarColor = defaultColor;
        }

        toolbarAccent = toolbarColor;
        final int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Guards run in order: storage mounted, a playlist, a valid index and a non-live item, each
     * failure ending with a long toast. Notification and alarm types always go on; the ringtone
     * type goes on only when isNonGsmPhone returns true. The work itself is handed to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (isNonGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(final String format) {
        statusText = format;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(format);
        }
    }

    /**
     * Moves the screen list's cursor, then takes the item from the adapter; with no adapter item
     * nothing else happens. recyclerView must already exist, which onCreate ensures. The service
     * is given this list and a play intent carrying the index; if not yet bound, binding with that
     * intent lets audioConnection refresh the display, otherwise it is refreshed now.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio257529.this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying set the title again, since
                // it only writes the title while this field is null.
                trackTitleView = null;

                // serviceBinding is raised first so onStart will not start a second bind while
                // this one connects.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        int messageId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(messageId);
    }

    /**
     * Before Android 6.0 no separate grant exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no telephony service is returned or the phone type is anything other than
     * PHONE_TYPE_NONE; a device without a phone radio gives false, which hides the ringtone menu
     * entry and refuses the ringtone type in setAsSound.
     */
    private boolean isNonGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a progress layout. Before onCreateOptionsMenu has run the
     * item is null, so the request is remembered in startProgressPending and applied there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any remembered request, so a later menu rebuild does not
     * show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressPending = false;
    }

    /**
     * Needs a bound cache service and a non-empty name; the answer is whether a file exists at the
     * cache path for that name.
     */
    private boolean isCachedFilePresent(final String filename) {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getItemPath(filename)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track and state
    private void syncWithService(final Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist. A service with no list
        // simply gets the new one. Otherwise, if the service's list does not match this screen's
        // old list, position carries over only when it isSameAs the new list; a different list
        // makes the method return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.ensureInitialized();

                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Start from the service list's cursor. When it is -1 or no longer points at
                    // the item the service is on, search the new list for that item, then by its
                    // URI. For example, if the service plays the item at 4 and the new list gained
                    // one entry in front, indexOf returns 5.
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, including -1, leaves its cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list copies the service's playback state whether or not its cursor was
                // moved, and then replaces the service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass over every playlist entry that brings cache records in line with files on
     * storage and with live playback. doInBackground returns true when it changed any record, and
     * onPostExecute then redraws the list unless the task was cancelled. The activity field must
     * be assigned before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257529 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean result = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Storage and network state are read once per run, not per item.
                final boolean storageMounted = isExternalStorageMounted();
                final boolean online = NetworkState.isConnected();
                final boolean playingPlaylist;

                AudioItem currentItem;

                // With a service the pass also corrects playback status; without one only the pin
                // flags and the downloaded state are checked.
                if (activity.audioService != null) {
                    playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service is on another list, items are compared against a
                    // placeholder rather than the service's current item.
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {

                        // Checked before each item so a cancel from onStop ends the pass between
                        // entries.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matchesCurrent = item.isSameAs(currentItem);

                            // Only entries the cache already knows are reconciled here; every
                            // entry still reaches the playback check below.
                            if (activity.cacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A pinned entry keeps its pin only while storage is mounted and
                                // the cached file still exists. A downloaded entry that is not
                                // pinned gains the pin under those same two conditions. Otherwise
                                // its status drops back to NONE, so a file deleted behind the
                                // cache's back stops showing as downloaded.
                                if (cacheItem.flagged) {
                                    if ((!storageMounted) || (!activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // A queued entry starts downloading once online, unless it is a
                                // live stream or not downloadable. PLAYING or STREAMING on any
                                // entry that is not the current item of this list is out of date
                                // and becomes STOPPED.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingPlaylist) || (!matchesCurrent)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // This sits outside the isCached check, so the current item gets
                            // STREAMING, PLAYING or PAUSED from the service whether or not the
                            // cache reported it; any other service state leaves its status as is.
                            if (playingPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.cacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.flagged) {
                                    if ((!storageMounted) || (!activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;

            // A cancelled task leaves the list as it is even when records changed.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }        
    }

    /**
     * Whether the info dialog is meant to be open; its OK button and cancel clear it, and a saved
     * true makes onCreate ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * May be written from the lookup listener's thread; volatile makes that write visible to later
     * reads on the main thread.
     */
    volatile String lastFailedStreamUri;

    /**
     * Order of preference: the saved PLAYLIST_MODE name, then this screen's list, then the
     * service, then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Uses the activity-private preferences from getPreferences, a different file from getPrefs;
     * with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the screen list's
     * playback state and cursor. Called from onPause and before a refresh, so restoreListPosition
     * can put the list back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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
     * Creates the adapter on the first call, with this activity as click and menu listener,
     * otherwise swaps the list into it. After restoring scroll, a pending auto-play runs only when
     * the service is stopped, or paused on a different list; a playing service is not interrupted.
     * With no list or no service nothing is consumed; otherwise autoPlayTrack is consumed and
     * autoPlayFirst cleared after any request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio257529);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        final boolean scrolled = (playlist != null) && (audioService != null);

        if (scrolled) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds a list without resources, with the same id as the resource list in onCreate, the
     * current shuffle mode and repeat off, and places it in the manager's static slot. The EXPAND
     * intent names the resource arrays and the output file and asks for a save afterwards. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio257529_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio257529/radio_playlist_1568";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        final Playlist temp = builder.build();
        // Set before startService, which only queues the intent, so the slot is filled by the time
        // the manager handles it.
        Radio257529_PlaylistManager.setLoadedPlaylist(temp);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257529_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257529_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257529_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257529_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257529_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Publishes the current list in the manager's static slot, then asks for it to be written to
     * Radio257529_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.action.SAVE",
            null, Radio257529.this, Radio257529_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257529_playlist.json");
        Radio257529_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored; any other index goes straight to playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);
        final String event = getEventName();
        final String what = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257529_activity_title);
    }

    /**
     * Parent screen class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(Radio257529.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning from the write-settings page, the result code is ignored and canWriteSettings is
     * asked again. With the grant and a complete pending request, the flow continues with the
     * storage permission step, which may set the sound at once; without the grant the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands this screen's list to the service and plays its cursor, or
     * index 0 without a list. Previous and next go to the service only while it plays this list;
     * otherwise they just move this list's cursor and redraw. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                final Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio257529.this, audioService.getClass());
                final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);
                String event = getEventName();
                String what = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                    null, Radio257529.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                    null, Radio257529.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                    null, Radio257529.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                    null, Radio257529.this, audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getPlaylistMode();

            // The current mode comes from getPlaylistMode, so the saved preference decides the
            // toggle before the list's own field.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat reads this list's own mode, treating a missing list as OFF.
            final Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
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

    /**
     * The control stub is inflated and its buttons wired before saved state is restored, and the
     * playlist source is chosen after that. If the manager is idle, an expandable list is loaded
     * asynchronously and a fixed list is built from resource arrays and shown at once. If the
     * manager is busy, its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final int titleResId = R.string.Radio257529_activity_title;
        setToolbarTitle(titleResId);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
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

        // The recycler must exist in the layout; later code such as playTrack reads its adapter
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean reloadTrackInfo = false;

        // Restores dialog and menu state; a saved pendingItem means a lookup was running, which
        // forces a fresh playlist load below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                reloadTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Radio257529_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio257529_track_types, R.array.Radio257529_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                final boolean sync = showingTrackInfo || reloadTrackInfo;
                // Age limit 0 when a track-info dialog is being restored, otherwise 86400000 ms,
                // which is one day.
                final long maxAge = sync ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio257529/radio_playlist_1568";
                final Playlist.PlaylistExpander expander = builder.withResources(this,
                    R.array.Radio257529_track_files,
                    R.array.Radio257529_track_titles,
                    R.array.Radio257529_track_descriptions,
                    R.array.Radio257529_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // Built synchronously, so refreshList can show it at once; no manager service or
                // broadcast is involved.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so the
            // refresh item is kept; after recreation the saved flags already hold it.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257529_track_types, R.array.Radio257529_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner when the manager is already expanding.
            if (Radio257529_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(Radio257529.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Progress dialog: cancelling it cancels the running lookup and removes the dialog so the next
     * showDialog builds a new one. Track-info dialog: a fresh view is inflated and kept in
     * trackInfoView for onPrepareDialog and for saving the scroll position; OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                final DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task yet, cancelling only dismisses the dialog and pendingItem
                        // stays set.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
                break;

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track index as the item id and the action as the group
        // id. An id of -1 therefore does not come from this screen's menu and is passed on to the
        // superclass.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Sound actions first need the system write-settings grant, then storage permission; both
        // paths end in setAsSound for this track once allowed.
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }

                break;
            // Shares describeTrack text as plain text; if that is empty the station name from
            // StationNames is used. A missing list or item shows a toast and nothing is sent.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String temp = describeTrack(audioItem);

                            if (temp.length() == 0) {
                                temp = getString(
                                    R.string.listening_to, StationNames.getName(Radio257529.this, selectedIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, temp);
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
            // pendingItem is set before showDialog because onPrepareDialog reads it to start the
            // lookup; a missing item shows nothing.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_ALTERNATE:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this screen's list and the chosen row
            // is its current track; any other row is ignored.
            case CONTEXT_MENU_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final boolean playable = samePlaylist && playlist.isCurrentIndex(trackIndex);

                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio257529.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            case CONTEXT_MENU_STOP:
                if ((audioService != null) && (playlist != null)) {
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final boolean playable = samePlaylist && playlist.isCurrentIndex(trackIndex);

                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio257529.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            // For the current track of the list in the service, playback is stopped before the
            // cache size is set to 0; for other rows only the size is reset, which needs a bound
            // cache service. The list is redrawn when either branch ran.
            case CONTEXT_MENU_CLEAR_CACHE:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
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
            // Live streams and items that are not downloadable are skipped without a message.
            // Without a bound cache service the request goes as a DOWNLOAD intent to
            // AudioCacheService with auto-play off.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {

                            if (!audioItem.type.isLiveStream()) {

                                if (cacheService == null) {
                                    final Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                   cacheService.downloadDefault(audioItem.uri);
                                }
                            }
                        }
                    }
                }

                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                break;
            // Deletion goes by intent when the cache service is not bound, otherwise through it
            // directly.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }

                break;
            // Builds a PLAY intent for AudioService with the track index, playlist id, the
            // manager's action prefix, the title when present and a nested PendingIntent that
            // reloads Radio257529_playlist.json, then hands it to the download as its auto-play
            // intent. Each PendingIntent gets a fresh request code from IdGenerator.next(),
            // because extras do not count when the platform matches PendingIntents; reusing a code
            // would return an earlier one with its old extras.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // One request code goes to the play PendingIntent, another to the
                            // nested load intent.
                            final int id = IdGenerator.next();
                            final Playlist temp = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                            if (temp != null) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", temp.id);
                            }

                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257529_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }

                            final Intent loadIntent =
                                Radio257529_PlaylistManager.createLoadIntent(this,
                                    "Radio257529_playlist.json");
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, id, playIntent, 0);

                            // A null PendingIntent shows the audio-service error toast and nothing
                            // is downloaded.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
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
     * Builds the long-press menu for one row: the item id is the row index and the group id the
     * action, which onContextItemSelected relies on. An invalid index adds nothing; track info
     * appears only when the item exists, and the ringtone entry also needs isNonGsmPhone, matching
     * the check in setAsSound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index) == false) {
            return;
        }

        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isNonGsmPhone()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The share item is forced into the action bar when shareMenuVisible, otherwise removed. The
     * refresh item is kept only when needRefreshAction; it is stored for showRefreshAction, and a
     * spinner asked for earlier is shown now. Otherwise the stored item is cleared, so later
     * spinner calls only set or clear the pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);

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

            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh saves the scroll position and expands the list again. Share prefers the service's
     * now-playing text unless it is empty or the no_track string, adding the URL of a remote
     * current item; with no track it describes this list's current item, and with nothing at all
     * it names the station. The shuffle items leave handled false, so the superclass also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String event = getEventName();
                String what = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String trackInfo = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    final String temp = audioService.getNowPlayingText();

                    if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, temp);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }

                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    final String temp = StationNames.getName(Radio257529.this, selectedIndex);
                    trackInfo = getString(R.string.listening_to, temp);
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only when a list exists; otherwise they reach the
                // superclass.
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

            // Stop counts as handled even when no service is bound.
            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, Radio257529.this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track-info view: an empty title shows track_has_no_title, and each of the artist,
     * album, year, stream statistics and description sections hides its heading, divider and text
     * when the value is null or empty. The saved scroll offset is applied through scrollView.post
     * rather than immediately.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while the dialog is meant to be open and its view has
                // been inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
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

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;

            // Chooses the lookup for pendingItem. A live stream is queried with StreamInfoTask
            // unless its URL already failed, in which case empty metadata is shown at once. A file
            // is read from assets with AssetTrackInfoTask or fetched with RemoteTrackInfoTask.
            case DIALOG_PROGRESS:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;

                    if (audioItem.type.isLiveStream()) {
                        final boolean newHtml = isNewHtml(audioItem.uri);

                        if (newHtml) {
                            pendingItem = audioItem;

                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(final StreamMetadata streamMetadata) {
                                    // The task names a failed stream by its address.
                                    final String streamUri = audioItem.uri;
                                    // The URL of a stream that came back without parsed metadata is kept, and it
                                    // is saved across recreation under "LastBad7Html".
                                    if (streamMetadata == null && (streamUri != null) && (streamUri.length() > 0)) {
                                        lastFailedStreamUri = streamUri;
                                    }

                                    showTrackInfo(audioItem, streamMetadata);
                                }
                            };

                            // StreamInfoTask receives the stream URL as its only parameter.
                            infoTask = new StreamInfoTask(listener);
                            String[] urls = {audioItem.uri};
                            infoTask.execute((Object[]) urls);
                        } else {
                            final StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(audioItem, metadata);
                        }
                    } else {
                        pendingItem = audioItem;

                        // The file lookup reports title, album, artist and year; an empty title
                        // falls back to the playlist title, and the dialog work is posted to the
                        // handler for the main thread.
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final String title, final String album,
                                final String artist, final String year) {
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = (title != null && title.length() > 0)
                                                    ? title : audioItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            infoTask = new AssetTrackInfoTask(listener);

                            try {
                                // The asset path joins the playlist folder and the item URI, e.g.
                                // folder "audio" and URI "a.mp3" give "audio/a.mp3"; an empty or
                                // missing folder uses the URI alone.
                                final String filename = audioItem.uri;
                                final String path = (playlist != null) ? playlist.folder : null;
                                final String filePath;

                                if (path == null || "".equals(path)) {
                                    filePath = filename;
                                } else {
                                    filePath = path + "/" + filename;
                                }

                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                final AssetFileDescriptor[] descriptors = {assetFileDescriptor};
                                infoTask.execute((Object[]) descriptors);
                            } catch (IOException e) {
                                // If the asset cannot be opened the dialog still appears, with
                                // only the title and description from the playlist.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }

                                return;
                            }
                        } else {
                            infoTask = new RemoteTrackInfoTask(listener);
                            final String[] parameters = {audioItem.uri};
                            infoTask.execute((Object[]) parameters);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed through the handler, after the current show call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code picks the sound type and the stored pendingPermissionTrack gives the track.
     * The pending fields are cleared for every code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only for manager-backed lists: an EXPANDED status expands the list again, a SAVED one
     * reloads the file with a one-day age limit, and any other status does nothing. The ad is
     * refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio257529_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();     
    }

    /**
     * Set when the activity is kept across a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog scroll offset is read from the live
     * view at save time, so a reopened dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only saved while a lookup is running; onCreate then reads the missing key as null.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastFailedStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless already bound or binding; the connection then reconciles
     * playlists. Receivers are registered only when their field is null. The final
     * updateNowPlaying does nothing while audioService is null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent initIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
                    null, Radio257529.this, AudioService.class);
                initIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                bindService(initIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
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
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves a manager-backed list, cancels the cache pass, unbinds and unregisters, then drops
     * cached views and clears the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped when the manager is already saving, so a second save is not queued.
        if (playlistExpandable) {
            if (!Radio257529_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        // onPostExecute is not called for a cancelled task, so the list is not redrawn from this
        // pass.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        // Cached views are dropped so the next start looks them up again; a null trackTitleView
        // also makes updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none and leaves the controls background alone; the icon colours are
     * applied either way from defaultColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(defaultColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only while the service holds this screen's list. The title is set only when
     * trackTitleView is null, the time shows the position, or "0:00" when there is no track,
     * progressUpdater is posted while playing, and the play and pause buttons follow isPlaying.
     */
    void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's list, so playback of
     * another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                final int playerType = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                final AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);

                switch (stateEnum) {
                    // Preparing shows pause, stops blinking and resets the time to zero; Playing
                    // refreshes the whole now-playing area; Paused shows play and starts the
                    // blink; Stopped resets the time, shows play and blanks the title unless it
                    // already reads no_track. The list is redrawn after every state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up here if missing, unlike in the other branches.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;

                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int progress = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped and the title is
                // not no_track, the new text is replaced by an empty string, e.g. a stopped
                // service with title "Song A" ends with a blank title.
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");

                if ((text != null) && (text.length() != 0)) {

                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        boolean stopped = (state == AudioService.PlaybackState.Stopped);

                        if (stopped) {
                            boolean done = ((statusText != null) && !statusText.equals(getString(R.string.no_track)));

                            if (done) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message changes nothing.
                final String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace this screen's list with the manager's, set repeat off and
     * the saved shuffle mode, sync it into the service and redraw. LOADED also saves it and
     * refreshes the playback display; NOT_LOADED starts an expand; EXPANDED and ERROR_EXPANDING
     * end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, against the old list: true only when a
                // service exists and either has no list or holds the same one. That also means
                // audioService is non-null where it is used below.
                boolean samePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist temp = Radio257529_PlaylistManager.getLoadedPlaylist();

                // If the manager's slot is empty the broadcast changes nothing.
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService runs before refreshList, so a cursor carried over from the
                    // service is already set when the list is redrawn.
                    syncWithService(playlist);
                    refreshList();
                    // A loaded list is written straight back through savePlaylist.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service restarts the blink, as in onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            final boolean paused =
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused);

                            if (paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }                    
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expanding from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist temp = Radio257529_PlaylistManager.getLoadedPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the slot was empty.
                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257529.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant.
                final String temp = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(temp);

                    switch (status) {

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
