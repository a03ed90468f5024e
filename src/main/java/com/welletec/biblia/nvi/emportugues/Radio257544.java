/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and keeps it in
 * step with a bound AudioService that does the playback and an AudioCacheService that tracks
 * downloaded files. The list is either built straight from resource arrays or loaded, expanded and
 * saved by Radio257544_PlaylistManager, which answers by local broadcast to
 * PlaylistManagerReceiver. Each new list goes to the service through syncServicePlaylist and is
 * then shown by refreshTrackList. Player state reaches the screen through AudioServiceReceiver
 * broadcasts and the progressUpdater and progressBlinker runnables, which share currentTimeView
 * and seekBar. onStart binds the player and registers three receivers, and onStop unbinds,
 * unregisters them and saves an expandable playlist. Sound requests from the context menu wait in
 * pendingRequestCode and pendingRequestItem until a permission or settings answer arrives.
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

public class Radio257544 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Synchronize user tracks with cached files
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Radio257544 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // networkChanged records whether any cache flag or state was written during this pass,
            // whatever the cause; it becomes the Boolean passed to onPostExecute.
            boolean networkChanged = false;
            // Without both a playlist and a cache service, nothing is checked and false is
            // returned, so the list is not redrawn.
            if(activity.playlist != null && activity.audioCacheService != null) {
                // A cached file only counts as present while storage is mounted. Starting queued
                // downloads needs only some connection (networkConnected).
                boolean storageMounted = isExternalStorageMounted();
                boolean networkConnected = NetworkState.isConnected();
                // With a player bound, the pass also copies live playback state into the cache.
                // Without one, the else branch only checks flags and downloaded state against
                // disk.
                if(activity.audioService != null) {
                    // When the service plays some other playlist, currentItem is the empty item,
                    // so no track in this list is treated as the current one.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url  = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if(activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged entry keeps its flag only while storage is mounted and
                                // its file still exists. Losing either clears the flag and counts
                                // as a change.
                                if(cacheItem.flagged) {
                                    boolean downloaded = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                    if(!downloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        networkChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                    if(downloaded)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    networkChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only while some network is
                                // connected, and only for downloadable items that are not live
                                // streams.
                                if(networkConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadDefault(item.uri);
                                } else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if(!playingThisPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        networkChanged = true;
                                    }
                                }
                            }
                            // Runs whether or not the URL was cached before. The current track of
                            // the playing list gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; any other player state leaves its entry alone.
                            if(playingThisPlaylist && currentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    networkChanged = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    networkChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same flag and DOWNLOADED checks as the branch above, without the
                    // queued-download and playback-state steps, because no player is bound.
                    int count = activity.playlist.size();
                    for(int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.flagged) {
                                    boolean downloaded = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                    if(!downloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        networkChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                    if(downloaded)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    networkChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return networkChanged;
        }

        @Override
        protected final void onPostExecute(Object networkChanged) {
            // A cancelled task never redraws. When anything changed, the whole adapter is
            // refreshed, because the pass does not record which rows changed.
            if(!isCancelled()) {
                if ((Boolean) networkChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing to undo; AsyncTask does not call onPostExecute for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, well inside int range. It is passed as the maximum age
     * of the playlist file on normal loads.
     */
    private static final int MSECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Managed dialog ids. DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts
     * the lookup, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the
     * playlist position from the item id.
     */
    private static final int TRACK_MENU_RING1 = 1;
    private static final int TRACK_MENU_NOTIFY = 2;
    private static final int TRACK_MENU_ALARM = 3;
    private static final int TRACK_MENU_SHARE = 4;
    private static final int TRACK_MENU_INFO = 6;
    private static final int TRACK_MENU_SAVE = 11;
    private static final int TRACK_MENU_QUEUE = 12;
    private static final int TRACK_MENU_CANCEL = 13;
    private static final int TRACK_MENU_PLAY = 14;
    private static final int TRACK_MENU_ENQUEUE = 15;
    private static final int TRACK_MENU_PAUSE = 16;
    private static final int TRACK_MENU_STOP = 17;
    private static final int TRACK_MENU_FORGET = 18;
    private static final int TRACK_MENU_DELETE = 19;

    /**
     * Sound request codes. requestSetAs also uses them as permission request codes, so
     * onRequestPermissionsResult can tell from the code which sound type to set.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;

    /**
     * Activity result code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    private static final boolean HANDLE_CUSTOM_COLOR = false;

    /**
     * Last text written to the track title label. It is saved with instance state and compared
     * with R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;

    private int toolbarSwatchColor;
    /**
     * Read by hasChangedHtml: a live track whose uri equals this value skips the stream lookup. It
     * is saved and restored under the key LastBad7Html.
     */
    volatile String lastFailedStreamUri;
    /**
     * Lookup currently running for the info dialog, or null. It is cleared when a result is shown
     * or the lookup is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
     * saved across restarts, so onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    /**
     * Text fields of the track info dialog, filled by showTrackInfo and read by onPrepareDialog. A
     * null or empty value hides that section.
     */
    String trackInfoAlbum;
    /**
     * Scroll offset of the info dialog. It is saved while the dialog shows and reapplied after
     * layout when the dialog is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Read on service connect and in refreshTrackList. When true, track 0 is started there and the
     * flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Set when the playback connection comes up and set to null in onDestroy, so every use checks
     * it first.
     */
    private AudioService audioService;
    private CacheListener pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown here. On connect it may be replaced by the service's own object when both
     * describe the same playlist, and from then on both share its index and state.
     */
    private Playlist playlist;
    int currentListIndex = -1;
    /**
     * True while the info dialog is up. It is saved so the dialog content survives recreation, and
     * the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Sound request waiting for a permission or settings answer; -1 in both fields means none.
     * Every outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * playbackBinding marks a bind request in progress, so onStart and playTrackAt do not bind
     * twice. playbackBound becomes true once connected. onStop clears both after unbinding.
     */
    private boolean playbackBound = false;
    private boolean playbackBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Gate both the context-menu entries and their handlers in onContextItemSelected; each starts
     * false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed from
     * the menu.
     */
    private boolean showShareAction = false;
    /**
     * Records a spinner requested before the options menu existed. onCreateOptionsMenu starts it
     * once refreshMenuItem has been found.
     */
    private boolean progressNeedsStart;
    /**
     * Whether the refresh menu item is kept at all. It is set when the playlist comes through the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Visibility the next blinker tick applies to the time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread and used to post dialog work from lookup
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. The connection callback or
     * refreshTrackList uses it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection. On connect it syncs the UI, shares or hands over the playlist, and then
     * starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; the steps below check it
            // for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackBound = true;
            // The UI sync runs before the playlists are reconciled, against the list the activity
            // holds at this point.
            syncPlaybackUi();
            if(audioService != null) {
                // A paused player makes the time label blink, the same as the Paused broadcast
                // does.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            }
            if((playlist != null) && (audioService != null)) {
                Playlist sp = audioService.getPlaylist();
                // A non-empty service list for the same playlist wins: the activity adopts that
                // object and the adapter shows it. A non-empty list for a different playlist is
                // left playing untouched.
                if((sp != null) && (sp.size() != 0)) {
                    if(playlist.isSameAs(sp)) {
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(sp);
                    }
                } else {
                    // A missing or empty service list is replaced by this activity's list, without
                    // auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play track takes precedence. It plays that index, clears both
                // requests and returns, so the pending check below is skipped.
                if(autoPlayTrack >= 0) {
                    int trackIndex = autoPlayTrack;
                    playTrackAt(trackIndex);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared here; audioService keeps the reference it had.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playbackBound = false;
        }
    };

    /**
     * Cache service connection. It selects audio_cache.dat as the current file and then loads this
     * activity's own cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257544_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the time label's visibility. Callers set it VISIBLE after stop, since the
     * last tick may have hidden it.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position once a second and posts itself again only while the service
     * reports playing, so it stops by itself on pause or stop. A position of -1 shows 0:00, and
     * the seek bar still receives -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mSecsCurrent = audioService.getPosition();
                    if (mSecsCurrent != -1) {
                        seekBar.setProgress(mSecsCurrent);
                        setCurrentTimeText(TimeFormatter.format(mSecsCurrent));
                    } else {
                        seekBar.setProgress(mSecsCurrent);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int mSecsCurrent = audioService.getPosition();
                    if (mSecsCurrent != -1) {
                        setCurrentTimeText(TimeFormatter.format(mSecsCurrent));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with empty parts left out, adds the URI for remote
     * items, and uses the bare URI when there is no title. The result is wrapped in
     * R.string.listening_to. Example: title Hymn, album Live, no artist or year gives "Hymn
     * (Live)", and a remote item with uri u gives "Hymn (Live) u". A null item gives the template
     * with an empty argument.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String text = "";
        if(currentItem != null) {
            String name = currentItem.title;
            if((name != null) && (name.length() > 0)) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // The comma list starts at the first part present, so no leading comma appears:
                // artist and year alone give "(artist, year)".
                if(haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if(haveArtist) {
                        name += artist;
                        if(haveAlbum)
                            name += ", " + album;
                        if(haveYear)
                            name += ", " + year;
                    } else if(haveAlbum) {
                        name += album;
                        if(haveYear)
                            name += ", " + year;
                    } else if(haveYear) {
                        name += year;
                    }
                    name += ")";
                }
                if(currentItem.isRemote()) {
                    if(name.length() > 0)
                        name += " ";
                    name += currentItem.uri;
                }
                text = name;
            } else {
                // No title: the URI alone, or an empty string so the format still receives an
                // argument.
                text = ((currentItem.uri != null) && (currentItem.uri.length() > 0)) ? currentItem.uri : "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, so the permission and dialog callbacks can finish it later. With
     * storage permission it runs at once. Otherwise it asks for permission, using the sound type
     * as the request code.
     */
    private void requestSetAs(final int what, final int id) {
        pendingRequestCode = what;
        pendingRequestItem = id;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the user sees it first. Only OK goes on
            // to the permission prompt; Cancel, other buttons or dismissing drop the pending
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface i, int pos) {
                                switch (pos) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio257544.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, what);
            }
        } else {
            // Has permission - execute request
            switch(what) {
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after running, so a later settings or permission result cannot replay the
            // request.
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the saved playlist JSON. The answer comes back
     * to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.action.LOAD", null, this, Radio257544_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257544_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called from lookup callbacks. It clears the running task and pending track at once and posts
     * the UI work to the main thread. With metadata, the title gets the song title two line breaks
     * below and the stream section lists status, current/unique listeners, peak, max and bitrate,
     * one per line. Without it only the track title and description appear. Artist, album and year
     * are cleared every time, so their sections stay hidden.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog builds the progress
                    // dialog again through onCreateDialog and onPrepareDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared with StreamMetadata.empty() by reference, so only that exact
                    // instance counts as having no metadata.
                    boolean hasMetadata = (metadata != null) && (metadata != StreamMetadata.empty());
                    if(hasMetadata) {
                        String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = track.title;
                        // Any non-zero status reads as online.
                        String statusText = Radio257544.this.getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListenersText = Radio257544.this.getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = Radio257544.this.getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String maxListenersText = Radio257544.this.getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrateText = Radio257544.this.getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                        String description = statusText +
                                newline + currentListenersText +
                                newline + peakListenersText +
                                newline + maxListenersText +
                                newline + bitrateText;
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new result opens scrolled to the top; later scrolling is recorded by
                    // onSaveInstanceState.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(track.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the activity's list and the service's list, which may be the same
     * object. It then stores the mode under PLAYLIST_MODE so getPlaylistMode returns it on the
     * next build. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if(playlist != null)
            playlist.shuffleMode = newMode;
        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        if(sp != null)
            sp.shuffleMode = newMode;
        // commit() writes synchronously, so the saved mode is already on disk when the method
        // returns.
        SharedPreferences pref = getAudioPrefs();
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter and onto the local list, and is stored under
     * REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if(playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences pref = getAudioPrefs();
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Both buttons share one click listener; callers tell them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause swap visibility. Each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this playlist, so another list's playback
        // still shows the play button here.
        isPlaying &= isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the cache service knows a local path for the name and that file exists
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * The result is true when the URL is non-null and differs from lastFailedStreamUri. The reference
     * check only skips equals. With lastFailedStreamUri null, any non-null URL counts as changed.
     */
    private boolean hasChangedHtml(String urlString) {
        boolean changed = false;
        if(urlString != null) {
            if (urlString != lastFailedStreamUri)
                changed = !urlString.equals(lastFailedStreamUri);
        }
        return changed;
    }

    private void requestWriteSettings(final int action, final int id) {
        pendingRequestCode = action;
        pendingRequestItem = id;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int pos) {
                        switch(pos) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings dialog
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    // Hands the new playlist to the player service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist.
        if((audioService != null) && (newPlaylist != null)) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.ensureInitialized();
                // When the service list matches the activity's current list, no index is remapped.
                // Otherwise the service must be on the same playlist as newPlaylist, or the method
                // returns and the service list is left alone.
                if (!sp.matches(playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item there is still what the
                    // service plays. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. Example: the service on index 4 but
                    // playing a track now at index 2 of newPlaylist gives sourceIndex 2.
                    int sourceIndex = sp.getCurrentIndex();
                    if (sourceIndex == -1 || !AudioItem.areSame(sp.getItem(sourceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            sourceIndex = newPlaylist.indexOf(item);
                            if (sourceIndex == -1)
                                sourceIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            sourceIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(sourceIndex))
                        newPlaylist.setCurrentIndex(sourceIndex);
                }
                // Copies the live playback state, so the new list reports the same state as the
                // list it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so quick messages replace each other instead of queuing. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if(message != null) {
            if (message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Tints the player controls with the given color, or with the toolbar theme's primary color when -1 is passed.
     */
    private void applyToolbarColor(int newColor) {
        // With -1 and no toolbar theme, newColor stays -1 and toolbarColor keeps its previous
        // value.
        if(newColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = newColor;
            }
        } else {
            toolbarColor = newColor;
        }
        // The tint starts equal to toolbarColor and becomes the theme's secondary color when a
        // toolbar theme exists. The controls below use toolbarColor itself.
        toolbarTintColor = toolbarColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }

        ImageView control;
        control = (ImageView)findViewById(R.id.play);
        if(control != null) control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView)findViewById(R.id.pause);
        if(control != null) control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView label;
        label = (TextView)findViewById(R.id.track_title);
        if(label != null) label.setTextColor(toolbarColor);
        label = (TextView)findViewById(R.id.time_current);
        if(label != null) label.setTextColor(toolbarColor);
        control = (ImageView)findViewById(R.id.stop);
        if(control != null) control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks {@code SetRingtoneService} to use a playlist item as a system sound.
     * @param position Index of item from user playlist in adapter
     * @param soundType One of {@link android.media.RingtoneManager#TYPE_RINGTONE}; {@link android.media.RingtoneManager#TYPE_NOTIFICATION}; {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private void setRingtoneFromItem(int position, int soundType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, then telephony for a ringtone. Each failure shows its own long toast, and only
        // full success starts SetRingtoneService.
        boolean isStorageMounted = isExternalStorageMounted();
        if(isStorageMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only a ringtone needs a phone radio; notification and alarm sounds are
                        // allowed without one.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            String albumUrl = playlist.folder;
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", albumUrl);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitleText(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the local current index, then, with a service, hands over the playlist and starts a
     * play intent carrying the index. If the adapter has no item at trackIndex, only the index
     * update happens.
     */
    private void playTrackAt(final int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is used without a null check; onCreate sets it before any track can be
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Context context = this;
                Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                // If the connection is down, the play intent is also used to bind; otherwise the
                // UI is synced now. Nulling trackTitleView above makes that sync rewrite the
                // now-playing title.
                if (!playbackBound) {
                    playbackBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. Every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257544_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257544/radio_playlist_1583";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257544_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257544_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257544_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257544_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257544_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257544_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Cache new playlist contents
        startService(intent);
        // Starts the refresh spinner. PLAYLIST_EXPANDED, or an ERROR status of ERROR_EXPANDING,
        // hides it again.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved row. The activity serves as both the click and context-menu listener of
     * the adapter. Without a recycler it returns at once.
     */
    private void refreshTrackList() {
        if(recyclerView == null) {
            return;
        }
        // A list built before the adapter exists, such as a null playlist, is passed to the new
        // adapter as it is.
        boolean haveAdapter = (recyclerView.getAdapter() != null);
        if(!haveAdapter) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio257544));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on another playlist. The
            // request is consumed either way.
            if(autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSame))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSame))
                    playTrackAt(0);
            } else {
                // No auto-play request, so there is nothing to use up.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preference file with a fixed name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins. Otherwise it uses the current list's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getAudioPrefs();
        String savedMode = (pref != null) ? pref.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException when the saved name matches no ShuffleMode
        // constant.
        if(savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if(shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list back to the saved position.
     */
    private void restoreListIndex() {
        // Uses this activity's own preferences from getPreferences, not getAudioPrefs. With
        // nothing saved it scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Use this function to remember the user's position in the list.
     */
    private void saveListIndex() {
        // Nothing is saved until the list has a layout manager.
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, RecyclerView reports NO_POSITION and row 0 is stored
            // instead.
            if(position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing. It keeps buttons, broadcasts and
     * progress limited to this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean has = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has = Settings.System.canWrite(this);
        }
        return has;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Handler for public broadcasts from {@code AudioService}.<br>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, including errors and position
            // updates.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                // State enum
                String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    // Preparing, Playing and Stopped stop the blinker. Only Paused starts it.
                    case Preparing:
                        // Preparing shows the now-playing text and the pause button at once,
                        // before sound starts, and resets progress to zero.
                        if(audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(progressBlinker != null) {
                            if(currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // syncPlaybackUi restarts the once-a-second progressUpdater when the
                        // service reports playing.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(progressBlinker != null) {
                            if(currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing stops progressUpdater, because isPlaying turns false, and the
                        // time label starts to blink instead.
                        if(progressBlinker != null) progressBlinker.start();
                        break;
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(progressBlinker != null) {
                            if(currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Stopping blanks the title unless it already shows the no-track text.
                        if(statusText != null) {
                            if(!statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress indicator
                if(seekBar != null) {
                    // A position broadcast without the extra reads as 0 and shows 0:00.
                    int mSecsCurrent = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mSecsCurrent);
                    setCurrentTimeText(TimeFormatter.format(mSecsCurrent));
                } else {
                    int mSecsCurrent = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(mSecsCurrent));
                }
            } else if("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. Non-empty text is blanked while the
                // player is stopped, unless the label already reads no-track, the same rule as the
                // Stopped case.
                if((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Does current player state indicate no track?
                    if(audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null) {
                                if(!statusText.equals(getString(R.string.no_track)))
                                    text = "";
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            } else if(!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; an error without a message leaves it.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Receiver for broadcasts from {@code AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for results from {@code SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handler for broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list, before playlist is replaced. The service is
                // updated only when it has no list or is on the same playlist.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Repeat goes back to OFF on every load, and shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the result through its static current playlist, not through
                // the intent. A null list leaves everything as it was.
                Playlist list = Radio257544_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) progressBlinker.start();
                            }
                        }
                    }
                }
            } else if("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load: expand from resources, which saves afterwards.
                expandPlaylist();
            } else if("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio257544_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No savePlaylist here, because expandPlaylist asked the manager to save after
                    // expanding.
                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            } else if("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if(s != null) {
                    // valueOf throws on an unknown STATUS name. Only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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

    /**
     * Publishes the current list through the manager's static slot, then starts the service to
     * write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.action.SAVE", null, this, Radio257544_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257544_playlist.json");
        Radio257544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout. Before the menu exists,
     * it only sets progressNeedsStart so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressNeedsStart = false;
        } else {
            progressNeedsStart = true;
        }
    }

    /**
     * Clears progressNeedsStart in both cases, so the next onCreateOptionsMenu does not bring the
     * spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressNeedsStart = false;
    }

    // Sync progress indicator with AudioService
    void syncPlaybackUi() {
        if(audioService != null) {
            if(isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the label has not been looked up yet, which
                    // playTrackAt and onStop force by setting trackTitleView to null.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int mSecsCurrent = audioService.getPosition();
                    if (mSecsCurrent != -1) {
                        setCurrentTimeText(TimeFormatter.format(mSecsCurrent));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    // Progress polling starts only while playing; the first tick comes one second
                    // later.
                    if(audioService.isPlaying()) {
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                // Buttons are synced only for this playlist; another list's playback leaves them
                // as they are.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as item id and the action as group id, which
     * onContextItemSelected reads back. A row without an item gets the generic header and no info
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in
            // setRingtoneFromItem.
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(TRACK_MENU_RING1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(TRACK_MENU_NOTIFY, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(TRACK_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(TRACK_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the superclass. Every handled group returns true, even
     * when its conditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case TRACK_MENU_INFO:
                    if(playlist != null) {
                        AudioItem ti = playlist.getItem(id);
                        if (ti != null) {
                            pendingTrack = ti;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                case TRACK_MENU_RING1:
                    if(ringtoneAllowed) {
                        // Write-settings access is checked first. requestSetAs then checks storage
                        // permission, so setting a sound may need two consents one after the
                        // other.
                        if(canWriteSettings()) {
                            requestSetAs(CONTEXT_MENU_SET_AS_RINGTONE, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_AS_RINGTONE, id);
                        }
                    }
                    return true;
                case TRACK_MENU_NOTIFY:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestSetAs(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, id);
                        }
                    }
                    return true;
                case TRACK_MENU_ALARM:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestSetAs(CONTEXT_MENU_SET_AS_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_AS_ALARM_SOUND, id);
                        }
                    }
                    return true;
                case TRACK_MENU_SHARE:
                    if(shareAllowed) {
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);
                            if(currentItem != null) {
                                String msg = buildNowPlayingText(currentItem);
                                // An empty built message falls back to the station name.
                                if(msg.length() == 0)
                                    msg = getString(R.string.listening_to, StationNames.getName(this, currentListIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case TRACK_MENU_SAVE:
                    if(playlist != null) {
                        AudioItem ti = playlist.getItem(id);
                        if (ti != null) {
                            if (ti.isDownloadable() && !ti.type.isLiveStream()) {
                                // fileId becomes the request code of the auto-play PendingIntent.
                                // The system treats PendingIntents with equal intents and equal
                                // request codes as the same one.
                                int fileId = IdGenerator.next();
                                Playlist list = playlist;
                                String songName = ti.title;
                                // Handed to the cache service as its autoPlayIntent. It names the
                                // track by index in this playlist, plus the playlist id, the
                                // manager's action prefix and the title when there is one.
                                Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, Radio257544.this, AudioService.class);
                                // Only playlist item index is guaranteed - individual items don't know where they live
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                                if(list != null) {
                                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257544_PlaylistManager.getActionPrefix());
                                if ((songName != null) && !songName.isEmpty())
                                    playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", songName);
                                Intent loadIntent = Radio257544_PlaylistManager.createLoadIntent(Radio257544.this, "Radio257544_playlist.json");
                                // Includes a PendingIntent that starts the manager loading the
                                // playlist JSON, so the receiver of the play intent can reload the
                                // list.
                                playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio257544.this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(Radio257544.this, fileId, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        // AudioCacheService exists - simple download request
                                        audioCacheService.download(ti.uri, false, true, autoPlayIntent);
                                    } else {
                                        // Request cache service to download a file
                                        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", ti.uri);
                                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Radio257544.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                // Same as the save case but without an auto-play intent; live streams and
                // non-downloadable items are skipped.
                case TRACK_MENU_QUEUE:
                    if(playlist != null) {
                        AudioItem ti = playlist.getItem(id);
                        if (ti != null) {
                            if (ti.isDownloadable() && !ti.type.isLiveStream()) {
                                if(audioCacheService != null) {
                                    // AudioCacheService exists - simple download request
                                    audioCacheService.downloadDefault(ti.uri);
                                } else {
                                    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", ti.uri);
                                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case TRACK_MENU_CANCEL:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if((playlist != null) && (audioCacheService != null)) {
                        AudioItem ti = playlist.getItem(id);
                        if (ti != null)
                            audioCacheService.cancelDownload(ti.uri);
                    }
                    return true;
                // Play and enqueue both start the row at once.
                case TRACK_MENU_PLAY:
                case TRACK_MENU_ENQUEUE:
                    playTrackAt(id);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                case TRACK_MENU_PAUSE:
                    // Pause and stop act only when the service is on this playlist and this row is
                    // its current track.
                    if((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case TRACK_MENU_STOP:
                    if((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                case TRACK_MENU_FORGET:
                    // Resets the cached size of the row's URI to 0. If this row is the current
                    // track of the playing list, playback stops first. Without a cache service
                    // only that stop happens, and the list is redrawn whenever anything was done.
                    if((audioService != null) && (playlist != null)) {
                        boolean notify = false;
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isSame) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            notify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case TRACK_MENU_DELETE:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if((audioItem != null)) {
                            // A bound cache service deletes directly. Otherwise a DELETE intent
                            // starts the service to do it.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257544_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return HANDLE_CUSTOM_COLOR;}

    @Override
    public String[] getParentClassNamesArray() {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if access was granted and a request is waiting,
     * requestSetAs continues it and may still ask for storage permission. A refusal drops the
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestItem != -1)
                        requestSetAs(pendingRequestCode, pendingRequestItem);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a null view is ignored.
        if(view == null) return;
        int id = view.getId();
        // Toolbar controls
        if(id == R.id.play) {
            // Play hands this activity's list to the service and plays its current index, or index
            // 0 when there is no playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // Change user playlist selection
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Not playing this list: only the local selection moves and the rows are redrawn,
                // and nothing is sent to the service.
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
        } else if(id == R.id.next) {
            // Change user playlist selection
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, taking the saved mode as the current one.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing list or mode counts as
            // OFF, so the next tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257544_activity_title);

        // Inflate player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates radio_controls into the music_controls stub. setInflatedId(NO_ID) leaves the
        // inflated root's own id unchanged, and a null result hides the stub.
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // recycler must exist in audio_main, because it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingSaved = false;
        // Restores the dialog, title and spinner state. A saved pendingTrack counts as showing
        // saved info, which forces a fresh playlist load below.
        if(savedInstanceState != null) {
            showingSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingSaved;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) showingSaved = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setTrackTitleText(statusText);
            progressNeedsStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack names a track to start once both the service and the list are ready;
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off on every create; only an explicit AutoPlayTrack starts
        // playback.
        autoPlayPending = false;

        // With the manager idle, an expandable playlist goes through it (load, otherwise expand)
        // and the refresh item is kept. Otherwise the list is built here from the resource arrays
        // and shown at once.
        if(!Radio257544_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257544_track_types, R.array.Radio257544_track_files);
            if(playlistExpandable) {
                // Loads with playlist manager, which expands the playlist if needed
                needRefreshAction = true;
                // Max age 0 while a track info dialog is shown or being restored, otherwise one
                // day.
                loadPlaylistFile(showingTrackInfo || showingSaved ? 0 : MSECS_PER_DAY);
            } else {
                // Load resources array directly into user playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id as expandPlaylist, so both paths describe the same playlist.
                expander.id = "Radio257544/radio_playlist_1583";
                expander = expander.withResources(this,
                        R.array.Radio257544_track_files,
                        R.array.Radio257544_track_titles,
                        R.array.Radio257544_track_descriptions,
                        R.array.Radio257544_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // Manager already busy: only the flags are set and the result arrives later by
            // broadcast. After a restore, playlistExpandable keeps its saved value. The spinner
            // shows only while the manager is expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257544_track_types, R.array.Radio257544_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio257544_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        WindowManager windows = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windows.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs. The info dialog's view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and closing it in either way clears showingTrackInfo.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoDialog.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running lookup and removes the
                        // dialog, so the next request builds a new one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Removes share and refresh when not wanted. The refresh item is kept so showRefreshAction can
     * swap in the spinner, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without needRefreshAction, refreshMenuItem is set to null, so later spinner requests
        // only set progressNeedsStart.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressNeedsStart)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    /**
     * Cancels any info lookup and clears pendingTrack and audioService. The playback connection is
     * unbound in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding again, so refreshTrackList can
                // restore it when the new list arrives.
                saveListIndex();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            // The shuffle items change the mode but leave itemHandled false, so the superclass
            // also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            // Uses the service's now-playing text and, for remote items, the stream URI. With no
            // track there, it describes this list's current item. An empty result falls back to
            // the station name.
            case R.id.share:
                String msg = "";
                if((audioService != null) && audioService.hasTrack()) {
                    String songName = audioService.getNowPlayingText();
                    if((songName != null) && (songName.length() > 0) && !songName.equals(getString(R.string.no_track)))
                        msg += getString(R.string.listening_to, songName);
                    AudioItem currentServiceItem = audioService.getCurrentItem();
                    if(currentServiceItem != null) {
                        if(currentServiceItem.isRemote()) {
                            if(msg.length() > 0)
                                msg += " ";
                            msg += currentServiceItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if(playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            msg = buildNowPlayingText(currentItem);
                        }
                    }
                }
                if(msg.length() == 0) msg = getString(R.string.listening_to, StationNames.getName(this, currentListIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                itemHandled = true;
                break;
        }
        if(!itemHandled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll row, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides heading,
     * divider and text together when the value is empty. For the progress dialog it starts the
     * lookup that fits the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists, so a stale dialog
                // keeps its old content.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scroller != null) {
                                // Posted so the saved scroll is applied after the dialog has been
                                // laid out.
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                if(pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    if(track.type.isLiveStream()) {
                        // A live track whose URL equals lastFailedStreamUri skips the network lookup and
                        // shows empty metadata. A null URL also skips it.
                        boolean newHtml = hasChangedHtml(track.uri);
                        if (newHtml) {
                            pendingTrack = track;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onCancelled() {
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }

                                @Override
                                public final void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(track, metadata);
                                }
                            };
                            // Live streams are queried over the network by StreamInfoTask. The
                            // listener either shows the metadata or clears the lookup state when
                            // cancelled.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onCancelled() {
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }

                            @Override
                            public final void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        };
                        // Asset tracks are opened from the packaged assets, prefixed with the
                        // playlist folder when one is set.
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = track.uri;
                                // playlist is still null when the dialog is restored from saved
                                // state before the playlist has loaded; the folder is then null.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if((folder != null) && (!"".equals(folder))) {
                                    url = folder + "/" + url;
                                }
                                // When openFd throws IOException for a missing asset, the catch
                                // posts showTrackInfo with no metadata, so the user still gets a
                                // dialog.
                                assetTask.execute(getAssets().openFd(url));
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(track, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks that are not live are looked up from their URI by
                            // RemoteTrackInfoTask.
                            RemoteTrackInfoTask stationTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = stationTask;
                            stationTask.execute(track.uri);
                        }
                    }
                } else {
                    // No track to look up: the progress dialog removal is posted rather than done
                    // inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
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
     * The request code is the sound type set by requestSetAs. A grant sets the pending item, and a
     * denial or an empty result array does nothing. The pending request is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            // Back from the stopped state: an EXPANDED manager status expands again to refresh the
            // list, and a SAVED status reloads the file with a one-day maximum age.
            PlaylistStatus status = Radio257544_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // refresh
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(MSECS_PER_DAY);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup target, the info dialog's text and scroll, the spinner flags and the title
     * text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(pendingTrack != null) bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastFailedStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog shows; otherwise onCreate reads its
        // default of 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressNeedsStart);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player at most once and registers each receiver at most once thanks to the null
     * checks, then syncs the UI. Until the first connection audioService is null and that sync
     * does nothing; the connection callback syncs again.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Connect to AudioService player
        if (!playbackBound && !playbackBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            playbackBinding = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receiver
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds without stopping playback, unregisters the receivers and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Radio257544_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only a live connection is unbound; an unfinished bind leaves playbackBinding set.
        if(playbackBound) {
            // Do not stop the player service - let user stop from notification bar
            unbindService(playbackConnection);
            playbackBound = false;
            playbackBinding = false;
        }

        // Broadcast receiver
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next syncPlaybackUi look them up again and rewrite
        // the now-playing title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A -1 background leaves the control bar color unchanged. The popup text color then tints the
     * controls, and -1 there means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackColor, int swatchPopupTextColor) {
        if(swatchBackColor != -1) {
            toolbarSwatchColor = swatchBackColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) controlBar.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(swatchPopupTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main provides the views looked up in onCreate; recycler must be present, and the
     * others are checked for null.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
