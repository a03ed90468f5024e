/*
 * Shows a radio playlist in a RecyclerView with playback controls, plays it through a bound
 * AudioService, and offers per-track ringtone, share, info and cache actions.
 * Radio257550_PlaylistManager loads the playlist from a saved JSON file or expands it from
 * resource arrays, and it answers through local broadcasts that PlaylistManagerReceiver handles;
 * AudioService reports state, title and position the same way to AudioServiceReceiver. onCreate
 * builds the views and starts the playlist work, onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters. Shared fields such as playlist,
 * audioService and the pending request pairs are read and reset across these callbacks.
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
 * The activity is the click listener for the control buttons and also the adapter's item-click and
 * context-menu listener, so track rows report back through onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio257550 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialLaunch = true;
    /**
     * Created in onCreate. onStart and onStop register and unregister the three receivers with it,
     * so it must exist before onStart runs, and the activity lifecycle ensures that order.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, so a repeated onStart does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The playlist this screen shows. It can be a different object from the audio service's
     * playlist; isPlaybackForPlaylist compares the two with isSameAs, and onServiceConnected swaps
     * in the service's object when they are the same.
     */
    private Playlist playlist;
    /**
     * True when the playlist can be rebuilt from resources; onCreateOptionsMenu keeps the refresh
     * item only then. It is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation once it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Result of Playlist.isExpandable. It decides whether onCreate loads the saved file or builds
     * the list directly, and it makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    // Set when playback should start at the first track once the playlist and the service are ready.
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected and refreshTrackList first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    // Track list (a RecyclerView)
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu
     * drops that item.
     */
    private MenuItem refreshMenuItem;
    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Starts at -1; the share fallbacks pass it to StationNames.getName.
     */
    int stationIndex = -1;
    private Toast toast = null;
    /**
     * Color for the control icons and the title and time texts, set by applyToolbarColor; this
     * default stays when no toolbar theme resolves.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintedIconColor = 0xDFFFFFFF;
    /**
     * This field and pendingItemId hold a ringtone request while a rationale dialog, the system
     * settings screen or the permission prompt is open, because those answer later through
     * callbacks. -1 in either field means nothing is pending, and the callbacks reset both once
     * the request ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    // Cache
    private PlaylistCacheTask trackInfoTask;
    private CacheListener statusNotifier;
    // Track info
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the info
     * dialog only while it is true, and it is saved across rotation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState reads it, a posted scrollTo in
     * onPrepareDialog applies it again, and showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The texts for the info dialog's sections. onPrepareDialog hides a section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog for id 3 reads it, and showTrackInfo clears it.
     */
    AudioItem pendingInfoItem;
    /**
     * Task fetching info for pendingInfoItem. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears the reference when a result arrives.
     */
    TrackInfoTask activeInfoTask;
    /**
     * differsFromLastBadHtml compares stream addresses against this value, and a live stream with
     * this address gets no metadata request. It is saved to and restored from the instance state.
     */
    volatile String lastFailedStreamUri;
    // Audio service
    private AudioService audioService;
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true only when the connection arrives. serviceBinding marks a bind that
     * is already requested, so onStart does not bind a second time while one is under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on; they all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Last title passed to setTrackTitle, kept for rotation and compared with the no_track string
     * when playback stops.
     */
    private String statusText;
    /**
     * Next visibility the blinker applies to the time display.
     */
    private boolean blinkVisible = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it from task callbacks touch the views on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read once in onCreate; -1 when the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * Receives the AudioService binding that onStart or playTrackAt requests. On connect it
     * reconciles this screen's playlist with the service's playlist and then carries out any
     * pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be this app's ServiceBinder. The service comes from its
            // serviceRef, and a null result leaves audioService null, which skips the playlist
            // block below.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // This updates the controls only when the service already plays this screen's
            // playlist, because syncPlaybackUi checks isPlaybackForPlaylist first.
            syncPlaybackUi();

            // A paused service is shown by a blinking time display, the same as the Paused
            // broadcast does.
            if (audioService != null && isPlaybackForPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If there is already a playlist, give it to the service and synchronize our UI
            // with the track that is currently playing.
            if (playlist != null && audioService != null) {
                // If the service already has a playlist, use the service's
                // current playing track.
                Playlist curPlaylist = audioService.getPlaylist();
                // Three cases. If the service has a non-empty playlist that isSameAs ours, we
                // adopt its object. If it has a non-empty but different playlist, both branches
                // are skipped and it keeps its own. If it has none or an empty one, the else
                // branch hands ours over.
                if (curPlaylist != null && curPlaylist.size() != 0) {
                    if (playlist.isSameAs(curPlaylist)) {
                        // With the service's object adopted, index and state changes made by the
                        // service show up directly in this screen and its adapter.
                        playlist = curPlaylist;
                        // As in playTrackAt and the pause and stop menu actions, the service gets
                        // player type 3 with autoplay off before this screen relies on it.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                }
                // Otherwise tell the service to play this playlist, starting at the current item
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If autoplay was requested for a particular track, start playback for that track.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                // Otherwise if autoplay is pending, then start playing as soon as the audio
                // service is ready.
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it sets the cache's current data file and loads
     * this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257550_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            statusNotifier = null;
        }
    };
    /**
     * Each run flips the time display between visible and invisible, so repeated runs make it
     * blink while playback is paused. The Preparing, Stopped and Playing broadcasts stop it and
     * leave the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Trace: with blinkVisible false the view turns invisible and the flag becomes
                // true, so the next run shows it again; one full blink takes two runs.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Each run copies the service position into the seek bar and the time text, or only into the
     * time text when there is no seek bar. It reposts itself one second later while the service is
     * playing, so the loop ends by itself once playback stops or pauses. syncPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // If we have a seek bar, update that
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Update the progress every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                // Otherwise update the current time display directly
                else {
                    // Without a seek bar the repost goes through currentTimeView, which
                    // setCurrentTimeText has just looked up if it was missing.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    // Update the progress every second
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Dispatches
    // ---------------------------------------------------------------------------------------------

    // whichRingtone is the request type: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void setItemAsSound(int whichRingtone, int indexOfItem) {
        // Sets a track as ringtone, notification or alarm sound once the storage write permission
        // is granted. The request is stored first because, when the permission is missing, the
        // answer arrives later in onRequestPermissionsResult, which reads pendingItemId. The
        // request code sent there is whichRingtone itself: a request of 2 asks with code 2, and a
        // grant then calls startSetRingtoneService with TYPE_NOTIFICATION.
        pendingRingtoneType = whichRingtone;
        pendingItemId = indexOfItem;

        // Without the permission this method only opens a dialog or a permission request and
        // returns; the actual work then happens in those callbacks.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The WRITE_EXTERNAL_STORAGE permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user
                // denied the request previously, but didn't check the "Don't ask again" checkbox.
                showRationaleDialog(getString(R.string.file_save_permission_request),
                    // onClickListener
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // which names the button pressed. Negative or any other value drops
                            // the pending request; positive asks the system for the permission
                            // with the stored type as the request code.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission again.
                                    ActivityCompat.requestPermissions(Radio257550.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    // onCancelListener
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            }
            else {
                // The WRITE_EXTERNAL_STORAGE permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichRingtone);
            }
        }
        else {
            // The permission is already there, so we can add the file to the requested store.
            switch (whichRingtone) {
                // The request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and
                // alarm types; any other value does nothing.
                case 1:
                    startSetRingtoneService(indexOfItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(indexOfItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(indexOfItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request ends here, so the pending pair goes back to -1 even when the type was
            // unknown.
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist file and expander
    // ---------------------------------------------------------------------------------------------

    private void loadPlaylistFromFile(long maxAgeMs) {
        // Asks the playlist manager service to load the saved playlist file with the given maximum
        // age; onCreate passes one day, or 0 while it restores track info. The answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes this
        // screen expand the playlist from resources instead.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.action.LOAD",
                null, this, Radio257550_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257550_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------------------------------------

    private void applyToolbarColor(int color) {
        // A color of -1 means no explicit color. The icon color then comes from the toolbar
        // theme's primary color, and if that theme attribute does not resolve, iconColor keeps its
        // previous value. The resolved color then tints the play, pause and stop icons and colors
        // the title and time texts, each only if its view exists in the inflated controls.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        // tintedIconColor starts as iconColor and is replaced by the theme's secondary color for
        // it when a toolbar theme exists.
        tintedIconColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedIconColor = ThemeUtils.getSecondaryColor
                (ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for one item: its title, then any album, artist and year in
     * parentheses joined by commas, then the address for remote items. For title Song, album A, no
     * artist, year 1999 and remote uri U, the result is Song (A, 1999) U. An item without a title
     * uses its uri alone, and a null item gives empty info; the info is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String info = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Empty strings count as missing, so only fields with text reach the parentheses.
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Include the track title
                info = item.title;

                // Then add the album, artist, and year
                if (haveAlbum || haveArtist || haveYear) {
                    // The parentheses appear only when at least one field exists. The first field
                    // present is written without a comma, and each later one is preceded by a
                    // comma and a space.
                    info += " (";
                    if (haveAlbum) {
                        info += album;
                        if (haveArtist) {
                            info += ", " + artist;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        info += artist;
                        if (haveYear) {
                            info += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        info += year;
                    }
                    info += ")";
                }

                // Append the item's address if it is meant to be shared
                if (item.isRemote()) {
                    // The title check above guarantees that info is not empty here, so the space
                    // before the address is always added.
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                info = item.uri;
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Checks, in order, that external storage is mounted, that the position names an item, that
     * the item is not a live stream, and that a ringtone request comes from a device with
     * telephony; each failure shows a long toast and returns. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. whichRingtone here is
     * the RingtoneManager type, not the 1 to 3 request code used by setItemAsSound.
     */
    private void startSetRingtoneService(int position, int whichRingtone) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(whichRingtone)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An invalid position leaves item null, which leads to the could-not-get-item toast
            // rather than an exception.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(whichRingtone)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type is refused.
                if (! hasTelephony() && whichRingtone == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setRingtoneIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
                        whichRingtone);
                startService(setRingtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then sets it and the time text to zero;
     * the Stopped state uses this.
     */
    private void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * This one preferences file holds the shuffle and repeat modes that setShuffleMode and
     * setRepeatMode save. It is separate from the per-activity preferences that hold the list
     * position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when playing is true and the
     * service plays this screen's playlist, and play otherwise. A service busy with another
     * playlist therefore leaves this screen showing play even while audio runs.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean weCurrentlyPlaying = playing && isPlaybackForPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (weCurrentlyPlaying) {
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
            if (weCurrentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is known and its playlist isSameAs this screen's playlist.
     * Receivers and controls use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlaybackForPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Copies the service's state to the controls when it plays this playlist, and does nothing
     * otherwise. With a track, it sets the time from the position (0:00 when the position is -1)
     * and, while playing, starts progressUpdater after one second. Without a track it shows 0:00.
     * The buttons then follow isPlaying.
     */
    void syncPlaybackUi() {
        if (audioService != null && isPlaybackForPlaylist()) {
            // Show the current track and time if the service has a track, and the
            // playing or paused state.
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                // The title is written only when the cached title view is null, which is true on
                // first use and after playTrackAt or onStop clear it. At other times the
                // NOW_PLAYING_TEXT_CHANGED broadcast sets the title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so callers must
     * pass TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION and not the 1 to 3 request codes.
     */
    private String ringtoneTypeName(int which) {
        int nameRes;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE: nameRes = R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: nameRes = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameRes = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
        }
        return getString(nameRes);
    }

    /**
     * If the refresh item exists, its action view becomes the indeterminate progress layout. If
     * the menu is not built yet, startProgressWhenReady is set so that onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        boolean setStartProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            setStartProgress = false;
        }
        startProgressWhenReady = setStartProgress;
    }

    /**
     * Clears the progress view and also the deferred flag, so a menu built afterwards does not
     * start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep the
     * title across rotation and onCreate can restore it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Looks up the time view on first use and caches it; does nothing if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which can be
     * different objects, then stores its name under PLAYLIST_MODE, where currentShuffleMode looks
     * first. The toast appears only when a message is given, so menu selections pass null and stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeChangeText) {
        // Update current playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // Remember the mode in the settings.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor spe = settings.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                spe.commit();
            }
        }

        if (modeChangeText != null && modeChangeText.length() > 0) {
            showToast(modeChangeText);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, then stores its name
     * under REPEAT_MODE. As with shuffle, a null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String repeatChangeText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Remember the mode in the settings.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor spe = settings.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", newMode.name());
                spe.commit();
            }
        }

        if (repeatChangeText != null && repeatChangeText.length() > 0) {
            showToast(repeatChangeText);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // Reuse a single toast so that messages replace each other
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Cancelling the dialog without a button goes to the separate cancel listener.
     */
    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Used when Settings.System.canWrite is false. It stores the request, explains the need, and
     * on OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings again and, if the permission is granted,
     * continues with setItemAsSound, which may still ask for the storage permission.
     */
    private void requestWriteSettingsPermission(final int whichRingtone, int position) {
        pendingRingtoneType = whichRingtone;
        pendingItemId = position;

        showRationaleDialog(getString(R.string.write_settings_permission_request),
            // onClickListener
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Ask the user to allow changing the system settings.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's entry.
                            intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            // onCancelListener
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg0) {
                    pendingRingtoneType = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist manipulation
    // ---------------------------------------------------------------------------------------------

    private void playTrackAt(int trackIndex) {
        // Moves the playlist to trackIndex. When the adapter has an item there and the service is
        // known, it hands the playlist to the service and starts the play action with that index.
        // trackList must already exist, so this runs only after onCreate. If the service is not
        // bound yet, the same play intent is used to bind and onServiceConnected syncs the UI;
        // otherwise the UI is synced at once.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Make sure the service uses the current playlist and state
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex); // an index into the current playlist
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi write the new track's title.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Track list state
    // ---------------------------------------------------------------------------------------------

    private void expandPlaylistFromResources() {
        // Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
        // built from the id, source, modes and owner, without withResources, goes into the
        // manager's static slot, and the track arrays travel as intent extras.
        // SAVE_AFTER_EXPANDING makes the manager write the JSON file too. The result arrives as a
        // PLAYLIST_EXPANDED broadcast, which stops the refresh animation started here.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257550_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257550/radio_playlist_1589";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from currentShuffleMode, and repeat is OFF for every rebuilt list.
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257550_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257550_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257550_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257550_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257550_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257550_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time, and scrolls
     * back to the saved position. When both a playlist and a service exist it also settles a
     * pending autoplay. Playback starts only if the service is stopped, or paused on a different
     * playlist, so a running or paused session of this playlist is not restarted.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        RecyclerView.Adapter adapterBase = trackList.getAdapter();
        if (adapterBase == null) {
            // The adapter gets this activity as its context, item-click listener and context-menu
            // listener.
            adapterBase = new PlaylistAdapter(this, this, this, playlist,
                                              R.layout.audio_list_row_radio257550);
            trackList.setAdapter(adapterBase);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                // Give the adapter the new playlist to display
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! samePlaylist))) {
                    // Not playing and not paused or paused but different
                    playTrackAt(autoPlayTrackIndex);
                }
                // The launch index is used once, whether or not playback started.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                // We are supposed to start auto playback. Either we're not playing anything, or
                // we are paused but need to start playing.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! samePlaylist))) {
                    // Not playing and not paused or paused but different
                    playTrackAt(0);
                }
            }
            // Both autoplay requests end here, even when nothing was started.
            autoPlayPending = false;
        }
    }

    /**
     * Sources in order: the saved PLAYLIST_MODE name, then this screen's playlist, then the
     * service, then SEQUENTIAL. valueOf throws IllegalArgumentException for a saved name that is
     * not a ShuffleMode constant and never returns null, so the fallbacks apply only when nothing
     * is saved.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Scrolls to the index that saveListPosition stored, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, as with an empty
     * list. When a playlist exists it also stores its playback state and current index. onPause
     * and the refresh action call this, so the position survives leaving the screen and a rebuilt
     * list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Completion callback for the info tasks, also called directly when no lookup is needed. It
     * clears the task references at once, then posts the dialog work to the main-thread handler:
     * it removes the progress dialog (id 3), fills the fields, and shows the info dialog (id 2).
     * With metadata, the song title follows the item title after a blank line, and status,
     * listener counts and bitrate go into the SHOUTcast section. With null or empty metadata, only
     * the title and description are set.
     */
    void showTrackInfo(final AudioItem info, final StreamMetadata metadata) {
        activeInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run () {
                    removeDialog(3);

                    String lineFeed = System.getProperty("line.separator");

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = info.title + lineFeed + lineFeed + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = info.title;
                        }

                        // Any non-zero status counts as online.
                        String statusText = getString((metadata.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);

                        String currentListenersText = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);

                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);

                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);

                        String bitRateText = getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        trackInfoShoutcast = statusText + lineFeed + currentListenersText + lineFeed +
                                peakListenersText + lineFeed + maxListenersText +
                                lineFeed + bitRateText;
                    }
                    else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty strings, which makes onPrepareDialog
                    // hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(info.uri);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist events
    // ---------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored. Any other position goes to playTrackAt, which checks the
        // adapter for an item there.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the row position in the item id, and
     * onContextItemSelected reads both back: 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. Nothing is added for an invalid position, and the info entry needs an
     * item at that position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist misc
    // ---------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // Save the currently displayed playlist to a file.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.action.SAVE",
                null, this, Radio257550_PlaylistManager.class);
        // The playlist goes into the manager's static slot before the SAVE intent is sent, so the
        // manager has it when it handles the intent.
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257550_playlist.json");
        Radio257550_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // ---------------------------------------------------------------------------------------------
    // AndromoActivity-derived class routines
    // ---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257550_activity_title);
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
        // Delegates to the shared checker with this activity and the material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text color always goes to
     * applyToolbarColor, where -1 means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    // ---------------------------------------------------------------------------------------------
    // Android routines
    // ---------------------------------------------------------------------------------------------

    private static boolean isExternalStorageMounted() {
        // True only for the mounted state; read-only media count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without telephony.
     */
    private boolean hasTelephony() {
        // See if this is a phone or not.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23 on; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Removes the share and refresh items when they are disabled. When refresh stays, its item is
     * kept in refreshMenuItem, and a refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track position as item id and the action as group id (see
        // onCreateItemContextMenu). An id of -1 marks an item not built that way, and it goes to
        // the superclass.
        int audioItemIndex = item.getItemId();

        if (audioItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 6 and 1 to 4 come from onCreateItemContextMenu, and 11 to 19 cover cache and
        // playback actions for the same position; any other group goes to the superclass.
        int groupId = item.getGroupId();
        // Track info loads asynchronously: showDialog(3) shows the progress dialog, and
        // onPrepareDialog starts the task for pendingInfoItem.
        if (groupId == 6) {
            // Show the track info
            if (playlist != null) {
                AudioItem info = playlist.getItem(audioItemIndex);
                if (info != null) {
                    pendingInfoItem = info;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean logEvent = false;

        switch (groupId) {
            // Two permissions are needed in turn: write-settings is checked here, and
            // setItemAsSound then checks the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSound(1, audioItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, audioItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSound(2, audioItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, audioItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSound(3, audioItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, audioItemIndex);
                    }
                }
                break;
            // Share sends the item's now-playing text as plain text; when that text is empty, the
            // station name from stationIndex is used instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem curInfo = playlist.getItem(audioItemIndex);
                        if (curInfo != null) {
                            String info = buildNowPlayingText(curInfo);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the item, then start playing it once it is in the cache.
                if (playlist != null) {
                    AudioItem curInfo = playlist.getItem(audioItemIndex);
                    if (curInfo != null && curInfo.isRemote() && ! curInfo.type.isLiveStream()) {
                        // PendingIntent.getService treats intents that differ only in their extras
                        // as equal when the request code matches. The request code is therefore
                        // what keeps one download's autoplay token from replacing another's, as
                        // long as the codes differ.
                        int requestCode = IdGenerator.next();

                        Playlist curList = playlist;
                        String title = curInfo.title;
                        // The autoplay intent names the track index, player type 3, the playlist
                        // id and the manager prefix, plus the title when there is one.
                        Intent autoPlayIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", audioItemIndex);
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (curList != null) {
                            autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                                    curList.id);
                        }
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257550_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        }

                        // Let the audio service load this playlist when it starts.
                        Intent loadPlaylistIntent = Radio257550_PlaylistManager.createLoadIntent(this,
                                "Radio257550_playlist.json");
                        autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // Start the download
                            if (audioCacheService != null) {
                                audioCacheService.download(curInfo.uri, false, true,
                                    autoPlayPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", curInfo.uri);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the item into the cache
                if (playlist != null) {
                    AudioItem curInfo = playlist.getItem(audioItemIndex);
                    if (curInfo != null && curInfo.isRemote() && ! curInfo.type.isLiveStream()) {
                        // When the cache service is unbound, the DOWNLOAD intent is built here and
                        // started after the switch by the shared startService call.
                        if (audioCacheService == null) {
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", curInfo.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        }
                        else {
                            audioCacheService.downloadDefault(curInfo.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem curInfo = playlist.getItem(audioItemIndex);
                    if (curInfo != null) {
                        audioCacheService.cancelDownload(curInfo.uri);
                    }
                }
                break;
            // Both groups play the track at the position and log the event.
            case 14:
            case 15:
                playTrackAt(audioItemIndex);
                logEvent = true;
                break;
            case 16:
                // Pause and stop act only when the position is the service's current track in this
                // playlist. The intent is started after the switch.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                }
                break;
            case 18:
                // Resets the cache entry's size to 0. A track that is playing is stopped first,
                // and the list is redrawn only if an entry was reset.
                if (audioService != null && playlist != null) {
                    boolean alreadyChangedState = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        // It is the currently playing item. Release it before resetting the cache entry.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(audioItemIndex), 0);
                        }
                        alreadyChangedState = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(audioItemIndex), 0);
                        alreadyChangedState = true;
                    }

                    if (alreadyChangedState) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Same split as group 12: a DELETE intent when the cache service is unbound,
                    // and a direct deleteItem call when it is bound.
                    AudioItem curInfo = playlist.getItem(audioItemIndex);
                    if (curInfo != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", curInfo.uri);
                        }
                        else {
                            audioCacheService.deleteItem(curInfo.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the unbound download and delete requests and the pause and stop actions leave an
        // intent for this call.
        if (intent != null) {
            startService(intent);
        }

        if (logEvent) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and canWriteSettings is checked again. If the permission is granted
     * and a request is pending, the request continues with setItemAsSound; if not, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    setItemAsSound(pendingRingtoneType, pendingItemId);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Items not handled here go to the superclass. That includes the shuffle items, which leave
     * handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText = "";
        Playlist.RepeatMode repeatMode;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // The list position is saved first because the expansion replaces the playlist, and
        // refreshTrackList scrolls back to the stored position.
        case R.id.refresh:
            // Save the current position so that we don't lose state
            saveListPosition();
            expandPlaylistFromResources();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Uses the service's now-playing text unless it is the no_track placeholder, and appends
        // the address for remote items. Without a service track, it builds the text from the
        // playlist's current item, and if all of that is empty it uses the station name. For
        // now-playing text T and remote address U, the result is listening_to(T), a space, and U.
        case R.id.share: {
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += nowPlayingItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(playItem);
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The repeat items need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For an expandable playlist, the manager's stored status decides the refresh. EXPANDED
     * re-expands from resources, SAVED reloads the file if it is at most a day (86400000 ms) old,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // See if we need to load the playlist or re-expand it
            PlaylistStatus status = Radio257550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Binds to AudioService with the START action and player type 3, unless a bind is done or
     * under way. It also registers the three receivers with the local broadcast manager and syncs
     * the controls with what the service reports now.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio receiver.
        if (audioServiceReceiver == null) {
            // The service's state, text, position, track and error broadcasts all go to one
            // receiver, which ignores them unless the service plays this playlist.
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

        // Register the ringtone-setting receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is still saving or expanding it, cancels the cache
     * task, unbinds the service and unregisters the receivers. It also drops the cached title and
     * seek views so they are looked up again, and the next syncPlaybackUi rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio257550_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache update task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Disconnect from the audio service.
        if (serviceBound) {
            unbindService(serviceConnection);
            // Both flags are cleared so that the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister audio receiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone-setting receiver.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (activeInfoTask != null) {
            activeInfoTask.cancel(true);
            activeInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves what onCreate reads back: the item whose info is still loading, the failed stream
     * address, the info dialog's texts and scroll offset, the refresh flags and the title text.
     * The scroll offset is taken from the dialog's scroll view only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save track info to display it if we are rotated.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // Each key written here is read back under the same name in onCreate.
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

    /**
     * Stores the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        // Always call the superclass method first
        super.onPause();

        // Remember the current position in the list.
        saveListPosition();

        retainingConfig = false;
	}

	@Override
	public void onResume() {
        super.onResume();
	}

    /**
     * Builds the controls and the list, restores the saved state, and starts the playlist work. If
     * the manager is idle, an expandable playlist is loaded from its file and any other is built
     * straight from the resource arrays. If the manager is busy, only the flags are set, and a
     * running expansion gets its refresh animation back. Loading results arrive later through
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257550_activity_title);

        // The controls come from a stub inflated with the radio controls layout; if inflation
        // yields no view, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View stubbed = viewStub.inflate();
            if (stubbed == null) {
                viewStub.setVisibility(View.GONE);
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

        // playTrackAt, refreshTrackList and the receivers all use trackList, so it is set before
        // any of them can run.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        AudioItem info = null;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                info = pendingInfoItem;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText); // so that it shows if we are rotated
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once both a playlist and a service exist; -1
            // when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is cleared here, so launch playback depends on the AutoPlayTrack index.
        autoPlayPending = false;

        // If the playlist manager is not already at work, load or build the playlist.
        if (! Radio257550_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable checks the track type and file arrays; an expandable list gets the
            // refresh menu action.
            playlistExpandable = Playlist.isExpandable
                (this, R.array.Radio257550_track_types, R.array.Radio257550_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless we are restoring track info.
                if (! showingTrackInfo && info == null) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
                    loadPlaylistFromFile(86400000L);
                }
                else {
                    loadPlaylistFromFile(0);
                }
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander
                        expander = new Playlist.PlaylistExpander(this);
                // A playlist that cannot be expanded is built here synchronously, with the same
                // id, source and modes that expandPlaylistFromResources uses, so it shows without
                // waiting for the manager.
                expander.id = "Radio257550/radio_playlist_1589";
                expander = expander.withResources(this, R.array.Radio257550_track_files, R.array.Radio257550_track_titles,
                        R.array.Radio257550_track_descriptions, R.array.Radio257550_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
           }
        }
        else {
            // The playlist manager is running. If it is expanding, restart the refresh progress.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed; after rotation the restored values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable
                        (this, R.array.Radio257550_track_types, R.array.Radio257550_track_files);
            }
            if (Radio257550_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the ad layout
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the starting display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the toolbar theme's color until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
 	}

    /**
     * Dispatches the control buttons. Play, pause and stop send service actions. Previous and next
     * go to the service when it plays this playlist; otherwise they only move this playlist's
     * cursor and redraw the list. The shuffle indicator toggles the mode and the repeat indicator
     * cycles it, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int viewId = view.getId();
        switch (viewId) {
            // Play first hands the current playlist to the service, then starts at its current
            // index, or at 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlaybackForPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaybackForPlaylist()) {
                    // The service is playing our playlist, so let it move on.
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The toggle follows currentShuffleMode, so a saved mode decides even before a
            // playlist exists.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the whichRingtone values from setItemAsSound. A grant for code
     * 1 sets pendingItemId as the ringtone, 2 as the notification sound and 3 as the alarm sound.
     * An empty result array means the prompt was cancelled, and nothing is set. Other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request ends here whatever the answer, including for codes the superclass
        // handled.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    // Dialog listener
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog built on a new audio_track_info view, and id 3 is the
        // indeterminate progress dialog shown while the info loads; other ids go to the
        // superclass. onPrepareDialog fills the views each time a dialog is shown.
        Dialog dialog = null;
        switch(id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Dismissing with OK or cancel clears showingTrackInfo, so the dialog
                            // is not filled again after rotation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and forgets the
                // item, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (activeInfoTask != null) {
                            activeInfoTask.cancel(true);
                            activeInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For id 2, each section (title, artist, album, year, SHOUTcast, description) shows with its
     * heading and line when its text is non-empty and is hidden otherwise; an empty title shows
     * the no-title text instead. For id 3 it starts the task that fits pendingInfoItem: stream
     * metadata for live streams, asset info for built-in assets, and remote info for other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView tv;
            String text;

            // Set up the title.
            tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                }
                else {
                    text = getString(R.string.track_has_no_title);
                }
                tv.setText(text);
            }

            // Set up the artist. If we have one, show the artist and its lines. Otherwise hide them.
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                text = trackInfoArtist;
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set up the album. If we have one, show the album and its lines. Otherwise hide them.
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                text = trackInfoAlbum;
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set up the year. If we have one, show the year and its lines. Otherwise hide them.
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                text = trackInfoYear;
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set up the SHOUTcast description. If we have one, show the heading and its lines. Otherwise hide them.
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                text = trackInfoShoutcast;
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set up the description. If we have one, show the description and its lines. Otherwise hide them.
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                text = trackInfoDescription;
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);

                    // Restore the scroll position once the text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            if (pendingInfoItem != null) {
                if (pendingInfoItem.type.isLiveStream()) {
                    // Streaming...
                    if (differsFromLastBadHtml(pendingInfoItem.uri)) {
                        final String address = pendingInfoItem.uri;
                        final AudioItem streamInfo = pendingInfoItem;
                        pendingInfoItem = streamInfo;
                        TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(streamInfo, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(cb);
                        activeInfoTask = task;
                        task.execute(address);
                    }
                    else {
                        // We already checked and it didn't work - just show the title
                        showTrackInfo(pendingInfoItem, StreamMetadata.empty());
                    }
                }
                else {
                    final AudioItem fileInfo = pendingInfoItem;
                    pendingInfoItem = fileInfo;
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(fileInfo, metadata);
                        }
                    };
                    if (fileInfo.isAsset()) {
                        // A built-in asset...
                        AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
                        activeInfoTask = task;

                        // Open the asset, inside the playlist's audio folder if it has one.
                        try {
                            String dataSource = fileInfo.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder becomes a path prefix: folder F and file
                            // x.mp3 open F/x.mp3 from the assets.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                dataSource = audioFolder + "/" + dataSource;
                            }
                            task.execute(getAssets().openFd(dataSource));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            activeInfoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(fileInfo, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final String address = fileInfo.uri;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
                        activeInfoTask = task;
                        task.execute(address);
                    }
                }
            }
            else {
                // With no item there is nothing to fetch, so the progress dialog is removed;
                // posting makes this run after the current prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null address, so an item without a uri gets no lookup; true for any address
     * other than the last failed one.
     */
    private boolean differsFromLastBadHtml(String address) {
        return address != null && !address.equals(lastFailedStreamUri);
    }

    // ---------------------------------------------------------------------------------------------
    // Service broadcast receiver
    // ---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies AudioService broadcasts to the controls, but only while the service plays this
         * screen's playlist. STATE_CHANGED sets the buttons, the blinking time display and the
         * title for each playback state, then redraws the list. POSITION_CHANGED moves the seek
         * bar and the time text, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
         * message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that aren't related to the playlist we're showing.
            if (! isPlaybackForPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause shows before the
                        // audio starts.
                        updatePlayPauseButtons(true);

                        // Stop blinking the time display
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        // Stop blinking the time display
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already says there is no track
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking the time display
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blink; Preparing, Stopped and Playing stop it and leave
                    // the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so rows can reflect the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped and the title is not already no_track, so a stopped
                // player keeps an empty title.
                if (text != null && text.length() != 0) {
                    // While stopped, keep the title cleared unless it says there is no track.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do; the state and text broadcasts update the UI.
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Cache service broadcast receiver
    // ---------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Cache service task for updating cache state
    // ---------------------------------------------------------------------------------------------

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Background pass that reconciles each playlist item's cache entry with the files on disk
         * and with the player, and returns whether any entry changed; onPostExecute then redraws
         * the list. It reaches all state through the activity field, which must be set before
         * execute. It stops early when cancelled, as onStop does.
         */
        Radio257550 activity;

        @Override
        protected final Object doInBackground(Object[] cacheInfo) {
            boolean changed = false;

            // Without both a playlist and the cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files count as existing only while storage is mounted, so with storage
                // unmounted, flagged entries lose their flag and unflagged DOWNLOADED entries drop
                // to NONE.
                boolean canCache = isExternalStorageMounted();
                boolean canDownload = NetworkState.isConnected();

                boolean isCurrentPlaylist;
                AudioItem currentItem;
                // With a service, the current item comes from the service only when it plays this
                // playlist; otherwise the rows are compared against AudioItem.empty().
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUriStr = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Fix the cache status if needed.
                            if (activity.audioCacheService.isCached(fromUriStr)) {
                                CacheItem pathItem = activity.audioCacheService.getItem(fromUriStr);
                                // A flagged entry loses its flag when its file is missing. A
                                // DOWNLOADED entry without a flag gets the flag when its file
                                // exists and drops to NONE when it does not.
                                if (pathItem.flagged) {
                                    // See if the cached file actually exists.
                                    boolean fileExists = canCache && activity.audioCacheService != null && pathItem.fileName != null &&
                                            pathItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(pathItem.fileName))).exists();
                                    if (!fileExists) {
                                        // The file disappeared from the cache directory.
                                        activity.audioCacheService.setItemFlag(fromUriStr, false);
                                        changed = true;
                                    }
                                }
                                else if (pathItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // In state DOWNLOADED but no file path. See if the file
                                    // actually exists.
                                    boolean fileExists = canCache && activity.audioCacheService != null && pathItem.fileName != null &&
                                            pathItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(pathItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUriStr, true);
                                    } else {
                                        // The file disappeared from the cache directory.
                                        activity.audioCacheService.setItemStatus(fromUriStr, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads, and stop items marked as playing that
                                // are not the current track.
                                CacheItem.CacheState itemState = pathItem.state;
                                // Queued items start downloading when the network is up, except
                                // local items and live streams. Entries marked PLAYING or
                                // STREAMING that are not the service's current item are set to
                                // STOPPED.
                                if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (! item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadDefault(item.uri);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // We shouldn't be playing, so set to stopped.
                                        activity.audioCacheService.setItemStatus(fromUriStr, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If we're the current item, mirror the player's state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(fromUriStr, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUriStr,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states stay as they
                    // are.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUriStr = item.uri;

                            // Fix the cache status if needed.
                            if (activity.audioCacheService.isCached(fromUriStr)) {
                                CacheItem pathItem = activity.audioCacheService.getItem(fromUriStr);
                                if (pathItem.flagged) {
                                    // See if the cached file actually exists.
                                    boolean fileExists = canCache && activity.audioCacheService != null && pathItem.fileName != null &&
                                            pathItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(pathItem.fileName))).exists();
                                    if (!fileExists) {
                                        // The file disappeared from the cache directory.
                                        activity.audioCacheService.setItemFlag(fromUriStr, false);
                                        changed = true;
                                    }
                                } else if (pathItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // In state DOWNLOADED but no file path. See if the file
                                    // actually exists.
                                    boolean fileExists = canCache && activity.audioCacheService != null && pathItem.fileName != null &&
                                            pathItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(pathItem.fileName))).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUriStr, true);
                                    } else {
                                        // The file disappeared from the cache directory.
                                        activity.audioCacheService.setItemStatus(fromUriStr, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // The list is redrawn only if the task was not cancelled, an entry changed and the
            // list still exists.
            Boolean changed = (Boolean)resultObj;
            if (! isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapterBase = activity.trackList.getAdapter();
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SetRingtone service broadcast receiver
    // ---------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for these broadcasts.
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist manager messages
    // ---------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED replace the screen's
         * playlist with the one in the manager's static slot, reset repeat to OFF and shuffle to
         * currentShuffleMode, realign it with the service and show it; LOADED also saves it again
         * and syncs the controls. NOT_LOADED falls back to expanding from resources, and an ERROR
         * with status ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Receive playlist messages
            if ("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps our playlist if it has none or already plays this one
                boolean serviceUsesPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Playlist settings
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // serviceUsesPlaylist was computed against the old playlist, before it is replaced
                // below, so it records whether the service had no list or was on this screen's
                // list.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Radio257550_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // A loaded playlist always starts with repeat off and the shuffle mode from
                    // currentShuffleMode. The mode stored by setRepeatMode is not applied here.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the service is handling the same playlist, then keep playing from
                    // the same song.
                    syncService:
                    if (audioService != null && playlist != null) {
                        // The labeled block lets the different-playlist case break out before the
                        // service is given this list.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.ensureInitialized();
                            // When matches holds, the loaded index stays and only the playback
                            // state is copied. When the lists are the same playlist but do not
                            // match, the current index is realigned first.
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSameAs(playlist)) {
                                    // The service is busy with another playlist; leave it alone.
                                    break syncService;
                                }
                                // See if the service's current song is still at the same
                                // position. If not, find the same song in our list.
                                int curIndex = -1;
                                // Worked case: the service is at index 4, but its item 4 is no
                                // longer its current item. The current item is then looked up in
                                // the new list, first as an item and then by URI, and if it is
                                // found at 6, the new list's index becomes 6. If both lookups
                                // return -1, that index is invalid and the index stays unchanged.
                                int serviceIndex = servicePlaylist.getCurrentIndex();
                                if (serviceIndex == -1 || !AudioItem.areSame(
                                        servicePlaylist.getItem(serviceIndex),
                                        audioService.getCurrentItem())) {
                                    AudioItem playItem = audioService.getCurrentItem();
                                    if (playItem != null) {
                                        curIndex = playlist.indexOf(playItem);
                                        if (curIndex == -1) {
                                            // No match, so look for the same URI instead.
                                            curIndex = playlist.indexOfUri(playItem.uri);
                                        }
                                    }
                                } else {
                                    // The songs are the same, so use the same list position
                                    curIndex = serviceIndex;
                                }

                                if (playlist.isValidIndex(curIndex)) {
                                    playlist.setCurrentIndex(curIndex);
                                }
                            }

                            // Take over the state from the service's playlist.
                            playlist.playbackState = audioService.getPlaybackState();
                        }

                        // This handover runs unless the break fired, including when the service
                        // had no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Display the track list
                    refreshTrackList();

                    // Save the updated playlist.
                    savePlaylist();

                    // Repeats the handover for a service that had no list or was on the old list,
                    // even when the block above broke out.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // As in onServiceConnected, a paused service makes the time display blink.
                    if (audioService != null && isPlaybackForPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The service was unable to load the playlist. Expand it from the resources.
                expandPlaylistFromResources();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service keeps our playlist if it has none or already plays this one
                boolean serviceUsesPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Playlist settings
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Same handling as PLAYLIST_LOADED, except the list is not saved here, since the
                // expand request already asked the manager to save it, and the refresh animation
                // stops whether or not a playlist arrived.
                Playlist newList = Radio257550_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the service is handling the same playlist, then keep playing from
                    // the same song.
                    syncService:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.ensureInitialized();
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSameAs(playlist)) {
                                    // The service is busy with another playlist; leave it alone.
                                    break syncService;
                                }
                                // See if the service's current song is still at the same
                                // position. If not, find the same song in our list.
                                int curIndex = -1;
                                int serviceIndex = servicePlaylist.getCurrentIndex();
                                if (serviceIndex == -1 || !AudioItem.areSame(
                                        servicePlaylist.getItem(serviceIndex),
                                        audioService.getCurrentItem())) {
                                    AudioItem playItem = audioService.getCurrentItem();
                                    if (playItem != null) {
                                        curIndex = playlist.indexOf(playItem);
                                        if (curIndex == -1) {
                                            // No match, so look for the same URI instead.
                                            curIndex = playlist.indexOfUri(playItem.uri);
                                        }
                                    }
                                } else {
                                    // The songs are the same, so use the same list position
                                    curIndex = serviceIndex;
                                }

                                if (playlist.isValidIndex(curIndex)) {
                                    playlist.setCurrentIndex(curIndex);
                                }
                            }

                            // Take over the state from the service's playlist.
                            playlist.playbackState = audioService.getPlaybackState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Display the track list
                    refreshTrackList();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257550.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs a PlaylistStatus name in the STATUS extra; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
