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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Serves as the list adapter's click and context-menu listener, since refreshList passes this
 * activity for both, and as the click listener for the play, pause and stop buttons wired in
 * onCreate.
 */
public class Radio257466 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    /**
     * Passed to StationNames.getName to build the fallback share text when neither the service nor
     * the selected track yields any text.
     */
    int selectedIndex = -1;

    /**
     * Kept so saveListPosition and restoreListPosition can read and set the scroll position of the
     * list.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The playlist this screen shows; it is replaced when the playlist manager reports a loaded or
     * expanded list, and it is compared with the service's playlist through isSameAs to decide
     * whether playback belongs to this screen.
     */
    private Playlist playlist;

    /**
     * Result of Playlist.isExpandable over the track resources; when true the list goes through
     * the playlist manager service (load, expand, save) rather than being built directly in
     * onCreate, and the value survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList that finds both a playlist and a
     * service starts track 0; both paths clear it, and onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
	 * restored with the instance state.
	 */
	private	boolean needRefreshAction;
	/**
	 * Remembers that showRefreshAction ran while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can switch the item to its progress view once it exists.
	 */
	private	boolean progressWhenReady;
    /**
     * Null until the menu is created, and also when the refresh item has been removed;
     * showRefreshAction and hideRefreshAction check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * the service connection or refreshList first finds both a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Root of the inflated track info dialog layout; onPrepareDialog looks up its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Control views are looked up lazily by id; onStop clears trackTitleView and seekBar so they
	 * are found again, and a cleared trackTitleView also makes updateNowPlaying rewrite the title.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

	/**
	 * Vertical scroll offset of the track info dialog; it is saved from the live scroll view,
	 * applied by a posted scrollTo after the description is set, and reset to 0 whenever new info
	 * is shown.
	 */
	int trackInfoScrollY;

    /**
     * Title text for the track info dialog; this field and the album, artist, year, stream status
     * and description fields below hide their section of the dialog when null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream status block built by setTrackInfo from stream metadata; it is left empty
     * for tracks that are not live streams.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True while the track info dialog is meant to be open; cleared by its OK button or by
     * cancelling, and saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched while the progress dialog shows; it is saved as a
     * parcelable so a recreated activity restarts the fetch, and cleared as soon as a result or
     * failure arrives.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Fetch task in flight, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the stream whose status request last failed; hasNewHtml compares against it so the
     * same stream is not queried again, and it is carried across recreation.
     */
    volatile String lastFailedStreamUri;

    /**
     * Last text passed to setTrackTitle, kept even if the view was missing; it is compared against
     * the no_track string to decide whether a stopped track's title should be blanked.
     */
    private String statusText;

    /**
     * Set while the framework retains a non-configuration instance, cleared again in onPause.
     */
    private boolean retainingInstance;

	private static boolean initialized = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Player type read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused so a new message replaces the one on screen rather than queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Colour for control icons and texts; 0xdfffffff is white with alpha 0xdf, that is 223 of 255,
     * so about 87 percent opaque.
     */
    private int trackColor = 0xdfffffff;

    /**
     * Secondary colour derived from trackColor in applyThemeColor.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Service object taken from the binder in playlistServiceConnection and cleared in onDestroy,
     * so every command path checks it for null before sending intents.
     */
    private AudioService audioService;

    /**
     * Receivers are created and registered in onStart only while null, then unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection when connected and cleared when the cache service disconnects.
     */
    private boolean cacheServiceBound;

    /**
     * Cache service object; the context menu actions fall back to starting the cache service with
     * an intent when this is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager through which the audio, ringtone and playlist manager broadcasts
     * arrive.
     */
    private LocalBroadcastManager broadcastManager;

    private CacheListener cacheListener;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onServiceConnected until onStop unbinds.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared on unbind, so onStart does not issue a second
     * bind while one is outstanding.
     */
    private boolean bindPending = false;

    /**
     * These flags gate the matching context menu entries and actions; all start false.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotificationSound = false;

    private boolean canSetAlarmSound = false;

    private boolean canShareTrack = false;

    private boolean shareMenuEnabled = false;

    /**
     * Sound request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none; it also serves as
     * the permission request code, so onRequestPermissionsResult can tell which sound type to set.
     */
    private int pendingRequestType = -1;

    /**
     * Playlist index of the track for the pending sound request, -1 when none.
     */
    private int pendingItemIndex = -1;

    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Handler created with the activity and used to post dialog changes from the track info
     * callbacks onto the thread that created it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses
     * where present, followed by the uri for remote items, or just the uri when there is no title,
     * all formatted into the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String songText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; a title with none of them stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    // Present fields are joined with commas in artist, album, year order; with
                    // artist Choir, no album and year 1999, title Hymn becomes Hymn (Choir, 1999).
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    songText = sb.toString();
                }
                else {
                    songText = title;
                }

                // Remote items append their uri after a space, giving for example Hymn (Choir)
                // followed by the stream address.
                if (item.isRemote()) {
                    if (songText.length() > 0) {
                        songText = songText + " ";
                    }

                    songText = songText + item.uri;
                }
            }
            else {
                // Without a title the uri alone is used; with neither, the song text stays empty
                // and only the template text remains.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    songText = item.uri;
                }
            }
        }

        // A null item still reaches this step, with empty song text.
        String listening_to = getString(R.string.listening_to, songText);
        return listening_to;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held,
     * first storing the request so a permission result or dialog can resume or discard it.
     */
    private void setSoundWithPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // Without the permission the action waits for onRequestPermissionsResult, which reads
        // pendingItemIndex; the request type doubles as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a rationale dialog is shown first and the
            // permission is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Continue with button operation (perform the action that was requested)
                                ActivityCompat.requestPermissions(Radio257466.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            // Refusing or dismissing the rationale drops the pending request so a
                            // later permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Back or a tap outside the dialog counts as refusal.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

				String permissionRequest = getString(R.string.file_save_permission_request);
				showRationaleDialog(permissionRequest, onClickListener, onCancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
            }
        }
        else {
            // Permission already granted: the request type is mapped to a RingtoneManager type and
            // the sound is set now.
            int selectedType;

            switch (requestType) {
                case 1:
                    selectedType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(itemIndex, selectedType);
                    break;

                case 2:
                    selectedType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(itemIndex, selectedType);
                    break;

                // Request type 3 maps to TYPE_ALARM, whose value is 4, so the request numbering
                // and the RingtoneManager numbering differ; only 1 and 2 coincide.
                case 3:
                    selectedType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(itemIndex, selectedType);
                    break;

                // Any other request type does nothing but is still cleared below.
                default:
                    break;
            }

            // Cleared after acting so onActivityResult, which requires both values to differ from
            // -1, cannot replay the request.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit as
     * an extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads PlaylistManagerReceiver to expand the list instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.action.LOAD",
                null, this, Radio257466_PlaylistManager.class);
        serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257466_playlist.json");
        serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * Connection to the audio service bound in onStart and playTrack; on connect it refreshes the
     * controls and reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Set before updateNowPlaying so the code below sees the service as bound.
            serviceBound = true;

            // Status may have changed when activity wasn't active,
            // so update UI elements in case.
            Radio257466.this.updateNowPlaying();

            // Resumes the blinking time display when the service is already paused on this
            // playlist.
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list without
                // starting playback.
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(oldPlaylist)) {
                    // When both describe the same list, this screen adopts the service's instance
                    // so both share its current index and state, and the adapter is pointed at
                    // that instance.
                    Playlist newPlaylist = oldPlaylist;
					playlist = newPlaylist;

					audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
				}

				// A requested autoplay track wins over a pending refresh; both requests are
				// consumed here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
			}
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }

    };

	/**
	 * Turns audio service broadcasts into UI updates; every broadcast is ignored unless the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying = isCurrentPlaylistPlaying();
            if (!isPlaying) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The state extra holds the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState) {
                    // Preparing shows the pause button, stops blinking and resets the seek bar and
                    // time text to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            Radio257466.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio257466.this.updatePlayPauseButtons(true);

						stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio257466.this.setTimeCurrentText("0:00");
                        break;

                    // Playing refreshes the whole now-playing display through updateNowPlaying.
                    case Playing:
                        Radio257466.this.updateNowPlaying();
                        Radio257466.this.updatePlayPauseButtons(true);
 						stopBlinking();
                       break;

                    // Paused shows the play button and makes the time text blink.
                    case Paused:
                        Radio257466.this.updatePlayPauseButtons(false);
						startBlinking();
                        break;

                    // Stopped may arrive after onStop cleared seekBar, so the view is looked up
                    // again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio257466.this.setTimeCurrentText("0:00");
                        Radio257466.this.updatePlayPauseButtons(false);
						stopBlinking();

                        // The title is blanked unless it already shows the no_track text.
                        if ((Radio257466.this.statusText != null) && !Radio257466.this.statusText.equals(getString(R.string.no_track))) {
                            Radio257466.this.setTrackTitle("");
                        }
                        break;

                    default:
                        // Do nothing
                        break;
                }

                // Every state change redraws the list so the row of the current track updates its
                // indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is formatted with TimeFormatter for the time text; without a
                // seek bar only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio257466.this.setTimeCurrentText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    Radio257466.this.setTimeCurrentText(TimeFormatter.format(position));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text arriving while the
                // service is stopped is replaced by an empty title unless the title currently
                // reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Radio257466.this.getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((Radio257466.this.statusText != null) && !Radio257466.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                Radio257466.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a missing message leaves it unchanged.
                String messageText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    Radio257466.this.setTrackTitle(messageText);
                }
            }
        }

    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
    }

	/**
	 * Background pass that reconciles the cache records of this playlist's tracks with files on
	 * external storage and with the audio service's state, returning whether any record changed so
	 * onPostExecute can redraw the list; owner must be set before execute, because every field is
	 * read through it.
	 */
	final class CacheSyncTask extends AsyncTask {
        Radio257466 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // When external storage is not mounted no file counts as present, so flagged items
                // lose their flag and unflagged downloaded ones fall back to NONE.
                boolean useCache = isExternalStorageMounted();
                // Queued downloads are started only while the network is connected.
                boolean downloadMissing = NetworkState.isConnected();

                if (owner.audioService != null) {
                    // Only when the service holds this playlist can an item be the service's
                    // current one; otherwise each item is compared against AudioItem.empty().
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop checks for cancellation on each item so onStop can end the pass
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

                            // Check if item is in cache
                            if (owner.audioCacheService.isCached(location)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(location);

                                // A flagged item keeps its flag only while its cache file still
                                // exists.
                                if (cacheItem.flagged) {
									boolean cachedFile = false;
                                    if (useCache &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cacheFilename = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(cacheFilename);
                                        cachedFile = file.exists();
                                    }

									if(!cachedFile) {
                                        // Remove cached flag for a cache file
                                        // that is no longer available

                                        owner.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // Found a cache item set to not force caching

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// An unflagged but downloaded item is flagged when its
										// file exists and reset to NONE when it does not; either
										// way the list counts as changed.
										boolean cachedFile = false;
                                        if (useCache &&
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cacheFilename = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                            File file = new File(cacheFilename);
                                            cachedFile = file.exists();
                                        }

										if(cachedFile) {
                                            owner.audioCacheService.setItemFlag(location, true);
                                        }
										else {
                                            owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start a default download when online, except items
                                // that are not downloadable or are live streams.
                                if (downloadMissing && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }
								}
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// Cache item is set to playing or streaming,
									// but this item is not current.
                                    if (!isCurrent || !isCurrentItem) {
                                        // A record left at PLAYING or STREAMING for an item the
                                        // service is not on goes back to STOPPED.
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; any other service state leaves the record
                            // unchanged.
                            if (isCurrent && isCurrentItem) {
                                // This item is current item
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
				else {
					// Audio service is not running: just validate cache files.

					int count = owner.playlist.size();
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            // Check if item is in cache
                            if (owner.audioCacheService.isCached(location)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(location);

                                if (cacheItem.flagged) {
                                    // Found a cache item set to force caching

                                    boolean cachedFile = false;
                                    if (useCache &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cacheFilename = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(cacheFilename);
                                        cachedFile = file.exists();
                                    }

									if(!cachedFile) {
										// Remove cached flag for a cache file
										// that is no longer available

										owner.audioCacheService.setItemFlag(location, false);
										changed = true;
									}
								}
								else {
									// Found a cache item set to not force caching

									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFile = false;
                                        if (useCache &&
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cacheFilename = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                            File file = new File(cacheFilename);
                                            cachedFile = file.exists();
                                        }

                                        if(cachedFile) {
                                            owner.audioCacheService.setItemFlag(location, true);
                                        }
                                        else {
                                            owner.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
				}
			}

			// Boxed into a Boolean for onPostExecute.
			return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
            }
        }
	}

	/**
	 * Listens for SetRingtoneService results; both the success and the error broadcast are
	 * received without further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
            else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
            }
        }

    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Connection for the audio cache service; on connect it stores the service object and
        // hands it the cache file names.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

			// The current file is set to audio_cache.dat before loadIfNotMissing is called with
			// Radio257466_cache.dat.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio257466_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }

    };

    /**
     * Each tick flips the time text between visible and invisible; the tick rate is set inside
     * Blinker.
     */
    private Blinker blinkTimer = new Blinker(
        new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position and reposts itself one second
     * later while the service keeps playing, so the loop ends on its own once playback stops; a
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio257466.this.setTimeCurrentText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        Radio257466.this.setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every second...
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio257466.this.setTimeCurrentText(TimeFormatter.format(position));
                    }
                    else {
                        Radio257466.this.setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every second...
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Used while the current track is paused on this playlist.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            // After stopping, the time text is forced visible so it cannot stay hidden from an off
            // tick.
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null uri other than the last failed one; after a failure on uri X,
     * hasNewHtml(X) returns false until a different uri fails.
     */
    private boolean hasNewHtml(String newHtml) {
        boolean isNewHtml = false;

        // Make sure we have a location,
        // and that it is different from
        // the last one that failed

        if ((newHtml != null) && !newHtml.equals(lastFailedStreamUri)) {
            isNewHtml = true;
        }

        return isNewHtml;
    }

    /**
     * Delivers finished track info: it clears the task references at once, then on the handler's
     * thread closes the progress dialog, fills the fields from the item and metadata, and opens
     * the track info dialog with its scroll reset.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so only one dialog remains on screen.
                    Radio257466.this.removeDialog(3);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    Radio257466.this.showingTrackInfo = true;

                    Radio257466.this.showDialog(2);
                    Radio257466.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream; artist, album and year are emptied so their sections
     * hide, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;

        // The empty metadata is recognised by reference, so a separate metadata object with blank
        // values still takes the first branch.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String rn = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line and the song
            // title; for station Radio X playing Hymn it shows Radio X, a blank line, then Hymn.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + rn + rn + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();

            // Five lines follow: online when status is non-zero and offline otherwise, current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(rn);
            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(rn);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(rn);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(rn);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

            shoutcastInfo = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Posted when an asset cannot be opened, so the dialog still opens with the item's title and
     * description only.
     */
    private class ShowTrackInfoFailure implements Runnable {
        private AudioItem item;

        public ShowTrackInfoFailure(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            Radio257466.this.removeDialog(3);

            trackInfoTitle = item.title;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            Radio257466.this.showingTrackInfo = true;

            Radio257466.this.showDialog(2);
        }
    }

	/**
	 * Receives tag info for a file track and opens the dialog on the handler's thread.
	 */
	private class TrackInfoListener implements TrackInfoTask.Listener {
		private AudioItem item;

		public TrackInfoListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(final String title, final String album, final String artist, final String year) {
			trackInfoTask = null;
			pendingTrackInfoItem = null;

			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Radio257466.this.removeDialog(3);

						// A missing or empty tag title falls back to the playlist title.
						trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						Radio257466.this.showingTrackInfo = true;

						Radio257466.this.showDialog(2);
					}
				});
			}
		}

		/**
		 * Shows the item with empty metadata, as for a stream.
		 */
		public void stop() {
			showTrackInfo(item, StreamMetadata.empty());
		}
	}

	/**
	 * Receives stream status for a live item; success and failure both end in the track info
	 * dialog.
	 */
	private class TrackLoadListener implements StreamInfoTask.LoadListener {
        private AudioItem item;

        public TrackLoadListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onLoaded(StreamMetadata metadata) {
            showTrackInfo(item, metadata);
        }

        /**
         * The failure is recorded first so a later request for the same stream skips the network
         * call.
         */
        @Override
        public void onError(String url, int code) {
            // Don't ask this stream for its status page again
            lastFailedStreamUri = item.uri;

            showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Builds an OK/Cancel dialog where both buttons share one listener, which tells them apart by
     * its which argument; back or an outside tap reaches the cancel listener.
     */
    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause; a playing flag counts only when the service holds this
     * playlist, so playback of another screen's list leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Explains the need to change system settings and, on OK, opens the system page for this
     * package with request code 50; onActivityResult checks the grant and resumes the stored
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

		String permissionRequest = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Continue with button operation (perform the action that was requested)

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri has the form package: followed by the application id.
                        intent.setData(Uri.parse("package:" + "com.welletec.biblia.nvi.emportugues"));
                        Radio257466.this.startActivityForResult(intent, 50);
                        break;

					// Declining or cancelling drops the stored request.
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;

					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		showRationaleDialog(permissionRequest, onClickListener, onCancelListener);
	}

	/**
	 * Applies the shuffle mode to both this playlist and the service's, then stores it under
	 * PLAYLIST_MODE, which getShuffleMode reads first, so it carries over to newly loaded
	 * playlists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set shuffle mode for selected playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Set shuffle mode for service playlist
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Preserve shuffle mode, independent of current selected playlist
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                preferencesEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

	/**
	 * Applies the repeat mode to the service and this playlist and stores it under REPEAT_MODE; a
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set repeat mode for service playlist
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set repeat mode for selected playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Preserve repeat mode, independent of current selected playlist
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

    /**
     * Empty messages are skipped; the toast is created once with empty text and then reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
	 * Request code 50 is the write settings page; a granted return replays the stored sound
	 * request, otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both values must still be set, since the request may have been cleared while
					// the settings page was open.
					if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
						setSoundWithPermission(pendingRequestType, pendingItemIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		// Every code, including 50, is passed on to the base class as well.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Picks the colour for the control icons and texts: white means use the toolbar theme's
	 * primary colour, any other value is used as is; tintColor is then derived from the result.
	 */
	private void applyThemeColor(int themeColor) {
		// White with no toolbar theme resolved leaves trackColor at its previous value, initially
		// 0xdfffffff.
		if (themeColor == Color.WHITE) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int specifiedThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio257466.this, themeResId));
				themeColor = specifiedThemeColor;

				trackColor = specifiedThemeColor;
			}
		}
		else {
			trackColor = themeColor;
		}

		// Stays equal to trackColor when no toolbar theme resolves.
		tintColor = trackColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio257466.this, themeResId), trackColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN keeps the icon's shape and replaces its pixels with the colour.
			playImageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(trackColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(trackColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts SetRingtoneService for a track after checks in this order: storage mounted, playlist
	 * present, index valid, not a live stream, and for ringtones a phone service; each failure
	 * shows a long toast, naming the sound type where it applies.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // External storage is not available, so show error message and do nothing
            String errorMessage;

            errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
				// A live stream has no fixed file to use as a sound.
				if (item.type.isLiveStream()) {
                    // Cannot set live stream

                    String errorMessage = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds pass on
                // devices without it.
                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // Don't set ringtone when there is no phone service
                    String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
				// The playlist folder goes along with the item.
				intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                this.startService(intent);
            }
            else {
                String errorMessage;

                errorMessage = getString(R.string.error_could_not_get_selected_item);

                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorMessage;

            errorMessage = getString(R.string.error_no_playlist);

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Looks the view up on first use; with no such view in the layout the text is dropped.
	 */
	private void setTimeCurrentText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

	    if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

	/**
	 * Plays a track through the service: marks it current in this playlist, gives the service this
	 * playlist, and sends the play action with the track index.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; if it yields none, or the service is not connected,
        // nothing is sent beyond the index change.
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

				// Clearing the cached title view makes updateNowPlaying write the new title, since
				// it sets the title only when that reference is null.
				trackTitleView = null;

                // If the binding was dropped while the service reference remained, the play intent
                // is reused to bind again.
                if (!serviceBound) {
                    bindPending = true;
                    this.bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

	/**
	 * Records the text in statusText even when no view exists, so it is saved with the instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(title);
        }

    }

	/**
	 * With the literals shown this yields radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        String soundName = getString(resId);
        return soundName;
    }

	// ItemClickListener

	@Override
	public final void onItemClick(final int trackIndex) {
		// Negative indexes such as RecyclerView.NO_POSITION are ignored.
		if (trackIndex < 0) {
			return;
		}

		// Start new track immediately, even if service already playing
		playTrack(trackIndex);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu: the group id encodes the action and the item id is the track index,
	 * which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                // Group 6, track info, is offered only when the row has an item.
                contextMenu.setHeaderTitle(selectedItem.title);
                // Group 6: show track info
                contextMenu.add(6,
						trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (canSetRingtone && hasPhoneService()) {
                contextMenu.add(1,
						trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                contextMenu.add(2,
						trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                contextMenu.add(3,
						trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (canShareTrack) {
                contextMenu.add(4,
						trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Handles the control bar buttons; play, pause and stop require the service, while previous
	 * and next fall back to moving the selection in this playlist when the service holds another
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Play resumes at this playlist's current index, or at track 0 without a playlist.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
				this.startService(intent);

				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// isCurrentPlaylistPlaying implies a non-null service, so the service calls here run
			// only when it is connected.
			if (isCurrentPlaylistPlaying()) {
				this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				// Only the selection moves; nothing starts playing, and the list is redrawn to
				// show it.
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
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
			// as OFF, so the first tap then turns on single-track repeat.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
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

				default:
					break;
			}
		}
	}

	/**
	 * Runs the row menu action chosen by group id on the track whose index is the item id; handled
	 * groups return true and unknown ones go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int menuItemId = item.getItemId();
		int groupId = item.getGroupId();

        // An item id of -1 carries no track index.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
		// Track info is fetched by onPrepareDialog of the progress dialog, so pendingTrackInfoItem
		// must be set before showDialog.
		case 6:
            // Show track info
            if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(menuItemId);
				if (selectedItem != null) {
					pendingTrackInfoItem = selectedItem;
					showDialog(3);
				}
            }
            break;

        case 14:
        case 15:
            // Play track
            playTrack(menuItemId);

            getEventName();
            this.getActivityTitleForAnalytics();
            break;

        // Pause applies only when the chosen row is the current track of the service's playlist.
        case 16:
            // Pause current track
            if ((audioService != null) && (playlist != null)) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            break;

        case 17:
            // Stop current track
            if ((audioService != null) && (playlist != null)) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            break;

        // Stops the current track and zeroes its cached size, or for any other row zeroes the size
        // when the cache service is connected; either way the list is redrawn.
        case 18:
            // Stop track and clear its progress
            if ((audioService != null) && (playlist != null)) {
                boolean deletedCurrentTrack = false;

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(menuItemId), 0);
                    }
                    deletedCurrentTrack = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(menuItemId), 0);
                    deletedCurrentTrack = true;
                }

                if (deletedCurrentTrack) {
                    // Refresh current item to ensure play indicator icon is hidden
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Downloads the track into the cache and plays it afterwards: the play command is wrapped
        // in a PendingIntent that is handed to the cache service along with the download.
        case 11:
            // Cache track and play it once downloaded
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so it is not
					// merged with another one built from an equal intent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

                    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", menuItemId);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257466_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                    }
					// A second PendingIntent, carrying a playlist load request, travels inside the
					// play command.
					Intent playlistLoadIntent = Radio257466_PlaylistManager.createLoadIntent(Radio257466.this, "Radio257466_playlist.json");
					PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

					PendingIntent pendingIntent = PendingIntent.getService(Radio257466.this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// With the cache service connected the download starts directly; otherwise
						// the cache service is started with a DOWNLOAD intent carrying the same
						// autoplay request.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else {
							// Kick off service to start download
							// as soon as it's loaded

							Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
					}
					else {
						// Without a PendingIntent nothing is downloaded and the user is told.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
            }
            break;

        // Preloading caches the track without playing it; live streams and non-downloadable items
        // are skipped.
        case 12:
            // Preload track
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadDefault(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
            }
            break;

        // Cancelling needs the connected cache service; without it the choice has no effect.
        case 13:
            // Stop caching
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Deletion falls back to starting the cache service with a DELETE intent when it is not
        // connected.
        case 19:
            // Delete from cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
            }
            break;

        case 4:
            // Share track
            if (canShareTrack) {
                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        String songText = buildListeningText(audioItem);

                        // Falls back to the station name when the built text is empty.
                        if (songText.length() == 0) {
                            songText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                    }
                    else {
                        String errorMessage;

                        errorMessage = getString(R.string.error_could_not_get_selected_item);

                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String errorMessage;

                    errorMessage = getString(R.string.error_no_playlist);

                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;

        // Groups 1 to 3 each need write settings access first; without it the request is stored
        // and the settings page offered, and onActivityResult resumes it on return.
        case 1:
            // Set as ringtone
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, menuItemId);
                }
                else {
                    requestWriteSettingsPermission(1, menuItemId);
                }
            }
            break;

        case 2:
            // Set as notification sound
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, menuItemId);
                }
                else {
                    requestWriteSettingsPermission(2, menuItemId);
                }
            }
            break;

        case 3:
            // Set as alarm sound
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, menuItemId);
                }
                else {
                    requestWriteSettingsPermission(3, menuItemId);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

		return true;
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Title reported to analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257466_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Parent class names come from an array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared parentChecker with the material key.
	 */
	@Override
    protected boolean isParentReachable() {
        if (parentChecker.isReachable(this, "material")) {
            return true;
        }

        return false;
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Sets up the controls and list, restores saved dialog and status state, then either asks the
	 * playlist manager for the list or builds it from resources, and applies the theme colour;
	 * binding and receivers wait for onStart.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257466_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            int layoutResource = R.layout.radio_controls;
            musicControlsViewStub.setLayoutResource(layoutResource);

            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            musicControlsViewStub.setInflatedId(-1);
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here route their clicks to onClick.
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

        // Get recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Setting this option can improve performance when changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
			// restoringTrackInfo also becomes true when an info fetch was in progress, which makes
			// the load below pass an age limit of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written straight back to the title view.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when no autoplay track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        // When the manager is idle, an expandable list is loaded from the saved file, while a
        // fixed list is built from the resource arrays and shown at once.
        if (!Radio257466_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257466_track_types, R.array.Radio257466_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day normally and 0 while track info is showing or being
                // restored.
                long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                startPlaylistLoad(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257466/radio_playlist_1531";
				expander = expander.withResources(this,
						R.array.Radio257466_track_files,
                        R.array.Radio257466_track_titles,
						R.array.Radio257466_track_descriptions, R.array.Radio257466_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
			// While the manager is still busy, a fresh start recomputes whether the list is
			// expandable and the refresh item follows that; a recreated activity keeps its
			// restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257466_track_types, R.array.Radio257466_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows the refresh spinner.
			if (Radio257466_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

        // Adjust which hardware button controls media audio volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // 0xffffffff equals Color.WHITE, so the theme's toolbar colour is used until
        // onToolbarSwatchReady supplies another.
        applyThemeColor(0xffffffff);
    }

    /**
     * Id 3 is the indeterminate progress shown while track info loads and id 2 the track info
     * dialog itself; both are managed dialogs filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = this.getString(R.string.getting_track_info);
                progressDialog.setMessage(message);

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and drops the pending item, so
                        // onPrepareDialog will not start it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            Radio257466.this.removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Show track info
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setView(trackInfoView);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Leaving the dialog by OK or by cancel marks it closed, which is the
                        // value then saved with the instance state.
                        showingTrackInfo = false;
                    }
                };

                builder.setPositiveButton(android.R.string.ok, onClickListener);

                DialogInterface.OnCancelListener onCancelClickListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };

                builder.setOnCancelListener(onCancelClickListener);

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	/**
	 * Runs each time a managed dialog is shown: for id 3 it launches the info fetch for the
	 * pending item, for id 2 it copies the stored fields into the view.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                if (pendingTrackInfoItem != null) {
                    AudioItem item = pendingTrackInfoItem;

                    // Live streams query their status page unless that stream already failed, in
                    // which case the dialog opens with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            TrackLoadListener listener = new TrackLoadListener(item);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // Don't retry a stream whose status page already failed
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        TrackInfoListener listener = new TrackInfoListener(item);

                        // Asset tracks are opened from the app's assets, inside the playlist
                        // folder when one is set; with folder audio and uri a.mp3 the file is
                        // audio/a.mp3.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String location = item.uri;
                                String folderName = (playlist != null) ? playlist.folder : null;

                                String filename;
                                if ((folderName == null) || "".equals(folderName)) {
                                    filename = location;
                                }
                                else {
                                    filename = folderName + "/" + location;
                                }

                                AssetFileDescriptor fd = this.getAssets().openFd(filename);

                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackInfoFailure(item));
                                }
                            }

                        }
                        else {
                            // Not an asset - must be remote file

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is removed again.
                    if (uiHandler != null) {
                        uiHandler.post(new ClearTrackInfoState());
                    }
                }

                break;

            case 2:
                // Each optional section shows its heading, rule and text when its field is
                // non-empty and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title section stays visible and falls back to the track_has_no_title
                        // text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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

            default:
                // Do nothing
                break;
        }

    }

	/**
	 * Inflates the list menu; share is pinned to the bar when enabled and removed otherwise, and
	 * refresh is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show progress icon until after load/expand finishes

			if (progressWhenReady) {
				// Applies a spinner request made before the menu existed.
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

        // Hands the menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the banner into the same layout once delayed ads are ready.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track info fetch and drops the service reference before the base class tears
	 * down.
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
     * Handles the options menu; processed items return true, the rest go to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;

		int itemId = item.getItemId();
		switch (itemId) {
        case R.id.share:
            String songText = "";

            // With a service track the text is the now-playing text, skipped when it reads
            // no_track, followed by the uri for remote items; otherwise the selected track of this
            // playlist is used.
            if ((audioService != null) && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    songText = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (songText.length() > 0) {
                        songText = songText + " ";
                    }

                    songText = songText + currentItem.uri;
                }

            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    songText = buildListeningText(playlist.getCurrentItem());
                }
            }

            // Empty text falls back to the station name.
            if (songText.length() == 0) {
                songText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
            startActivity(sendIntent);
            processed = true;
            break;

        case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;

		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;

		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

		// Saving the scroll position first lets refreshList return to it once the expanded list
		// arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventName();
			this.getActivityTitleForAnalytics();

            processed = true;
            break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
            processed = true;
			break;

		default:
			break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and track state each time the activity pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from setSoundWithPermission and select the sound type; an
	 * empty result array means the request was cancelled and nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.

		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Belatedly, User approved the necessary permission,
					// so do the operation that was previously requested.

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Belatedly, User approved the necessary permission,
					// so do the operation that was previously requested.

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Belatedly, User approved the necessary permission,
					// so do the operation that was previously requested.

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
				break;

			default:
				// Let the superclass handle all permission requests that
				// it recognizes.

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, granted or not.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

    /**
     * Returning to an expandable list refreshes ads and reruns the manager step that matches its
     * stored status: expand again after an expansion, or load with a one-day age limit after a
     * save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio257466_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillisecs);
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
	 * Marks that an instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the dialog and status state under the keys onCreate reads back.
     */
    @Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track info
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise none
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio service if it is neither bound nor binding, registers the three local
	 * receivers, and refreshes the now-playing display.
	 */
	@Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
			bindPending = true;

			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
			// it up.
			Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			this.bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio filter covers state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters every receiver and drops cached views so the next start
     * finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257466_PlaylistManager.isSavingOrExpanding(this)) {
            // Save current playlist to storage when activity stops
			savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(playlistServiceConnection);

            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

		if (playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
        seekBar = null;

		// The spinner is hidden because the receiver that would hide it has just been
		// unregistered.
		hideRefreshAction();
    }

	/**
	 * A background of -1 means no swatch colour and leaves the controls bar unchanged; the text
	 * colour is applied as the theme colour in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Content layout used by the base activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Posted when the progress dialog opens with nothing to fetch.
	 */
	final class ClearTrackInfoState implements Runnable {
		@Override
		public void run() {
			Radio257466.this.removeDialog(3);
		}
	}

	/**
	 * Reacts to the playlist manager: loaded or expanded lists replace this screen's playlist, a
	 * failed load leads to expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			boolean servicePlaylistUpdatePending = false;

			if ("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the service follows the new list
				// only if it has no playlist or holds the one being replaced.
				servicePlaylistUpdatePending = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio257466_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

				    // Loaded lists start with repeat off and the stored shuffle mode.
				    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					changePlaylist(playlist);

					refreshList();
					// A loaded list is saved back right away; the expanded branch does not save,
					// as expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if (servicePlaylistUpdatePending) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// Resumes the blink when the service is paused on this playlist.
					if ((audioService != null) && isCurrentPlaylistPlaying() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                servicePlaylistUpdatePending = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio257466_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					changePlaylist(playlist);

					refreshList();

					if (servicePlaylistUpdatePending) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusString != null) {
					// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING is
					// acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Creates the adapter on first use with this activity as click and context listener, or swaps
     * in the current playlist, then scrolls to the saved position and runs a pending autoplay.
     */
    private final void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Radio257466.this, Radio257466.this, playlist, R.layout.audio_list_row_radio257466));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved list position
        restoreListPosition();

        // Auto-play requested track when the service is idle
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped or paused on a different list, so
                // playback of this list already under way is not restarted; the request is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingPlaylistRefresh = false;
            }
            else if (pendingPlaylistRefresh) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * A named private preferences file, separate from the activity's own getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        String prefsName = "com.welletec.biblia.nvi.emportugues.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        SharedPreferences sharedPrefs = getSharedPreferences(prefsName, mode);
        return sharedPrefs;
    }

    /**
     * Order: the stored PLAYLIST_MODE name, then this playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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
     * Scrolls to the stored listIndex, 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        int scrollIndex = 0;

        if (prefs != null) {
            scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout returns
     * -1, plus the playlist's playback state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstIndex = (firstIndex != -1) ? firstIndex : 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstIndex);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
    }

	/**
	 * True whenever the service holds this same playlist, whatever its playback state; a paused or
	 * stopped service still counts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = ((audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())));
		return isPlaying;
	}

    /**
     * Settings.System.canWrite exists only from API 23, so older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE have no phone service; a missing telephony manager is
     * treated as having one.
     */
    private boolean hasPhoneService() {
        boolean foundTelephonyService;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            foundTelephonyService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            foundTelephonyService = true;
        }
        return foundTelephonyService;
    }

    /**
     * Refreshes title, time text and buttons only when the service holds this playlist; the title
     * is rewritten only when the cached title view was cleared, and the progress loop starts while
     * playing if a time view exists.
     */
    void updateNowPlaying() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeCurrentText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Scheduled one second out so the progress loop takes over from this first
                    // update.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeCurrentText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * The playlist is handed to the manager before the SAVE intent starts, so the service finds it
	 * there.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.action.SAVE", null,
				this, Radio257466_PlaylistManager.class);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257466_playlist.json");
		Radio257466_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(serviceIntent);
	}

	/**
	 * Gives the service a replacement playlist while keeping its place: if the service's list
	 * neither matches the playlist field nor isSameAs the new list, the service is left alone;
	 * otherwise the service's playback state is copied and, where needed, its current track
	 * located in the new list.
	 */
	private void changePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// When the service list matches the playlist field, which callers have already set
				// to the new list, the index search is skipped and only the state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Keep the track the service is on selected in the new playlist
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item there is the service's
					// current item; otherwise the item is searched by equality, then by uri, and
					// -1 means not found.
					if ((currentTrack == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					// An index not valid in the new list, such as -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
    }

	/**
	 * Turns the refresh item into an indeterminate progress view; if the menu is not built yet,
	 * progressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean showProgress = true;
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
		}

		progressWhenReady = showProgress;
	}

	/**
	 * Restores the plain refresh item and drops any pending spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Starts an expansion in the playlist manager: a bare playlist with this list's id and modes
	 * is handed over first, then the resource ids, file name and save-after-expand flag go in the
	 * EXPAND intent; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257466.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257466_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257466/radio_playlist_1531";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
        // This local shadows the field, so this screen's playlist changes only when the
        // PLAYLIST_EXPANDED broadcast arrives.
        Playlist playlist = expander.build();

        Radio257466_PlaylistManager.setCurrentPlaylist(playlist);

        serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257466_track_files);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257466_track_titles);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257466_track_descriptions);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257466_track_types);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257466_playlist.json");
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(serviceIntent);

		showRefreshAction();
	}

}
