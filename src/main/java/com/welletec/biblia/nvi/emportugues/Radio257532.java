/*
 * Drives a radio-station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and lets the user play, pause, stop, step through, share, cache or set tracks as
 * ringtones. Playback runs in a bound AudioService. The activity binds in onStart, hands its
 * Playlist to the service, and keeps its controls, title text and seek position in step through
 * local broadcasts, which it acts on only while the service plays this activity's playlist.
 * Loading, expanding and saving the playlist run in a separate playlist manager service that
 * answers with broadcasts handled by PlaylistManagerReceiver. Track details are fetched by
 * background tasks started from a progress dialog and shown in a second dialog, and ringtone
 * requests pass through the write-settings and storage permission steps before reaching
 * SetRingtoneService.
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
import android.text.TextUtils;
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

public class Radio257532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Each of the three receivers is created and registered with broadcastManager in onStart only
     * when its field is null, and is unregistered and set back to null in onStop, so a null field
     * means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources describe a playlist the playlist manager must expand rather
     * than one built in place. It decides whether onStop saves the playlist and whether onRestart
     * reloads it, and it survives rotation through the saved state bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. It is null before the menu
     * exists or when the action was removed, which is why showRefreshAction falls back to
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that arrived before refreshMenuItem existed.
     * onCreateOptionsMenu honours it once the menu is built, and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * turns out to be expandable and is saved across rotation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo; // true while displaying a track's info
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view and onPrepareDialog reapplies it, so a rotated dialog keeps its place. It
     * is reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * Set by onRetainCustomNonConfigurationInstance while a configuration change retains the
     * instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    private boolean shareAllowed; // true if the Share context menu item is allowed
    private boolean shareMenuAllowed; // true if the Share menu is allowed
    /**
     * Passed to StationNames.getName by both share actions to build the fallback text when no
     * track text is available.
     */
    int trackIndex = -1;
    String trackInfoTitle; // title of track whose description is displayed by dialog
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription; // description of track whose description is displayed by dialog
    String trackInfoShoutcast; // shoutcast description of track whose description is displayed by dialog
    View trackInfoView;
    /**
     * Non-null while details are being fetched. It is saved as a parcelable, so onCreate can tell
     * that a fetch was running before a rotation, and it is cleared when the fetch succeeds, fails
     * or is cancelled.
     */
    AudioItem pendingTrackItem; // get info for this item
    TrackInfoTask pendingTrackTask; // task used to get track info
    /**
     * hasNewBadHtml compares stream paths against this value, so a live stream whose path matches
     * gets empty metadata without a fetch. It is saved across rotation under the key LastBad7Html.
     */
    volatile String lastFailedStreamUri; // stream info is not requested again for this path

    /**
     * Type (1 ringtone, 2 notification, 3 alarm) and playlist position of a ringtone request that
     * waits on a permission dialog or the write-settings screen. Both are -1 when nothing is
     * pending, and they are reset to -1 after every result, refusal or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * The activity's own playlist, shared with the list adapter and handed to the audio service.
     * It is replaced whole when the playlist manager reports a load or an expansion. When the
     * service already holds the same list, the service's instance is adopted so that activity,
     * adapter and service share one object.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheListener interstitialAd;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast instance, created on first use, is reused by showToast, which only swaps its text
     * before showing it again.
     */
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons and to the title and time text. It is
     * overwritten by applyToolbarColor, which onCreate calls with -1 to take the toolbar theme's
     * primary color.
     */
    private int toolbarColor = -536870913;
    private int toolbarTintColor = -536870913; // Toolbar title and action item (icon and overflow menu icon) tint color
    private int toolbarSwatchColor; // background color of the music controls
    private boolean cacheServiceBound;
    /**
     * serviceBound is true from AudioServiceConnection's connect until an unbind or a disconnect.
     * bindingInProgress stops onStart from issuing a second bindService while a bind is still
     * outstanding, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags gate the ringtone, notification and alarm context items both when the menu is
     * built and when a choice is handled, so an item can't act while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Flipped on every blink tick. stopBlinking forces the time view back to visible, whatever
     * this holds.
     */
    private boolean titleBlinkVisible = false; // remembers current state of blinking title
    /**
     * Created with the activity, so it posts to the thread that created it. The track info
     * listeners and failure runnables use it to bring results onto that thread before they touch
     * dialogs or fields.
     */
    private final Handler handler = new Handler();
    private static boolean initialRun = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Taken from the AutoPlayTrack intent extra in onCreate. It is cleared to -1 once used by
     * refreshPlaylistView or by the service connection, whichever first runs with both a playlist
     * and a service.
     */
    private int autoPlayTrackIndex = -1; // >= 0 to autoplay, otherwise don't auto-play
    private int displayRotation = -1;
    private AudioCacheService audioCacheService;

    private AudioService audioService;
    private String statusText;
    /**
     * Each time Blinker runs the runnable, it toggles the elapsed-time view between visible and
     * invisible, which marks a paused track. It does nothing until the time view has been looked
     * up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty, in parentheses and comma separated, then the item's uri when the item is remote.
     * With no title it uses the uri alone, and the result is passed through the listening_to
     * format string. For example, title Hymn, artist Choir, no album and year 1999 gives Hymn
     * (Choir, 1999); a remote item then adds a space and its uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                nowPlaying = title;
                // Parentheses appear only when at least one of the three fields is present, so a
                // bare title gets no empty pair.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    // The first field present has no leading comma, and artist, album and year
                    // always keep that order, so album plus year alone gives (Album, 1999).
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // Remote items get their address appended, so the shared text points at the stream
                // itself.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri stands in. If the uri is null or empty too, nowPlaying
                // keeps its initial value.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * On Android 6.0 (API 23) and later, changing system settings needs a grant the user gives on
     * the system settings screen. Earlier releases have no such runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is available. It
     * records the request in the pending fields, then asks for external storage write permission
     * (showing a rationale first when the platform advises one), or calls setAsRingtone at once if
     * the permission is already granted. The type doubles as the permission request code, so
     * onRequestPermissionsResult can map code 1, 2 or 3 back to the ringtone type.
     */
    private void handleRingtonePermission(int type, int itemIndex) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;

        // While the storage permission is missing, the pending fields stay set, because the answer
        // arrives later in onRequestPermissionsResult, which reads pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks again, using the stored type as the request code. Cancel or any
                        // other button drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257532.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio257532.this.pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio257532.this.pendingPermissionType = -1;
                                Radio257532.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale without a button drops the request the same way Cancel
                // does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio257532.this.pendingPermissionType = -1;
                        Radio257532.this.pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value does
            // nothing but still clears the pending fields.
            switch (type) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra (callers pass 86400000, which is 24 hours, or 0). The answer
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver; PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.action.LOAD",
                null, this,
                Radio257532_PlaylistManager.class);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257532_playlist.json");
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * may be different objects. It then stores the mode's name under PLAYLIST_MODE, so
     * getPlaylistMode and later playlists reuse it. The toast is skipped for a null or empty
     * message, which the options menu passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * name goes under REPEAT_MODE. Loaded and expanded playlists are reset to repeat OFF in
     * PlaylistManagerReceiver and do not read this key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache service's path for that name. With no cache service bound, every file counts as
     * missing.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    // keeps the given playlist's current track in step with what the player is playing
    private void synchronizePlaylist(Playlist srcPlaylist) {
        // If the service's playlist is the same list as srcPlaylist, the current index is
        // recovered from the service: its own index is used if the item there is the one playing,
        // otherwise the playing item is looked up in srcPlaylist, first as an item and then by
        // uri. A service playlist holding another list returns early and leaves the service
        // untouched. Otherwise srcPlaylist, with the service's playback state copied in, becomes
        // the service's playlist.
        if (audioService != null && srcPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When Playlist.matches reports a match against the activity's playlist, the index
                // recovery below is skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(srcPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 4 but its item 4 is not the playing item,
                    // so the playing item is searched for; if it is found at 2, srcPlaylist's
                    // current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = srcPlaylist.indexOf(currentItem);
                            // playlist may have duplicate entries, so try again
                            if (index == -1) {
                                index = srcPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from every lookup fails isValidIndex and leaves srcPlaylist's
                    // current index unchanged.
                    if (srcPlaylist.isValidIndex(index)) {
                        srcPlaylist.setCurrentIndex(index);
                    }
                }
                // sync playback state with player
                srcPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, so a fresh service receives
            // srcPlaylist.
            audioService.setPlaylist(srcPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called when the playlist the service is playing becomes paused, from the service connection,
     * the state broadcast and a playlist load.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time view visible because the blink may stop mid-cycle with the view hidden. It
     * does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if needed, since onStop clears the reference, then puts both the
     * bar and the time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A color of -1 asks for the toolbar theme's primary color; if the theme attribute resolves to
     * 0, toolbarColor keeps its previous value. The tint color is then derived from the theme's
     * secondary color. toolbarColor is applied as an SRC_IN filter to the play, pause and stop
     * icons and as the text color of the title and time, each only if that view is in the layout.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTintColor = toolbarColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and fills its pixels with the single color.
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * playlist with the fixed id, automatic source, stored shuffle mode and repeat OFF is stored
     * as the manager's current playlist. The service is then started with the resource ids and the
     * file name and asked to save once it has expanded. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257532_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio257532/radio_playlist_1571";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The playlist is set on the manager before startService, so it is in place before the
        // EXPAND intent is delivered.
        Radio257532_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257532_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257532_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257532_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257532_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257532_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Installs a PlaylistAdapter on the first call, or swaps the playlist into the existing
     * adapter, then scrolls to the saved position. With a service bound it also handles pending
     * auto-play. The requested track starts only when the service is stopped, or paused on a
     * different playlist, so a playing or paused session of the same list is not interrupted.
     */
    private void refreshPlaylistView() {
        // refresh the list of playlist items
        if (recyclerView == null) {
            // we haven't been initialized yet, can't refresh
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Radio257532.this,
                    Radio257532.this,
                    Radio257532.this,
                    playlist,
                    R.layout.audio_list_row_radio257532));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // check if we need to auto-play
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isSame))) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Cleared even when playback was not started, so an auto-play request is used at
                // most once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isSame))) {
                    playTrackAt(0);
                }
            } else {
                // Nothing to auto-play, so returning here leaves autoPlayPending as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity file that getPreferences uses for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from, in order, the stored PLAYLIST_MODE name, the activity's
     * playlist, the service, and finally SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        String modeName = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                // use current playlist's mode
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 if none was saved. It does nothing
     * before the layout manager exists.
     */
    void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Treats the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as having one. The result hides and refuses the
     * ringtone option on devices without telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when a service is bound and Playlist.isSameAs says the service's playlist is the same
     * list as the activity's. Broadcasts, the previous and next buttons and the Play/Pause display
     * reflect the service only when this holds.
     */
    private boolean isPlayingPlaylist() {
        return (
                (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist())

        );
    }

    @Override
    public final void onItemClick(int position) {
        // track was selected, play it
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    /**
     * The title and type strings identify this screen to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257532_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Returns whether or not activity performs custom window coloring.
     * @return  false for no custom coloring
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /** Returns true if the toolbar will be used by the activity, false if not
     * @return  True for the activity to use the toolbar, false for it not to use the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * handleWriteSettingsPermission. The result code is ignored and canWriteSettings is checked
     * again instead. If access is now granted and a request is pending, the flow moves on to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of change write settings request
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        handleRingtonePermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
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
        // Dispatches taps on the music controls. Play hands the activity's playlist to the service
        // before starting it at the playlist's current index, while pause and stop only send the
        // matching service action. Previous and next go through the service only when it is
        // playing this playlist; otherwise they move the playlist's current index and redraw the
        // list without starting playback.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // the "Play" button was pressed
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist, the index falls back to 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                // the "Pause" button was pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                // the "Stop" button was pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // the "Back" button was pressed
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // just navigate playlist
                    playlist.previous();
                    // Only the list is redrawn; playback is not started.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                // the "Next" button was pressed
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // just navigate playlist
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // the Shuffle indicator was tapped
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffle is off, turn it on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // shuffle is on, turn it off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the item id and the action from the group id. An id of -1
        // and unknown groups go to the base class. Every handled group returns true, and only the
        // download and play actions count as an event.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // only some of the actions below count as a tracked event
        boolean trackEvent = false;
        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // context menu was for Set Ringtone
                // Each ringtone type first needs write-settings access. Without it, the
                // write-settings dialog is shown and the flow resumes from onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                         handleRingtonePermission(1, trackIndex);
                    } else {
                        handleWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // context menu was for Set Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, trackIndex);
                    } else {
                        handleWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // context menu was for Set Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, trackIndex);
                    } else {
                        handleWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 6: // context menu was for View Track Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Stores the item and opens the progress dialog; onPrepareDialog for id 3
                        // then starts the background fetch.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 4: // context menu was for Share
                if (shareAllowed) {
                    String title;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // The shared text comes from buildNowPlayingText for the selected row.
                            // A station name is used only when that text is empty.
                            title = buildNowPlayingText(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        StationNames.getName(this,
                                                this.trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            title = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        title = getString(R.string.error_no_playlist);
                        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // context menu was for Download to device
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items are handled. A PendingIntent that plays
                    // this row of this playlist is built and given to the cache service, so
                    // playback starts when the download completes. The play intent also carries a
                    // PendingIntent for the manager's load action on the saved playlist file.
                    if (track != null && track.isDownloadable() && !(track.type.isLiveStream())) {
                        // Distinct request codes from IdGenerator keep these PendingIntents from
                        // being matched and reused for another track, because PendingIntent
                        // matching ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = track.title;

                        // get intent for playing track
                        Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257532_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", trackTitle);
                        }

                        // get pending intent for loading playlist
                        Intent loadIntent = Radio257532_PlaylistManager.createLoadIntent(this, "Radio257532_playlist.json");
                        PendingIntent pendingLoadPlaylist =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);

                        PendingIntent pendingPlay =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true,
                                        pendingPlay);
                            } else {
                                // start download which will play when complete
                                Intent cacheIntent = new Intent(
                                        "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: // context menu was for Cache for later
                // Same as download but without autoplay, through downloadDefault or a DOWNLOAD
                // intent with AUTOPLAY set to false.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !(track.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(track.uri);
                        } else {
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // context menu was for Cancel cache download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrackAt(trackIndex);
                trackEvent = true;
                break;

            case 16: // context menu was for Pause
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, and autoplay is switched off before the action is sent.
                boolean sameList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            sameList = true;
                        }
                    }
                }
                if (sameList) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: // context menu was for Stop
            {
                boolean sameList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            sameList = true;
                        }
                    }
                }
                if (sameList) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: // context menu was for Forget offline file
            {
                // Forgetting sets the cached size to 0 through the cache service, and if the row
                // is the playing track, playback is stopped first. The list is redrawn only when
                // something changed.
                boolean refreshListView = false;
                if (audioService != null && playlist != null) {
                    boolean sameList = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            sameList = true;
                        }
                    }
                    if (sameList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String path = playlist.getUri(trackIndex);
                            audioCacheService.setItemSize(path, 0);
                        }
                        refreshListView = true;
                    } else if (audioCacheService != null) {
                        String path = playlist.getUri(trackIndex);
                        audioCacheService.setItemSize(path, 0);
                        refreshListView = true;
                    }
                }
                if (refreshListView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: // context menu was for Delete offline file
                // Deleted through the bound cache service, or through a DELETE intent when it is
                // not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent =
                                    new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the download and play groups reach here with trackEvent set.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores rotated state, and starts getting a
        // playlist. When the manager is idle, an expandable playlist is loaded from its saved
        // file, and any other playlist is built straight from the resource arrays and shown. When
        // the manager is already busy, the result arrives later by broadcast. Binding and
        // receivers wait for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257532_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub. NO_ID keeps the id the inflated layout
            // declares instead of assigning a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get a reference to the Play button and hook it up for events
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // get a reference to the Pause button and hook it up for events
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // get a reference to the Stop button and hook it up for events
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // content changes don't change the size of the list
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore instance state that was saved on rotate
        boolean showingOrGettingTrackInfo;
        if (savedInstanceState != null) {
            // ShowingTrackInfo covers a dialog already on screen, and a saved pendingTrackItem
            // means details were still being fetched. Either one makes the playlist load below use
            // a max age of 0 instead of one day.
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text goes back into the title field at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row to start once both the playlist and the service are
            // available.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load or expansion already under way is left to finish, and its broadcast replaces the
        // playlist.
        boolean managerIsBusy = Radio257532_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerIsBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257532_track_types, R.array.Radio257532_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                loadPlaylist((!showingTrackInfo && !showingOrGettingTrackInfo) ? 86400000L : 0L);
            } else {
                // if playlist isn't expandable, no reason to refresh
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio257532/radio_playlist_1571";
                builder = builder.withResources(this,
                        R.array.Radio257532_track_files,
                        R.array.Radio257532_track_titles,
                        R.array.Radio257532_track_descriptions,
                        R.array.Radio257532_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                // Built synchronously, so the list can be filled here without waiting for a
                // broadcast.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start; after rotation the saved
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257532_track_types, R.array.Radio257532_track_files);
            }
            if (Radio257532_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make this activity the volume control stream so keyboard sets correct volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if needed
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's primary color until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog, whose content view is kept in trackInfoView so
        // onPrepareDialog can fill it. Id 3 is an indeterminate progress dialog; cancelling it
        // also cancels the fetch task and removes the dialog, so its next show rebuilds it.
        Dialog dialog;
        switch (id) {
            case 2: // Track Info dialog
                // inflate the View for this dialog
                LayoutInflater inflater = LayoutInflater.from(Radio257532.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so the
                                // saved state no longer records it as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Progress dialog (getting track details)
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. The dialog is then removed rather than
                        // dismissed, so the next showDialog(3) creates it fresh.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an icon only when shareMenuAllowed holds and is removed otherwise.
        // Refresh is kept only while needRefreshAction holds, and a spinner requested before the
        // menu existed is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running details task and drops the pending item and the service reference
        // before the activity goes away.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items and defers to the base class otherwise. The shuffle items
        // leave result false, so the base class also sees them, and the repeat items count as
        // handled only when there is a playlist.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                {
                    // The position is saved first because the refresh replaces the playlist, and
                    // refreshPlaylistView scrolls back to the saved row.
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                    break;
                }

            case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                {
                    Intent intent = null;
                    String title;
                    title = "";
                    // Prefers the service's now-playing text unless it is empty or the no_track
                    // placeholder, then appends the item's uri for remote items. Example: the
                    // now-playing text Evening Prayer on a remote stream gives listening_to filled
                    // with that text, then a space, then the stream uri.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null) {
                            if (trackTitle.length() > 0) {
                                String placeholder = getString(R.string.no_track);
                                if (!trackTitle.equals(placeholder)) {
                                    title = getString(R.string.listening_to, trackTitle);
                                }
                            }
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if (title.length() > 0) {
                                    title += " ";
                                }
                                title += currentItem.uri;
                            }
                        }
                    } else {
                        // With no track in the service, the activity playlist's current item is
                        // used if there is one.
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                title = buildNowPlayingText(playlist.getCurrentItem());
                            }
                        }
                    }
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, StationNames.getName(this, trackIndex));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);
                    result = true;
                    break;
                }
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position every time the activity leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts
        // fetching details for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // track info dialog
            if (showingTrackInfo && (trackInfoView != null)) {
                // set the Title
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // set the Artist text and hide if no text
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider line and text together when
                // empty, so no bare heading is left; the same pattern repeats for album, year,
                // Shoutcast and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the Album text and hide if no text
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the Year text and hide if no text
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the Shoutcast text and hide if no text
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the Description and hide if no text
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // getting track details
            // Chooses how to fetch details by track type. Live streams use StreamInfoTask unless
            // their path equals lastFailedStreamUri, in which case empty metadata is shown at once. Assets
            // are read through a file descriptor, and other files use RemoteTrackInfoTask.
            // Failures are posted to the handler so the progress dialog is removed after it has
            // been shown.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // get track info based on the type of track
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item; // flag that we're retrieving details
                        StreamInfoTask task = new StreamInfoTask(
                                new StreamLoadListener(this, item));
                        pendingTrackTask = task;
                        // The StreamInfoTask runs in the background and reports through
                        // StreamLoadListener.
                        task.execute(new String[]{item.uri});
                    } else {
                        // use empty metadata
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item; // flag that we're retrieving details
                    FileLoadListener listener = new FileLoadListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTrackTask = task;
                        try {
                            String filename = item.uri;
                            String path = (playlist != null) ? playlist.folder : null;
                            // A playlist folder is used as a subfolder of the assets; for example,
                            // folder radio and uri a.mp3 open radio/a.mp3.
                            if ((path != null) && (!("".equals(path)))) {
                                // sub-folder specified, tack it on the front of the path
                                filename = path + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, both of which lead to the failure path below.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            AssetFileDescriptor[] fds = new AssetFileDescriptor[1];
                            fds[0] = fd;
                            task.execute(fds);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                Runnable loadFailed = new AssetFailureRunnable(this, item);
                                handler.post(loadFailed);
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    Runnable loadFailed = new NoItemRunnable(this);
                    handler.post(loadFailed);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes. A granted first result
        // carries on with the stored row, a refusal does nothing, and either way the pending
        // request is cleared afterwards. Other codes go to the base class.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as refused.
                if  (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if  (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if  (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable playlist is refreshed: it is expanded again
        // if the manager last expanded it, or reloaded with a one-day max age if the manager last
        // saved it.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257532_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores: the fetch in progress, the dialog state with its scroll
        // offset read from the live view, the last details shown, the spinner and refresh flags,
        // and the status text.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

    void saveListPosition() {
        // save list state
        if (layoutManager != null) {
            // Stores the first completely visible row under listIndex, or 0 when no row is fully
            // visible, plus the playlist's playback state name and current index, in the
            // per-activity preferences.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    @Override
    public void onStart() {
        super.onStart();
        // Binds to AudioService unless already bound or binding, then registers the three
        // receivers and refreshes the controls; onStop reverses each step.
        playerType = PodcastPreferences.getPlayerType(this);

        // Activity is about to become visible.
        if (!serviceBound) {
            if (!bindingInProgress) {

                bindingInProgress = true;
                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
                        AudioService.class);
                // The bind intent carries the START action and player type 3, and the connection's
                // onServiceConnected does the playlist hand-over.
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // register a receiver to receive audio service state changes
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

        // register receiver for Set Ringtone Service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register receiver for Playlist Manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    void updatePlaybackUi() {
        // Runs only when the service is playing this playlist. It refreshes the title when the
        // title view reference was cleared, shows the current position or 0:00, restarts the
        // one-second progress timer while playing, and sets which of Play or Pause is visible.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                // update now playing text
                if (audioService.hasTrack()) {
                    // A null reference marks the title as stale, as after onStop or playTrackAt,
                    // so the title is fetched from the service once.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String seekPosText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setCurrentTimeText(seekPosText);

                    if (audioService.isPlaying()) {
                        // set up progress bar to update with timer
                        if (timeCurrentView != null) {
                            // Starts progressRunnable, which reposts itself every second while the
                            // service keeps playing.
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean trackIsPlaying) {
        // A playing service counts only when it plays this activity's playlist, so playback of
        // another list leaves the Play button visible.
        if (trackIsPlaying && !isPlayingPlaylist()) {
            trackIsPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and Pause swap, so exactly one of them is visible when both exist.
        if (playButton != null) {
            if (trackIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trackIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the playlist through the manager unless it is already saving or expanding. It then
        // cancels the cache sync, unbinds, unregisters the receivers, and clears view references
        // that later calls look up again.
        super.onStop();

        if (playlistExpandable && (!Radio257532_PlaylistManager.isSavingOrExpanding(this))){
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from services
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear references
        trackTitleView = null;
        // setCurrentTimeText, setTrackTitleText and resetSeekBar look cleared views up again on
        // their next use.
        seekBar = null;

        // stop the refresh progress indicator
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int actionItemColor) {
        // -1 means there is no swatch color. The controls background is set only for a real color,
        // but the action item color is applied either way.
        if (color != -1) {
            toolbarSwatchColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(actionItemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setCurrentTimeText(String timeText) {
        // Looks the time view up on first use and silently skips when the layout has none.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)(findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is missing, so the text survives rotation
        // through onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)(findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrackAt(int index) {
        // Sets the playlist's current index. Then, if the adapter has an item at that index and a
        // service is bound, it gives the service the playlist and sends the play action for that
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)(adapter.getItem(index));
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                startService(intent);
                // The title reference is cleared so that the next updatePlaybackUi reloads the
                // title from the service.
                trackTitleView = null;
                // Without a live binding, the play intent is also used to bind, and
                // onServiceConnected later runs updatePlaybackUi; otherwise the UI is refreshed
                // now.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setAsRingtone(int index, int type) {
        // Final step of the ringtone flow. It refuses with a toast when external storage is not
        // mounted, when there is no playlist or no item at the index, when the item is a live
        // stream, or when a ringtone is requested on a device without telephony. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its button argument;
        // back presses and outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void handleWriteSettingsPermission(int type, int itemIndex) {
        // Records the pending request and explains why write-settings access is needed. OK opens
        // the system screen for this package with request code 50, whose return onActivityResult
        // handles; Cancel or a dismissal drops the request.
        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;

        // Show an explanation to the user; the settings screen is opened
        // once the user accepts it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio257532.this.pendingPermissionType = -1;
                        Radio257532.this.pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio257532.this.pendingPermissionType = -1;
                Radio257532.this.pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, listener, cancelListener);
    }

    private void showRefreshAction() {
        // Replaces the refresh item with an indeterminate progress view. If the menu is not built
        // yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Clears the fetch state at once, then on the handler's thread removes the progress
        // dialog, fills the info fields and opens dialog 2. Because the work is posted, it can be
        // called from a listener as well as from onPrepareDialog. Stream details go into the
        // Shoutcast field, and artist, album and year are blanked.
        final AudioItem track = item;
        final StreamMetadata trackMetadata = metadata;
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String nl = System.getProperty("line.separator");
                    String text;
                    // Metadata other than what StreamMetadata.empty() returns, compared by
                    // reference, puts the song title under the station title after a blank line.
                    // It also builds a status block: online or offline from status, then current
                    // and unique listeners, peak, maximum and bitrate, one per line. Example:
                    // station Radio One with song Hymn gives Radio One, two line separators, then
                    // Hymn.
                    if ((trackMetadata != null) && (trackMetadata != StreamMetadata.empty())) {
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + nl + nl + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        text = getString(trackMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        text +=
                                nl + getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        text += nl + getString(R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners);
                        text += nl + getString(R.string.metadata_max_listeners,
                                trackMetadata.maxListeners);
                        text += nl + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(track.uri);
                }
            });
        }
    }

    private void savePlaylistState() {
        // Hands the current playlist to the manager and asks it to write the playlist file; the
        // manager reports completion with PLAYLIST_SAVED.
        Intent intent = new Intent(
                "com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.action.SAVE",
                null, this,
                Radio257532_PlaylistManager.class);
        intent.putExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257532_playlist.json");
        Radio257532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False for a null path or one equal to lastFailedStreamUri.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null && !url.equals(lastFailedStreamUri));
    }

    /**
     * Synchronizes the cache states of the playlist's items in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read in the background. It is dereferenced
         * without a check, so it must be set before execute.
         */
        Radio257532 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item while the task is not cancelled and reconciles its cache
            // record with storage and the player, returning whether any record changed. It does
            // nothing without both a playlist and a bound cache service.
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and samePlaylist being false keeps every row from being treated as the
                    // playing one.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    for (int which = 0;
                            (which < length) && (!isCancelled());
                            ++which) {
                        AudioItem item = activity.playlist.getItem(which);
                        if (item != null) {
                            String path = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A flagged record whose file is gone, or whose storage is
                                // unmounted, loses its flag. An unflagged DOWNLOADED record is
                                // flagged when its file exists and reset to NONE when it does not.
                                if (cacheItem.flagged) {
                                    if (!(storageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                        // file isn't available, clear the flag
                                        activity.audioCacheService.setItemFlag(path, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With a network connection, QUEUED downloadable non-live items
                                // are sent to downloadDefault. A record marked PLAYING or
                                // STREAMING that is not the player's current track is set to
                                // STOPPED.
                                if (connected &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !(item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    // marked as playing but the player isn't playing it, stop it
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its record as it
                            // is.
                            if (samePlaylist && sameTrack) {
                                // this is the current track, so set its status
                                AudioCacheService cache = activity.audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the flag and DOWNLOADED checks run, and continue
                    // skips records that need no change, so dataChanged stays false for them.
                    int length = activity.playlist.size();
                    for (int which = 0;
                            (which < length) && (!isCancelled());
                            ++which) {
                        AudioItem item = activity.playlist.getItem(which);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.flagged) {
                                    if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // file isn't available, clear the flag
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when something changed and the task was not cancelled.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Shows the player's position and reposts itself after 1000 ms while the service keeps
     * playing, through the seek bar when it exists and through the time view otherwise. A position
     * of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String seekPosText;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        seekPosText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        seekPosText = "0:00";
                    }
                    setCurrentTimeText(seekPosText);
                    if (audioService.isPlaying()) {
                        // keep updating while playing
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekPosText = TimeFormatter.format(position);
                    } else {
                        seekPosText = "0:00";
                    }
                    setCurrentTimeText(seekPosText);
                    if (audioService.isPlaying()) {
                        // keep updating while playing
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Turns the tag details of an asset or remote file into the track info dialog or into a
     * failure toast, always through the activity's handler.
     */
    static class FileLoadListener implements TrackInfoCallback {
        private Radio257532 activity;
        // remember what we were doing, we may have lost it by the time the details show
        private AudioItem pendingItem;

        public FileLoadListener(Radio257532 activity, AudioItem pendingItem) {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        /** Tags that could not be read (null) fail; read tags succeed, with the item's description. */
        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info == null) {
                onFailed();
            } else {
                onSucceeded(info.title, info.artist, info.album, info.year, pendingItem.description);
            }
        }

        public void onFailed() {
            if (activity.handler != null) {
                Runnable loadFailed = new AssetFailureRunnable(activity, pendingItem);
                activity.handler.post(loadFailed);
            }
        }

        public void onSucceeded(String title, String artist, String album, String year,
                                String description) {
            final String trackTitle = title;
            final String trackArtist = artist;
            final String trackAlbum = album;
            final String trackYear = year;
            final String trackDescription = description;
            activity.pendingTrackTask = null;
            activity.pendingTrackItem = null;
            if (activity.handler != null) {
                // capture parameters so we can show them on the UI thread
                Runnable loadSucceeded = new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);

                        activity.trackInfoTitle =
                                TextUtils.isEmpty(trackTitle) ? pendingItem.title : trackTitle;
                        activity.trackInfoArtist = trackArtist;
                        activity.trackInfoAlbum = trackAlbum;
                        activity.trackInfoYear = trackYear;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = trackDescription;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                };
                activity.handler.post(loadSucceeded);
            }
        }
    }

    /**
     * Posted for a failed file details fetch. It removes the progress dialog and shows
     * error_cannot_load_track with the item's uri.
     */
    private static class AssetFailureRunnable implements Runnable {
        private Radio257532 activity;
        private AudioItem pendingItem; // what we were doing, we may have lost it by the time the details show
        public AssetFailureRunnable(Radio257532 activity, AudioItem pendingItem) {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            AudioItem item = pendingItem;
            String path = (item != null) ? item.uri : "";
            String message = activity.getString(R.string.error_cannot_load_track, path);
            activity.showToast(message);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It closes the dialog and
     * shows error_no_item_to_get_track_info_from.
     */
    private static class NoItemRunnable implements Runnable {
        private Radio257532 activity;
        public NoItemRunnable(Radio257532 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            String message = activity.getString(R.string.error_no_item_to_get_track_info_from);
            activity.showToast(message);
        }
    }

    /**
     * Connects StreamInfoTask to the activity: success goes to showTrackInfo, and an error becomes
     * a toast naming the path.
     */
    private static class StreamLoadListener implements StreamInfoTask.LoadListener {
        private Radio257532 activity;
        // remember what we were doing, we may have lost it by the time the details show
        private AudioItem pendingItem;

        public StreamLoadListener(Radio257532 activity, AudioItem pendingItem) {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        @Override
        public void onError(String path, int code) {
            // The error code is not used; only the path appears in the message, and the fetch
            // state is cleared on the handler's thread.
            if (activity.handler != null) {
                // failure arrives on a non-UI thread, route it to the UI thread
                final String message = activity.getString(R.string.error_cannot_load_track, path);
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);
                        activity.pendingTrackTask = null;
                        activity.pendingTrackItem = null;
                        activity.showToast(message);
                    }
                });
            }
        }

        @Override
        public void onLoaded(StreamMetadata metadata) {
            activity.showTrackInfo(pendingItem, metadata);
        }
    }

    private class AudioCacheConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            // Takes the AudioCacheService from the binder's serviceRef, then calls setCurrentFile
            // with audio_cache.dat and loadIfNotMissing with this screen's cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257532_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            interstitialAd = null;
        }
    }

    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Stores the service, refreshes the controls, and starts blinking if this playlist is
            // paused. An empty or missing service playlist is replaced by the activity's. A
            // service already on the same list keeps its instance, which the activity and the
            // adapter adopt. Pending auto-play then starts, with the requested row first and row 0
            // otherwise.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // set the playlist if none has been set, just update current track if it has
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // see if we need to autoplay
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost connection clears serviceBound, so the next onStart binds again.
            serviceBound = false;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from the service's broadcasts and ignores all of them while the
            // service plays another list.
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                    // state changed
                    String serialized = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                    intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name makes it throw IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serialized);
                    switch (state) {
                        // Preparing counts as playing for the buttons and resets the position to
                        // 0:00. Stopped resets the seek bar and blanks the title unless it shows
                        // the no_track placeholder. Playing refreshes everything, and Paused shows
                        // Play and blinks the time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                String placeholder = getString(R.string.no_track);
                                if (! statusText.equals(placeholder)) {
                                    setTrackTitleText("");
                                }
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // sync the playlist adapter to match the current state of things
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                    // position changed
                    String seekPosText;
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        seekPosText = TimeFormatter.format(position);
                        setCurrentTimeText(seekPosText);
                    } else {
                        int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                        seekPosText = TimeFormatter.format(position);
                        setCurrentTimeText(seekPosText);
                    }
                } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // send text to now playing ticker
                    String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text is blanked while
                    // the player is stopped, unless the field currently shows the placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String placeholder = getString(R.string.no_track);
                                if (!statusText.equals(placeholder)) {
                                    text = ""; // keep the field blank while stopped
                                }
                            }
                        }
                    }
                    setTrackTitleText(text);
                } else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                    // show the error message in the status field
                    String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager: a loaded or expanded playlist replaces the
            // activity's, a missing saved file triggers expansion, and an expansion error stops
            // the spinner.
            String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // player might need to be updated to use this playlist
                boolean sameList = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist srcPlaylist = Radio257532_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    // Repeat always restarts at OFF and shuffle comes from the stored preference,
                    // whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);

                    // refresh and restore the playlist view
                    refreshPlaylistView();
                    // The loaded playlist, now carrying the synchronized index and modes, is
                    // written straight back through the manager.
                    savePlaylistState();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // player might need to be updated to use this playlist
                boolean sameList = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist srcPlaylist = Radio257532_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);

                    // refresh and restore the playlist view
                    refreshPlaylistView();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist stops even when no playlist came back.
                hideRefreshAction();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only expansion errors change the UI, and valueOf throws for an unknown
                    // status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    private ServiceConnection cacheConnection = new Radio257532.AudioCacheConnection();
    /**
     * The connection objects are kept in fields because unbindService must receive the same
     * instance that was passed to bindService.
     */
    private ServiceConnection playerConnection = new Radio257532.AudioServiceConnection();


}
