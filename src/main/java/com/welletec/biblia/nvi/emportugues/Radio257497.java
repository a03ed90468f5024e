/*
 * Shows a radio playlist screen that lists tracks, drives playback through a bound AudioService
 * and keeps its play, pause, stop and time controls in step with that service's local broadcasts.
 * The playlist is either built straight from resource arrays or loaded and expanded by
 * Radio257497_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. Each list row has a context menu for setting a track as ringtone,
 * notification or alarm sound, sharing it, showing track info, and cache download, play, pause,
 * stop or delete actions. Shuffle and repeat modes and the list scroll position are kept in shared
 * preferences. The lifecycle sets the order: onCreate builds the views and starts loading, onStart
 * binds the service and registers receivers, and onStop saves the playlist, unbinds and
 * unregisters them.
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

public class Radio257497
    extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean                      firstLaunch                   = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker                = new AndromoActivity.ParentChecker();

    /**
     * Handed to StationNames.getName to build the share text when no track label could be built;
     * nothing in this class changes it from -1.
     */
    int fallbackIndex = -1;

    /**
     * Holds the refresh action from the options menu only while needRefreshAction is true, and is
     * null otherwise; startRefreshAnimation and stopRefreshAnimation swap its action view between
     * a spinner and nothing.
     */
    private MenuItem                            refreshMenuItem;

    protected RecyclerView                      recyclerView;
    private LocalBroadcastManager               localBroadcastManager;
    private AudioServiceReceiver                audioReceiver;
    private SetRingtoneReceiver                 ringtoneReceiver;
    private PlaylistManagerReceiver             playlistReceiver;

    private CacheSyncTask                       cacheSyncTask;

    /**
     * True when the track resource arrays describe a playlist that the playlist manager has to
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is saved and restored with the instance state.
     */
    private boolean                             playlistExpandable;
    private boolean                             startProgressWhenReady;                      // start refresh animation when action is ready
    private boolean                             needRefreshAction;                           // need a refresh action

    /**
     * When true and autoPlayTrack is -1, the next updateAdapter or service connection plays track
     * 0; both paths reset it to false once they have looked at it, and onCreate also resets it.
     */
    private boolean                             autoPlayPending;

    // dialogs
    private static final int                    TRACK_INFO_DIALOG             = 2;
    /**
     * Dialog ids for the deprecated showDialog mechanism: onCreateDialog builds each dialog once
     * and onPrepareDialog fills it every time it is shown.
     */
    private static final int                    GETTING_TRACK_INFO_DIALOG     = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It stays
     * apart from the codes 1, 2 and 3 that the storage permission requests use.
     */
    private static final int                    WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // group ids of the track context menu
    private static final int                    AUDIO_RINGTONE_GROUP          = 1;
    /**
     * onCreateItemContextMenu adds menu items with one of these as group id and the track index as
     * item id, so onContextItemSelected can recover both from the item. The menu built here adds
     * groups 1, 2, 3, 4 and 6; the other groups are handled in onContextItemSelected whenever an
     * item carries them.
     */
    private static final int                    AUDIO_NOTIFICATION_GROUP      = 2;
    private static final int                    AUDIO_ALARM_GROUP             = 3;
    private static final int                    AUDIO_SHARE_GROUP             = 4;
    private static final int                    AUDIO_TRACK_INFO_GROUP        = 6;
    private static final int                    AUDIO_PLAY_GROUP              = 11;
    private static final int                    AUDIO_QUEUE_GROUP             = 12;
    private static final int                    AUDIO_CANCEL_QUEUE_GROUP      = 13;
    private static final int                    AUDIO_PLAY_CACHED_GROUP       = 14;
    private static final int                    AUDIO_PLAY_LOCAL_GROUP        = 15;
    private static final int                    AUDIO_PAUSE_GROUP             = 16;
    private static final int                    AUDIO_STOP_GROUP              = 17;
    private static final int                    AUDIO_CLEAR_CACHE_GROUP       = 18;
    private static final int                    AUDIO_DELETE_GROUP            = 19;

    /**
     * Root view of the track info dialog; onCreateDialog inflates it once and onPrepareDialog
     * looks up and fills its child views each time the dialog is shown.
     */
    private View                                trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the scroll view
     * while the dialog is showing, onPrepareDialog scrolls back to it, and each new set of track
     * info resets it to 0.
     */
    int                                         trackInfoScrollY;
    /**
     * These six strings are what the info dialog shows. They are set just before
     * showDialog(TRACK_INFO_DIALOG) and saved with the instance state, so a recreated activity can
     * redraw the dialog without fetching the data again.
     */
    String                                      trackInfoTitle;
    String                                      trackInfoAlbum;
    String                                      trackInfoArtist;
    String                                      trackInfoYear;
    String                                      trackInfoShoutcast;
    String                                      trackInfoDescription;
    /**
     * True from showDialog(TRACK_INFO_DIALOG) until the dialog's OK button or cancel.
     * onPrepareDialog fills the dialog only while it is true, and onCreate reads the saved value
     * to tell a recreation from a fresh launch.
     */
    boolean                                     showingTrackInfo;
    /**
     * The item whose info is being fetched. The track info menu action sets it before the progress
     * dialog appears; results, cancelling and onDestroy clear it. It is saved as a Parcelable, and
     * onCreate treats a restored value as a recreation.
     */
    AudioItem                                   pendingTrackInfoItem;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
     * Stopped and now-playing-text handlers compare it with the no_track placeholder.
     */
    private String                              statusText;
    /**
     * Live stream uri that isNewHtml treats as not new, so the info dialog for that stream opens
     * with empty metadata and no request. It is saved and restored with the instance state, and it
     * is volatile so a read on any thread sees the latest write.
     */
    volatile String                             lastFailedStreamUri;

    /**
     * A pending ringtone request kept across the permission prompt and the settings screen: the
     * code is 1 for ringtone, 2 for notification and 3 for alarm, with the track index beside it.
     * -1 in both means nothing is pending, and every outcome resets them.
     */
    private int                                 permissionRequestCode         = -1;
    private int                                 permissionTrackIndex          = -1;

    /**
     * The running info fetch; cancelling the progress dialog and onDestroy cancel it, and results
     * or a failed asset open clear it.
     */
    TrackInfoTask                               trackInfoTask;

    /**
     * Display rotation read once in onCreate.
     */
    private int                                 displayRotation               = -1;
    /**
     * Both start at opaque-looking placeholders and are replaced by applyToolbarColor, which
     * onCreate calls with the 0xffffffff sentinel and onToolbarSwatchReady calls with a swatch.
     */
    private int                                 toolbarColor                  = 0xdfffffff;
    private int                                 toolbarTint                   = 0xdfffffff;

    private Playlist                            playlist;                                     // the playlist currently assigned to this activity
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType                          playerMode                    = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a quick series of messages replaces the text shown
     * instead of stacking toasts.
     */
    private Toast                               toast                         = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener                       cacheRequest;

    /**
     * Set by cacheConnection when the cache service connects. While it is null, the cache actions
     * in the context menu send explicit intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService                   cacheService;
    private boolean                             cacheBound;
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy; every playback action
     * checks it for null first.
     */
    private AudioService                        audioService;
    /**
     * serviceBound is true while audioConnection is connected; serviceBinding is set when
     * bindService is called and cleared in onStop, so onStart does not bind a second time while a
     * bind is still on its way.
     */
    private boolean                             serviceBound                  = false;
    private boolean                             serviceBinding                = false;

    // Menu flags for compatible ringtone and phone type
    private boolean                             ringtoneAllowed               = false;
    /**
     * All four start false, and the context menu adds the matching items only when a flag is true.
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean                             notificationAllowed           = false;
    private boolean                             alarmAllowed                  = false;
    private boolean                             shareAllowed                  = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays on the toolbar or is removed
     * from the menu.
     */
    private boolean                             shareOnToolbar                = false;

    /**
     * These views are looked up lazily with findViewById and cached; onStop clears trackTitleView
     * and seekBar so they are looked up again after a restart.
     */
    private ImageButton                         playButton;
    private ImageButton                         pauseButton;
    private ImageButton                         stopButton;
    private TextView                            trackTitleView;
    private SeekBar                             seekBar;
    private TextView                            currentTimeView;
    /**
     * Visibility that the blinker applies on its next tick; it flips after every tick.
     */
    private boolean                             titleBlinkVisible             = false;
    /**
     * Each tick shows or hides the current time view, so the time flashes. The Paused state starts
     * it; Preparing, Stopped and Playing stop it and force the view visible so it never stays
     * hidden.
     */
    private Blinker                             blinker                       = new Blinker(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted from
     * the info task listeners run on the UI thread and may touch views and dialogs.
     */
    private final Handler                       handler                       = new Handler();

    protected LinearLayoutManager               layoutManager;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. updateAdapter or
     * the service connection uses it once and then resets it to -1.
     */
    private int                                 autoPlayTrack                 = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean                             configurationChanging;

    /**
     * Background color of the music controls, taken from the target passed to
     * onToolbarSwatchReady.
     */
    private int                                 swatchColor;

    /**
     * Refreshes the time text, and the seek bar when there is one, once a second. It posts itself
     * again only while the service reports playing, so a pause or stop ends the loop without any
     * explicit cancel.
     */
    private Runnable                            progressRunnable              = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // The service returns -1 for the position when there is none, and the text
                    // then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The next tick is posted only while playing; otherwise the loop ends here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    // Without a seek bar only the text changes. setCurrentTimeText has just looked
                    // up currentTimeView, which the post below depends on.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a playlist item. A title gains a bracketed list of whichever of
     * artist, album and year are non-empty, and a remote item also gets its uri appended. An item
     * with no title falls back to its raw uri. The result is always wrapped in the listening_to
     * string, including when the label is empty.
     */
    private String buildTrackLabel(AudioItem item) {

        String trackLabel = "";

        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // For title "Song", artist "A", no album and year "1999", the label becomes "Song
                // (A, 1999)"; with only an album "B" it becomes "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    String titleWithDetails = audioTitle + " (";
                    if (haveArtist) {
                        titleWithDetails += artist;
                        if (haveAlbum) {
                            titleWithDetails += ", " + album;
                        }
                        if (haveYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        titleWithDetails += album;
                        if (haveYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        titleWithDetails += year;
                    }

                    audioTitle = titleWithDetails + ")";
                }
                trackLabel = audioTitle;

                // For remote items the uri follows the label after a space, so a shared link
                // points at the stream.
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            }
            else {
                // The untitled path uses the raw uri without checking isRemote.
                String mediaUrl = item.uri;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        // The label goes into the listening_to format string as its argument, so even an empty
        // label produces the string's fixed text.
        trackLabel = this.getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm sound (3), first checking
     * WRITE_EXTERNAL_STORAGE. The type and index are stored before anything else so the permission
     * callbacks can resume the request. When the permission is already granted, the work runs at
     * once and the stored request is cleared. Otherwise either a rationale dialog or the system
     * prompt asks for it, and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {

        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clearing after the direct path means a later permission callback cannot repeat this
            // request.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
        else {
            // The platform reports that the user has refused before, so the reason is explained
            // before asking again. A negative answer or cancelling drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {

                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // permissionRequestCode still holds the type here,
                                                  // so the result comes back with request code 1, 2 or
                                                  // 3, which onRequestPermissionsResult switches on.
                                                  ActivityCompat.requestPermissions(Radio257497.this,
                                                                                    new String[] {
                                                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                    }, permissionRequestCode);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  permissionRequestCode = -1;
                                                  permissionTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                // The type is used as the request code, which ties the prompt's result to the
                // matching RingtoneManager type in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing maxAgeMillis
     * as its maximum age in milliseconds. onCreate passes 86400000 (24 × 60 × 60 × 1000, one day)
     * or 0, and onRestart passes one day. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent playlistManagerIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.action.LOAD", null, this, Radio257497_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257497_playlist.json");
        playlistManagerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Fills the info dialog fields for an item and shows the dialog. Stream task callbacks and the
     * asset error path call it, so all view work is posted to the main thread handler. The task
     * and pending item are cleared at once, so a cancel arriving later finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        Handler handler = this.handler;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(Radio257497.GETTING_TRACK_INFO_DIALOG);

                    String shoutcastInfo = "";
                    // The metadata is compared by identity with StreamMetadata.empty(), so only
                    // real metadata adds the song title and the status lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");

                        // append the stream title to the track title
                        trackInfoTitle = audioItem.title;
                        if (metadata.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title after two line
                            // breaks; an empty song title leaves the item title alone.
                            trackInfoTitle = audioItem.title + nl + nl + metadata.getSongTitle();
                        }

                        // shoutcast status lines
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Blank artist, album and year make onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which can be
     * a different object, and persists the enum name under "PLAYLIST_MODE" so getShuffleMode can
     * turn it back into the enum with valueOf. A toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = this.getPlayerPreferences();
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the next
                // getShuffleMode call.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: the service gets it through
     * setRepeatMode, the local playlist through its field, and the enum name is stored under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = this.getPlayerPreferences();
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value, while back or an
     * outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the service is playing and holds
     * this activity's playlist, so playback of another playlist leaves the play button visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        final boolean isPlayingNow = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingNow) {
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
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url is never new. Any other url is new unless it equals lastFailedStreamUri.
     */
    private boolean isNewHtml(final String url) {

        return url != null && !url.equals(lastFailedStreamUri);
    }

    /**
     * Sends the user to the system write-settings screen for this app's package after
     * confirmation. The type and track index are kept so onActivityResult, on request code 50, can
     * check again and continue with setRingtoneWithPermission. A negative answer or cancelling
     * drops them.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {

        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {

                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                          startActivityForResult(intent, Radio257497.WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          permissionRequestCode = -1;
                                          permissionTrackIndex = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Quietly ignores null or empty messages; otherwise it reuses the single Toast so only the
     * newest message is shown.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio257497.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. The 0xffffffff sentinel
     * means the primary color of the toolbar_theme attribute is used; if that attribute does not
     * resolve, the field keeps its previous color. toolbarTint starts equal to the color and is
     * replaced by the theme's secondary color when the attribute resolves.
     */
    private void applyToolbarColor(int toolbarColor) {

        if (toolbarColor == 0xffffffff) {

            // default is to use toolbar_theme colors
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));

                this.toolbarColor = toolbarColor;
            }

        }
        else {
            this.toolbarColor = toolbarColor;
        }

        // The tint is reset to the new color first so it has a value even when the theme attribute
        // does not resolve.
        this.toolbarTint = this.toolbarColor;

        // contrasting tint derived from the toolbar theme
        int tintResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (tintResId != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tintResId), this.toolbarColor);
        }

        // -- content views

        // play button
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces its pixels with the color.
            playImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.toolbarColor);
        }

        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.toolbarColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for the ringtone type, that the device has
     * a phone radio. Each failure shows its own long toast. When all checks pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through the broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int index, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    // A live stream has no fixed file to set as a sound, so it is refused with a
                    // message naming the requested sound type.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed on devices without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // start the service that will set the audio item as ringtone
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        // add the audio item and type parameters
                        setRingtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // The folder travels with the item, which lets the service find a file
                        // stored under the playlist's folder.
                        setRingtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily and writes nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index to the track, then, when the adapter has the item and the
     * service is bound, gives the service this playlist with player type 3 and auto-play off and
     * starts it with the play action and the index. When the service is not bound, the same intent
     * binds it, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next updateNowPlayingUi set the title
            // again, because it writes the title only when that view is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Keeps the text in statusText as well, so it survives recreation and the Stopped and
     * now-playing handlers can compare with it.
     */
    private void setTrackTitle(final String statusText) {

        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int type) {

        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return this.getString(resId);
    }

    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist shell with the fixed id, the current shuffle mode, repeat OFF and this class
     * as owner into the manager's static slot, then starts the manager with the four resource
     * array ids to expand it and asks it to save afterwards. The PLAYLIST_EXPANDED or ERROR
     * broadcast ends the refresh spinner started here.
     */
    private void expandPlaylist() {

        Intent managerIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257497_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257497/radio_playlist_1554";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The shell has to be in place before startService so the manager finds it when it handles
        // the EXPAND action.
        Radio257497_PlaylistManager.setCurrentPlaylist(expander.build());

        // expander data
        managerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257497_track_files);
        managerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257497_track_titles);
        managerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257497_track_descriptions);
        managerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257497_track_types);

        // manager data
        managerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257497_playlist.json");
        managerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use or hands the current playlist to the existing one,
     * then restores the saved scroll position. With a playlist and a bound service, it also uses
     * up any pending auto-play request.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257497));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // for playing current playlist
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts a track only while the service is stopped, or is paused on a
                // different playlist. Otherwise the request is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The request is used up even when the service state above made it skip playing,
                // so it cannot fire later by surprise.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {

        // When the service holds a playlist that neither matches the activity's playlist nor is
        // the same as the new one, the method returns without touching the service. Otherwise the
        // new playlist takes over the service's playback state, its current index is aligned with
        // the track the service is playing, and it is handed to the service with player type 3.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();
                    // Suppose the service list's index is 4 but its item at 4 differs from the
                    // service's current item: the current item is then searched in the new
                    // playlist, first as an item and then by uri. With no current item the index
                    // becomes -1.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that cannot be found leaves the
                    // new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One private preferences file holds the player's shuffle and repeat modes; list position uses
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {

        SharedPreferences settings = this.getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
        return settings;
    }

    /**
     * Resolves the shuffle mode from the saved "PLAYLIST_MODE" name first, then the activity's
     * playlist, then the service, and finally SEQUENTIAL. A stored name that is not an enum
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = this.getPlayerPreferences();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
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
     * Scrolls the list to the "listIndex" saved by saveListPosition, or to the top when nothing
     * was saved.
     */
    private void restoreListPosition() {

        int restoreIndex = 0;

        // restore the list scroll position
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            restoreIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current track. Nothing is written while the layout
     * manager is missing.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // save the scroll index
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();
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

    /**
     * True when the service is bound and holds a playlist isSameAs this one, whatever its playback
     * state. Most control updates depend on it, so playback of another playlist does not drive
     * this screen.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the app may always write system settings; from API 23 on, the user must grant
     * it through the settings screen.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
     * hides ringtone use.
     */
    private boolean hasPhoneRadio() {

        // don't show ringtone menu option for wifi only devices
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Radio257497.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On connection, takes the AudioService from the binder's serviceRef, refreshes the controls
     * and starts blinking when this playlist is paused. It then reconciles playlists: a service
     * with no or an empty playlist receives this one, while a service holding the same playlist
     * has its instance adopted so both share one object. Any auto-play request is handled last.
     */
    private ServiceConnection   audioConnection               = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // now playing UI
            updateNowPlayingUi();

            // A paused track shows a flashing time as soon as the screen reconnects.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {

                    // The service's instance replaces the local one, so index and state changes
                    // made by the service show in the list without copying.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Unlike updateAdapter, this path plays the requested track without checking the
                // service's playback state.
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
        public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told which file is current and loads this screen's
     * cache file when that file exists.
     */
    private ServiceConnection   cacheConnection               = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // explicitly set the current file
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio257497_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; read-only and other states count
     * as unmounted.
     */
    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner on the refresh action. Before the options menu exists, the request is
     * stored in startProgressWhenReady, which onCreateOptionsMenu reads once the item is created.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for work
     * that has already ended.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the title, time and play or pause buttons only when the service holds this playlist.
     * The title is set only when trackTitleView is null, which playTrack and onStop arrange. While
     * playing, the one-second progress loop starts; setCurrentTimeText has looked up
     * currentTimeView just before the check.
     */
    void updateNowPlayingUi() {

        if (audioService != null && isPlayingCurrentPlaylist()) {

            final boolean isActive = audioService.hasTrack();

            if (isActive) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist in the manager's static slot and then asks it to save to the
     * JSON file; the PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {

        Intent playlistManagerIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.action.SAVE", null, this, Radio257497_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257497_playlist.json");

        Radio257497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Negative indexes, such as a row without a position, are ignored; any other index starts that
     * track.
     */
    @Override
    public final void onItemClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        // playlist tracking
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu only for a valid index. Each item's id is the track index and
     * its group is the action, which is how onContextItemSelected tells them apart.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(AUDIO_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtone requires phone radio hardware
            if (ringtoneAllowed && hasPhoneRadio()) {
                // The ringtone item also needs phone radio hardware, the same check setAsRingtone
                // makes.
                contextMenu.add(AUDIO_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(AUDIO_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(AUDIO_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(AUDIO_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return this.getString(R.string.Radio257497_activity_title);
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

        // Class names of the screens that may act as parent, read from a string array resource.
        String[] activityClasses = this.getResources().getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Uses the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Handles only the return from the write-settings screen. If the permission is now granted and
     * a request is pending, it continues through setRingtoneWithPermission, which may still ask
     * for storage permission. Otherwise the pending request is dropped. Every result is also
     * forwarded to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {
            case Radio257497.WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                        setRingtoneWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop need a bound service. Previous and next go
     * to the service when it holds this playlist, otherwise they move the local playlist's cursor
     * and redraw the list. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {

        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    // analytics
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When another playlist is playing, the buttons only move this list's selection
                // rather than the playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The current mode comes from getShuffleMode, so the toggle follows the saved
                // preference first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index; -1 marks an item that is not a track action, which goes
     * to the superclass. For the sound types, a missing write-settings permission sends the user
     * to the settings screen first. Handled groups return true, and the play groups also mark the
     * event for analytics.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int index = item.getItemId();
        if (index != -1) {

            boolean logEvent = false;

            switch (item.getGroupId()) {
                case AUDIO_RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case AUDIO_NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case AUDIO_ALARM_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case AUDIO_SHARE_GROUP: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                // An empty label leads to the station name fallback used by the
                                // toolbar share action.
                                if (trackLabel.length() == 0) {
                                    trackLabel = this.getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Only the item is stored and the progress dialog shown here; onPrepareDialog for
                // that dialog starts the actual fetch, which also works again after recreation.
                case AUDIO_TRACK_INFO_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                // Downloadable, non-live items are cached first and played once the download is
                // done. A PendingIntent carrying the play request, with the playlist id, manager
                // prefix, title and a PendingIntent that reloads the playlist, goes either
                // straight to the bound cache service or inside a DOWNLOAD intent.
                case AUDIO_PLAY_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents with equal intents and the same request code
                            // would share one record and overwrite each other's extras.
                            final int id = IdGenerator.next();

                            final Playlist itemPlaylist = playlist;
                            final String descr = audioItem.title;

                            final Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", itemPlaylist.id);
                            }

                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257497_PlaylistManager.getActionPrefix());
                            if (descr != null && !descr.isEmpty()) {
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", descr);
                            }

                            // lets the player reload the playlist when started from the cache service
                            final Intent loadIntent = Radio257497_PlaylistManager.createLoadIntent(this, "Radio257497_playlist.json");
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                            if (pendingIntent != null) {

                                // A bound cache service is called directly; otherwise an explicit
                                // intent starts AudioCacheService with the same data.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // create an explicit intent for an AudioCacheService component
                                    final Intent cacheDownloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    cacheDownloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);

                                    // played once the download is done
                                    cacheDownloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(cacheDownloadIntent);
                                }

                                logEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Same eligibility as the play group, but the item is only queued for download,
                // with auto-play off.
                case AUDIO_QUEUE_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadDefault(audioItem.uri);
                            }
                            else {
                                // create an explicit intent for an AudioCacheService component
                                final Intent cacheDownloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);

                                // no other options, just queued
                                cacheDownloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);

                                startService(cacheDownloadIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without one the choice does nothing.
                case AUDIO_CANCEL_QUEUE_GROUP: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Cached and local items need no download, so they play through the normal path.
                case AUDIO_PLAY_CACHED_GROUP:
                case AUDIO_PLAY_LOCAL_GROUP:
                    playTrack(index);
                    logEvent = true;
                    break;

                case AUDIO_PAUSE_GROUP:
                    // Pause and stop act only on the row that is the current track of this
                    // playlist held by the service; other rows are ignored.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case AUDIO_STOP_GROUP:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the track now playing from this playlist, playback stops before its cached
                // size is set to 0. For other rows, the size is reset only when the cache service
                // is bound. The list is redrawn only when something changed.
                case AUDIO_CLEAR_CACHE_GROUP: {
                    if (audioService != null && playlist != null) {

                        boolean cleared = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            cleared = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            cleared = true;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case AUDIO_DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Without a bound cache service the delete goes to AudioCacheService
                            // as an explicit DELETE intent.
                            if (cacheService == null) {
                                final Intent cacheDeleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                startService(cacheDeleteIntent);
                            }
                            else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups leave through the superclass directly and skip the analytics
                    // step.
                    return super.onContextItemSelected(item);
            }

            if (logEvent) {
                getEventName();
                this.getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item); // If you did not handle it, let the menu handle it
    }

    /**
     * Builds the screen in order: toolbar title, the inflated control bar with its click
     * listeners, the list, restored state, and the auto-play extra. Then the playlist source is
     * chosen: when the manager is idle, an expandable playlist is loaded and any other is built
     * from resources; when it is busy, its broadcasts will deliver the playlist. Volume keys, the
     * ad, rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // custom toolbar title
        setToolbarTitle(R.string.Radio257497_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID (-1) leaves the inflated root with the id from its own
            // layout instead of one taken from the stub.
            viewStub.setInflatedId(-1);

            final View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isScreenRotated = false;

        if (savedInstanceState != null) {

            // A dialog that was showing marks this creation as a recreation, which later makes the
            // playlist load with a maximum age of 0.
            isScreenRotated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isScreenRotated;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as a recreation; onPrepareDialog restarts
            // it when the progress dialog is restored.
            if (pendingTrackInfoItem != null) {
                isScreenRotated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check the launch intent extras
        final Intent intent = getIntent();
        if (intent != null) {
            // A non-negative "AutoPlayTrack" extra asks for that track to play once the playlist
            // and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding, starting another load could race with it, so
        // this screen waits for its broadcasts.
        if (!Radio257497_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257497_track_types, R.array.Radio257497_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // A fresh launch accepts a saved playlist up to 86400000 ms (one day) old; a
                // recreation while the info dialog was showing or being fetched passes 0.
                long maxAgeMillis = !showingTrackInfo && !isScreenRotated ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays and shown right away, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio257497/radio_playlist_1554";
                builder = builder.withResources(this, R.array.Radio257497_track_files, R.array.Radio257497_track_titles, R.array.Radio257497_track_descriptions,
                                                R.array.Radio257497_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                updateAdapter();
            }

        }
        else {

            // On a first launch while the manager is busy, the refresh action is decided here; a
            // recreation keeps the flags restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257497_track_types, R.array.Radio257497_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expansion already running on entry shows the spinner now, and its broadcast stops
            // it.
            if (Radio257497_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The sentinel makes applyToolbarColor use the toolbar theme's primary color until a
        // swatch arrives.
        applyToolbarColor(0xffffffff);
    }

    /**
     * Creates each dialog once per activity. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and OK or cancel mark it closed. The progress dialog's
     * cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // With no task running, the dialog closes by its own cancel and
                        // pendingTrackInfoItem is left as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * The share action is forced onto the toolbar with its icon when shareOnToolbar is set, and
     * removed otherwise. The refresh action stays only when needRefreshAction is set, and a
     * spinner deferred by startRefreshAnimation starts once it exists. The superclass's
     * three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnToolbar) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items handled here. Shuffle items and unknown ids return false, so the
     * superclass also sees them through the final expression. The repeat items report false when
     * there is no playlist to change.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list can return to it after the
                // expanded playlist replaces the adapter's data.
                saveListPosition();
                expandPlaylist();

                // track when the user refreshes the playlist
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else {
                    result = false;
                }

                break;

            case R.id.share:
                String trackLabel = "";
                // While the service has a track, the label is its now-playing text, skipping the
                // no_track placeholder, with a remote item's uri appended. Otherwise the
                // playlist's current item is used through buildTrackLabel.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = this.buildTrackLabel(playlist.getCurrentItem());
                }

                // If neither source gave text, the station name fallback fills the label, so the
                // share never sends an empty string.
                if (trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false here lets the superclass handle the same item after the mode has
                // been set.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                result = false;
                break;
        }

        // The superclass sees the item only when this method did not claim it.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saving on every pause keeps the scroll position even when the process is killed in the
        // background.
        saveListPosition();

        configurationChanging = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it shows the title, or a no-title text, and
     * for artist, album, year, stream metadata and description it shows the heading, divider and
     * text only when the value is non-empty and hides all three otherwise. For the progress dialog
     * it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                                                                                 : this
                                                                                                 .getString(R.string.track_has_no_title));
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text always change visibility together, so an empty
                    // section leaves no gap in the dialog.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    else {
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

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    else {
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

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    else {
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

                    // shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    else {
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

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll y position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the dialog has laid out its
                                // text; scrolling before layout would have no height to move
                                // through.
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
                break;

            // Chooses how to fetch info. Live streams request stream metadata unless isNewHtml
            // refuses the uri; assets are read from their file descriptor; other items are fetched
            // by uri. Each task's listener ends by showing the info dialog. With no pending item,
            // the progress dialog is simply removed.
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {

                    // live streams go through a different path
                    if (item.type.isLiveStream()) {
                        final String streamUri = item.uri;
                        // A null uri or the last failed stream skips the request and shows the
                        // dialog with empty metadata at once.
                        if (isNewHtml(streamUri)) {
                            pendingTrackInfoItem = item;

                            // handler for shoutcast requests
                            TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {

                                    // The listener can run off the main thread; showTrackInfo
                                    // posts its work to the handler.
                                    showTrackInfo(item, metadata);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {
                                    item.uri
                            });
                        }
                        else {
                            // When isNewHtml says no (a null uri, or the same as lastFailedStreamUri), the
                            // dialog opens with empty metadata and no request is made.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        // The dialog shows the returned title with the item's own description, and
                        // the other sections are set empty so they stay hidden.
                        pendingTrackInfoItem = item;

                        // handler for receiving the title/description read from the track
                        final TrackInfoTask.Listener requestListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, String album, String artist, String year) {

                                // process the results
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(Radio257497.GETTING_TRACK_INFO_DIALOG);

                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;

                                        trackInfoTitle = title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        };

                        // An asset is opened through the AssetManager; with playlist folder
                        // "music" and uri "a.mp3" the asset name is "music/a.mp3", and without a
                        // folder the uri is used unchanged.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(requestListener);
                            trackInfoTask = assetTask;
                            try {

                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }

                                // openFd throws IOException for a missing or compressed asset. The
                                // catch then clears the fetch state and shows the dialog with just
                                // the item's title and description.
                                AssetFileDescriptor fd = this.getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[] {
                                        fd
                                });
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any item that is neither a live stream nor an asset has its info
                            // fetched from its uri.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(requestListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                }
                else {
                    // A restored progress dialog with nothing pending is removed on the next main
                    // loop pass instead of spinning forever.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(Radio257497.GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setRingtoneWithPermission used as codes; a
     * grant continues with the stored track index. The pending request is cleared after every
     * result, whether granted, denied or for another code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's saved status decides what happens on return:
     * EXPANDED re-runs the expansion, and SAVED reloads the file with a maximum age of one day.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257497_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks the start of a configuration change; onPause clears it again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, so names on both sides must stay equal. The scroll
     * position is captured only while the info dialog is showing; otherwise the last stored value
     * is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // track info scroll pos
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and player type 3 unless a bind exists or is
     * already on its way. It then registers the audio, ringtone and playlist-manager receivers
     * with the local broadcast manager, skipping any that are already registered, and refreshes
     * the now-playing controls.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // service binding (audio)
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving or
        // expanding, which would race with this save.
        if (playlistExpandable && !Radio257497_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding only happens once the connection has arrived; both flags are reset so
            // onStart binds afresh.
            unbindService(audioConnection);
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

        // Dropping cached views makes the next start look them up again and lets
        // updateNowPlayingUi reset the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is cleared because the playlist receiver that would stop it is no longer
        // registered.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int target, int swatch) {

        // A target of -1 leaves the control bar's background unchanged; the swatch is still
        // applied to the icons and text.
        if (target != -1) {
            swatchColor = target;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(swatch);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * playlist with repeat OFF and the saved shuffle mode, sync it with the service and refresh
     * the list. A failed load falls back to expanding. An ERROR whose status is ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should switch is decided before the local playlist is
                // replaced: true when the service has no playlist or holds the old one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist manager = Radio257497_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded playlist is saved straight back, keeping the stored file in step
                    // with the modes set above.
                    savePlaylist();

                    // update the audio service playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // As for a load, the service decision uses the playlist held before the expanded
                // one replaces it.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist manager = Radio257497_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // update the audio service playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257497.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum name; a name that is not a PlaylistStatus
                    // constant makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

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

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Ignores every broadcast while the service does not hold this playlist. STATE_CHANGED updates
     * the controls for each playback state and then redraws the list; POSITION_CHANGED moves the
     * time and the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            boolean isPlaying = isPlayingCurrentPlaylist();

            if (!isPlaying) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {

                final String stateFlag = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateFlag)) {
                    // A track about to start shows its title, the pause button, a steady time and
                    // a zeroed position.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the position resets, play shows again, the time stops flashing and
                    // the title is cleared unless it is the no_track placeholder.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:

                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps to the play button and starts flashing the time; the position
                    // stays where it stopped.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so rows can reflect the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    // The position comes from the SEEK_POSITION extra, 0 when missing, and feeds
                    // the same formatter as the progress loop.
                    final int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track placeholder. When the service is stopped,
                // new text is blanked unless the title already shows that placeholder, so a title
                // cleared by a stop stays empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    // hide the text after automatic stop
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                // A service error replaces the title text when the broadcast carries a message.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with storage state,
     * file presence and the service's current item. It returns true when any entry changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask
        extends AsyncTask
    {

        /**
         * Owning activity whose playlist, cache service and audio service the task reads from the
         * background thread; it has to be set before execute.
         */
        Radio257497       activity;

        /**
         * With a bound audio service, each cached item is checked for its file, requeued when
         * queued and online, set to STOPPED when marked playing or streaming but not current, and
         * the current item gets its live state. Without the service, only the flag and
         * downloaded-file checks run. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] items) {

            boolean updateNeeded = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean validSync = false;

                // Storage and network state are read once per run and apply to every item.
                final boolean storageMounted = isExternalStorageMounted();
                final boolean onlineState = NetworkState.isConnected();

                if (activity.audioService != null) {

                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        final String uri = audioItem.uri;
                        final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // Reset for each item, so updateNeeded collects whether any item changed.
                        validSync = false;
                        if (activity.cacheService.isCached(uri)) {

                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A flagged entry stays flagged only when storage is mounted and its
                            // cached file exists on disk.
                            if (cacheItem.flagged) {

                                // check the storage state and file path
                                boolean validFile = storageMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                // if storage state or file path is invalid, unflag it
                                if (!validFile) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    validSync = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // check the storage state and file path
                                boolean validFile = storageMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                // if storage state or file path is invalid, reset to NONE
                                if (validFile) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                validSync = true;
                            }

                            // requeue QUEUED items; stop PLAYING or STREAMING items that are not current
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued items are requeued only while the device is online, and only
                            // downloadable, non-live ones.
                            if (onlineState && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                    // queue the item for download
                                    activity.cacheService.downloadDefault(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                validSync = true;
                            }
                        }

                        // for current item, set current play/streaming/pause
                        if (isCurrentList && isCurrentItem) {
                            // The current item reflects the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged otherwise.
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                validSync = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                validSync = true;
                            }
                        }

                        updateNeeded = updateNeeded || validSync;
                    }
                }
                else {
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        final String uri = audioItem.uri;

                        if (activity.cacheService.isCached(uri)) {

                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // The same file check as above; without a service there is no current
                            // item, so no playback states are set.
                            if (cacheItem.flagged) {

                                // check the storage state and file path
                                boolean validFile = storageMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                if (validFile) {

                                    // OK, continue
                                }
                                else {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // check the storage state and file path
                                boolean validFile = storageMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                if (validFile) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.cacheService != null) {

                    // do nothing
                }
            }

            // The boolean is boxed into the Object result that onPostExecute casts back.
            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            // A cancelled run leaves the list alone; otherwise the list is redrawn only when some
            // cache entry changed.
            if (!isCancelled()) {

                boolean updateNeeded = (Boolean) result;

                if (updateNeeded && activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
