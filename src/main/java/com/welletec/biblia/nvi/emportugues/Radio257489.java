/*
 * Runs a radio screen that lists a playlist of tracks and live streams and controls playback
 * through a bound AudioService. On start it either builds the playlist straight from resource
 * arrays or asks Radio257489_PlaylistManager to load a saved copy, and to expand the playlist when
 * no saved copy is loaded. The manager answers with local broadcasts that replace the playlist
 * field, pass it to the service and refresh the RecyclerView. Broadcasts from the service then
 * drive the play and pause buttons, the seek bar, the blinking time text and the track title.
 * Context menu actions go through permission steps before setting ringtones, and background tasks
 * fill a track info dialog.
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
 * Besides being the activity, this class is the click listener for the transport buttons and the
 * item click and context menu listener of PlaylistAdapter, which refreshList builds with this
 * activity passed in three times. Most state lives in the fields below and is shared between
 * lifecycle callbacks, the two service connections, the broadcast receivers and the dialogs.
 */
public class Radio257489 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Debugging
    private static boolean debugEnabled = true;

    // Parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when the resource arrays describe a playlist that the manager has to expand. When true
     * the playlist is loaded and saved through Radio257489_PlaylistManager, and onRestart and
     * onStop act on it. The value is kept in the saved instance state across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * present. onCreate sets it to false, and refreshList and the service connection clear it once
     * they have used it.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Holds the playlist rows; onCreate looks it up and later code calls it without a null check,
     * so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; while it is null,
     * showRefreshAction records the request in startProgressWhenReady instead of changing the
     * menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was asked for before the menu existed, so onCreateOptionsMenu
     * can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate reads it to pick the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. The manager receiver replaces it on each loaded or expanded
     * playlist, and after the service connects it can be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener adHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames to build the fallback share text.
     */
    int selectedIndex = -1;
    /**
     * Ringtone action waiting on a permission answer: group 1, 2 or 3 picks ringtone, notification
     * or alarm sound and is also the permission request code, while the request field holds the
     * list position. Both are -1 when nothing is pending and are always set or reset together.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionRequest = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on first use by showToast and then reused, so each new message calls setText and
     * show on the same Toast object.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Color slot written by applyToolbarColor and applied to the play, pause and stop icons and
     * the title and time text.
     */
    private int toolbarTheme = -536870913;
    /**
     * Written by applyToolbarColor, first from toolbarTheme and then from the theme's secondary
     * color when the toolbar_theme attribute resolves.
     */
    private int toolbarIconColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a bind is
     * under way; onStop clears it after unbinding.
     */
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context menu entries built in onCreateItemContextMenu and the
     * matching branches of onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareInMenu = false;
    /**
     * Next visibility the blink runnable applies to the time text; each run flips it.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of refreshList
     * or the service connection first has both a playlist and a service consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Running cache sync task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * view and onPrepareDialog restores it after recreation.
     */
    int trackInfoScrollY;
    /**
     * Last stream URI whose metadata request returned null. onPrepareDialog compares against it so
     * that stream is shown without a new request; it is saved across recreation.
     */
    volatile String lastFailedStreamUri;
    /**
     * The trackInfo strings are filled by showTrackInfo, copied into the dialog views by
     * onPrepareDialog, and written to and read from the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up; saving it lets a
     * recreated activity reopen the progress dialog and fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * Background task fetching metadata for pendingInfoItem; cancelled by the progress dialog's
     * cancel handler and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Last text passed to setTrackTitle. It survives recreation, and the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after an unbind.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart
     * prevents a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled from the binder in cacheServiceConnection; every use checks it for null because it
     * may not be bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers follow the same rule as audioReceiver: created and registered in onStart only when
     * null, unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blinks the current time text while paused.
    private Blinker blinkController = new Blinker(new Runnable()
    {
        // Each tick flips the time text between visible and invisible, so one full off and on
        // cycle takes two ticks of the Blinker.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // stopBlinking forces VISIBLE afterwards because the blink may stop on an
                // invisible tick.
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service position while it plays. Each run reposts itself one second later only
        // if the service still reports playing, so a pause or stop ends the loop with no explicit
        // removal.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 is shown as 0:00; any other value goes through
                    // TimeFormatter.format.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Reposting through the seek bar, or through the time view when there is no
                    // seek bar, keeps the callback on the UI thread. Each loop started by
                    // updateProgressUi continues here on its own.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated, using the same -1 rule as
                    // above.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // On connect the activity adopts or supplies the playlist, refreshes the controls and then
        // runs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef; get() can return null, which is
            // why the later steps check audioService before use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;

            // Shows the current state right away instead of waiting for the next broadcast from
            // the service.
            updateProgressUi();

            // A service that is already paused on this playlist when the screen connects gets the
            // same blinking time text a Paused broadcast would start.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            // Nothing is synced until both the playlist and the service exist; refreshList covers
            // the case where the playlist arrives after the service.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours is adopted, so the activity and
                // service share one object with one index and state. A non-empty but different
                // service playlist is left alone. A missing or empty one is replaced with ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Replace playlist in audio service, if necessary
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Handing the adapter the same object means row highlights follow the
                        // service's index without copying.
                        playlist = servicePlaylist;
                        // Every path in this class that gives the service a playlist or a play
                        // request sets player type 3 and turns the service's auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Synchronize the two playlists
                    audioService.setPlaylist(playlist);
                    // Same player type and auto-play settings as the shared-playlist branch.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific requested track wins over the first-track request. Both flags are
                // cleared and the method returns, so neither path can start a second track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // No specific track was asked for: fall back to the first track when a generic
                // auto-play is pending.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // On connect the cache service is told which shared data file to use and then loads this
        // screen's own cache file if it exists.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // As with the audio binder, the service comes from serviceRef; this path calls it
            // without a null check.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257489_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cached service reference is kept, so code that reads audioCacheService can still
            // reach it after a disconnect.
            cacheBound = false;
            adHandle = null;
        }
    };

    // Builds a name for an item.
    private String describeItem(AudioItem item)
    {
        // Builds the text "title (details)" with the album, artist and year that are non-empty,
        // joined by ", ", adds the URI for remote items and wraps everything in the listening_to
        // string. Example: title Song, empty album, artist Band, empty year gives "Song (Band)";
        // title Song, album Live, artist Band gives "Song (Live, Band)".
        String description = "";

        if (item != null)
        {
            String name = item.title;
            String url = item.uri;

            // An item with a title uses the title branch; otherwise only the URI can be used, see
            // below.
            if ((name != null) && (name.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parentheses are added only when at least one detail exists, so a bare title
                // never ends in "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    description = name + " (";

                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            description += artist;
                            if (hasYear)
                            {
                                description += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                description += year;
                            }
                        }
                    }

                    // Closes the list opened above; at least one detail was appended, so the
                    // brackets are never empty.
                    description += ")";
                }
                else
                {
                    // Just the name
                    description = name;
                }

                // Remote items get their URI after the text with one separating space, so a shared
                // message carries a link to the stream.
                if (item.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                // An untitled item falls back to its URI alone, whether or not it is remote; with
                // no URI either, the description stays empty.
                if ((url != null) && (url.length() > 0))
                {
                    description = item.uri;
                }
            }
        }

        // The result is always passed through listening_to, even when the description is empty.
        return getString(R.string.listening_to, description);
    }

    // Saves the item to use for the pending permission request, after we get permission to do so.
    private void requestRingtonePermission(int permissionGroup, final int requestId)
    {
        // Stores the request first so the permission callbacks can find it. If storage write
        // permission is missing, it asks for it, first showing an explanation dialog when the
        // platform wants one, and the answer arrives in onRequestPermissionsResult with
        // permissionGroup as its request code. If the permission is held, the action runs at once
        // and the pending state is cleared.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionRequest = requestId;

        // Verify permissions
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The positive button keeps the pending values for onRequestPermissionsResult; the
                // negative button, any other button and cancel all drop them.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionRequest = -1;
                                        break;
                                    }
                                    case Dialog.BUTTON_POSITIVE:
                                    {
                                        // The request code read here is pendingPermissionGroup,
                                        // which still holds the permissionGroup stored above when
                                        // the user taps OK.
                                        ActivityCompat.requestPermissions(Radio257489.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionRequest = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionRequest = -1;
                            }
                        });
            }
            else
            {
                // No explanation is needed, so the system dialog is shown directly; the pending
                // values stay set for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
            }
        }
        else
        {
            // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other
            // group does nothing but still clears the pending state below.
            switch (permissionGroup)
            {
                case 1:
                {
                    setRingtoneOrSound(requestId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneOrSound(requestId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneOrSound(requestId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionGroup = -1;
            pendingPermissionRequest = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second triggers
     * expandPlaylist. maxAgeMilliseconds is passed through as the MAX_AGE extra; onCreate passes 0
     * while track info is showing.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Try to load the saved playlist
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.action.LOAD",
                null, this, Radio257489_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257489_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    // Shows track info; used by the track info task callbacks.
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Clears the finished task and pending item at once. Then, on the handler, it removes the
        // progress dialog 3, fills the trackInfo fields and shows dialog 2, whose onPrepareDialog
        // copies the fields into its views. Posting keeps the dialog work on the UI thread
        // whichever thread the task callback used.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog also discards the cached progress dialog, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Null info, or the shared StreamMetadata.empty() instance compared by reference,
                    // shows only the item title and an empty stream section.
                    if ((info == null) || (info == StreamMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        // With a song title, the item title and song title are separated by one
                        // blank line. Example: item "Radio" and song "Tune" give "Radio", an empty
                        // line, then "Tune".
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, one per line; any nonzero status
                        // counts as online.
                        shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stays empty for null or empty metadata, which hides the stream section in
                    // dialog 2.
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are always cleared here, so their rows in dialog 2
                    // stay hidden for every item shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog opens at the top; a nonzero offset only comes back from the
                    // saved state after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Sets the specified Playlist's shuffle mode.
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // Writes the mode to both the activity's playlist and the service's playlist, which may be
        // the same object. Then it stores the enum name under PLAYLIST_MODE, where getPlaylistMode
        // reads it back first, and shows the toast only when one is given.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Store the new mode as a shared preference
        SharedPreferences prefs = getPrefs();
        // The stored name must stay a valid ShuffleMode constant, because getPlaylistMode passes
        // it straight to valueOf.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning; its success result is not checked.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    // Sets the specified Playlist's repeat mode.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Applies the mode to the service and to the activity's playlist and stores its name under
        // REPEAT_MODE. The manager receiver sets repeatMode to OFF on each loaded or expanded
        // playlist, so a mode chosen here holds until the next reload.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Store the new mode as a shared preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // The options menu passes null and changes the mode silently; the repeat button passes a
        // message.
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons share one listener, which tells them apart by its which argument; the back
        // key or a touch outside goes to onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    // Updates the state of the play buttons, based on the specified playing state. This state is not necessarily
    // the state of the audio service: when the service state is changing this may not yet reflect the new value.
    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only while the service plays this screen's playlist; playback
        // started from another screen leaves Play visible here.
        boolean show = isPlaying && isPlayingThisPlaylist();

        // Views are looked up lazily and cached in the fields; a missing view leaves its button
        // untouched.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the specified URL is different from the last known URL that
    // could not be found in the Shoutcast servers. Otherwise, returns false.
    private boolean isDifferentFromLastBad(String urlString)
    {
        // A null URL returns false, so no metadata request is started for an item without a URI.
        if ((urlString != null) && (!urlString.equals(lastFailedStreamUri)))
        {
            return true;
        }
        return false;
    }

    // Checks if the app is allowed to change system settings.
    private boolean canWriteSettings()
    {
        // Before API 23, WRITE_SETTINGS is granted at install time, so the runtime check is
        // skipped and true is returned.
        boolean canSet = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    // Saves the pending ringtone details so we can use them after the WRITE_SETTINGS permission has been granted.
    // Shows a dialog requesting the permission.
    private void requestWriteSettingsPermission(int permissionGroup, final int requestId)
    {
        // The pending values survive while the user is on the settings page; onActivityResult
        // picks them up under request code 50.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionRequest = requestId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionRequest = -1;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // Opens the system's write-settings page for this package. Request
                                // code 50 routes the return to onActivityResult, which retries the
                                // ringtone chain if the permission is now granted.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            }
                            default:
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionRequest = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist. If the service holds a
        // playlist, the current index and the playback state are carried into the new one before
        // it replaces the service's list; if the service holds none, the new list is handed over
        // as it is.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's list already matches the activity's playlist, the index
                // search below is skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playlist that is neither matching nor isSameAs the new list
                    // belongs to other content, so the service is left untouched and the method
                    // returns.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the current item is searched in the
                    // new list, first by identity and then by URI, and -1 is used when there is no
                    // current item.
                    if ((index == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's index unchanged
                    // rather than moving it.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so row
                // highlights show right away after a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after the sync above and when the service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing and does not create the toast.
        if ((text != null) && (text.length() > 0))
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

    private void applyToolbarColor(int requestedColor)
    {
        // A requested color of -1 means use the theme: the primary color of the toolbar_theme
        // style is stored. If that attribute does not resolve to a style id other than 0, the
        // field keeps its earlier value.
        if (requestedColor == -1)
        {
            // Get default color for theme
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // The local toolbarTheme shadows the field of the same name; the field is reached only
            // through "this.".
            if (toolbarTheme != 0)
            {
                requestedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarTheme = requestedColor;
            }
        }
        else
        {
            this.toolbarTheme = requestedColor;
        }

        // The icon color starts as the chosen color and is replaced by the theme's secondary color
        // for it when the toolbar_theme attribute resolves.
        this.toolbarIconColor = this.toolbarTheme;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.toolbarTheme);
        }

        // Set toolbar icon colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, so the drawable's shape is kept and
        // only its color changes; the title and time text take the same color.
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }

        // Set track title colors
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTheme);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTheme);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }
    }

    // Runs the service to set the ringtone using the specified item.
    private void setRingtoneOrSound(int itemPosition, int type)
    {
        // Checks run in this order: external storage mounted, playlist present, item at a valid
        // index, not a live stream, and for ringtones a phone. Each failure shows its own long
        // toast. On success SetRingtoneService receives the item, the playlist's folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted())
        {
            AudioItem selectedItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemPosition))
                {
                    selectedItem = playlist.getItem(itemPosition);
                }

                if (selectedItem != null)
                {
                    if (!selectedItem.type.isLiveStream())
                    {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds go
                        // ahead on devices without a phone.
                        if ((hasPhoneService()) || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // Start the service to copy and set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The folder travels with the item because item URIs can be relative
                            // to it, as with asset paths in onPrepareDialog.
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // getRingtoneTypeName throws for types other than the three
                        // RingtoneManager constants; every caller in this class passes one of
                        // those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Shows the current playback time.
    private void setTimeText(String currentTimeText)
    {
        // The view is looked up once and cached; onStop does not reset this field, unlike the
        // title view and seek bar.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    // Plays the track at the specified index.
    private void playTrack(int position)
    {
        // Moves the playlist's index, gives the service this playlist and sends the play action
        // with TRACK_INDEX. Nothing is sent when the adapter has no item at the position or the
        // service is not connected yet, although the index still moves.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, which refreshList keeps on the same playlist object.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null)
        {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if ((selectedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The service is started with an explicit intent whose action comes from the service,
            // so the request also reaches it if it has to be created.
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateProgressUi read the now-playing text
            // again instead of keeping the old title.
            trackTitleView = null;

            // If unbound, the bind is redone and onServiceConnected refreshes the UI; otherwise
            // the UI is refreshed here directly.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressUi();
            }
        }
    }

    // Updates the status text with the specified text.
    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so the title can still be saved and
        // restored.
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

    // Returns the name of the ringtone specified by the type.
    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to display strings; any other value throws
        // IllegalArgumentException instead of returning a name.
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(resId);
    }

    // Returns the event name for this output
    private static String getEventName()
    {
        // The base name is lower-cased and given a suffix, so this always yields "radio_event".
        String eventName;

        eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    // Starts the playlist manager to expand the playlist.
    private void expandPlaylist()
    {
        // Builds a playlist from the expander settings (fixed id, shuffle mode from preferences,
        // repeat OFF, this class as owner) and hands it to the manager as its current playlist.
        // Then it starts EXPAND with the resource ids of the four track arrays and the file name.
        // The manager answers with PLAYLIST_EXPANDED or ERROR, and both hide the spinner started
        // at the end of this method.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257489_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used by onCreate's direct build, so both paths describe one playlist.
        expander.id = "Radio257489/radio_playlist_1547";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The manager reads the playlist from this static slot instead of the intent, so the slot
        // must be set before startService.
        Radio257489_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257489_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257489_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257489_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257489_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257489_playlist.json");
        // Because of this flag, the EXPANDED handler in the receiver does not save the playlist
        // again.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Called again for each refresh tap, so the spinner reflects every expansion in progress.
        showRefreshAction();
    }

    // Refreshes the list by setting the adapter to the current playlist.
    private void refreshList()
    {
        // Without a list view there is nothing to refresh, and auto-play is also skipped until a
        // later call.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as context and listeners; later
        // calls only swap its playlist, which keeps the adapter and its scroll state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257489));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveScrollPosition, defaulting to the top.
        restoreScrollPosition();

        // Auto-play the requested or first track, if the service is not busy with this playlist
        if ((playlist != null) && (audioService != null))
        {
            // Auto-play runs only when the service is stopped, or paused on a different playlist;
            // a paused playback of this same list is left for the user to resume. autoPlayTrack is
            // consumed either way, so the request never repeats.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending generic auto-play the method returns here, so the pending flag
                // below is not touched.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            // Clear pending status
            autoPlayPending = false;
        }
    }

    // Gets activity preferences, or creates them.
    private SharedPreferences getPrefs()
    {
        // Uses a fixed preference file name instead of this class's own preferences, which
        // getPreferences provides for the scroll position.
        SharedPreferences prefs = getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    // Gets the playlist shuffle mode.
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Looks in this order: saved preference, this playlist's mode, the service's mode, then
        // SEQUENTIAL. Enum.valueOf throws IllegalArgumentException when the stored name is not a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    // Restores the saved scroll position of the list.
    private void restoreScrollPosition()
    {
        // Reads the activity's private preferences written by saveScrollPosition; a missing key
        // scrolls to row 0.
        SharedPreferences scrollPosition = getPreferences(MODE_PRIVATE);

        if (scrollPosition != null)
        {
            int firstVisibleRow = scrollPosition.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleRow);
            }
        }
    }

    // Saves the scroll position of the list and the playlist state.
    private void saveScrollPosition()
    {
        // Nothing is saved until the layout manager exists.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example while the list is empty; 0 is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences scrollPosition = getPreferences(MODE_PRIVATE);
            if (scrollPosition != null)
            {
                SharedPreferences.Editor editor = scrollPosition.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // The playback state and current index are stored next to the scroll row when
                    // a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Central gate for this screen: service broadcasts are ignored, the pause button stays hidden
     * and previous and next act locally unless this returns true.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThis = ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
        return playingThis;
    }

    // Checks whether the device has telephony.
    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having a phone, so only a confirmed PHONE_TYPE_NONE
        // refuses ringtones.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Checks if external storage is mounted
    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, the refresh item is replaced by an indeterminate progress view; before
     * that, the request is recorded in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * A null action view gives the refresh item back its normal icon; the deferred flag is cleared
     * too, so a menu built later does not start spinning.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the Blinker that runs the blink runnable on the time text.
     */
    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Does nothing while the time view is not looked up yet; otherwise it stops the Blinker and
     * forces the text visible.
     */
    private void stopBlinking()
    {
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar and time text to 0:00, looking up the seek bar if it was cleared by
     * onStop.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Returns true if the cached file with the specified name exists.
    private boolean cachedFileExists(String fileName)
    {
        // Returns false when the cache service is not bound or the name is null or empty;
        // otherwise it checks the disk at the path the cache service gives for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Updates the appropriate UI for a running audio service.
    void updateProgressUi()
    {
        // Does nothing unless the service plays this playlist. The title is refreshed only when
        // trackTitleView is null, which playTrack and onStop arrange. While playing, it schedules
        // progressUpdater one second later to start the polling loop.
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            // Without a track only the time is reset; the play buttons are still updated below.
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Saves the current playlist.
    private void savePlaylist()
    {
        // The playlist is put in the manager's static slot before the SAVE request starts. The
        // manager's reply, PLAYLIST_SAVED, is ignored by the receiver.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.action.SAVE",
                null, this, Radio257489_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257489_playlist.json");
        Radio257489_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService; onStart registers it and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED adopts the stored playlist and saves it again,
     * NOT_LOADED starts an expansion, EXPANDED adopts the playlist without saving and hides the
     * spinner, and ERROR hides the spinner only for ERROR_EXPANDING. SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced, so it compares with the old
                // list: true when the service has no playlist or holds the old one, and false
                // without a service.
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist))));
                // Loaded playlists always start with repeat OFF, while the shuffle mode comes from
                // the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result through its static slot; a null slot leaves the
                // current playlist and list as they are.
                Playlist storedPlaylist = Radio257489_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null)
                {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service gets the carried-over index before refreshList
                    // runs, so auto-play decisions see the service's up-to-date playlist.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Save it for next time
                    savePlaylist();

                    // Replace playlist in audio service, if necessary
                    if (samePlaylist)
                    {
                        // Runs after syncServicePlaylist, which already returned early for
                        // unrelated service playlists; samePlaylist implies the service is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();

                    // Restarts the blinking time text when the service was paused on this list,
                    // since the Paused broadcast may have come before the reload.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same comparison and field updates as the LOADED branch, but without saving,
                // because the manager saves after expanding.
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist storedPlaylist = Radio257489_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null)
                {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Playlist is saved by the playlist manager since the flag is set

                    // Replace playlist in audio service, if necessary
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when no playlist came back, so the spinner never stays on after an
                // expansion.
                hideRefreshAction();
            }
            else
            {
                if (!"com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action))
                {
                    if ("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.ERROR"
                            .equals(action))
                    {
                        String statusName = intent.getStringExtra(
                                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                        if (statusName != null)
                        {
                            // valueOf throws for a status name that is not a PlaylistStatus
                            // constant.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                            switch (status)
                            {
                                case ERROR_EXPANDING:
                                {
                                    hideRefreshAction();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Service broadcasts are dropped unless the service plays this playlist, so playback
            // from another screen does not change these controls.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);

                switch (state)
                {
                    case Paused:
                    {
                        // Paused shows Play and starts the blinking time; the position stays where
                        // it is.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    case Preparing:
                    {
                        // Preparing already shows Pause and resets progress to 0:00, so the
                        // controls react before sound starts.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Playing starts the position polling through updateProgressUi and stops
                        // any blinking.
                        updateProgressUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped:
                    {
                        // Stopped resets progress and shows Play. The title is cleared unless it
                        // already shows no_track, so a stopped screen shows an empty title instead
                        // of the last track.
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            // Clear track title
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the row markers follow the
                // service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes from the broadcast's SEEK_POSITION extra, with 0 when it
                    // is missing, so seeking shows at once without waiting for the next poll.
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
                String nowPlayingText = intent.getStringExtra(
                        "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped becomes an empty title unless no_track is showing, matching the Stopped
                // branch.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // Check if stopped
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action))
            {
                // NOP
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title; a broadcast with no message changes nothing.
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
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

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service plays, then tells the list to redraw when anything changed. host must be set before
     * execute, and doInBackground reads the host's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257489 host;

        @Override
        protected Object doInBackground(Object... params)
        {
            // Nothing is checked without both a playlist and a bound cache service, and false is
            // returned.
            Playlist hostPlaylist = host.playlist;
            boolean changed = false;
            if ((hostPlaylist != null) && (host.audioCacheService != null))
            {
                // Storage and network are read once per pass, so each item in the pass is judged
                // against the same state.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadsAllowed = NetworkState.isConnected();

                if (host.audioService != null)
                {
                    // We know the audio service state

                    boolean playlistMatch = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // The service's current item is used only when the service plays this list;
                    // otherwise AudioItem.empty() is compared against every item.
                    AudioItem serviceItem = (playlistMatch ? host.audioService.getCurrentItem() : AudioItem.empty());

                    int count = host.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel ends a long
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheKey = item.uri;
                            boolean match = item.isSameAs(serviceItem);

                            if (host.audioCacheService.isCached(cacheKey))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(cacheKey);
                                // A flagged entry whose file is gone, or whose storage is not
                                // mounted, loses its flag.
                                if (cacheItem.flagged)
                                {
                                    if (!(storageAvailable && host.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // File doesn't exist -- clear the flag
                                        host.audioCacheService.setItemFlag(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry is flagged when its file exists and reset
                                    // to NONE otherwise; either case counts as a change.
                                    if (storageAvailable && host.cachedFileExists(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setItemFlag(cacheKey, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is started again while the network is up, except
                                // for live streams and items that are not downloadable.
                                if (downloadsAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Make sure this item is being downloaded, unless it can't be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        host.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!playlistMatch) || (!match)))
                                {
                                    // Item is marked as playing, but is not the service's current item
                                    host.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item the service plays gets STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves the entry as it is
                            // through continue.
                            if (playlistMatch && match)
                            {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!host.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(cacheKey, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Audio service state is unknown

                    int count = host.playlist.size();
                    changed = false;
                    // Without a service only the file checks run, and play states are left
                    // untouched.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheKey = item.uri;

                            if (host.audioCacheService.isCached(cacheKey))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(cacheKey);
                                if (cacheItem.flagged)
                                {
                                    if (storageAvailable && host.cachedFileExists(cacheItem.fileName))
                                    {
                                        // A flagged entry whose file still exists needs no change
                                        // and is skipped without counting.
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(cacheKey, false);
                                }
                                else
                                {
                                    // Unflagged entries other than DOWNLOADED are left alone in
                                    // this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && host.cachedFileExists(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setItemFlag(cacheKey, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (host.playlist != null)
                {
                    AudioCacheService cacheService = host.audioCacheService;
                }
            }

            // Boxed to Boolean for onPostExecute; false when nothing changed or nothing was
            // checked.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task never touches the list, and an unchanged pass skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                // Notify adapter to refresh the view
                if ((changed) && (host.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Handles play, pause, and stop buttons.
    @Override
    public void onClick(View view)
    {
        // Play, pause and stop go to the service as start commands. Previous and next go to the
        // service only while it plays this list and otherwise move the selection locally. The
        // shuffle and repeat indicators cycle their modes.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play/resume
                if (audioService != null)
                {
                    // Play first hands the service this screen's playlist, so tapping Play
                    // switches the service to this list and starts at its current index, or at 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stop
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous
                if (isPlayingThisPlaylist())
                {
                    // isPlayingThisPlaylist returned true, so audioService is not null here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Select the previous item in the list
                    if (playlist != null)
                    {
                        // Not playing this list: only the selection moves and the rows are
                        // redrawn; no sound starts.
                        playlist.previous();
                        RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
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
            }
            else if (id == R.id.next)
            {
                // Next
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Select the next item in the list
                    if (playlist != null)
                    {
                        // MANUAL tells the playlist the advance came from the user.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the indicator
                // works as a two-way toggle.
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    default:
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
                // playlist the cycle starts from OFF.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    // Plays the clicked list item.
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; other positions go to playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Handles context menu requests.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each menu item uses the list position as its item id and the action as its group id: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // onContextItemSelected reads both back.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneOrSound.
            if ((ringtoneAllowed) && (hasPhoneService()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Activity title string used where the class reports analytics.
        return getString(R.string.Radio257489_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes resource array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If
        // the permission is now granted and a request is pending, the chain resumes in
        // requestRingtonePermission, which may still ask for storage permission; otherwise the
        // pending request is dropped.
        switch (requestCode)
        {
            case 50:
            {
                // Check system settings again
                if (canWriteSettings())
                {
                    // Continue with the pending ringtone operation, if there is one
                    if ((pendingPermissionGroup != -1) && (pendingPermissionRequest != -1))
                    {
                        requestRingtonePermission(pendingPermissionGroup, pendingPermissionRequest);
                    }
                }
                else
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionRequest = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the list position set in onCreateItemContextMenu; -1 means it is not
        // one of those items and goes to the base class.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int requestId = position;

        switch (item.getGroupId())
        {
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the matching fetch task.
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 1 to 3 share one chain. If settings can be written, the storage permission
            // step runs next; otherwise the write-settings page is requested first and the chain
            // resumes in onActivityResult.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, requestId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, requestId);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, requestId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, requestId);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, requestId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, requestId);
                    }
                }
                break;
            }
            case 4:
            {
                Intent sendIntent = null;
                // Without the share flag nothing is sent; with it, a plain text send intent is
                // built from the item description.
                if (shareAllowed)
                {
                    AudioItem audioItem;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String title = describeItem(audioItem);
                            // An empty description falls back to the station name for
                            // selectedIndex.
                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            // Could not get selected item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11:
            {
                // Download and play when done
                if (playlist != null)
                {
                    // Download and play: only downloadable items that are not live streams
                    // qualify; other items are silently ignored.
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        // Separate ids from IdGenerator give the play and reload PendingIntents
                        // distinct request codes, so neither replaces the other.
                        int autoplayIntentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Create play intent
                        Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager's preference prefix and an optional title, so the service
                        // can start the track without this activity.
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257489_PlaylistManager.getPrefsName());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }

                        // Add the intent to reload the playlist when playback is started
                        Intent reloadIntent = Radio257489_PlaylistManager.createLoadIntent(this,
                                "Radio257489_playlist.json");
                        // Wrapped in a PendingIntent with flags 0 so the service can send the load
                        // request for the playlist file later.
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayIntentId,
                                playIntent, 0);

                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the same autoplay intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // Add to queue and start the service
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (audioCacheService == null)
                        {
                            // Start the service
                            Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            // A bound cache service uses its default download; otherwise a
                            // DOWNLOAD intent without autoplay starts the service.
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the item at the position.
            case 14:
            case 15:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    // Pause and stop act only when the position is the current index of the
                    // playlist the service plays, so other rows cannot pause unrelated playback.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17:
            {
                // Stop
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18:
            {
                // Reset the cached item
                boolean needsRefresh = false;
                // Resetting a cached item first stops it if it is the item the service plays, then
                // sets its cached size to 0. The list is redrawn when anything happened.
                if ((audioService != null) && (playlist != null))
                {
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Stop playback
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }

                        needsRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh)
                    {
                        // Notify adapter to refresh the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Delete cached file
                if (playlist != null)
                {
                    // Delete goes through the bound cache service, or through a DELETE intent that
                    // starts the service when it is not bound.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            // Start the service
                            Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                // Unknown groups go to the base class; handled groups fall through to return true.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons and the list, restores saved state, then gets
        // the playlist. If the manager is idle it loads a saved copy for expandable playlists or
        // builds the list directly; if busy, the manager's broadcast delivers it later. Binding to
        // the service waits for onStart.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Radio257489.this);

        setToolbarTitle(R.string.Radio257489_activity_title);

        boolean showingTrackInfoSaved = false;

        // Show audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is inflated with radio_controls, and NO_ID keeps the inflated layout's own
            // id, so lookups by R.id.music_controls find it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Add onClick Listener to button views
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring when rows change without the list
        // changing size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Re-initialize saved variables if we are recreating from a saved state
        if (savedInstanceState != null)
        {
            // Track info state
            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved flag is kept apart from the field so a pending info fetch can also count
            // as showing.
            showingTrackInfo = showingTrackInfoSaved;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the progress dialog was up at recreation; it counts as
            // showing track info so the playlist is loaded with max age 0.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                showingTrackInfoSaved = true;
            }

            // Track info dialog fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once so the screen does not flash empty before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we have a specified track to play
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a value of 0 or more requests that track once the
            // playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, its broadcast supplies the playlist,
        // so no new request is made here.
        if (!Radio257489_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257489_track_types,
                    R.array.Radio257489_track_files);

            if (playlistExpandable)
            {
                // Indicate that this playlist can be refreshed
                needRefreshAction = true;

                // 86400000 ms is 24 hours. While track info is showing or being fetched, 0 is
                // passed instead.
                long maxAge;
                if ((!showingTrackInfo) && (!showingTrackInfoSaved))
                {
                    // Avoid refreshing a saved playlist more than once a day
                    maxAge = 86400000;
                }
                else
                {
                    maxAge = 0;
                }

                // Try to load the saved playlist
                loadPlaylist(maxAge);
            }
            else
            {
                // Build playlist from track and title arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the same id, source, modes and owner as expandPlaylist.
                expander.id = "Radio257489/radio_playlist_1547";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Radio257489_track_files, R.array.Radio257489_track_titles,
                        R.array.Radio257489_track_descriptions, R.array.Radio257489_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                // The service is usually not bound yet, so auto-play here waits for
                // onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flags are worked out again; after recreation they
            // came from the saved state. The spinner is shown only while the manager is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257489_track_types,
                        R.array.Radio257489_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio257489_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation when created
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Kept null-safe because getDefaultDisplay may return null.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Reset colors
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        // These managed dialogs are built once here and prepared by onPrepareDialog on every
        // showDialog until removeDialog discards them.
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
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
            }
            case 3:
            {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Indeterminate because the fetch reports no progress.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and forgets the item; removeDialog
                        // forces a fresh dialog the next time.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu, then removes the share and refresh items when they are not
        // wanted.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInMenu set, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareInMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Hide share option when not in use
            menu.removeItem(R.id.share);
        }

        // If refresh is needed, assign refreshMenuItem.
        if (needRefreshAction)
        {
            // refreshMenuItem is only set here; a spinner requested earlier through
            // startProgressWhenReady starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Show an animated refresh action
                showRefreshAction();
            }
        }
        else
        {
            // Without a refresh action the field is cleared too, so showRefreshAction only records
            // deferred requests.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Send up = true to show up button
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Called when the delayed load for ads is done.
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again once the base class reports the delayed ad load is done.
        super.onDelayedAdLoad();

        // Load ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any metadata fetch so its callback cannot post a dialog to a destroyed activity,
        // and drops the service reference.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Items that leave handled false fall through to the base class, including the shuffle
        // items, which still take effect.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // Refresh saves the scroll position before expanding, so refreshList can restore
                // it when the new playlist arrives.
                handled = true;
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share:
            {
                handled = true;

                // Create a text about what is playing
                String songText = "";
                // Share text prefers the service's now-playing text, skipping empty and no_track,
                // plus the URI of a remote current item. Without a track it describes the
                // playlist's current item. An empty result falls back to the station name.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && ((title.length() > 0) && (!title.equals(getString(R.string.no_track)))))
                    {
                        songText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (songText.length() > 0)
                            {
                                songText += " ";
                            }

                            songText += currentItem.uri;
                        }
                    }
                }
                else
                {
                    // describeItem returns listening_to even for an empty description, so the
                    // fallback below applies only when this branch is skipped.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        songText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (songText.length() == 0)
                {
                    songText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                startActivity(sendIntent);
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat items count as handled only when a playlist exists; otherwise the base
                // class sees them.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                handled = true;

                // Stop
                if (audioService != null)
                {
                    // The menu stop item sends the same stop action as the stop button.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        // Saving here captures the list position each time the screen leaves the foreground.
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Prepares dialogs before each showing: id 3 starts the matching fetch and id 2 copies the
        // trackInfo fields into views.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:
            {
                // The item is copied to a final local so the listeners below report on the item
                // asked for, even if the field changes later.
                final AudioItem item = pendingInfoItem;

                if (item != null)
                {
                    // Live streams fetch stream metadata unless the URI failed before, in which
                    // case the item is shown without metadata.
                    if (item.type.isLiveStream())
                    {
                        // Only get stream metadata if the URL has not failed before
                        if (isDifferentFromLastBad(item.uri))
                        {
                            // When a stream request returns null, its URI is remembered as failed
                            // and the item is still shown without metadata.
                            pendingInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamMetadata info)
                                {
                                    if (info != null)
                                    {
                                        showTrackInfo(item, info);
                                    }
                                    else
                                    {
                                        // Remember the failed URL and show what we have
                                        lastFailedStreamUri = item.uri;
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                }
                            };

                            // The task is stored in infoTask so cancelling the dialog or onDestroy
                            // can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Items that are not streams read their own tags: assets through a file
                        // descriptor, anything else by URI.
                        pendingInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamMetadata info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        if (item.isAsset())
                        {
                            // Track is an asset.
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            // AssetManager.openFd throws FileNotFoundException, an IOException,
                            // for compressed or missing assets; the catch below then shows the
                            // item without metadata.
                            infoTask = assetTask;
                            try
                            {
                                String assetPath = item.uri;
                                String rootPath = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is prefixed when not empty. Example: folder
                                // "audio" and URI "a.mp3" give "audio/a.mp3"; an empty or null
                                // folder leaves "a.mp3".
                                String fullPath = ((rootPath != null) && (!"".equals(rootPath)))
                                        ? rootPath + "/" + assetPath : assetPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null)
                                {
                                    // Posted rather than called because showTrackInfo removes this
                                    // dialog, which is still being prepared.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No item to fetch for: the progress dialog is removed on a later turn of the
                    // main loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
            case 2:
            {
                // Fills the dialog only when it is meant to be visible. Each optional section
                // (artist, album, year, stream, description) shows its heading, divider and text
                // only when its text is non-empty; otherwise all three are GONE.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title falls back to track_has_no_title.
                        String title = trackInfoTitle;
                        if ((title != null) && (title.length() > 0))
                        {
                            // No op
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the dialog is laid out, where it
                            // restores trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the permission group passed by requestRingtonePermission. A grant
        // runs the stored action for its type; a denial or an empty result does nothing.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                // Other request codes go to the base class, but the pending ringtone state is
                // still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset pending request data
        pendingPermissionGroup = -1;
        // Reset after every result, so a denied request cannot be resumed later.
        pendingPermissionRequest = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh when the screen comes back: EXPANDED expands again,
        // SAVED reloads with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio257489_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Avoid reloading a saved playlist more than once a day
                long oldestAllowed = 86400000;
                // 86400000 ms is 24 hours.
                loadPlaylist(oldestAllowed);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, so onCreate can tell whether to
        // count it as showing.
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // trackInfoScrollY is not written to the bundle.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public void onStart()
    {
        // Binds to the service and registers the three receivers. Each receiver is created only
        // while its field is null, and onStop clears the fields after unregistering, so every
        // registration is paired with one unregistration.
        super.onStart();

        // Grab player type
        playerMode = PodcastPreferences.getPlayerType(this);

        // Start and bind the service
        if ((!serviceBound) && (!serviceStarting))
        {
            // A START action with player type 3 is used for binding; onServiceConnected then syncs
            // the playlist and runs any pending auto-play.
            serviceStarting = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register the audio BroadcastReceiver
        if (audioReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register the SetRingtone BroadcastReceiver
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the PlaylistManager BroadcastReceiver
        if (playlistReceiver == null)
        {
            // All five manager replies are registered here, including SAVED, which the receiver
            // ignores.
            IntentFilter intentFilter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257489.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls now in case the service is already bound and playing this list.
        updateProgressUi();
    }

    @Override
    public void onStop()
    {
        // Saves the playlist unless the manager is already saving or expanding, cancels the cache
        // pass, unbinds, unregisters the receivers and drops cached views so they are looked up
        // again next time.
        super.onStop();

        // Save playlist
        if (playlistExpandable)
        {
            // Skipped while the manager is busy so a save does not race with an expansion that
            // also saves.
            if (!Radio257489_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound)
        {
            // Both flags are cleared so the next onStart binds again; audioService itself stays
            // set.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null)
        {
            // Receivers are unregistered while stopped, so broadcasts sent in that time are missed
            // and onStart's updateProgressUi catches up.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the title view makes updateProgressUi reload the now-playing text; the seek bar
        // is looked up again by resetProgress.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // Overrides parent method to provide additional color support.
    @Override
    protected void onToolbarSwatchReady(int customToolbarColor, int textColor)
    {
        // A custom toolbar color of -1 leaves the controls' background alone. textColor goes to
        // applyToolbarColor, where -1 again means use the theme's colors.
        if (customToolbarColor != -1)
        {
            toolbarColor = customToolbarColor;
            LinearLayout mediaControlContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (mediaControlContainer != null)
            {
                // Apply the custom color
                mediaControlContainer.setBackgroundColor(toolbarColor);
            }
        }

        // Apply toolbar colors
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must provide the music_controls stub, the recycler list and the
        // contentAdLayout container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
