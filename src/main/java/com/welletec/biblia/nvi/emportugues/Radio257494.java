/*
 * Runs a playlist screen for radio and audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip, shuffle and repeat requests to a bound
 * AudioService as service intents. Playback changes return as local broadcasts to
 * AudioServiceReceiver, which updates the title, elapsed time, seek bar, blink and play/pause
 * buttons. PlaylistManagerReceiver takes in playlists that the playlist manager service loads or
 * expands. The service is bound and the three receivers are registered in onStart, and all are
 * released in onStop, so the UI follows playback only while the activity is started. Context menu
 * actions cover track info, ringtones after permission checks, sharing, and cache downloads and
 * deletes.
 */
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

public class Radio257494 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and is read only to build the fallback share text through StationNames.getName
     * when no track text is available.
     */
    int stationIndex;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) kept while the rationale dialog, the
     * system permission prompt or the write-settings screen is open. It returns to -1 when the
     * request ends, whether it is granted, refused or cancelled.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist index of the item the pending permission request is for, read back by
     * onRequestPermissionsResult and onActivityResult; -1 means none.
     */
    private int pendingContextItemId;
    /**
     * The options-menu refresh item, whose action view becomes an indeterminate progress spinner
     * while the playlist expands; null when the menu has none.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu then shows
     * it. It is saved with the instance state so a spinner survives recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True only for an expandable playlist; decides whether onCreateOptionsMenu keeps or removes
     * the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; both of its dismiss paths
     * reset it, and it is saved so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    private PlayerType defaultPlayerType;
    /**
     * The screen's playlist. When the service already holds the same list, this field is switched
     * to the service's own instance so that both see the same current index and state.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast;
    private int textColor;
    private int secondaryTextColor;
    private int controlsBackgroundColor;
    private String statusText;
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareTrackEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped on each blinker tick so the elapsed-time text alternates between shown and hidden.
     */
    private boolean timeBlinkVisible;
    /**
     * Background task that reconciles cache states; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, captured in onSaveInstanceState and applied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog. onPrepareDialog reads these fields; they are saved and
     * restored so the dialog survives recreation. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) shows. Non-null means a
     * lookup is pending; it is saved as a Parcelable so the lookup starts again after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile stream URI checked by isDifferentFromLastHtml; a stream with this URI skips the
     * metadata fetch. It is persisted under the key "LastBad7Html".
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the resource arrays describe a playlist the manager must expand. That route loads
     * the playlist from JSON and saves it on stop; otherwise the playlist is built straight from
     * the resources.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; task
     * callbacks use it to reach the UI.
     */
    private final Handler handler;
    private int displayRotation;
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is cleared
     * once started, by whichever of onServiceConnected and refreshPlaylistView first has both a
     * playlist and a service.
     */
    private int autoPlayTrack;
    /**
     * Binding callbacks for AudioService; the service object comes from the ServiceBinder's
     * serviceRef rather than from a binder method.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // The bound flag is set even if the resolved service is null; the checks below cover
            // that case.
            audioServiceBound = true;
            // The UI is synced first, while the service still holds whatever list it had, so the
            // title and time reflect current playback before the lists are reconciled.
            syncPlaybackUi();
            // A service that is paused on this list makes the elapsed time blink, the same as a
            // Paused broadcast would.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startTimeBlink();
            if(playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();
                // An idle service with no list, or an empty one, takes this screen's playlist with
                // autoplay off, so nothing starts until the user or an autoplay request asks.
                if(pl == null || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                if(playlist.isSameAs(pl))
                {
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                    if(a != null)
                        a.setPlaylist(pl);
                }
                // A specific track from the intent wins over autoPlayFirstTrack. Both flags are
                // cleared so the track is started only once, even if refreshPlaylistView runs
                // later.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else
                if(autoPlayFirstTrack)
                {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            audioServiceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService; while bound, context menu actions call the service
     * directly instead of sending it intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file name is set before this screen's own cache file is loaded, if
            // that file is present.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257494_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The listener is dropped with the connection, since it belonged to the bound service.
            cacheListener = null;
        }
    };
    /**
     * Each tick switches the elapsed time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
     * the text's space in the layout, so the controls do not shift while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run()
        {
            if(timeCurrentText != null)
            {
                TextView textview = timeCurrentText;
                int visibility;
                if(timeBlinkVisible)
                    visibility = 0;
                else
                    visibility = 4;
                textview.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }

    });
    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop. Without a seek bar the time text view carries the
     * repost.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null)
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is still set to it, and the
                    // time shows "0:00" rather than a formatted -1.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                } else
                {
                    // No seek bar: only the time text is updated, using the same -1 rule.
                    int position = audioService.getPosition();
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if(audioService.isPlaying())
                        timeCurrentText.postDelayed(seekUpdater, 1000L);
                }
        }

    };

    /**
     * Fields that use -1 for "none" start there. The Handler is built here, so it belongs to the
     * thread that constructs the activity.
     */
    public Radio257494()
    {
        stationIndex = -1;
        pendingPermissionRequest = -1;
        pendingContextItemId = -1;
        defaultPlayerType = PlayerType.STREAM;
        toast = null;
        // 0xdfffffff is white with alpha 0xdf (about 87% opaque). It is used until
        // applyToolbarColors sets colours from the theme or the toolbar swatch.
        textColor = 0xdfffffff;
        secondaryTextColor = 0xdfffffff;
        audioServiceBound = false;
        audioServiceBinding = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareTrackEnabled = false;
        shareMenuEnabled = false;
        timeBlinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the argument for the listening_to string. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". With only album "B" it gives "Song (B)". A remote
     * item then gets a space and its URI appended. With no title the URI alone is used, and a null
     * item gives an empty argument.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String npText = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                npText = title;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title never gets "()".
                if(hasArtist || hasAlbum || hasYear)
                {
                    npText = title + " (";
                    if(hasArtist)
                    {
                        npText = npText + artist;
                        if(hasAlbum)
                            npText = npText + ", " + album;
                        if(hasYear)
                            npText = npText + ", " + year;
                    } else
                    if(!hasAlbum)
                    {
                        if(hasYear)
                            npText = npText + year;
                    } else
                    {
                        npText = npText + album;
                        if(hasYear)
                            npText = npText + ", " + year;
                    }
                    npText = npText + ")";
                }
                // Remote items also carry their URI, so a shared text points to the stream or
                // file.
                if(item.isRemote())
                {
                    String url = item.uri;
                    if(npText.length() > 0)
                        npText = npText + " " + url;
                    else
                        npText = url;
                }
            } else
            {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    npText = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            npText
        });
    }

    /**
     * Sets the ringtone at once when WRITE_EXTERNAL_STORAGE is granted. Otherwise it asks the
     * system directly, or first shows a rationale dialog. Request codes 1, 2 and 3 map to ringtone
     * types 1, 2 and 4, RingtoneManager's ringtone, notification and alarm types. The pending
     * fields carry the code and item across the asynchronous dialog and permission callback.
     */
    private void requestStoragePermission(int requestCode, int contextItemId)
    {
        pendingPermissionRequest = requestCode;
        pendingContextItemId = contextItemId;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only
                        // the positive button keeps the pending state, because
                        // onRequestPermissionsResult still needs pendingContextItemId.
                        switch(which)
                        {
                        case -1:
                            ActivityCompat.requestPermissions(Radio257494.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionRequest);
                            return;

                        default:
                            pendingPermissionRequest = -1;
                            pendingContextItemId = -1;
                            break;

                        case -2:
                            pendingPermissionRequest = -1;
                            pendingContextItemId = -1;
                            break;
                        }
                    }

                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingContextItemId = -1;
                    }

                };
                showPermissionDialog(rationale, onClickListener, onCancelListener);
            } else
            {
                // No rationale is needed: the system prompt opens straight away and
                // onRequestPermissionsResult finishes the work.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else
        {
            // Already granted: the request code is translated to the ringtone type and applied
            // without any dialog.
            switch(requestCode)
            {
            case 1:
                setRingtone(contextItemId, 1);
                break;

            case 2:
                setRingtone(contextItemId, 2);
                break;

            case 3:
                setRingtone(contextItemId, 4);
                break;
            }
            // Cleared here because no permission callback will follow on this path.
            pendingPermissionRequest = -1;
            pendingContextItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes the caller's
     * maximum age along. onCreate passes 0 while track info is shown or being restored, and
     * 86400000 (24 hours) otherwise. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.action.LOAD", null, this, Radio257494_PlaylistManager.class);
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257494_playlist.json");
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a stream-info lookup. The pending fields are cleared at once, and the dialog work
     * is posted through the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(3);
                    String extra;
                    // StreamMetadata.empty() is compared by identity, so only that shared instance
                    // counts as no metadata. A song title is placed under the station title,
                    // separated by a blank line.
                    if(metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Status, current and unique listeners, peak, maximum and bitrate are
                        // joined with the platform line separator into the shoutcast section.
                        extra = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        }) + newline + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                        }) + newline + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                        }) + newline + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                        });
                    } else
                    {
                        trackInfoTitle = item.title;
                        extra = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = extra;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields above into
                    // the dialog's views.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }

            });
    }

    /**
     * Applies the shuffle mode to the screen's playlist and to the service's playlist, which may
     * be a different object. It then saves the mode under PLAYLIST_MODE, where getPlaylistMode
     * finds it first. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode but sent through audioService.setRepeatMode and stored under
     * REPEAT_MODE. Note that playlist loads and expansions reset the mode to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the caller wants it and the service holds this list; the buttons are
     * looked up once and cached in fields.
     */
    private void updatePlayPauseButtons(boolean wantPauseButton)
    {
        boolean showPauseButton = false;
        if(wantPauseButton && isPlayingThisPlaylist())
            showPauseButton = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Exactly one of play or pause is shown, and pause
        // only while this activity's playlist is the one in the service.
        if(playButton != null)
            if(showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Needs a bound cache service and a non-empty name. The check is against the file path the
     * service reports, so a cache record whose file was deleted counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URL counts as not different, so such a stream skips the metadata fetch as well.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues to the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextItemId)
    {
        pendingPermissionRequest = requestCode;
        pendingContextItemId = contextItemId;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case -1:
                    Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    permissionIntent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                    // The result returns to onActivityResult; the pending fields stay set so it
                    // knows which item and type to continue with.
                    startActivityForResult(permissionIntent, 50);
                    return;

                default:
                    pendingPermissionRequest = -1;
                    pendingContextItemId = -1;
                    break;

                case -2:
                    pendingPermissionRequest = -1;
                    pendingContextItemId = -1;
                    break;
                }
            }

        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingContextItemId = -1;
            }

        };
        showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

    // Hands the newly loaded playlist to the audio service, carrying over the current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service's list does not match the screen's old list but is the same list as the
        // new one, the position carries over. The service's index is kept when it still points at
        // the playing item. Otherwise the playing item is found in the new list by identity, then
        // by URI. Example: index 4 no longer matches playing item X, X sits at 2 in the new list,
        // so 2 is used.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if(!servicePlaylist.matches(playlist))
                {
                    // A service list that is an unrelated list is left alone, and the method
                    // returns without handing over the new list.
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so rows drawn from the new list show the service's
                // real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the lists match or the service had no list; in both cases the service
            // takes the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and then reused; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            // One Toast is reused, so a quick series of messages replaces the text instead of
            // queueing several toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour, so the primary colour of the toolbar theme is used; any other
     * value is used as given. The secondary colour starts equal to it and is taken from the theme
     * when one is set. Play, pause and stop icons are tinted with SRC_IN, which keeps the icon
     * shape and replaces its colour; title and time text get the same colour.
     */
    private void applyToolbarColors(int toolbarTextColor)
    {
        if(toolbarTextColor == -1)
        {
            int paletteTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(paletteTheme != 0)
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, paletteTheme));
        } else
        {
            textColor = toolbarTextColor;
        }
        secondaryTextColor = textColor;
        int paletteTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(paletteTheme != 0)
            secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, paletteTheme), textColor);
        ImageView img = (ImageView)findViewById(R.id.play);
        if(img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if(img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView v = (TextView)findViewById(R.id.track_title);
        if(v != null)
            v.setTextColor(textColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if(time != null)
            time.setTextColor(textColor);
        img = (ImageView)findViewById(R.id.stop);
        if(img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in this order: storage mounted, playlist present, index valid, not a live stream, and
     * a phone for type 1. Each failure shows a long toast and returns. On success
     * SetRingtoneService receives the item, the playlist folder and the type; its broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if(item != null)
                {
                    // Live streams have no fixed file to install, so every ringtone type is
                    // refused for them.
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone (type 1) needs telephony; notification and alarm
                    // sounds are allowed on devices without a phone.
                    if(!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The time view is found once and cached; onStop does not clear it, unlike the title and seek
     * bar.
     */
    private void setTimeText(String text)
    {
        if(timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if(timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    /**
     * Moves the local current index, hands the playlist to the service and sends the play action
     * with TRACK_INDEX. startService keeps playback alive after unbinding, and a bind is started
     * only when not already bound. trackTitleText is nulled so syncPlaybackUi fetches the new
     * title.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem item = null;
        // The item is looked up through the adapter. Without an adapter nothing plays, though the
        // playlist's index has already moved.
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        if(a != null)
            item = (AudioItem)a.getItem(position);
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent seekIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            seekIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
            startService(seekIntent);
            trackTitleText = null;
            if(!audioServiceBound)
            {
                audioServiceBinding = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; audioServiceBinding stops onStart from
                // binding a second time before onServiceConnected runs.
                bindService(seekIntent, audioConnection, 1);
            } else
            {
                syncPlaybackUi();
            }
        }
    }

    /**
     * statusText mirrors the shown title so it is saved with the instance state and can be
     * compared with no_track by the receivers.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if(trackTitleText != null)
            trackTitleText.setText(title);
    }

    /**
     * Accepts only 1, 2 and 4, the RingtoneManager type values; 3 and every other value throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int labelResId;
        switch(ringtoneType)
        {
        case 1:
            labelResId = R.string.ringtone;
            break;

        case 2:
            labelResId = R.string.notification_sound;
            break;

        case 4:
            labelResId = R.string.alarm_sound;
            break;

        case 3:
        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(ringtoneType).toString());
        }
        return getString(labelResId);
    }

    /**
     * "Radio".toLowerCase() + "_event" yields "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a template playlist without resources, with the same id and modes as onCreate, and
     * hands it to the manager through a static setter. It then asks the manager to expand from the
     * track resource arrays and save to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257494_PlaylistManager.class);
        com.welletec.biblia.nvi.emportugues.Playlist.PlaylistExpander expander = new com.welletec.biblia.nvi.emportugues.Playlist.PlaylistExpander(this);
        // The id must match the one used in onCreate, since isSameAs decides whether the
        // service is playing "this" list.
        expander.id = "Radio257494/radio_playlist_1552";
        expander.source = com.welletec.biblia.nvi.emportugues.Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist tempPlaylist = expander.build();
        // The template is stored before the intent is sent, so it is already in place when the
        // manager handles EXPAND.
        Radio257494_PlaylistManager.setLoadedPlaylist(tempPlaylist);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257494_track_files);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257494_track_titles);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257494_track_descriptions);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257494_track_types);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257494_playlist.json");
        // Expansion saves to the JSON file, so the next load can read the expanded list.
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Autoplay then starts only if the service is stopped, or paused on
     * another list, so a list already playing or paused here is not restarted. autoPlayTrack is
     * cleared either way.
     */
    private void refreshPlaylistView()
    {
        // Nothing happens before onCreate has found the RecyclerView.
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257494);
            recyclerView.setAdapter(a);
        } else
        {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if(a != null)
                a.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||, so a stopped service always starts the track, and
                // a paused one only when paused on a different list.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without any autoplay request the method returns here, leaving the flags as they
                // are.
                if(!autoPlayFirstTrack)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            // Reached only when a playlist and service exist, so autoPlayFirstTrack survives until
            // both are present.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the preference file name is shared with the other audio
     * screens.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", 0);
    }

    /**
     * The saved preference wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. ShuffleMode.valueOf throws if the stored name is not a constant of that enum.
     */
    private com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode pl = savedMode != null ? com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(pl == null)
            if(playlist != null)
                pl = playlist.shuffleMode;
            else
            if(audioService != null)
                pl = audioService.getShuffleMode();
            else
                pl = com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode.SEQUENTIAL;
        return pl;
    }

    /**
     * Reads the activity's own preferences (getPreferences) under listIndex; a missing value
     * scrolls to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if(prefs != null)
        {
            int topVisibleItem = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(topVisibleItem);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It also
     * saves the playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(topVisibleItem == -1)
                topVisibleItem = 0;
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", topVisibleItem);
                    if(playlist != null)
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
     * Forces the time back to visible, since the blinker may have stopped while it was hidden.
     */
    private void stopTimeBlink()
    {
        if(blinker != null && timeCurrentText != null)
        {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tests whether the service holds the same list, not whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need the
     * runtime check.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Looks up and caches the seek bar if needed, then puts both the bar and the time back to
     * zero.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager is treated as having
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phoneMgr == null || phoneMgr.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED; a read-only mount does not count.
        if("mounted".equals(state))
            mExternalStorageAvailable = true;
        return mExternalStorageAvailable;
    }

    /**
     * Sets the flag first. If the menu already exists the spinner is applied and the flag cleared;
     * otherwise onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction()
    {
        startProgressWhenActionReady = true;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        }
    }

    /**
     * Restores the plain refresh icon and drops any spinner request not yet applied.
     */
    private void hideRefreshAction()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenActionReady = false;
    }

    private void startTimeBlink()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Does nothing unless the bound service holds this list. The title is fetched only when the
     * cached title view is null, which happens after playTrackAt or onStop. If audio is playing,
     * the one-second seekUpdater loop starts.
     */
    void syncPlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleText == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if(position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying() && timeCurrentText != null)
                    timeCurrentText.postDelayed(seekUpdater, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            // A paused or stopped service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is handed over through the static setter before the SAVE request; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.action.SAVE", null, this, Radio257494_PlaylistManager.class);
        saveIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257494_playlist.json");
        Radio257494_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A negative index, such as a click without an adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int itemIndex)
    {
        if(itemIndex < 0)
        {
            return;
        } else
        {
            playTrackAt(itemIndex);
            String eventName = getEventName();
            String actName = getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Each item uses the playlist index as its id and the action as its group, and
     * onContextItemSelected reads both back. Track info is offered only for an existing item; the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if(playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if(notificationSoundEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if(alarmSoundEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(shareTrackEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257494_activity_title);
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

    /**
     * Parent class names come from a string-array resource.
     */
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

    /**
     * Delegates to the shared checker with the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the write-settings screen. If writing is now allowed, the saved request continues
     * into the storage permission step; otherwise it is dropped. The resultCode is ignored because
     * canWrite is asked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 && pendingContextItemId != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingContextItemId);
            } else
            {
                pendingPermissionRequest = -1;
                pendingContextItemId = -1;
            }
        // super runs last so the base class also sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Prev and next go to the service only when it holds this list;
     * otherwise they move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            // Play hands the playlist over again and starts at its current index, or 0 without a
            // playlist. A null service ignores the click.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if(playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventName = getEventName();
                String actName = getActivityTitleForAnalytics();
                return;
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            if(isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else
            if(playlist != null)
            {
                // No service playback for this list: only the local cursor moves, and the rows are
                // redrawn to show it.
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            if(playlist != null)
            {
                playlist.advance(com.welletec.biblia.nvi.emportugues.Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle)
        {
            // The stored mode from getPlaylistMode decides the toggle, so it matches what the menu
            // entries saved.
            if(getPlaylistMode() == com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode.SEQUENTIAL)
            {
                com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode pl = com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(pl, msg);
            } else
            {
                com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode pl = com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(pl, msg);
            }
        } else
        if(id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from OFF when there is no
            // playlist or no mode.
            com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode pl = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.OFF;
            switch(pl)
            {
            case OFF:
                pl = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.ONE_TRACK;
                String msg = getString(R.string.repeating_current_song);
                setRepeatMode(pl, msg);
                break;

            case ONE_TRACK:
                pl = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.ALL_TRACKS;
                String allTracksMsg = getString(R.string.repeating_all_songs);
                setRepeatMode(pl, allTracksMsg);
                break;

            case ALL_TRACKS:
                pl = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.OFF;
                String offMsg = getString(R.string.repeat_is_off);
                setRepeatMode(pl, offMsg);
                break;

            default:
                break;
            }
        } else
        {
            return;
        }
    }

    /**
     * The item id carries the playlist index and the group id the action; -1 carries no index and
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Shows the progress dialog (id 3); its onPrepareDialog starts the lookup for
        // gettingTrackInfoItem.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem itemData = playlist.getItem(itemId);
                if(itemData != null)
                {
                    gettingTrackInfoItem = itemData;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 check write-settings access first and then storage; each group number
        // doubles as the permission request code.
        switch(groupId)
        {
        case 1:
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    requestStoragePermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            break;

        case 2:
            if(notificationSoundEnabled)
            {
                if(canWriteSettings())
                    requestStoragePermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            break;

        case 3:
            if(alarmSoundEnabled)
            {
                if(canWriteSettings())
                    requestStoragePermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            break;

        case 4:
            if(shareTrackEnabled)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem itemData = playlist.getItem(itemId);
                    if(itemData != null)
                    {
                        String npText = formatNowPlaying(itemData);
                        // An empty text falls back to "listening to" plus the station name.
                        String shareText = npText.length() == 0 ? getString(R.string.listening_to, new Object[] {
                            StationNames.getName(this, stationIndex)
                        }) : npText;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        case 11:
            // Download the track and start playing it once the download is done.
            if(playlist != null)
            {
                AudioItem itemData = playlist.getItem(itemId);
                if(itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream())
                {
                    // The two PendingIntents get separate IdGenerator request codes, so the system
                    // keeps them as distinct intents.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = itemData.title;
                    Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    // The playlist id, manager prefix, title and a pending load intent let the
                    // service rebuild the playlist when the cache starts playback after the
                    // download.
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257494_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                    Intent loadIntent = Radio257494_PlaylistManager.createLoadIntent(this, "Radio257494_playlist.json");
                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(autoplayIntent != null)
                    {
                        // A bound cache service is called directly; otherwise it is started with a
                        // DOWNLOAD intent carrying the same autoplay PendingIntent.
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(itemData.uri, false, true, autoplayIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", itemData.uri);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Downloads without autoplay, under the same rules as group 11: downloadable and not a
        // live stream.
        case 12:
            if(playlist != null)
            {
                AudioItem itemData = playlist.getItem(itemId);
                if(itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream())
                {
                    if(audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", itemData.uri);
                        downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.downloadDefault(itemData.uri);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; with none the request is dropped.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem itemData = playlist.getItem(itemId);
                if(itemData != null)
                    audioCacheService.cancelDownload(itemData.uri);
            }
            break;

        // Both groups play the chosen track.
        case 14:
        case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pauses only when the service holds this list and the chosen row is the current
            // track.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            // Stops playback first when the chosen row is the one playing, then sets its cached
            // size to 0. Rows are redrawn only when something changed.
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if(audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                    changed = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if(a != null)
                        a.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached copy directly when bound, or through a DELETE intent to the cache
        // service otherwise.
        case 19:
            if(playlist != null)
            {
                AudioItem itemData = playlist.getItem(itemId);
                if(itemData != null)
                {
                    if(audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", itemData.uri);
                        startService(deleteIntent);
                    } else
                    {
                        audioCacheService.deleteItem(itemData.uri);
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257494_activity_title);
        // The controls stub is inflated with radio_controls. -1 is View.NO_ID, so the inflated
        // root keeps whatever id that layout gives it.
        ViewStub topStub = (ViewStub)findViewById(R.id.music_controls);
        if(topStub != null)
        {
            topStub.setLayoutResource(R.layout.radio_controls);
            topStub.setInflatedId(-1);
            View inflatedTopStub = topStub.inflate();
            if(inflatedTopStub == null)
                topStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // The RecyclerView must exist in audio_main; it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo = false;
        // Restores the track-info fields, status title and menu flags saved by
        // onSaveInstanceState.
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            // A pending lookup counts as restoring track info, which later asks for a fresh load
            // with maximum age 0.
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // While the manager is already loading or expanding, as after a rotation, no new request
        // is made; its broadcast will deliver the playlist.
        if(!Radio257494_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257494_track_types, R.array.Radio257494_track_files);
            // Expandable lists load from the saved JSON file; other lists are built at once from
            // the resource arrays.
            if(playlistIsExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                if(!showingTrackInfo && !restoringTrackInfo)
                    maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257494/radio_playlist_1552";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio257494_track_files, R.array.Radio257494_track_titles, R.array.Radio257494_track_descriptions, R.array.Radio257494_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else
        {
            // On a fresh start the flags are derived again; a restored state already holds them.
            if(savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257494_track_types, R.array.Radio257494_track_files);
            if(Radio257494_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 selects the toolbar theme colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info and 3 the lookup progress. They are built once, so
     * their content is filled in onPrepareDialog, and removeDialog(3) dismisses and discards the
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running lookup so its callback cannot open the info
                    // dialog afterwards.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            };
            progressDialog.setOnCancelListener(listener);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(2);
                if(item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set only here; a spinner requested earlier is applied now that the item
        // exists.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenActionReady)
                showRefreshAction();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled and the service reference dropped, so late callbacks find no
     * pending item and no service.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;
        int which = item.getItemId();
        switch(which)
        {
        // The repeat entries need a playlist; the shuffle entries work without one because the
        // mode is also saved to preferences.
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                success = true;
                com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode rm = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.OFF;
                setRepeatMode(rm, null);
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                success = true;
                com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode rm = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(rm, null);
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                success = true;
                com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode rm = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(rm, null);
            }
            break;

        case R.id.shuffle_mode_off:
        {
            com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode sm = com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(sm, null);
            break;
        }

        case R.id.shuffle_mode_on:
        {
            com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode sm = com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(sm, null);
            break;
        }

        case R.id.refresh:
        {
            // The scroll position is saved first, so restoreListPosition can scroll back after the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            String eventName = getEventName();
            String actName = getActivityTitleForAnalytics();
            success = true;
            break;
        }

        case R.id.share:
        {
            String npText = "";
            // Prefers the service's now-playing text unless it is empty or equals no_track, and
            // appends the URI for a remote item. Otherwise the local current item is used, then
            // the station name.
            if(audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    npText = getString(R.string.listening_to, new Object[] {
                        trackTitle
                    });
                AudioItem current = audioService.getCurrentItem();
                if(current != null && current.isRemote())
                {
                    if(npText.length() > 0)
                        npText = npText + " ";
                    npText = npText + current.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                npText = formatNowPlaying(playlist.getCurrentItem());
            String shareText = npText;
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                    StationNames.getName(this, stationIndex)
                });
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            success = true;
            break;
        }

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            success = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
            break;
        }
        // Items not handled here go to the base class.
        if(!success)
            success = super.onOptionsItemSelected(item);
        return success;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving in onPause stores the list position and playback state even when the activity is
        // later killed.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, shoutcast, description) shows its
     * heading, rule and text together only when the value is non-empty, and otherwise hides all
     * three. An empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(text != null)
                    text.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(rule != null)
                        rule.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(rule != null)
                        rule.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(rule != null)
                        rule.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(rule != null)
                        rule.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it happens after the dialog lays out, when the
                        // content height is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(rule != null)
                        rule.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            final AudioItem item = gettingTrackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A stream whose URI is not lastFailedStreamUri has its metadata fetched. A stream
                    // whose URI matches skips the fetch and shows the info without metadata.
                    if(isDifferentFromLastHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    // A stream whose URI matches lastFailedStreamUri is shown with the empty
                    // metadata instance, so only its own title and description appear.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year)
                    {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                        // A lookup without a title falls back to the item's title; the shoutcast
                        // section is blanked for non-streams.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                };
                // Asset paths are prefixed with the playlist folder when it is set. Example:
                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                if(item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(filePath)
                        });
                        return;
                    }
                    catch(IOException e)
                    {
                        // openFd throws for a missing asset or one stored compressed. The dialog
                        // removal is posted so it runs after the current showDialog call.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }

                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a stream nor an asset is read from its URI by the
                // remote task.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // No item to look up, for example after a cancel: the progress dialog is removed on
            // the next handler turn.
            if(handler != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults can be empty when the prompt is interrupted, so an empty array counts as
     * refused. The request codes map to ringtone types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingContextItemId, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingContextItemId, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingContextItemId, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending state is cleared for every code, including those handled by super.
        pendingPermissionRequest = -1;
        pendingContextItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return from the stopped state the manager's last status decides: EXPANDED expands
        // again, SAVED reloads with a 24-hour maximum age.
        if(playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio257494_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change retain; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the info dialog shows; otherwise the key is
        // left out and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START intent and registers the three receivers. The null checks
     * keep registration to once per start, since onStop sets each field back to null.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        defaultPlayerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding covers the gap between bindService and onServiceConnected, so a
        // quick stop and start does not bind twice.
        if(!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, 1);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Until the service connects this does nothing; onServiceConnected syncs again.
        syncPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would also write the file.
        if(playlistIsExpandable && !Radio257494_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(audioServiceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar references are dropped so the next sync looks them up and
        // refreshes the title.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The swatch title colour becomes the controls background and the body colour becomes the text
     * colour; -1 means no colour for that role.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor)
    {
        if(titleTextColor != -1)
        {
            controlsBackgroundColor = titleTextColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(bodyTextColor);
    }

    /**
     * Empty override, so nothing extra runs when the user leaves with Home.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it is registered from
     * onStart to onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
        }

    }


    /**
     * Handles the manager's outcomes. LOADED and EXPANDED adopt the handed-over playlist with
     * repeat OFF and the saved shuffle mode, sync it with the service and rebuild the list.
     * NOT_LOADED falls back to expansion; ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playTrack is worked out before the playlist field is replaced, so it compares
                // the service's list with the old list.
                boolean playTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode repeatMode = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.OFF;
                com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio257494_PlaylistManager.getLoadedPlaylist();
                if(tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // LOADED also writes the list back to the JSON file and syncs the controls and
                    // blink, steps the EXPANDED branch does without.
                    savePlaylistToFile();
                    if(playTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            } else
            if("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is built by expansion, which also saves it.
                expandPlaylist();
            } else
            if("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode repeatMode = com.welletec.biblia.nvi.emportugues.Playlist.RepeatMode.OFF;
                com.welletec.biblia.nvi.emportugues.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio257494_PlaylistManager.getLoadedPlaylist();
                if(tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(playTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else
            if("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else
            if("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // PlaylistStatus.valueOf throws for a status name that is not a constant of
                    // that enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }


    /**
     * Every broadcast is ignored while the service holds another list, so another screen's
     * playback does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlaybackState constant.
                switch(AudioService.PlaybackState.valueOf(stateString))
                {
                // Preparing: new title, pause button, steady time at zero.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // Stopped: everything is reset. A shown title is blanked unless it is no_track, so
                // that message stays visible.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing: a full sync also restarts the one-second position loop.
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so per-row playback markers follow.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
                return;
            }
            if("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else
            if("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while stopped and a
                // title other than no_track is shown becomes blank, keeping the stopped display
                // empty.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else
            if("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action))
                ;
            else
            if("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }


    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Walks the playlist and reconciles each cached item's flag and state with the
            // network, the file on disk and the service's playback. It returns whether anything
            // changed, and the loops stop early once the task is cancelled.
            boolean changed = false;
            if(playlist != null && audioCacheService != null)
            {
                boolean normalNetwork = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();
                if(audioService != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of the current item.
                    AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for(int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean playingListItem = item.isSameAs(playingItem);
                        if(audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A flagged item stays flagged only while the network is connected and
                            // its file exists. A downloaded, unflagged item becomes flagged under
                            // those conditions, and otherwise is reset to NONE.
                            if(cacheItem.flagged)
                            {
                                if(!(normalNetwork && isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(normalNetwork && isCachedFileAvailable(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only on Wi-Fi, and only if
                            // downloadable and not live.
                            if(wifi && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.downloadDefault(item.uri);
                            } else
                            if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !playingListItem))
                            {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing item gets STREAMING, PLAYING or PAUSED from the service. A
                        // stopped service skips it without counting a change.
                        if(samePlaylist && playingListItem)
                        {
                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            } else
                            if(audioService.isPaused())
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            changed = true;
                        }
                    }
                } else
                {
                    // With no service only the flag and downloaded-state rules apply; no playback
                    // states are touched.
                    int count = playlist.size();
                    for(int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if(cacheItem.flagged)
                            {
                                if(normalNetwork && isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                audioCacheService.setItemFlag(uri, false);
                            } else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(normalNetwork && isCachedFileAvailable(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else
            if(playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // The Boolean tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the UI thread; the rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean result = (Boolean)obj;
            if(!isCancelled() && result.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            }
        }

    }

}
