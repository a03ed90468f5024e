/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and mirrors its state in the play, pause, title and time controls. The
 * playlist is either built directly from string-array resources or loaded, expanded and saved by
 * the Radio257549_PlaylistManager service, whose results come back as local broadcasts. The
 * playlist object travels through that manager's static holder rather than inside intents. Track
 * context menus can set a track as ringtone, notification or alarm sound through
 * SetRingtoneService after settings and storage permission round trips, or share, download and
 * show track info fetched by background tasks into a managed dialog. onStart binds the audio
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so each broadcast handler only runs while the screen is started.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter; refreshTrackList passes this activity in all three roles when it
 * creates the adapter.
 */
public class Radio257549 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available; it starts at -1.
     */
    int sourceId = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the fixed key "material"; the answer comes
        // entirely from the checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /*
    * OnItemClickListener
    * */

    @Override
    public final void onItemClick(int position)
    {
        // A negative position such as -1 is dropped here, before playTrackAt could set it as the
        // playlist's current index.
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
     * dialog, a system permission request or the write-settings screen; -1 in either means nothing
     * is pending, and every exit path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The activity's playlist; it can be replaced by the service's own instance when the service
     * connects, or by the playlist the manager service publishes after a load or expansion.
     */
    private Playlist playlist;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // No menu is built without a playlist or for a position outside it.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry uses its group id as the action code and the track position as the item
            // id, which is how onContextItemSelected decodes it; group 6 opens the track info
            // dialog.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report a cellular phone type, matching
        // the check setTrackAsSound makes again later.
        if (ringtoneEnabled && isCellularPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    private int swatchColor;
    /**
     * Last text put in the track title, kept even when the view is missing so it survives
     * recreation through the saved state and can be compared with the "no track" string.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered, between onStart and onStop; null
     * tells onStart to register a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receivers are registered with LocalBroadcastManager, so they only see broadcasts sent inside
     * this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the track info dialog's layout, inflated once when the managed dialog is created and
     * read again by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; it is saved across recreation and,
     * when restored as true, makes onCreate request the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track info dialog, filled by showTrackInfo, AudioInfoCallback or
     * AssetLoadFailure before showDialog, and saved and restored with the instance state so a
     * recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; onPrepareDialog reads it to start the lookup, and a
     * non-null value in saved state marks a lookup that must resume after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Live stream URI that onPrepareDialog compares against to skip a network lookup; volatile so
     * a write from any thread is seen by the next read on the UI thread.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when the track list comes from the playlist manager service instead of plain resources;
     * it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests a one-time start of track 0 once both the playlist and the service are ready;
     * onCreate sets it false and each consumer clears it after use.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, or null before the menu exists or when the menu drops it; the
     * spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can start
     * it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set only for playlists that
     * the manager can expand.
     */
    private boolean needRefreshAction;

    /**
     * Builds the share text from title, album, artist and year. Example: title "Song", album
     * empty, artist "Band", year "1999" gives "Song (Band, 1999)"; a remote item then gets a space
     * and its URI appended. With no title the URI alone is used, and a null item leaves the inner
     * text empty. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist)
                            s += ", " + artist;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasYear)
                        s += year;
                    s += ")";
                } else {
                    s = title;
                }
                if (item.isRemote())
                    s += (s.length() > 0 ? " " : "") + item.uri;
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request first so that the asynchronous paths below can resume it. Without storage
     * permission it either explains and asks or asks directly, using the sound type as the request
     * code so onRequestPermissionsResult can map 1, 2 or 3 back to a sound type; with permission
     * it applies the sound at once and clears the pending pair.
     */
    private void assignSoundWithPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request only goes out if the
            // user presses OK in this dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so it equals the
                                // type passed to this method.
                                ActivityCompat.requestPermissions(Radio257549.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any other button value, abandon the request by
                                // clearing both pending fields.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog with back or a touch outside also abandons the
                        // request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Both branches return here; the outcome arrives later in
                // onRequestPermissionsResult.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return;
        }

        // Any type other than 1, 2 or 3 sets nothing, but the pending pair is still cleared below.
        switch (type) {
            case 1:
                // Ringtone
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // Notification
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Alarm
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /** Saves the playlist. */
    private void savePlaylist()
    {
        // The intent carries only the action and file name; the playlist object itself goes
        // through the static holder on Radio257549_PlaylistManager, so that holder must be set
        // before startService.
        Intent intent = new Intent(this, Radio257549_PlaylistManager.class);
        intent.setAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.SAVE");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257549_playlist.json");
        // Put a global reference to the playlist in the intent
        Radio257549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isDifferentFromLastBadHtml(String url)
    {
        // Null gives false; otherwise true unless the URI equals the stored failed one. Example:
        // with no failure stored, any non-null URI gives true.
        return url != null &&  !url.equals(lastFailedStreamUri);
    }

    private boolean cachedFileExists(String path)
    {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // the cache service maps the file name to a full path and the file system is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; OK starts it with request code 50, and onActivityResult resumes the request on
     * return if the permission was granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        // onActivityResult matches on this same value 50 to know the return is
                        // from this screen.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast reused for all showToast calls, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        // Null or empty text shows nothing; the toast is created once with empty text and then
        // given each message through setText.
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Both colors are recomputed by applyToolbarColor from the toolbar color or the theme.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * 0xffffffff acts as a "use the theme" value: the primary color is then read from the toolbar
     * theme attribute, and if that attribute is missing primaryColor keeps its previous value. The
     * accent is the theme's secondary color, with the primary color as the fallback argument. The
     * play, pause and stop icons are tinted and the title and time text recolored with the primary
     * color; views that are absent are skipped.
     */
    private void applyToolbarColor(int themeColor)
    {
        // Get the theme's default color
        if (themeColor == 0xffffffff) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        accentColor = primaryColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(attr != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackAsSound(int trackIndex, int soundType)
    {
        // Checks run in this order: external storage mounted, a playlist present, a valid item,
        // not a live stream, and for ringtones a cellular device; each failure shows its own long
        // toast and stops.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An out-of-range index leaves item null, which ends in the "could not get selected
            // item" toast rather than an exception.
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            // Live streams have no fixed file to store, so they are refused for every sound type.
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG ).show();
                return;

            } else if (!isCellularPhone()
                    && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The service receives the item, the playlist's folder and the RingtoneManager type;
            // its result comes back as a local broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);

        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the "which" value;
        // the cancel listener covers back and outside touches, which trigger neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install time, so only 23 and
        // later need Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device
        // without a cellular radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Hands the given playlist to the audio service, keeping its current track where possible. */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens while the service is unbound or when the new playlist is null.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds the activity's current playlist, the index
                // carry-over is skipped and only the playback state is copied; if it holds a
                // different list that is not the same as the new one, this method returns and
                // leaves the service's list alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is reused only when it still points at the item the
                    // service reports as current; otherwise that item is searched in the new list,
                    // first as an item and then by URI. Example: index 3 while the current item
                    // sits at 5 in the new list gives 5.
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(idx),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            idx = newPlaylist.indexOf(currentItem);
                            if (idx == -1)
                                idx = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            idx = -1;
                        }
                    }
                    // A -1 result fails isValidIndex, so the new playlist keeps whatever current
                    // index it had.
                    if (newPlaylist.isValidIndex(idx))
                        newPlaylist.setCurrentIndex(idx);
                }
                // Copying the state lets the list rows and buttons reflect what the service is
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager service's result broadcasts: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean currentTrackChanged;
            Playlist.ShuffleMode shuffleMode;

            if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so isSameAs compares against the
                // old list; a null service gives false, which also keeps the later setPlaylist
                // call from running on null.
                currentTrackChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded and expanded lists always start with repeat off, while the shuffle mode
                // comes from the saved preference through getPlayMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Radio257549_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();

                    // The freshly loaded list is written back through the manager so the saved
                    // file stays current.
                    savePlaylist();
                    if (currentTrackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // When the service holds this list in the paused state, the time display
                    // starts blinking as it does on a Paused broadcast.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list from resources through the
                // manager's expand action.
                expandPlaylist();

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                currentTrackChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayMode();

                Playlist expandedPlaylist = Radio257549_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    if (currentTrackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshProgress();

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                // The status string is turned into an enum by name; valueOf throws
                // IllegalArgumentException for a name PlaylistStatus does not define.
                String s = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if(s != null)
                    status = PlaylistStatus.valueOf(s);
                if(status != null) {
                    switch (status) {
                        // Only an expansion error matters here; it stops the refresh spinner
                        // started by expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Lazily looked-up views; trackTitleView and seekBar are cleared in onStop and playTrackAt so
     * the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Gate the ringtone, notification, alarm and share context entries, and whether share appears
     * as a toolbar action.
     */
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    private boolean shareInToolbar;

    /**
     * Each tick flips the time view between visible and invisible to flash the position while
     * paused; callers stop it and force VISIBLE afterwards so the view never stays hidden
     * mid-blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time text, with "0:00" when the position
     * is -1. It reposts itself every 1000 ms only while the service is playing, so the chain ends
     * by itself on pause or stop; with no seek bar it posts on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if(audioService != null) {
                int pos;
                if(seekBar != null) {
                    pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        // A -1 position is passed straight to the seek bar, whose progress stays
                        // within its minimum.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Re-run after 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    pos = audioService.getPosition();
                    if(pos != -1)
                        setCurrentTimeText(TimeFormatter.format(pos));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        // Re-run after 1 second
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    private void setTrackTitle(String s)
    {
        // statusText is updated even when no view exists, so the text can be restored after
        // recreation.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeName(int type)
    {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshTrackList sees it first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist is this one, so playback
            // started from other screens does not change this UI.
            if (!isPlaylistPlaying())
                return;

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blinking and resets position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears leftover status messages when playback stops, but keeps the "no
                        // track" text if that is what is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");  // Remove reconnecting message, etc

                        break;
                }
                // Redraws every row so per-track state in the list follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();

            } else
            if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position comes from the SEEK_POSITION extra, 0 when absent, and is
                    // formatted the same way as in progressUpdater.
                    int newPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }

            } else
            if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the "no track" string. While the service is stopped,
                // any other text is replaced by an empty title unless "no track" is already shown;
                // for example a stopped service sending "Connecting" while the title is something
                // else leaves the title blank.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newText = "";  // Remove reconnecting message, etc
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);

            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }


    /**
     * Shows exactly one of the two buttons: pause only when the caller says playing and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    void updateNowPlayingUi()
    {
        // Works only while the service holds this playlist; otherwise the controls are left as
        // they are.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only when the cached view has been dropped, as after
                // onStop or playTrackAt; setTrackTitle then finds the view again.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int newPosition = audioService.getPosition();
                if(newPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                else
                    setCurrentTimeText("0:00");
                // Starts the once-a-second position updates while playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);

            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // Takes the service from the binder's reference, marks it bound, points it at its
            // working file and loads the activity's saved cache file when that file exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257549_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * serviceBound is true between connection and unbind; bindRequested stops a second bindService
     * call while a connection is still on its way. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // UI is refreshed from the service before the playlists are reconciled, so it reflects
            // what the service was already playing.
            updateNowPlayingUi();
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service gets this playlist without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // No playlist playing so set this playlist in the service but don't start playback
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                    } else {
                        // When both describe the same list, the activity adopts the service's
                        // instance so that index and state are shared, and the adapter is pointed
                        // at it too.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track from the launching intent takes priority over
                    // autoPlayFirst; both are cleared so auto-play happens at most once.
                    if (autoPlayTrack < 0) {
                        if (autoPlayFirst) {
                            playTrackAt(0);
                            autoPlayFirst = false;
                        }

                    } else {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types sent by assignSoundWithPermission; other
        // codes go to the base class. On a grant the sound is applied for the stored track; a
        // denial does nothing, and the pending pair is cleared in every case.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    switch (requestCode) {
                        case 1:
                            // Ringtone
                            setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            // Notification
                            setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            // Alarm
                            setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void expandPlaylist()
    {
        // The service fills the playlist from the four resource arrays sent below and then saves
        // it; the result returns as an expanded or error broadcast.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257549_PlaylistManager.class);

        // Builds a playlist shell with the fixed id, automatic source, current shuffle mode,
        // repeat off and this class as owner, and hands it over through the static holder before
        // the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257549/radio_playlist_1588";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio257549_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257549_track_files);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257549_track_titles);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257549_track_descriptions);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257549_track_types);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257549_playlist.json");

        // Save the state after expanding
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner shows until the expanded or error broadcast stops it.
        startRefreshProgress();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts the play action at the
            // playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

        } else if (id == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        } else if (id == R.id.prev) {
            // If the service is playing this list the step goes to it; otherwise only the local
            // current index moves and the rows are redrawn, with no playback.
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }

        } else if (id == R.id.next) {
            // isPlaylistPlaying also guarantees audioService is non-null before its action is
            // read.
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlayMode();
            // Toggles between two modes: SEQUENTIAL turns into SHUFFLE, and any other mode turns
            // into SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                applyPlayMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                applyPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));

        } else
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF.
            mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position and the group id the action, as set in
        // onCreateItemContextMenu; an item id of -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int type = item.getGroupId();
        Intent intent;
        PendingIntent autoplayIntent;

        switch (type) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; storage permission is checked
                    // afterwards inside assignSoundWithPermission.
                    if (canWriteSettings())
                        assignSoundWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                // Notification
                if (notificationEnabled) {
                    if (canWriteSettings())
                        assignSoundWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings())
                        assignSoundWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    intent = null;
                    int msgId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text describes the selected track rather than the one
                            // playing; an empty result falls back to the station name.
                            String s = buildNowPlayingText(audioItem);
                            if(s.length() == 0)
                                s = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG ).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                // Item title clicked in context menu
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // Showing the dialog triggers onPrepareDialog, which starts the lookup for
                        // pendingItem.
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;
            case 11:
                // Download now
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items qualify. A play intent for the track is
                    // wrapped in a PendingIntent with a fresh request code from IdGenerator, so
                    // separate downloads do not share one PendingIntent. It also carries a
                    // playlist load intent built from the same file name.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null)
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", localPlaylist.id);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257549_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                        Intent loadIntent = Radio257549_PlaylistManager.createLoadIntent(this, "Radio257549_playlist.json");
                        autoplayIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", autoplayIntent);

                        // Start playback once the download has been started
                        autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // A connected cache service takes the request directly; otherwise the
                            // same request goes to it as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download uses the same eligibility check with autoplay off.
                        if (audioCacheService != null)
                            audioCacheService.downloadDefault(audioItem.uri);
                        else {
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                boolean isPlaying = true;
                // Pause and stop act only when this row is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null) {
                    isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                isPlaying = true;
                if (audioService != null && playlist != null) {
                    isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Remove
                isPlaying = true;
                boolean changed = false;
                // Remove needs the service even for rows that are not playing. The current track
                // is stopped first; either way the cached size is reset to 0 when the cache
                // service is connected, and the list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Clear
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Clearing deletes the cached file directly or through a DELETE intent to
                        // the cache service.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else {
                            intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results)
    {
        // 50 is the request code used when opening the write-settings screen. Granted access
        // resumes the stored request only when both pending values are set, and that call then
        // checks storage permission; a refusal clears them.
        if (requestCode == 50) {
            // Return from Settings.ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingRequestType !=-1 && pendingTrackIndex != -1)
                    assignSoundWithPermission(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, results);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257549_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the radio controls layout; NO_ID keeps the inflated root's own id
            // instead of assigning a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is assumed non-null from here on by many methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingActionWhenServiceReady = false;

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored track info dialog or a restored pending lookup both mark that work needs
            // a fresh playlist.
            pendingActionWhenServiceReady = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                pendingActionWhenServiceReady = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, expandable lists are requested with a zero max age if dialog
        // work is pending and the daily age otherwise; fixed lists are built straight from
        // resources and shown at once.
        if (!Radio257549_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257549_track_types, R.array.Radio257549_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || pendingActionWhenServiceReady)
                    loadPlaylist(0);
                else
                    loadPlaylist(86400000); // Reload after 24 hours

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio257549/radio_playlist_1588";
                expander = expander.withResources(this,
                        R.array.Radio257549_track_files, R.array.Radio257549_track_titles,
                        R.array.Radio257549_track_descriptions, R.array.Radio257549_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // Load or expand in progress
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257549_track_types, R.array.Radio257549_track_files);
            if (Radio257549_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // The 0xffffffff value makes applyToolbarColor take the theme's toolbar color.
        applyToolbarColor(0xffffffff);
    }

    private Playlist.ShuffleMode getPlayMode()
    {
        // The saved preference wins, then the activity's playlist, then the service, and
        // SEQUENTIAL last; a stored name that is not a ShuffleMode makes valueOf throw.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private void loadPlaylist(long reloadAfter)
    {
        // reloadAfter travels as the maximum age in milliseconds; the answer comes back as a
        // loaded or not-loaded broadcast.
        Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.action.LOAD", null, this, Radio257549_PlaylistManager.class);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257549_playlist.json");
        intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", reloadAfter);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon only when shareInToolbar is set; otherwise
        // the entry is removed.
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The lookup task is cancelled with interruption and the references dropped so late
        // callbacks find nothing pending.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private ImageButton stopButton;

    /**
     * Ids of the two managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        Intent intent;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean handled = false;

        // Shuffle items leave handled false, so their result comes from the base class; repeat
        // items count as handled only with a playlist.
        switch (id) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyPlayMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyPlayMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                handled = true;
                break;

            case R.id.share:
                String s = "";
                // Without a current service track the playlist's current item is described;
                // otherwise the service's now-playing text is used, skipping the "no track"
                // string, and a remote item's URI is appended.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                        s += (s.length() > 0 ? " " : "") + currentItem.uri;
                }
                if(s.length() == 0)
                    s = getString(R.string.listening_to, StationNames.getName(this, sourceId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshTrackList can restore it once the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void startRefreshProgress()
    {
        boolean ready;

        // With the menu item present the progress layout replaces its view; otherwise the request
        // is stored. Example: called before the menu exists, ready is false and
        // startProgressWhenReady becomes true.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            ready = true;

        } else {
            ready = false;
        }

        startProgressWhenReady = !ready;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Scrolls to the "listIndex" stored by saveListState, 0 when none is stored.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private void saveListState()
    {
        int index;

        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION falls back to 0. With a
            // playlist its playback state name and current index are written too; commit writes
            // synchronously.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // Save the list index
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private CacheListener cacheStatus;

    private boolean isPlaylistPlaying()
    {
        // Only compares lists, not whether anything is playing; true also while the service is
        // paused or stopped on this list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void refreshTrackList()
    {
        if(recyclerView == null)
            return;

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257549));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean currentTrackChanged;

            // A pending track plays only when the service is stopped, or paused on a different
            // list; either way the pending values are cleared. Example: service paused on this
            // same list leaves the paused track alone.
            if (autoPlayTrack >= 0) {
                currentTrackChanged = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentTrackChanged))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;

            } else {
                if (autoPlayFirst) {
                    currentTrackChanged = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentTrackChanged))
                        playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }
    }

    private void playTrackAt(int trackIndex)
    {
        // The current index changes even if the method then returns because the adapter has no
        // item at that position.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent carries the track index; when not yet bound, the same intent is used
            // to bind, and the connection callback then refreshes the UI.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updateNowPlayingUi rewrite the title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Called from a lookup task callback, so the dialog work is posted to the main-thread handler.
     * Metadata with a song title gives the item title, a blank line and the song title, plus lines
     * of listener counts and bitrate; empty metadata gives the item title alone.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + metadata.getSongTitle() : item.title;

                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Posted when an asset cannot be opened; it fills the dialog with the error title and the
     * item's description.
     */
    private class AssetLoadFailure implements Runnable {
        private Radio257549 activity;
        private AudioItem audioItem;

        AssetLoadFailure(Radio257549 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACKINFO);
            activity.showingTrackInfo = true;
            activity.trackInfoTitle = activity.getString(R.string.error_getting_track_info);
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.showDialog(Radio257549.DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is shown with no pending item, so it closes and the state
     * stays cleared.
     */
    private class ClearPendingRunnable implements Runnable {
        private Radio257549 activity;
        ClearPendingRunnable(Radio257549 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACKINFO);
            activity.pendingItem = null;
        }
    }


    /**
     * Forwards stream metadata to showTrackInfo for the item it was created with.
     */
    private static class StreamInfoCallback implements TrackInfoTask.Listener {
        private Radio257549 activity;
        private AudioItem audioItem;

        StreamInfoCallback(Radio257549 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final StreamMetadata metadata)
        {
            if (activity != null && audioItem != null)
                activity.showTrackInfo(audioItem, metadata);
        }
    }

    /**
     * Clears the pending task and item at once, then builds the dialog on the main thread. A
     * missing title falls back to the item title plus the description; with no description either,
     * a toast is shown and the progress dialog removed instead.
     */
    private static class AudioInfoCallback implements TrackInfoCallback {
        private Radio257549 activity;
        private AudioItem audioItem;

        AudioInfoCallback(Radio257549 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo metadata)
        {
            if (activity != null && audioItem != null) {
                activity.pendingTask = null;
                activity.pendingItem = null;

                if(activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            String title = metadata.title;
                            String album = metadata.album;
                            String artist = metadata.artist;
                            String year = metadata.year;

                            boolean hideDialog = false;
                            if (title == null || title.length() == 0) {
                                if (metadata.getDescription().length() > 0) {
                                    final String newLine = System.getProperty("line.separator");
                                    title = audioItem.title + newLine + newLine + metadata.getDescription();
                                    album = "";
                                    artist = "";
                                    year = "";
                                } else {
                                    hideDialog = true;
                                    activity.showToast(activity.getString(R.string.track_has_no_title));
                                }
                            }

                            if (hideDialog) {
                                activity.pendingItem = null;
                                if (activity.handler != null)
                                    activity.handler.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            activity.removeDialog(DIALOG_GETTING_TRACKINFO);
                                        }
                                    });
                                return;
                            }

                            activity.trackInfoTitle = title;
                            activity.trackInfoAlbum = album;
                            activity.trackInfoArtist = artist;
                            activity.trackInfoYear = year;
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = audioItem.description;
                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;
                            activity.showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
     * they are shown. OK and cancel both clear showingTrackInfo.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACKINFO:
                final ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup task and clears its
                        // state; with no task it does nothing.
                        TrackInfoTask task = pendingTask;
                        if (task != null) {
                            task.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Each section is shown with its heading and divider only when its text is non-empty, and
        // hidden otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    // scroll to previous position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            // The lookup starts here, so any showing of the progress dialog, including one
            // restored after recreation, starts a new task for pendingItem.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live URL equal to lastFailedStreamUri skips the lookup and shows the title only. A
                    // null URL also takes that path.
                    if (isDifferentFromLastBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoCallback cb = new StreamInfoCallback(this, audioItem);
                        pendingTask = new StreamInfoTask(cb);
                        pendingTask.execute(new String[] { audioItem.uri });

                    } else
                        showTrackInfo(audioItem, StreamMetadata.empty());

                } else {
                    pendingItem = audioItem;
                    AudioInfoCallback cb = new AudioInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        pendingTask = new AssetTrackInfoTask(cb);

                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            pendingTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new AssetLoadFailure(this, audioItem));
                        }

                    } else {
                        pendingTask = new RemoteTrackInfoTask(cb);
                        pendingTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                if (handler != null)
                    handler.post(new ClearPendingRunnable(this));
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is written on every pause so a later refreshTrackList can restore
        // it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists refresh here: a status of EXPANDED expands again, and SAVED loads
        // with the daily max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257549_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // Reload after 24 hours
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, since trackInfoScrollY only holds
        // the restored value.
        if (showingTrackInfo && trackInfoView != null) {
            // save track info scroll positioning
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Updates the service's playlist and the activity's, then stores the name under
     * "PLAYLIST_MODE", which getPlayMode reads back; a message is toasted only when non-empty.
     */
    private void applyPlayMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and the playlist, then stores its name under "REPEAT_MODE".
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getPlayerPreferences()
    {
        // One preferences file holds the shuffle and repeat modes.
        return getSharedPreferences(
                "com.welletec.biblia.nvi.emportugues.AudioActivity", 0);
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257549_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        // A swatch of 0xffffffff is ignored; any other swatch colors the controls container. The
        // toolbar color is applied in both cases.
        if(swatchColor != 0xffffffff) {
            this.swatchColor = swatchColor;

            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null)
                container.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColor(toolbarColor);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and BIND_AUTO_CREATE unless bound or already requested.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which pairs every registration
        // with one unregister in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && ! Radio257549_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Cached views are dropped so later lookups find fresh views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /** Brings the cache records of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257549 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles each track's cache record with the files on storage and the player's
            // state, stopping early when cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = isStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service holds another list, the empty item stands in, so no row
                    // counts as current.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged entry loses its flag when storage is unavailable or
                                // its file is gone; an unflagged DOWNLOADED entry is flagged when
                                // the file exists and reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are restarted while the network is connected;
                                // entries marked playing or streaming that are not the current
                                // track become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                // The current track is marked STREAMING, PLAYING or PAUSED to
                                // match the service; in any other state it is skipped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and any cached entry
                    // counts as changed unless it is skipped early.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground is unboxed here; the list is redrawn only
            // when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
