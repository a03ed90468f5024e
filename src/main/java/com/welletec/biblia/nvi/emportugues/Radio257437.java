/*
 * Shows a radio station's track list and drives playback in the bound AudioService by starting it
 * with action intents for play, pause, stop, previous and next. The playlist either is built here
 * from array resources or comes from the playlist manager service. That service loads a saved JSON
 * file or expands the resources, and its local broadcasts swap in the new playlist, reconcile it
 * with the service's copy and rebuild the list. onStart binds the audio service and registers the
 * three receivers, and onStop saves the playlist, unbinds and unregisters them. Long-press menus
 * set sounds through a permission flow kept in pending fields, run track-info lookups behind
 * managed dialogs, and share or manage cached downloads.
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

/**
 * Acts as its own click listener for the transport buttons and as the row-click and context-menu
 * listener the PlaylistAdapter calls back into. List taps arrive in onItemClick and long presses
 * in onCreateItemContextMenu, and both pass the adapter row index that later becomes a playlist
 * index.
 */
public class Radio257437 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the style key "material", whether
     * a parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Passed to StationNames.getName to build fallback share text when no track text could be
     * built; it starts at -1.
     */
    int stationId = -1;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    // Member variables
    // Services and service connections
    private AudioService audioService;
    /**
     * Each receiver field also serves as an is-registered flag: onStart registers only while the
     * field is null, and onStop unregisters and nulls it, so repeated start and stop cycles never
     * register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a sync still in progress does not redraw the list after
     * the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set by cacheConnection once that connection is established; the download, delete and cancel
     * menu actions call it directly when it is non-null and otherwise start AudioCacheService with
     * an equivalent intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Ringtone permission requests
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType (1 ringtone, 2 notification, 3 alarm) this remembers which
     * menu action is waiting on a permission answer; -1 in either field means nothing is pending.
     * The write-settings screen and the runtime prompt both read these back when they return.
     */
    private int pendingItemIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queueing another.
     */
    private Toast toast = null;

    // UI elements
    protected LinearLayoutManager layoutManager;
    /**
     * Button references are looked up lazily with findViewById and cached; onCreate and
     * updateControls fill them only while still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    protected RecyclerView recyclerView;
    /**
     * Refresh menu item that hosts the progress spinner while the playlist expands. It is null
     * before the menu exists or when the item was removed, and showRefreshAction then sets
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    // Dialog variables
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed showDialog API: the progress dialog (3) starts the lookup from
     * onPrepareDialog, and the result dialog (2) is filled from the trackInfo fields.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Inflated in onCreateDialog for the result dialog; onPrepareDialog fills its texts and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the result dialog should be visible. It is saved across recreation, cleared by
     * the dialog's OK and cancel handlers, and makes onCreate load the saved playlist with a max
     * age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Result dialog texts kept in fields so onSaveInstanceState can persist them and
     * onPrepareDialog can refill a recreated dialog. A null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    // Track info task variables
    AudioItem gettingItem;
    /**
     * The lookup in flight, if any; the progress dialog's cancel listener and onDestroy cancel it,
     * and the result callbacks clear it along with gettingItem.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup returned null; differsFromLastBad compares
     * against it so the same stream is not queried again and only its title is shown. Declared
     * volatile so a write from the lookup callback is visible on other threads.
     */
    volatile String lastFailedStreamUri;

    // State variables
    private int primaryColor = -536870913;
    /**
     * Starts equal to primaryColor in applyColor and is replaced by the toolbar theme's secondary
     * colour when that theme attribute resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Background colour given to the music controls when the toolbar swatch arrives.
     */
    private int swatchColor;
    /**
     * The activity's playlist. Manager broadcasts replace it, and onServiceConnected swaps in the
     * service's instance when both describe the same playlist, so code must read the field again
     * instead of keeping an older reference.
     */
    private Playlist playlist;
    /**
     * True when the track resources can be expanded by the playlist manager. The list then comes
     * from the manager's load or expand results, onStop saves it, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point where list and service are both ready (onServiceConnected or
     * setupList) plays track 0 and clears it; onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string on stop.
     */
    private String statusText;
    private CacheListener cacheListener;
    /**
     * Row to play from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and setupList first has a playlist and a service consumes it by resetting
     * it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;


    // Service control variables
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; onStart checks it with serviceBound so
     * it does not bind again while a connection is still pending.
     */
    private boolean bindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is pinned to the
     * toolbar with a share icon.
     */
    private boolean showShareAction = false;

    // Progress indicator
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady records a progress request that came before the menu existed, and
     * needRefreshAction decides whether the refresh item stays in the menu at all; both are saved
     * in instance state.
     */
    private boolean needRefreshAction;
    /**
     * May be null, in which case the progress updater and position broadcasts only write the time
     * text. It is looked up on a Stopped broadcast and cleared in onStop.
     */
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, the main thread, so runnables posted by
     * lookup callbacks run their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time text between visible and invisible, giving the blinking
     * clock shown while paused; playback broadcasts start and stop it.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is found lazily, so a tick before the first setTimeText call does
            // nothing.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling poller: it reads the service position, shows it on the seek bar and time
     * text, and posts itself again one second later only while the service reports playing, so it
     * ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Update in units of currently playing track
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the clock shows 0:00
                    // instead of a formatted time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // If still playing, check position again soon
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // No seek bar, so only update the time field
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText(
                                TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Adapter callback for a row tap; a negative index is ignored, and anything else goes straight
     * to playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if(index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /** Long-click context menu handler. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Menu group ids carry the action and item ids carry the row index: group 6 is track info,
        // 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. onContextItemSelected
        // switches on the group and reads the index back from getItemId.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                // A null item still gets a generic header, but no track-info entry because there
                // is nothing to look up.
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony; see hasPhoneService for how a device
                // without a phone radio is detected.
                if (ringtoneAllowed && hasPhoneService())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Used as the screen title for analytics as well as the toolbar.
        return getString(R.string.Radio257437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** Builds a "now playing" message for list items. */
    private String buildNowPlayingText(AudioItem item)
    {
        // Worked example: title "Song" with empty album, artist "Band" and year "1999" gives "Song
        // (Band, 1999)"; adding album "LP" gives "Song (LP, Band, 1999)". A remote item then gets
        // a space and its URI appended. With no title the URI alone is used. The result is always
        // run through the listening_to format string.
        String nowListeningTo = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowListeningTo = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowListeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowListeningTo);
    }

    /** Starts set ringtone service. */
    private void startRingtoneSet(int ringtoneType, int index)
    {
        // Codes 1, 2 and 3 pick ringtone, notification or alarm and also serve as the permission
        // request code, so onRequestPermissionsResult can tell which sound was wanted. The pending
        // fields are stored first so the rationale dialog and the result callback can find the
        // item.
        pendingRequestType = ringtoneType;
        pendingItemIndex = index;
        // With storage permission already held, the sound is set at once and the pending request
        // is cleared.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Permission already granted
            switch (ringtoneType)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
        else
        {
            // When the platform says an explanation is due, the prompt is shown only after the
            // user accepts the dialog; declining or cancelling it drops the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio257437.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, so the system prompt is requested directly with the type
                // code as request code.
                ActivityCompat.requestPermissions(
                        Radio257437.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as an extra (86400000 is 24 × 60 × 60 × 1000, one day). The outcome comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts refreshPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // Load saved playlist
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.action.LOAD", null, this, Radio257437_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257437_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /** Shows station info. */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Called from lookup callbacks. It clears the in-flight state at once, then posts the
        // dialog work to the main-thread handler so the progress dialog is removed and the result
        // dialog shown on the UI thread.
        trackInfoTask = null;
        gettingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss progress dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Build the strings for the dialog
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Status text: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, one per line; a non-zero status counts as online.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show station info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }
    /** Sets playlist shuffle mode. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The mode goes to the activity's playlist, the service's playlist and the PLAYLIST_MODE
        // preference that getShuffleMode reads first, so it survives restarts and playlist
        // reloads. A null or empty message shows no toast.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the preference is on disk before the next getShuffleMode
        // call reads it.
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /** Sets playlist repeat mode. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service gets the mode through its setter, while the activity's playlist field is set
        // directly. The load and expand broadcasts later set each new playlist's repeat mode to
        // OFF, whatever REPEAT_MODE holds.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the which argument; dismissing with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Build and show dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /** Updates the visible playback controls. */
    private void updateControls(boolean isPlaying)
    {
        // Pause is shown and Play hidden only while the service is playing this activity's
        // playlist; playback of any other playlist still shows Play.
        boolean showingPlaylistControls = isPlaying && isPlayingPlaylist();

        // The Play button is visible when a playlist is not playing
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showingPlaylistControls ?
                    View.GONE :
                    View.VISIBLE);
        }

        // The Pause button is visible when a playlist is playing
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showingPlaylistControls ?
                    View.VISIBLE :
                    View.GONE);
        }

    }

    /**
     * True for a non-null URI other than the last failed one. A null URI returns false and so
     * takes the title-only path in onPrepareDialog.
     */
    private boolean differsFromLastBad(String html)
    {
        return (html != null && !html.equals(lastFailedStreamUri));
    }

    /** Shows permission screen for setting ringtone. */
    private void requestWriteSettings(int ringtoneType, int index)
    {
        // Write-settings access has no runtime prompt. The positive button instead opens the
        // system settings page for this package with request code 50, and onActivityResult checks
        // canWriteSettings and resumes startRingtoneSet with the parked type and index.
        pendingRequestType = ringtoneType;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced on each call.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /** Applies the primary color to certain UI elements. */
    private void applyColor(int color)
    {
        // -1 means no colour was supplied. The toolbar theme's primary colour is then used if the
        // theme attribute resolves, otherwise the previous primaryColor stays. The primary colour
        // tints the play, pause and stop icons and the title and time texts.
        int toolbarTheme;
        if (color != -1)
        {
            primaryColor = color;
        }
        else
        {
            // Primary color was not defined, so use the toolbar theme color if there is one
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        // Secondary colour defaults to the primary one and is replaced below only when a toolbar
        // theme exists.
        secondaryColor = primaryColor;

        // If there is a toolbar theme, use its secondary color
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Use primary color for various UI elements
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }
    /** Starts the set ringtone service for a playlist item. */
    private void setAsSound(int index, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and phone service for the ringtone type only. The first failure shows a long
        // toast; otherwise SetRingtoneService starts with the item, the playlist folder and the
        // RingtoneManager type, and replies go to SetRingtoneReceiver.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index))
                {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null)
                {
                    // Show a Toast that this cannot be set as a ringtone
                    if (selectedItem.type.isLiveStream())
                    {
                        // A live stream has no fixed file, so the message names the wanted sound
                        // type through getRingtoneTypeName.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Ringtone cannot be set if there is no phone service
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Radio257437.this, SetRingtoneService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Show a Toast that this cannot be set as a ringtone
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the time view up on first use and silently does nothing if the layout has none.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }
    /** Plays a playlist track. */
    private void playTrack(int trackIndex)
    {
        // The activity playlist's cursor moves first, then the item is read from the adapter.
        // Without an adapter item or a connected service nothing is played, although the cursor
        // has already moved.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter holds the same playlist, so its item at trackIndex matches the row the user
        // chose.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);


                // Start playback
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes updatePlayerState refresh the title from
                // the service, because it sets the title only while that view is null.
                trackTitleView = null;

                // Bind to the service if not already bound
                if (!serviceBound)
                {
                    // Binding is requested only when not yet bound; onServiceConnected then runs
                    // updatePlayerState, and the else branch covers the already-bound case.
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerState();
                }
            }
        }
    }
    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    /**
     * Accepts only RingtoneManager types; anything else throws IllegalArgumentException. The menu
     * codes 1 to 3 are different values (TYPE_ALARM is 4), so callers must convert them first, as
     * setAsSound's callers do.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an expander without resources that describes this playlist: fixed id, automatic
     * source, the saved shuffle mode, repeat off and this owner class. It hands the result to the
     * manager as the current playlist, then starts the EXPAND action with the four array resource
     * ids and a request to save afterwards.
     */
    private void refreshPlaylist()
    {

        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257437_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257437/radio_playlist_1526";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257437_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257437_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257437_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257437_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257437_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257437_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();

    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" style key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /** Handles result of request write settings permission. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes from requestWriteSettings. If the user granted access and a request is
        // parked, it resumes; otherwise the parked request is dropped. The base class sees every
        // result afterwards.
        switch (requestCode)
        {
            case 50:    // Write settings permission
                if (canWriteSettings())
                {
                    // startRingtoneSet may still ask for storage permission, so the parked values
                    // are passed on rather than used directly.
                    if(pendingRequestType != -1 && pendingItemIndex != -1)
                    {
                        startRingtoneSet(pendingRequestType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Responds to back button presses. Calls super method.*/
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** Handles button clicks. */
    @Override
    public void onClick(View view)
    {
        // Transport buttons talk to the service by starting it with action intents whose names
        // come from the service instance, so play, pause and stop do nothing while no service is
        // connected.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, playback is requested from index 0.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                    svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the activity's playlist cursor moves and the list is redrawn to
                // highlight the new current row.
                if (isPlayingPlaylist())
                {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Toggles between the two shuffle modes based on the persisted mode, not on
                    // the playlist field, and confirms with a toast.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Toggle repeat mode
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
                        // playlist or a null mode counts as OFF.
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

    /** Handles context menu item selections. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set when the menu was built. An id of -1 or an unknown
        // group falls through to the base class, and a handled group returns true even when its
        // checks did nothing.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // The sound groups need write-settings access. Without it the request is parked
                // and the settings screen offered; with it startRingtoneSet still checks storage
                // permission.
                case 1:     // Set as ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startRingtoneSet(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:     // Set as notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startRingtoneSet(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:     // Set as alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startRingtoneSet(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Builds an ACTION_SEND plain-text intent from the item's now-playing text; a
                // missing playlist or item shows a toast and sends nothing.
                case 4:     // Share track
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                String nowListeningTo = buildNowPlayingText(selectedItem);
                                // Fallback to the station name when no track text was built.
                                if (nowListeningTo.length() == 0)
                                {
                                    String stationName = StationNames.getName(this, stationId);
                                    nowListeningTo = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:     // Track info
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // Get the station info
                            gettingItem = selectedItem;
                            // Only records the item and shows the progress dialog; that dialog's
                            // onPrepareDialog starts the lookup.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:    // Download and play
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null)
                        {
                            // Only downloadable, non-live items take part; a live stream cannot be
                            // saved as a file.
                            if(selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                            {

                                // Separate request codes keep the PendingIntents apart so one does
                                // not replace another that the platform considers equal.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = selectedItem.title;
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                                if (playlist != null)
                                {
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
                                }

                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257437_PlaylistManager.getPrefsName());

                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                                }
                                // The playlist-load intent for the saved file is passed along as
                                // its own PendingIntent extra.
                                Intent playlistManagerIntent = Radio257437_PlaylistManager.createLoadIntent(this, "Radio257437_playlist.json");
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                                // The play intent is wrapped as a PendingIntent and handed to the
                                // cache with the download request.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (autoplayIntent != null)
                                {
                                    if(audioCacheService != null)
                                    {
                                        audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        // When the cache service is not connected, the same
                                        // request goes out as a DOWNLOAD intent carrying the URI,
                                        // the autoplay flag and the PendingIntent.
                                        intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }

                            }


                        }
                    }
                    break;

                case 12:    // Download
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Plain download: same eligibility rule as download-and-play, but no
                        // autoplay intent.
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadDefault(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 19:    // Delete download
                    if(playlist != null)
                    {
                        // Delete works for any item; the bound cache service is used when
                        // available, otherwise a DELETE intent is sent.
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:    // Cancel download
                    // Cancel has no intent fallback, so it needs the connected cache service.
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 16:    // Pause
                    // Pause and stop apply only when the row is the current item of the playlist
                    // the service is playing; any other row is ignored.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:    // Delete
                    boolean handled = false;
                    // Delete stops playback first when the row is the one the service is playing,
                    // then records size 0 for the item in the cache and redraws the list. Without
                    // a connected cache service, only a current row is acted on.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            handled = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            handled = true;
                        }
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Both play groups behave like a row tap.
                case 14:    // Play
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Called when the activity first starts. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title

        setToolbarTitle(R.string.Radio257437_activity_title);

        // Add the music controls layout to the stub in the content view, then get references to the button views
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(musicControlsStub != null)
        {
            // The controls layout is inflated into the stub before the buttons are looked up
            // below; otherwise findViewById would return null for them.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);

            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(-1);
            if(musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Buttons are wired to this activity's onClick, which dispatches on the view id.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }


        (recyclerView = (RecyclerView) findViewById(R.id.recycler)).setHasFixedSize(true);
        // The manager is kept in a field because saveScroll and restoreScroll read and set its
        // position.
        layoutManager = new LinearLayoutManager(this);
        (recyclerView).setLayoutManager(layoutManager);

        boolean savedShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys, before the playlist is
        // requested, because the restored dialog flags change the playlist's max age.
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingItem != null)
            {
                // A lookup that was in progress counts as showing track info, so the playlist is
                // reloaded with max age 0 below.
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title text back so the screen does not go blank until the service
            // reports again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Read the track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launching intent asked for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get Playlist from the playlist manager or create new one
        if (!Radio257437_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Build the playlist from the static track resources
            // If the playlists use titles, descriptions, and track types, we can expand them ahead of time
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257437_track_types, R.array.Radio257437_track_files);
            // Expandable resources go through the manager and the list is filled when
            // PLAYLIST_LOADED arrives. Otherwise the playlist is built here from the four array
            // resources and shown at once.
            if (playlistExpandable)
            {
                // Load the playlist from the saved playlist file, if present and not too old
                needRefreshAction = true;
                // Max age 0 while the info dialog is being restored, otherwise 86400000 ms, one
                // day.
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // Create the playlist manually and build the list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as refreshPlaylist uses, so isSameAs can match this playlist against the
                // service's copy.
                expander.id = "Radio257437/radio_playlist_1526";
                expander = expander.withResources(this, R.array.Radio257437_track_files, R.array.Radio257437_track_titles,
                        R.array.Radio257437_track_descriptions, R.array.Radio257437_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        }
        else
        {
            // The playlist manager already has a playlist
            if (savedInstanceState == null)
            {
                // Check whether the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257437_track_types, R.array.Radio257437_track_files);
                // Only on a fresh start; after recreation the saved needRefreshAction value is
                // kept.
                needRefreshAction = playlistExpandable;
            }

            // If the playlist is being expanded, show expansion progress
            if (Radio257437_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner, or defers it until the menu exists, while the manager's
                // expansion is already running.
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);




        // Start loading a content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the display rotation
        Display myDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (myDisplay != null)
        {
            // getRotation returns one of the Surface rotation constants.
            lastRotation = myDisplay.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies the real ones.
        applyColor(-1);
    }

    /** Creates the station info and get station info dialogs. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs are created once per id and reused; onPrepareDialog runs before every
        // showing and fills them.
        switch (id)
        {
            case GETTING_TRACK_INFO_DIALOG:
                // Show a cancelable progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running lookup and forgets its item, so no result
                        // dialog follows.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the alert dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag so a later recreation does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Called to create the options menu for this activity. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, the share item is forced onto the toolbar with an explicit icon.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be refreshed; it is cached so the
        // spinner can be attached to it.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is attached now.
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /** Reloads the content ad when the delayed ad load happens. */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Called at the end of the activity lifecycle. */
    @Override
    public void onDestroy()
    {
        // Cancels a lookup still in flight so its callback does not try to show dialogs on a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingItem = null;
        // The binding ended in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    /** Handles menu item selections. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Two switches run in turn: the first handles share, go-to-current, stop and refresh, the
        // second the shuffle and repeat items. Shuffle items leave handled false, so the base
        // class also receives them.
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String nowListeningTo = "";
                // Prefers the service's now-playing text, then appends the URI of a remote item.
                // Without a loaded service track it builds text from the playlist's current item,
                // and the station name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as no text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowListeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowListeningTo.length() > 0)
                        {
                            nowListeningTo += " ";
                        }
                        nowListeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    nowListeningTo = buildNowPlayingText(selectedItem);
                }
                if (nowListeningTo.length() == 0)
                {
                    String stationName = StationNames.getName(this, stationId);
                    nowListeningTo = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                startActivity(intent);

                handled = true;
                break;

            case R.id.goto_current_track:
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(Radio257437.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                // Tell the service to stop the audio
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved so setupList restores it after the expanded
                // playlist arrives.
                saveScroll();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Mode is applied after the switch; handled stays false so the base class also
                // sees the item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        if (shuffleMode != null)
        {
            // Shuffle selections are still passed on to the super class
            setShuffleMode(shuffleMode, null);
        }
        // Unhandled items and shuffle items reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /** Called when the activity is paused. */
    @Override
    public void onPause()
    {
        // Saves the list position, playback state and current track each time the activity leaves
        // the foreground.
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    /** Called before dialogs are shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the result dialog, each optional section (artist, album, year, stream status,
        // description) has a heading, a divider and a text; a section whose field is null or empty
        // hides all three. A missing title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // A dialog being re-shown after it was closed has the flag cleared, so its texts are
            // left as they were.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title)));
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore scroll position after the dialog is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted because before layout the scroll view's content has
                        // no height and scrollTo would be clamped to 0.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio257437.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // The progress dialog's preparation starts the lookup. Live streams query stream
            // metadata unless this URI failed last time, assets read tags from the asset file, and
            // other items use the remote task. Every path ends in showing the result dialog,
            // except that without an item the progress dialog is just removed.
            final AudioItem audioItem = gettingItem;
            if (audioItem != null)
            {
                // Live streams carry station data rather than file tags, so they use the stream
                // lookup and showTrackInfo.
                if (audioItem.type.isLiveStream())
                {
                    // Live stream: get the stream metadata unless the last attempt for this stream failed
                    if (differsFromLastBad(audioItem.uri))
                    {
                        // Start the task to get the metadata
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata)
                            {
                                // A failed lookup records the stream, so it is not asked again.
                                if (metadata == null)
                                {
                                    // A null result is remembered so the next request for this
                                    // stream skips the network and shows the title alone.
                                    lastFailedStreamUri = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // The task field is set before execute so cancelling the progress dialog
                        // can reach it.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        // We have a "bad" cached metadata value, so just show the title
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Get the track info
                    TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year)
                        {
                            // State is cleared in the callback itself; the dialog changes are
                            // posted to the main-thread handler.
                            trackInfoTask = null;
                            gettingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // Tag title wins over the playlist title when non-empty;
                                        // the stream status section stays empty for files.
                                        trackInfoTitle = (title != null && title.length() > 0 ? title : audioItem.title);
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read from the app package; everything else is treated as a remote
                    // URI.
                    if (audioItem.isAsset())
                    {
                        // Asset track info
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoHandler);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uriString = audioItem.uri;
                            String assetDir = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri as is.
                            String assetName = (assetDir != null && !"".equals(assetDir) ? assetDir + "/" + uriString : uriString);
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, which leads to the title-only fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch (IOException e)
                        {
                            // On failure the item still gets a dialog, with its title and
                            // description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingItem = null;
                            if (this.handler != null)
                            {
                                final AudioItem failedItem = audioItem;
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(failedItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote items are read from their URI by the background task.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoHandler);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (this.handler != null)
            {
                // With no item to look up, the progress dialog is removed again instead of waiting
                // forever.
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /** Called when the Prepare Options Menu is shown. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Called when the user answers a permissions request prompt. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from startRingtoneSet and map to the RingtoneManager types. An
        // empty grantResults array counts as a refusal.
        switch(requestCode)
        {
            case 1:
                // The item index comes from the parked field, which is still set while the prompt
                // is open.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared in every case, including results passed to the base class.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /** Called after onStop when the current activity is being re-displayed to the user. */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only for expandable playlists: the ad is refreshed, then the playlist is re-expanded if
        // the manager's status is EXPANDED or reloaded with a one-day max age if SAVED. Any other
        // status leaves the list as it is.
        if (playlistExpandable)
        {
            // Expand or reload the list, depending on the playlist status
            AdManager.refresh();
            // The status read from the manager decides between expanding again and loading the
            // saved file.
            PlaylistStatus status = Radio257437_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Playlist was saved, so reload it
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /** Returns an object to save non-configuration instance state. */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves activity state. */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // A lookup in progress is saved so onCreate treats the dialog as showing and reloads the
        // playlist with max age 0.
        if (gettingItem != null)
        {
            state.putParcelable("GettingTrackInfo", gettingItem);
        }
        state.putString("LastBad7Html", lastFailedStreamUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the result dialog is showing; otherwise no key
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /** Called after onCreate has finished. */
    @Override
    public void onStart()
    {
        // Binds the audio service unless it is bound or a bind is pending, registers the three
        // local receivers, then refreshes the controls from the service if it is already
        // connected.
        super.onStart();

        // Read on every start so a preference changed elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it is not already bound
        if (!serviceBound && !bindPending)
        {
            // Set before bindService so another onStart during the bind does not bind again.
            bindPending = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; binding does not deliver
            // the START action as a command, so the intent mainly names the service.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register set ringtone service receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Acts only when audioService is already set; otherwise onServiceConnected calls it once
        // the bind completes.
        updatePlayerState();
    }

    /** Called when the activity stops being displayed to the user. */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writers never overlap.
        if (playlistExpandable && !Radio257437_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service and unregister receivers
        if (serviceBound)
        {
            // Both flags are cleared after unbinding so the next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up
        trackTitleView = null;
        // Cached views are dropped and looked up again after restart.
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped activity does not show the spinner when
        // it returns.
        hideRefreshAction();
    }

    /** Called when the toolbar color is ready for use. */
    @Override
    protected void onToolbarSwatchReady(int color, int actionItemColors)
    {
        // -1 means no swatch colour; the controls background then keeps its current colour.
        if (color != -1)
        {
            swatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        // The action item colour becomes the primary colour, or -1 falls back to the theme in
        // applyColor.
        applyColor(actionItemColors);
    }

    /** Called when the user leaves the activity. */
    @Override
    protected void onUserLeaveHint()
    {
    }
    /** Sets the content view. */
    @Override
    protected void setContentView()
    {
        // The layout must provide the controls stub, the recycler view and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    /** Broadcast receiver for set ringtone service messages. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both registered actions are matched, but neither changes anything in this activity.
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here
            }
        }
    }
    /** Broadcast receiver for playlist manager status messages. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // On LOADED or EXPANDED the manager's current playlist replaces the field, with repeat
            // set to OFF and the persisted shuffle mode, is reconciled with the service and is
            // shown. LOADED also saves the file and restores the paused blink, and EXPANDED ends
            // the spinner. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING
            // ends the spinner.
            String action = intent.getAction();
            if("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Saved playlist has been loaded
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // playing is computed before the field is replaced, so it compares the service
                // with the old playlist; a service without a playlist counts too.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257437_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list unchanged.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs while the service still has its old playlist, so the current track's
                    // index can be carried over.
                    updateServicePlaylist(playlist);

                    // Update the list and save loaded playlist
                    setupList();
                    // Saving the freshly loaded playlist again leads to a PLAYLIST_SAVED
                    // broadcast, which is ignored.
                    savePlaylistFile();

                    // Update the service if it was already playing the right playlist
                    if (playing)
                    {
                        // Gives the service this exact instance so later isSameAs checks and
                        // cursor moves stay shared.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update control states and track title
                    updatePlayerState();
                    // A paused playback of this playlist gets its blinking clock back after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Saved playlist could not be loaded, so start expanding
                refreshPlaylist();
            }

            else if ("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist has been expanded
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // Same replacement steps as for LOADED, but the expanded playlist is not saved
                // here; the expand request already asked the manager to save it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Update the list
                    setupList();

                    // Update the service if it was already playing the right playlist
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // End progress feedback
                hideRefreshAction();
            }
            else if("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }
            else if("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Playlist manager encountered an error while attempting to process the playlist
                String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // End progress feedback if not already ended
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /** Broadcast receiver for audio status messages. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about other playlists are dropped first, so the controls only reflect
            // playback of this activity's playlist.
            if (!isPlayingPlaylist())
            {
                // Not playing our playlist, so ignore broadcasts
                return;
            }
            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
            {
                // Get updated state
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Update state
                switch (state)
                {
                    // Preparing shows the new title and resets the seek bar and clock before
                    // playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerState();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts the blinking clock.
                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // Stopped resets position and controls and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the list to indicate playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing lets the adapter mark the row that is now playing or paused.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update playback position
                if (seekBar != null)
                {
                    // The position extra is in the same units as the seek bar, and TimeFormatter
                    // turns it into the clock text.
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the track title with the new text
                String trackTitle = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while stopped is blanked,
                // matching the Stopped handling, unless the title already shows no_track.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                {
                    // Set title to blank if stopped and not showing "no track"
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
            {
                // Update the track title with the error message
                String trackTitle = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                // The error message replaces the title; an error without a message changes
                // nothing.
                if (trackTitle != null)
                {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist off the UI thread and returns whether anything
     * changed so onPostExecute can redraw. Flagged or downloaded items keep their state only if
     * network is up and their file exists. Queued items restart on Wi-Fi, stale PLAYING or
     * STREAMING items become STOPPED, and the service's current item gets STREAMING, PLAYING or
     * PAUSED.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Must be assigned before execute, since every step reads the activity's fields through
         * it.
         */
        Radio257437 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Read once into a local for the null check; the loops below read activity.playlist
            // directly.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                // Network and Wi-Fi state are sampled once per run and used for every item.
                boolean haveNetwork = NetworkState.isConnected();

                boolean wifiAvailable = NetworkState.isWifi();


                if(activity.audioService != null)
                {
                    // Only when the service plays this same playlist can one of its items be the
                    // service's current item.
                    boolean forService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The empty item stands in when the service plays another playlist, so no row
                    // matches it.
                    AudioItem serviceItem = (forService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for(int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String itemUri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            // Check the download status for the item
                            if(activity.audioCacheService.isCached(itemUri))
                            {
                                CacheItem cacheResult = activity.audioCacheService.getItem(itemUri);


                                // A flagged item loses its flag when the network is down or its
                                // file is gone.
                                if(cacheResult.flagged)
                                {
                                    // The file check needs network, a non-empty file name and an
                                    // existing file at the cache path.
                                    boolean hasAudioFile = (haveNetwork && activity.audioCacheService != null && cacheResult.fileName != null &&
                                            cacheResult.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheResult.fileName)).exists());
                                    if(!hasAudioFile)
                                    {
                                        // File is missing or network is not available, so reset the flag
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheResult.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item is flagged when its file is confirmed;
                                    // otherwise its status drops to NONE. Either way the list
                                    // counts as updated.
                                    boolean hasAudioFile = (haveNetwork && activity.audioCacheService != null && cacheResult.fileName != null &&
                                            cacheResult.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheResult.fileName)).exists());
                                    if(hasAudioFile)
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        // File is missing or network is not available, so reset the status
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheResult.state;
                                // Restart any queued downloads
                                if(wifiAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Only downloadable, non-live items are restarted, and only
                                    // while Wi-Fi is available.
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadDefault(item.uri);
                                }
                                // Reset streaming or playing items that are not the current one in the service
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!forService || !isServiceItem))
                                {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is left over from earlier playback, so it
                                    // becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If this is the service's current item, set its status from the playback state
                            if(forService && isServiceItem)
                            {
                                // The service's current item takes its status from live playback:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so only check the cached items
                    int n = activity.playlist.size();
                    // Without a service only the cache records are checked; the continue
                    // statements skip items whose state is already consistent, so they do not
                    // count as updates.
                    for(int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String itemUri = item.uri;

                            // Check the download status for the item
                            if(activity.audioCacheService.isCached(itemUri))
                            {
                                CacheItem cacheResult = activity.audioCacheService.getItem(itemUri);
                                if(cacheResult.flagged)
                                {
                                    boolean hasAudioFile = (haveNetwork && activity.audioCacheService != null && cacheResult.fileName != null &&
                                            cacheResult.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheResult.fileName)).exists());
                                    if(hasAudioFile)
                                        continue;
                                    // File is missing or network is not available, so reset the flag
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                }
                                else
                                {
                                    if(cacheResult.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean hasAudioFile = (haveNetwork && activity.audioCacheService != null && cacheResult.fileName != null &&
                                            cacheResult.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheResult.fileName)).exists());
                                    if(hasAudioFile)
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        // File is missing or network is not available, so reset the status
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                // Reached only after a flag was cleared, a flag was set or a
                                // status was reset.
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed as a Boolean for onPostExecute.
            return updated;

        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Unboxes the Boolean that doInBackground returned.
            boolean updated = (Boolean)o;
            if(!isCancelled())
            {
                // Redraws only when something changed and the task was not cancelled.
                if(updated && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    /** Connection to the AudioService instance. */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder is cast to the app's ServiceBinder and the service read from its reference; a
        // binder of another type would throw ClassCastException.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Keep the audio service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes controls and title from the connected service and, when it is paused on
            // this playlist, restarts the blinking clock.
            updatePlayerState();
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Retrieve the service playlist or assign the current one, depending on the service state
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one adopts the activity's. When both
                // describe the same playlist, the activity adopts the service's instance so cursor
                // and state match playback. A different playlist in the service is left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // Service has no playlist, or its playlist is empty, so assign current activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Both sides then share one instance, so the adapter is pointed at it as well.
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        // Activity and service are playing the same playlist, so update current activity playlist
                        // from service playlist
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Start playing from the autoplay track index or from the beginning
                if (autoPlayTrack >= 0)
                {
                    // A requested track is played once and the request consumed; otherwise a
                    // pending autoplay starts from track 0.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /** Connection to the AudioCacheService instance. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {

            // Stores the cache service from the binder and marks it bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Sets the cache file name before loading this screen's cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257437_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    /** Passes a newly loaded playlist to the audio service, keeping the service's current track. */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Keeps the service on the same track when a reloaded playlist replaces its copy. Example:
        // the service's playlist is at index 4 but that index no longer holds the item being
        // played; the item is searched in the new playlist and found at 6, so 6 becomes the new
        // current index. If index 4 still holds it, 4 is reused.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's playlist already matches the activity's, no index search is
                // needed.
                if (!svcPlaylist.matches(playlist))
                {
                    // A service playing a different playlist is left untouched.
                    if (!svcPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's own cursor is tried first and kept when it still
                    // points at the item being played.
                    int curPos = svcPlaylist.getCurrentIndex();
                    if (curPos == -1 || !AudioItem.areSame(svcPlaylist.getItem(curPos),
                            audioService.getCurrentItem()))
                    {
                        // Find the currently-playing item in the new playlist, leaving the new position
                        // at -1 if not found
                        curPos = -1;
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            // Item equality is tried first, then the URI, for an item whose object
                            // differs but whose source is the same.
                            curPos = newPlaylist.indexOf(curItem);
                            if (curPos == -1)
                            {
                                // Not found, so try the URI
                                curPos = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(curPos))
                    {
                        // Update the currently-playing item to the
                        // corresponding index in the new playlist
                        newPlaylist.setCurrentIndex(curPos);
                    }
                }
                // The new playlist carries the service's playback state so row highlighting stays
                // right.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Sets up the list adapter containing the playlist items. */
    private void setupList()
    {
        // Creates the adapter on first use, with this activity as all three listeners, and later
        // only swaps its playlist. It then restores the scroll position and runs any pending
        // autoplay.
        if (recyclerView == null) return;

        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            // Create the list adapter with the playlist
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio257437
                    )
            );

        }
        else
        {
            // Update the list adapter items from the current playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        restoreScroll();

        // Autoplay waits until both a playlist and a service exist; onServiceConnected handles the
        // case where the service arrives later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean forService = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped or paused on another playlist, so
                // it never interrupts playback or a pause on this playlist; the request is
                // consumed either way.
                if(audioService.isStopped() || (audioService.isPaused() && !forService))
                    // The service is stopped, or it is paused on another playlist, so go ahead and start playing
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                // Returns so a pending play-from-start is not also run on top of the requested
                // track.
                return;
            }
            if (autoPlayPending)
            {
                boolean forService = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !forService))
                    // The service is stopped, or it is paused on another playlist, so go ahead and start playing
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }
    /** Gets the track shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The persisted choice wins. Without one the playlist's mode is used, then the service's,
        // then SEQUENTIAL.
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = (modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null);
        // A playlist whose own mode is null can still make this return null.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /** Returns shared preferences for this activity. */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat live in this named file, apart from the
        // activity preferences that hold the scroll position.
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }
    /** Restores the scroll position. */
    private void restoreScroll()
    {
        // Uses the activity's own preferences, apart from the shared file getPrefs opens.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // With no saved position the list starts at the top.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /** Saves the scroll position. */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row so restoreScroll can return to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Playback state and current track are saved alongside the position when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingPlaylist()
    {
        // Compares playlist identity with isSameAs, not object references, so a reloaded copy of
        // the same playlist still counts.
        boolean forThisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                forThisPlaylist = true;
            }
        }
        return forThisPlaylist;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 write-settings access is granted at install, so it counts as held.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Returns true if the external storage directory is mounted for reading and writing. */
    private static boolean isStorageMounted()
    {
        // MEDIA_MOUNTED means readable and writable; read-only media does not count.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }
    /** Shows the progress item, or remembers to show it once the menu is ready. */
    private void showRefreshAction()
    {
        boolean needProgress;
        // The progress layout replaces the refresh icon right away when the item exists; otherwise
        // the request waits for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            needProgress = false;
        }
        else
        {
            needProgress = true;
        }
        // Records whether the spinner still has to be shown once the menu exists.
        startProgressWhenReady = needProgress;
    }

    /** Hides the progress item. */
    private void hideRefreshAction()
    {
        // Restores the refresh icon by removing the action view, if the item exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also drops any deferred request so a later menu build shows no spinner.
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is connected and plays this activity's playlist. It sets the
     * title only while the title view is uncached, shows the current position, starts the
     * one-second poller while playing, and updates Play and Pause.
     */
    private void updatePlayerState()
    {
        int pos;

        if (audioService != null)
        {
            if (isPlayingPlaylist())
            {
                // Without a loaded track the clock shows 0:00 and the title is left alone.
                if (audioService.hasTrack())
                {
                    // playTrack clears the cached view to force this refresh; a cached view keeps
                    // its text, which broadcasts update instead.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos = audioService.getPosition();
                    String strTime;
                    if (pos != -1)
                        strTime = TimeFormatter.format(pos);
                    else
                        strTime = "0:00";
                    setTimeText(strTime);
                    // The poller is started only while playing; it stops by itself when playback
                    // ends.
                    if (audioService.isPlaying() && timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // No track loaded in service
                    setTimeText("0:00");
                }
                // Controls follow playback state even when no track is loaded.
                updateControls(audioService.isPlaying());
            }
        }
    }
    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE action starts, because the intent carries only the file name.
     */
    private void savePlaylistFile()
    {
        // Save the playlist file
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager.action.SAVE",
                null, this, Radio257437_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257437_playlist.json");
        Radio257437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


}
