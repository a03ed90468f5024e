/*
 * Shows a playlist of audio streams and files and plays them through a bound AudioService, which
 * it drives by starting the service with action intents that carry a track index. onCreate builds
 * the Playlist from resource arrays or asks Radio257546_PlaylistManager to load or expand it. The
 * manager hands the result back through its static current playlist plus a local broadcast.
 * onStart binds the service and registers three local receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so player-driven UI updates only arrive between those
 * two calls. Context menu actions set tracks as ringtones after permission checks, share labels,
 * fetch track metadata in background tasks and control the audio cache.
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

public class Radio257546 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state, and compared with the no_track string so that a stop clears a real title
     * but leaves that default text alone.
     */
    private String statusText;
    private static boolean firstRun = true;
    /**
     * Shared by every instance of the activity. isParentReachable asks it, with the "material"
     * key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It is null at first
     * and until the asynchronous bind completes, so every caller checks it before use. After
     * onStop unbinds, the old reference is still held.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection. Where it is null, the cache actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop if one is present.
     */
    private Radio257546.CacheRefreshTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated once, in onCreateDialog for dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are set before showDialog(2), written to and read
     * from the instance state, and read by onPrepareDialog, where a null or empty value hides the
     * matching heading, divider and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for dialog 3. When it is non-null at save time,
     * onCreate treats a fetch as in flight and loads the playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * URI of the last live stream whose metadata came back as StreamMetadata.empty().
     * isDifferentFromLast compares against it so that reopening info for that stream skips the
     * network fetch. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the track resources must be expanded by the playlist manager. It gates the save in
     * onStop and the reload in onRestart, and it is kept across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, whichever of refreshList and onServiceConnected first finds both a playlist and a
     * service plays track 0 and then clears the flag.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshInProgress records a spinner request made before the menu existed, and
     * onCreateOptionsMenu replays it once refreshMenuItem is found. needRefreshAction decides
     * whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be up. Its OK and cancel handlers clear it, and it is saved
     * so that the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    private Playlist playlist;
    private CacheListener adLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index passed to StationNames.getName for the fallback share text when no track label can be
     * built. It starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and list position parked while a
     * permission dialog or the system settings screen is open. A value of -1 in both means nothing
     * is pending. Each dialog exit path and onRequestPermissionsResult resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and given new text on each later call, so only one Toast
     * object is kept.
     */
    private Toast toast = null;
    /**
     * Initial values that applyThemeColor overwrites, first from onCreate and later from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound tracks a live connection. bindRequested keeps onStart from binding again while
     * an earlier bind is still pending. onStop clears both, but only when a bind had completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu. onCreateItemContextMenu adds an entry only when its flag is
     * true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;
    /**
     * Flipped on each blinkTimer tick, so the time text alternates between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to play, taken from the launch intent's AutoPlayTrack extra; -1 means none. Whichever
     * of refreshList and onServiceConnected sees both the playlist and the service first consumes
     * it and resets it to -1, so the track starts once.
     */
    private int autoPlayIndex = -1;
    /**
     * Connection to AudioService. On connect it adopts the service's playlist when it is the same
     * as the local one, or hands the local one to the service when the service has none, and then
     * runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service returns a ServiceBinder from onBind, and serviceRef
            // yields the service object itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // This runs before the playlists are reconciled. If the service still holds another
            // playlist, isPlayingPlaylist is false and the UI is left as it is.
            updateNowPlayingUi();
            // A paused session of this playlist blinks its time text.
            if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist by isSameAs: the activity switches to the service's instance,
                    // so both sides share one object along with its current index and playback
                    // state, and the adapter is pointed at it.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced with the local one, so a
                    // freshly started service learns this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayIndex takes priority over startPlaybackPending. Both are cleared, so a
                // later refreshList does not start the same track a second time.
                if(autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if(startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

        }

        // Only the flag is cleared. audioService keeps its old reference until onDestroy or the
        // next connection replaces it.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it sets the service's current file to
     * audio_cache.dat and asks it to load Radio257546_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio257546_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            adLoader = null;
        }
    };
    /**
     * Ticks flip the time text visibility. It is started while this playlist is paused. It is
     * stopped on the Stopped, Preparing and Playing states, which also force the text back to
     * visible so it never stays hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * A self-rescheduling one-second tick that copies the service position into the seek bar, when
     * there is one, and into the time text. A position of -1 shows 0:00. It re-posts itself only
     * while the service reports playing, so a pause or stop ends the loop after one final update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text. With a title it is the title plus a parenthesised, comma-joined list
     * of whichever of artist, album and year are non-empty, and remote items get their URI
     * appended after a space. Without a title the URI alone is used. Example: title "Song", artist
     * "A", no album, year "1999", remote uri "u" gives "Song (A, 1999) u". The label is always
     * wrapped by the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                label = title;
                if(hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    if(hasArtist) {
                        label = label + artist;
                        if(hasAlbum) {
                            label = label + ", " + album;
                        }

                        if(hasYear) {
                            label = label + ", " + year;
                        }
                    } else if(hasAlbum) {
                        label = label + album;
                        if(hasYear) {
                            label = label + ", " + year;
                        }
                    } else if(hasYear) {
                        label = label + year;
                    }

                    label = label + ")";
                }

                if(item.isRemote()) {
                    if(label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, label);
    }

    /**
     * Called by the track-info listeners with the fetched metadata. It clears the in-flight
     * markers at once, then posts the dialog work to the handler so that progress dialog 3 is
     * removed and dialog 2 shown on the UI thread. Artist, album and year are always blanked; only
     * the title, the description and the stream statistics are filled.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.loadTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio257546.this.removeDialog(3);
                    String shoutcastText;
                    // The metadata is compared by reference with StreamMetadata.empty(), which
                    // marks a failed fetch. In that case only the item title is shown, and the
                    // statistics section stays hidden because its text is empty.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String NL = System.getProperty("line.separator");
                        // A non-empty song title goes two line separators below the item title.
                        // For example, "Station" and "Song" give "Station", a blank line, then
                        // "Song".
                        Radio257546.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + NL + NL +
                                        metadata.getSongTitle() :
                                item.title;
                        // Five lines: online or offline according to a non-zero status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each formatted by its string resource.
                        shoutcastText =
                                Radio257546.this.getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + NL +
                                        Radio257546.this.getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners)
                                        + NL +
                                        Radio257546.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + NL +
                                        Radio257546.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + NL +
                                        Radio257546.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Radio257546.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio257546.this.trackInfoShoutcast = shoutcastText;
                    Radio257546.this.trackInfoArtist = "";
                    Radio257546.this.trackInfoAlbum = "";
                    Radio257546.this.trackInfoYear = "";
                    Radio257546.this.trackInfoDescription = item.description;
                    Radio257546.this.trackInfoScrollY = 0;
                    Radio257546.this.showingTrackInfo = true;
                    Radio257546.this.showDialog(2);
                    Radio257546.this.isDifferentFromLast(item.uri);
                }
            });
        }

    }

    /**
     * Maps the ringtone type codes used in this class (1, 2 and 4, the RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values) to display names for toasts. Any
     * other code throws IllegalArgumentException, so callers may pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return this.getString(resId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio"
                .toLowerCase() + "_event";
    }

    /**
     * Applies the mode both to the local playlist and to the service's playlist, which may be
     * different objects, then saves it under PLAYLIST_MODE, the key getPlaylistMode reads first.
     * commit writes synchronously, so the next read already sees the new mode. A null or empty
     * message shows no toast, as when the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(messageText != null && messageText.length() > 0) {
            this.showToast(messageText);
        }

    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through a field
     * on its playlist. The mode is also saved under REPEAT_MODE. Playlists built or received in
     * this class start with repeat OFF regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(messageText != null && messageText.length() > 0) {
            this.showToast(messageText);
        }

    }

    /**
     * Second step after write-settings access: it checks storage write permission and either acts
     * at once or asks for it. The request type doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm. The
     * type and index are parked first because the answer arrives in a later callback.
     */
    private void setTrackAs(int requestType, final int listIndex) {
        pendingPermissionRequest = requestType;
        pendingRequestIndex = listIndex;
        // A non-zero result means not granted, since PERMISSION_GRANTED is 0.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale is due, a confirm dialog explains first. OK (-1,
            // BUTTON_POSITIVE) requests the permission with the parked code. Cancel (-2,
            // BUTTON_NEGATIVE), any other button, or cancelling the dialog drops the parked
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btn) {
                        switch(btn) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingRequestIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio257546.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                        }

                        pendingPermissionRequest = -1;
                        pendingRequestIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio257546.this.pendingPermissionRequest = -1;
                        Radio257546.this.pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Already granted: request types 1, 2 and 3 become ringtone types 1, 2 and 4. The
            // parked values are cleared because no callback will follow. Any other request type
            // does nothing.
            switch (requestType) {
                case 1:
                    setAsRingtone(listIndex, 1);
                    break;
                case 2:
                    setAsRingtone(listIndex, 2);
                    break;
                case 3:
                    setAsRingtone(listIndex, 4);
            }

            pendingPermissionRequest = -1;
            pendingRequestIndex = -1;
        }

    }

    /**
     * Checks in this order: storage mounted, playlist present, item found at a valid index, item
     * not a live stream, and, for the phone ringtone type only, a device with a phone radio. Each
     * failure shows its own long toast. On success it hands the item, the playlist folder and the
     * type to SetRingtoneService through intent extras.
     */
    private void setAsRingtone(int listIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item;
            if(this.playlist != null) {
                item = null;
                if(this.playlist.isValidIndex(listIndex)) {
                    item = this.playlist.getItem(listIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if(!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument (-1 positive,
     * -2 negative). Cancelling the dialog, for example with back, goes to the separate cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Looks the view up on first use and caches it. In a layout without time_current this does
     * nothing.
     */
    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Pause is shown only while the service is playing this screen's playlist; otherwise play is
     * shown. Audio from some other playlist therefore never shows pause here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Marks the index current, looks the item up through the adapter and, if both the item and the
     * service exist, gives the service this playlist and starts it with a play-action intent
     * carrying the index. If the service is not yet bound, the same intent is used to bind and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed at once. With no service
     * object, nothing is sent.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached view makes the null check in updateNowPlayingUi pass, so the
            // title is read again from the service for the new track.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    /**
     * False for a null URI or for the stream that last returned empty metadata. Dialog 3 uses it
     * to skip a fetch that already failed once.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(this.lastFailedStreamUri);
    }

    /**
     * Compares the state with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted"
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to stay silent.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Refreshes the title, time and buttons from the service, but only while the service holds
     * this screen's playlist. The title is read only when trackTitleView is null, as after onStop
     * or playTrackAt cleared it. While the service is playing, it schedules the one-second
     * progress loop.
     */
    void updateNowPlayingUi() {
        if(this.audioService != null && this.isPlayingPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Most service-driven UI updates are guarded by this. It is false when either side is missing
     * or the service holds another playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A swatch of -1 asks for the toolbar theme's primary color, and if that theme attribute is
     * missing primaryColor keeps its earlier value. The secondary color is derived from the
     * primary through the same theme and falls back to the primary itself. The primary color then
     * tints play, pause and stop and colors the title and time text.
     */
    private void applyThemeColor(int swatchColor) {
        int themeId;
        if(swatchColor == -1) {
            themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = swatchColor;
            }
        } else {
            this.primaryColor = swatchColor;
        }

        this.secondaryColor = this.primaryColor;
        themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) this.findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        iv = (ImageView) this.findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * From API 23, writing system settings needs a grant checked by Settings.System.canWrite.
     * Earlier versions grant it with the manifest, so the result is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Parks the request, explains why, and on OK opens the system page that grants write-settings
     * access to this package, with request code 50. onActivityResult checks again and resumes
     * through setTrackAs. Cancel or dismissal drops the parked request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int listIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingRequestIndex = listIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int btn) {
                switch(btn) {
                    case -2:
                        Radio257546.this.pendingPermissionRequest = -1;
                        Radio257546.this.pendingRequestIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        Radio257546.this.startActivityForResult(intent, 50);
                        return;
                }

                Radio257546.this.pendingPermissionRequest = -1;
                Radio257546.this.pendingRequestIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio257546.this.pendingPermissionRequest = -1;
                Radio257546.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent starts,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.action.SAVE", (Uri) null, this, Radio257546_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257546_playlist.json");
        Radio257546_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved Radio257546_playlist.json, passing maxAgeMilliSecs as the
     * age limit. onCreate passes one day (86400000 ms), or 0 when a track-info dialog or fetch was
     * active. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.action.LOAD", (Uri) null, this, Radio257546_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257546_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * Has the manager rebuild the playlist from the four track resource arrays. It seeds the
     * manager with a playlist built from an expander that carries this screen's id, the effective
     * shuffle mode and repeat OFF. SAVE_AFTER_EXPANDING asks the manager to save afterwards. A
     * PLAYLIST_EXPANDED answer, or an ERROR answer with status ERROR_EXPANDING, stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio257546_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257546/radio_playlist_1585";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio257546_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257546_track_files);
        playlistIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257546_track_titles);
        playlistIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257546_track_descriptions);
        playlistIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257546_track_types);
        playlistIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257546_playlist.json");
        playlistIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.startRefreshProgress();
    }

    /**
     * Replaces the refresh item with an indeterminate spinner. Before the menu exists it only
     * records the request in refreshInProgress, and onCreateOptionsMenu calls back here once the
     * item is found, which clears the flag.
     */
    private void startRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }

    }

    /**
     * Removes the spinner and also drops any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshInProgress = false;
    }

    /**
     * Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the saved name is not one of
     * its constants.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the saved preference, then the local playlist, then the service,
        // then defaults to sequential.
        String savedMode = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE. It is a separate file from getPreferences, which stores
     * this activity's list position and playback state.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE (0), and also when no
     * TelephonyManager is returned.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls back to the saved row and consumes any pending auto-play. It runs after the playlist
     * is built in onCreate and after each load or expansion broadcast.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as context, click listener and
            // context menu listener, so row taps and long presses come back to onItemClick and
            // onCreateItemContextMenu.
            int resId = R.layout.audio_list_row_radio257546;
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, resId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            boolean rebindToService;
            if(this.autoPlayIndex >= 0) {
                rebindToService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // The condition reads isStopped() || (isPaused() && !rebindToService). Auto-play
                // starts when the player is stopped, or when it is paused on some other playlist. A
                // paused session of this same playlist is left alone so it can be resumed.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !rebindToService) {
                    this.playTrackAt(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
                this.startPlaybackPending = false;
            } else if(this.startPlaybackPending) {
                rebindToService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !rebindToService) {
                    this.playTrackAt(0);
                }

                this.startPlaybackPending = false;
            }
        }

    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager returns -1 because no
     * row is fully visible, plus the playback state and current track, in this activity's own
     * preferences. It is called from onPause and before a manual refresh, so restoreListPosition
     * can scroll back after refreshList.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstPosition == -1) {
                firstPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Only the row is read back, with row 0 as the default, and scrolling happens only once a
     * layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstPosition);
            }
        }

    }

    /**
     * A tap on a row plays it. Negative indices, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each item id is the list position and each group id is the action, which
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info needs a non-null item, and the ringtone entry also needs a device with a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem item = this.playlist.getItem(listIndex);
            String trackName;
            if(item != null) {
                trackName = item.title;
                menu.setHeaderTitle(trackName);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257546_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker, with the "material" key, whether the parent screen can be
        // reached.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request 50). If access is now granted and
     * a request is parked, it resumes at the storage-permission step in setTrackAs; otherwise the
     * parked request is dropped. Every request code, 50 included, still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingRequestIndex != -1) {
                    this.setTrackAs(this.pendingPermissionRequest, this.pendingRequestIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode indicators. Play, pause and stop go to the service as
     * action intents and do nothing while no service object exists. Previous and next go to the
     * service only when it plays this playlist; otherwise they just move the local cursor and
     * redraw the list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if(this.audioService != null) {
                        // The service is given this playlist before play, so pressing play while
                        // another playlist is loaded switches the service over.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                        // Resumes from the playlist's current track, or from track 0 when there is
                        // no playlist.
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, starting from the effective mode
                    // that getPlaylistMode resolves.
                    if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
                    // playlist or a null mode counts as OFF.
                    switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off));
                    }
            }
        }

    }

    /**
     * The group id picks the action and the item id carries the list position. An item id of -1 or
     * an unknown group goes to the superclass, and every handled group returns true. Groups 11 to
     * 19 act on the cache and player: download and play, download, cancel a download, play, pause,
     * stop, reset the cached size, and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if(listIndex != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 map to request types 1, 2 and 3. When write-settings access is
                // missing, it is requested first and the action resumes from onActivityResult.
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.setTrackAs(1, listIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.setTrackAs(2, listIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.setTrackAs(3, listIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                // Shares the row's label from buildTrackLabel as plain text. A missing playlist or
                // item shows an error toast and no share sheet.
                case 4:
                    if(this.shareAllowed) {
                        int error;
                        Intent shareIntent = null;
                        String trackName;
                        if(this.playlist != null) {
                            audioItem = this.playlist.getItem(listIndex);
                            if(audioItem != null) {
                                trackName = this.buildTrackLabel(audioItem);
                                if(trackName.length() == 0) {
                                    trackName = this.getString(R.string.listening_to,
                                            StationNames.getName(this, this.selectedIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, error, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            error = R.string.error_no_playlist;
                            Toast.makeText(this, error, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Parks the item and shows progress dialog 3. onPrepareDialog for id 3 then starts
                // the metadata fetch from pendingItem.
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if(audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live item and then plays it. The play request is a
                // PendingIntent for AudioService that carries the track index, the playlist id,
                // the manager action prefix, the title and a second PendingIntent that reloads
                // Radio257546_playlist.json. Each PendingIntent gets a fresh IdGenerator request
                // code so the two do not match or replace each other.
                case 11:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent svcIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", listIndex);
                            svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                            if(playlist != null) {
                                svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
                            }

                            svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257546_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                            }

                            Intent managerIntent = Radio257546_PlaylistManager.createLoadIntent(this, "Radio257546_playlist.json");
                            svcIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                            // The null branch below shows an error toast instead of starting a
                            // download.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, svcIntent, 0);
                            if(pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // starts the service.
                                if(this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Download only. It uses the same item checks as group 11, but sets AUTOPLAY false
                // and sends no play request.
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if(this.cacheService != null) {
                                this.cacheService.downloadDefault(audioItem.uri);
                            } else {
                                intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row, just as a tap does.
                case 14:
                case 15:
                    this.playTrackAt(listIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist; on any other row they do nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // If the row is the service's current one, playback stops directly. The cached
                // size is reset to 0 whenever the cache service is bound, and the list redraws
                // when either happened.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(listIndex);
                        if(isPlaying) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if(this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(listIndex), 0);
                            }

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(listIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service or, when it is not
                // bound, with a DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if(audioItem != null) {
                            Intent intent;
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the radio controls into the music_controls stub, wires play, pause and stop, and
     * sets up the list. It restores the track-info and refresh state from a saved bundle and reads
     * the auto-play track from the launch intent. Then it starts a playlist load, builds the
     * playlist from resources, or, when the manager is already busy, waits for its broadcast. Last
     * it sets the volume stream, loads an ad and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257546_activity_title);
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            controls.setInflatedId(-1);
            if(controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list layout must contain a recycler view; the calls below dereference it without a
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Records that a metadata fetch was in flight when the state was saved. That, or a showing
        // dialog, switches the load below to a zero age limit.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restores a spinner request that onCreateOptionsMenu will replay once the refresh
            // item exists.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;
        // When the manager is idle, expandable resources start a load of the saved JSON, and a
        // PLAYLIST_NOT_LOADED answer then leads to expansion. Otherwise the playlist is built
        // right away from the four resource arrays and shown by refreshList.
        if(!Radio257546_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257546_track_types, R.array.Radio257546_track_files);
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // One day is 86400000 ms. The limit is 0 when the track-info dialog was showing or
                // its fetch was in flight.
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257546/radio_playlist_1585";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257546_track_files, R.array.Radio257546_track_titles, R.array.Radio257546_track_descriptions, R.array.Radio257546_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // The manager is busy and its answer will arrive by broadcast. On a fresh start the
            // flags are computed again; after recreation the restored values stand. A running
            // expansion gets its spinner back.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257546_track_types, R.array.Radio257546_track_files);
            }

            if(Radio257546_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor use the theme's own primary color. onToolbarSwatchReady may
        // later supply another one.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info view, inflated once into trackInfoView for onPrepareDialog and
     * scroll saving. Closing it with OK or by cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it stops the running fetch and removes the dialog,
     * so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        Radio257546.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio257546.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio257546.this.loadTask != null) {
                            Radio257546.this.loadTask.cancel(true);
                            Radio257546.this.loadTask = null;
                            Radio257546.this.pendingItem = null;
                            Radio257546.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned as an always-visible action with a share icon only when shareActionVisible
     * is set; otherwise it is removed. Refresh stays only when needRefreshAction is set, and its
     * item is remembered so a deferred spinner request can now be shown. When refresh is removed,
     * the remembered item is cleared so later spinner requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if(this.shareActionVisible) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            item = menu.findItem(R.id.refresh);
            this.refreshMenuItem = item;
            if(this.refreshInProgress) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task and drops the service reference. Unbinding has already
     * happened in onStop when a bind had completed.
     */
    @Override
    public void onDestroy() {
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and then re-expands from resources. The repeat items act
     * only with a playlist. Share builds text from the service's now-playing text, appending the
     * stream URI for remote items, or else from the playlist's current item, and last from the
     * station name. Items not marked handled, the shuffle items among them, still reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.RepeatMode currentMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    currentMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(currentMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    currentMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(currentMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    currentMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(currentMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String trackName = "";
                AudioItem audioItem;
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track text is not shared as a title, so sharing with nothing playing
                    // falls through to the station name.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackName = this.getString(R.string.listening_to, nowPlaying);
                    }

                    audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(trackName.length() > 0) {
                            trackName = trackName + " ";
                        }

                        trackName = trackName + audioItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioItem = this.playlist.getCurrentItem();
                    trackName = this.buildTrackLabel(audioItem);
                }

                if(trackName.length() == 0) {
                    trackName = this.getString(R.string.listening_to,
                            StationNames.getName(this, this.selectedIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing. For 2 it fills five sections from the trackInfo fields. For 3 it
     * starts the background fetch for pendingItem: live streams use StreamInfoTask unless the same
     * stream failed before, assets pass their file descriptor to AssetTrackInfoTask, and other
     * items use RemoteTrackInfoTask. Every result comes back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View heading;
        View line;
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle :
                            this.getString(R.string.track_has_no_title));
                }

                // Artist, album, year, the stream statistics and the description each follow the
                // same pattern below: the heading, divider and text are shown with the value when
                // it is non-empty, and all three are hidden otherwise.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so that it runs after layout, when the
                        // description's height is known, and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257546.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A null pendingItem closes the progress dialog through a posted removeDialog, so no
            // fetch starts.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isDifferentFromLast(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public final void onTrackInfo(StreamMetadata metadata) {
                                // Empty metadata marks this stream as failed, so reopening its
                                // info skips the fetch.
                                if(metadata == StreamMetadata.empty()) {
                                    Radio257546.this.lastFailedStreamUri = item.uri;
                                }

                                Radio257546.this.showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.loadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that already failed goes straight to the info dialog with empty
                        // metadata.
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(StreamMetadata metadata) {
                            Radio257546.this.showTrackInfo(item, metadata);
                        }
                    };
                    if(item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.loadTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An example: folder "x" and file "y.mp3" give "x/y.mp3". A null or
                            // empty folder leaves just "y.mp3", as does a playlist not loaded yet.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd works only on an uncompressed asset. A compressed or missing
                            // file throws IOException, and the catch shows the dialog with just
                            // the item title.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio257546.this.removeDialog(3);
                                        Radio257546.this.trackInfoTitle = item.title;
                                        Radio257546.this.trackInfoDescription = "";
                                        Radio257546.this.trackInfoAlbum = "";
                                        Radio257546.this.trackInfoArtist = "";
                                        Radio257546.this.trackInfoYear = "";
                                        Radio257546.this.trackInfoShoutcast = "";
                                        Radio257546.this.trackInfoScrollY = 0;
                                        Radio257546.this.showingTrackInfo = true;
                                        Radio257546.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.loadTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio257546.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the setTrackAs request types. A grant (first result 0) runs
     * setAsRingtone with the parked index and type 1, 2 or 4. A denial, or an empty result when
     * the request was interrupted, does nothing. The parked values are cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands it again, and SAVED reloads it with a one-day age
     * limit. Any other status leaves the playlist alone. The ad refresh happens only on this
     * expandable path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257546_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is saved only while the info dialog
     * is showing, so in other cases onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if(this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService once per start with a START action and registers local receivers for
     * player state, ringtone results and playlist manager results. Each receiver is created only
     * when its field is null, and onStop nulls it, so each registration has a matching
     * unregistration. updateNowPlayingUi then uses any audioService reference left from an earlier
     * bind; on a first start there is none, and the UI waits for onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters all three receivers. Cached views are dropped so they
     * are looked up again, and the spinner state is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistIsExpandable && !Radio257546_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // With trackTitleView null, the next updateNowPlayingUi reads the title from the service
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A primary color other than -1 becomes the background of the controls layout. The dark color
     * goes to applyThemeColor, where -1 means the theme's own primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if(primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {
        Radio257546 activity;

        /**
         * Walks the playlist items on a worker thread and stops early once cancelled. A flagged
         * cached item loses its flag when its file is gone. A DOWNLOADED item is flagged when its
         * file exists, and reset to NONE otherwise. With a service, QUEUED items are downloaded
         * while online, PLAYING or STREAMING on rows that are not current become STOPPED, and the
         * current row gets STREAMING, PLAYING or PAUSED. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean itemChanged = false;
            int size;
            int i;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean isOnline = NetworkState.isConnected();
                AudioItem currentItem;
                if(this.activity.audioService != null) {
                    boolean isPlayerItem = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for its
                    // current item and matches no row, so no row is treated as current.
                    currentItem = isPlayerItem ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = this.activity.playlist.size();

                    for(i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(this.activity.cacheService.isCached(path)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(path);
                                boolean exists;
                                if(cacheItem.flagged) {
                                    exists = false;
                                    // The file check only runs while storage is mounted. Otherwise
                                    // a kept item always loses its flag.
                                    if(storageMounted && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                                        exists = true;
                                    }

                                    if(!exists) {
                                        this.activity.cacheService.setItemFlag(path, false);
                                        itemChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(storageMounted && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                                        exists = true;
                                    }

                                    if(exists) {
                                        this.activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }

                                // The state is read from the cacheItem fetched before the flag
                                // changes above, so these checks see the state as it was at the
                                // start of this item.
                                CacheItem.CacheState state = cacheItem.state;
                                if(isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayerItem || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // This check runs even for items that are not cached, so the current
                            // row always reflects the player's state.
                            if(isPlayerItem && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    itemChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    size = this.activity.playlist.size();

                    for(i = 0; i < size && !this.isCancelled(); ++i) {
                        currentItem = this.activity.playlist.getItem(i);
                        if(currentItem != null) {
                            String itemUrl = currentItem.uri;
                            if(this.activity.cacheService.isCached(itemUrl)) {
                                CacheItem item = this.activity.cacheService.getItem(itemUrl);
                                boolean isPresent;
                                if(item.flagged) {
                                    isPresent = false;
                                    if(storageMounted && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(item.fileName))).exists()) {
                                        isPresent = true;
                                    }

                                    if(!isPresent) {
                                        this.activity.cacheService.setItemFlag(itemUrl, false);
                                        itemChanged = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    isPresent = false;
                                    if(storageMounted && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(item.fileName))).exists()) {
                                        isPresent = true;
                                    }

                                    if(isPresent) {
                                        this.activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a state changed and the task was not cancelled in the
         * meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean itemChanged = ((Boolean) result).booleanValue();
            if(!this.isCancelled() && itemChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both branches take
     * no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Receives the results of the manager's load, save and expand work. LOADED and EXPANDED both
     * take the manager's current playlist, reset repeat to OFF and apply the effective shuffle
     * mode, then reconcile it with the service's playlist before refreshing the list. NOT_LOADED
     * starts an expansion, SAVED is ignored, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldSync;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            Playlist newList;
            if("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list
                // afterwards only if it had none or held the old version of this one.
                shouldSync = Radio257546.this.audioService != null && (Radio257546.this.audioService.getPlaylist() == null || Radio257546.this.audioService.getPlaylist().isSameAs(Radio257546.this.playlist));
                currentRepeatMode = Playlist.RepeatMode.OFF;
                currentShuffleMode = Radio257546.this.getPlaylistMode();
                newList = Radio257546_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    Radio257546.this.playlist = newList;
                    Radio257546.this.playlist.repeatMode = currentRepeatMode;
                    Radio257546.this.playlist.shuffleMode = currentShuffleMode;
                    // When the service's list neither matches nor is the same playlist, the block
                    // exits and the service is left alone. For another version of the same
                    // playlist, the current index is carried over, looked up by item and then by
                    // URI when the old index does not point at the service's current item.
                    // Example: if the service's current item sits at 3 but the new list has it at
                    // 5, the new list becomes current at 5.
                    syncService: {
                        if(Radio257546.this.audioService != null && Radio257546.this.playlist != null) {
                            Playlist servicePlaylist = Radio257546.this.audioService.getPlaylist();
                            if(servicePlaylist != null) {
                                Playlist.ensureInitialized();
                                if(!servicePlaylist.matches(Radio257546.this.playlist)) {
                                    if(!servicePlaylist.isSameAs(Radio257546.this.playlist)) {
                                        break syncService;
                                    }

                                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                                    if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), Radio257546.this.audioService.getCurrentItem())) {
                                        AudioItem audioItem = Radio257546.this.audioService.getCurrentItem();
                                        if(audioItem != null) {
                                            currentTrackIndex = Radio257546.this.playlist.indexOf(audioItem);
                                            if(currentTrackIndex == -1) {
                                                currentTrackIndex = Radio257546.this.playlist.indexOfUri(audioItem.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }

                                    // An item not found in the new list gives -1, which fails this
                                    // check, so the new list keeps its own current index.
                                    if(Radio257546.this.playlist.isValidIndex(currentTrackIndex)) {
                                        Radio257546.this.playlist.setCurrentIndex(currentTrackIndex);
                                    }
                                }

                                // The playback state is copied so the new list reports the same
                                // playing, paused or stopped state as the player.
                                Radio257546.this.playlist.playbackState = Radio257546.this.audioService.getPlaybackState();
                            }

                            Radio257546.this.audioService.setPlaylist(Radio257546.this.playlist);
                            Radio257546.this.audioService.playerType = 3;
                        }
                    }

                    Radio257546.this.refreshList();
                    // Saves right after a load. The expansion path relies on SAVE_AFTER_EXPANDING
                    // instead.
                    Radio257546.this.savePlaylist();
                    if(shouldSync) {
                        Radio257546.this.audioService.setPlaylist(Radio257546.this.playlist);
                        Radio257546.this.audioService.playerType = 3;
                    }

                    Radio257546.this.updateNowPlayingUi();
                    // The same blink rule as in onServiceConnected, applied now that
                    // isPlayingPlaylist sees the new list.
                    if(Radio257546.this.audioService != null && Radio257546.this.isPlayingPlaylist() && Radio257546.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio257546.this.blinkTimer != null) {
                        Radio257546.this.blinkTimer.start();
                    }
                }
            } else if("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257546.this.expandPlaylist();
            } else if("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same reconciliation as for LOADED, without the save or UI refresh. The
                // spinner is stopped even when the manager returned no playlist.
                shouldSync = Radio257546.this.audioService != null && (Radio257546.this.audioService.getPlaylist() == null || Radio257546.this.audioService.getPlaylist().isSameAs(Radio257546.this.playlist));
                currentRepeatMode = Playlist.RepeatMode.OFF;
                currentShuffleMode = Radio257546.this.getPlaylistMode();
                newList = Radio257546_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    Radio257546.this.playlist = newList;
                    Radio257546.this.playlist.repeatMode = currentRepeatMode;
                    Radio257546.this.playlist.shuffleMode = currentShuffleMode;
                    syncService: {
                        if(Radio257546.this.audioService != null && Radio257546.this.playlist != null) {
                            Playlist servicePlaylist = Radio257546.this.audioService.getPlaylist();
                            if(servicePlaylist != null) {
                                Playlist.ensureInitialized();
                                if(!servicePlaylist.matches(Radio257546.this.playlist)) {
                                    if(!servicePlaylist.isSameAs(Radio257546.this.playlist)) {
                                        break syncService;
                                    }

                                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                                    if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), Radio257546.this.audioService.getCurrentItem())) {
                                        AudioItem audioItem = Radio257546.this.audioService.getCurrentItem();
                                        if(audioItem != null) {
                                            currentTrackIndex = Radio257546.this.playlist.indexOf(audioItem);
                                            if(currentTrackIndex == -1) {
                                                currentTrackIndex = Radio257546.this.playlist.indexOfUri(audioItem.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }

                                    if(Radio257546.this.playlist.isValidIndex(currentTrackIndex)) {
                                        Radio257546.this.playlist.setCurrentIndex(currentTrackIndex);
                                    }
                                }

                                Radio257546.this.playlist.playbackState = Radio257546.this.audioService.getPlaybackState();
                            }

                            Radio257546.this.audioService.setPlaylist(Radio257546.this.playlist);
                            Radio257546.this.audioService.playerType = 3;
                        }
                    }

                    Radio257546.this.refreshList();
                    if(shouldSync) {
                        Radio257546.this.audioService.setPlaylist(Radio257546.this.playlist);
                        Radio257546.this.audioService.playerType = 3;
                    }
                }

                Radio257546.this.stopRefreshProgress();
            } else {
                if(!"com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
                    if("com.welletec.biblia.nvi.emportugues.Radio257546.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        // PlaylistStatus.valueOf throws on a status name that is not one of its
                        // constants.
                        String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                        if(statusName != null) {
                            switch (PlaylistStatus.valueOf(statusName)) {
                                case ERROR_EXPANDING:
                                    Radio257546.this.stopRefreshProgress();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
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
     * Acts on player broadcasts only while the service plays this screen's playlist. STATE_CHANGED
     * drives the buttons, blinking and title: Stopped resets the seek bar and time and clears a
     * real title, Preparing shows the now-playing text, Playing restarts progress updates, and
     * Paused blinks the time. POSITION_CHANGED updates the time, NOW_PLAYING_TEXT_CHANGED the
     * title, and ERROR puts its message in the title. TRACK_CHANGED takes no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if(!Radio257546.this.isPlayingPlaylist()) {
                return;
            }

            if("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws on a missing or unknown STATE extra.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Stopped:
                        if(Radio257546.this.seekBar == null) {
                            Radio257546.this.seekBar = (SeekBar) Radio257546.this.findViewById(R.id.seekbar);
                        }

                        if(Radio257546.this.seekBar != null) {
                            Radio257546.this.seekBar.setProgress(0);
                        }

                        Radio257546.this.setTimeText("0:00");
                        Radio257546.this.updatePlayPauseButtons(false);
                        if(Radio257546.this.blinkTimer != null && Radio257546.this.timeCurrentView != null) {
                            Radio257546.this.blinkTimer.stop();
                            Radio257546.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title on stop unless it already shows the no_track text.
                        if(Radio257546.this.statusText != null
                                && !Radio257546.this.statusText.equals(Radio257546.this.getString(R.string.no_track))) {
                            Radio257546.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(Radio257546.this.audioService != null) {
                            Radio257546.this.setTrackTitle(Radio257546.this.audioService.getNowPlayingText());
                        }

                        Radio257546.this.updatePlayPauseButtons(true);
                        if(Radio257546.this.blinkTimer != null && Radio257546.this.timeCurrentView != null) {
                            Radio257546.this.blinkTimer.stop();
                            Radio257546.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio257546.this.seekBar != null) {
                            Radio257546.this.seekBar.setProgress(0);
                        }

                        Radio257546.this.setTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlayingUi restarts the one-second progress loop while playing,
                        // which a pause or stop had ended.
                        Radio257546.this.updateNowPlayingUi();
                        Radio257546.this.updatePlayPauseButtons(true);
                        if(Radio257546.this.blinkTimer != null && Radio257546.this.timeCurrentView != null) {
                            Radio257546.this.blinkTimer.stop();
                            Radio257546.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio257546.this.updatePlayPauseButtons(false);
                        if(Radio257546.this.blinkTimer != null) {
                            Radio257546.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = Radio257546.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio257546.this.seekBar != null) {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    Radio257546.this.seekBar.setProgress(position);
                    Radio257546.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    Radio257546.this.setTimeText(TimeFormatter.format(position));
                }
            } else if("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while stopped blanks
                // the title when it currently shows anything other than no_track, so a stopped
                // player does not bring an old title back.
                if(status != null && status.length() != 0) {
                    if(Radio257546.this.audioService != null && Radio257546.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio257546.this.statusText != null
                            && !Radio257546.this.statusText.equals(Radio257546.this.getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = Radio257546.this.getString(R.string.no_track);
                }

                Radio257546.this.setTrackTitle(status);
            } else if(!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                    status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                    if(status != null) {
                        Radio257546.this.setTrackTitle(status);
                    }
                }
            }

        }
    }
}
