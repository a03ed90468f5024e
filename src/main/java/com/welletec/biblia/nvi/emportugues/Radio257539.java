/*
 * An Android activity that lists the stations of one radio playlist in a RecyclerView and drives
 * playback through a bound AudioService. The playlist is either built directly from resource
 * arrays or loaded, expanded and saved by the Radio257539_PlaylistManager service. That service
 * gets its playlist through a static setCurrentPlaylist/getCurrentPlaylist handoff and reports
 * back with local broadcasts. Three receivers registered in onStart and removed in onStop keep the
 * buttons, time label, title and list rows in step with the service. A context menu offers track
 * info, sharing, cache actions and setting a track as ringtone, notification or alarm sound, gated
 * by settings and storage permission requests.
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
 * The activity is its own click listener for the play, pause, stop, prev, next, shuffle and repeat
 * views. It also receives row clicks and row context-menu creation from PlaylistAdapter, which is
 * built with this instance passed for both of those listener roles.
 */
public class Radio257539 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog flow. DIALOG_GETTING_TRACK_INFO
     * shows a spinner while metadata is fetched. When the fetch finishes, DIALOG_TRACK_INFO
     * replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids, which double as the request codes passed to requestPermissions.
     * onRequestPermissionsResult switches on the same three values (1, 2, 3) to know which sound
     * type the grant was for. onContextItemSelected also handles groups 11 to 19, which
     * onCreateItemContextMenu never adds.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ONLINE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_CACHE = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean defaultEnabled = true;

    /**
     * Starts at -1. The share actions pass it to StationNames.getName to build a fallback text
     * when no track description is available.
     */
    int currentIndex = -1;

    /**
     * Together with pendingItemId this remembers which sound type (a MENU_GROUP_* value) and which
     * playlist index are waiting on a permission or settings grant. Both are -1 when nothing is
     * pending, and every cancel, deny or result path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences in every onStart. It is separate from the player type value 3
     * that is written into the service and the intents.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field again, so a receiver is never
     * registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist can
     * be expanded from resources, and it survives recreation under the key "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Playlist index to start automatically, taken from the launching intent's "AutoPlayTrack"
     * extra. -1 means none. refreshPlaylistAdapter and playbackConnection each reset it to -1 once
     * they have handled it.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, playback starts from index 0 once both the playlist and the service are available.
     * onCreate forces it to false.
     */
    private boolean autoPlayFirst;
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * then starts the spinner once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    private int toolbarSwatch;
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can restore it under "StatusText".
     */
    private String statusText;
    private CacheListener cacheListener;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A single Toast that is reused, so a rapid series of mode messages replaces the visible text
     * instead of queuing separate toasts.
     */
    private Toast toast = null;

    /**
     * Each flag controls both adding its context-menu entry and acting on the selection. All four
     * start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean shareActionVisible = false;
    /**
     * Blinker state. The blinker applies this value to the time label and then inverts it, so the
     * label alternates between visible and invisible.
     */
    private boolean labelVisible = false;

    /**
     * serviceBinding marks a bindService call that has not yet connected. onStart checks both
     * flags so it never issues a second bind while one is in flight. onStop resets both, but only
     * when the service is bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object, then persists its enum name under "PLAYLIST_MODE". getPlaylistOrder
     * reads that saved value first, so later loads and expansions keep the choice. commit writes
     * synchronously. A null or empty message suppresses the toast, which is how the options-menu
     * entries stay silent.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order_, String message_) {
        if (playlist != null) {
            playlist.shuffleMode = order_;
        }

        Playlist playlist_ = null;
        if (audioService != null) {
            playlist_ = audioService.getPlaylist();
        }
        if (playlist_ != null) {
            playlist_.shuffleMode = order_;
        }

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order_.name());
                editor.commit();
            }
        }

        if (message_ != null && message_.length() > 0) {
            showToast(message_);
        }
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite_ = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite_ = Settings.System.canWrite(this);
        }

        return canWrite_;
    }

    /**
     * Asks the user to open the write-settings screen before a sound can be set. The target type
     * and index are stored first so onActivityResult can continue with requestSoundPermission
     * after the user returns. The negative button, any other button and a cancel all clear the
     * pending pair, so a stale request cannot be resumed.
     */
    private void requestWriteSettings(final int ringtoneType_, final int itemId_) {
        pendingRequestCode = ringtoneType_;
        pendingItemId = itemId_;

        DialogInterface.OnCancelListener cancelListener_ = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog_) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        DialogInterface.OnClickListener listener_ = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int button_) {
                switch (button_) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent_ = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The data URI names this app's package, so the settings screen opens on
                        // this app's own entry.
                        intent_.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));

                        startActivityForResult(intent_, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
            }
        };

        String message_ = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message_, listener_, cancelListener_);
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only or absent storage both return false.
     */
    private static boolean isExternalStorageMounted() {
        String state_ = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state_);
    }

    /**
     * Null or empty text is ignored. The Toast is created once with empty text, and later calls
     * only swap the text and show it again.
     */
    private void showToast(String message_) {
        if (message_ != null && message_.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message_);
                toast.show();
            }
        }
    }

    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Passing -1 means no explicit color: the primary color of the theme referenced by
     * R.attr.toolbar_theme is used instead. If that attribute does not resolve (the id is 0), the
     * previous toolbarTextColor stays. The play, pause and stop icons are tinted with SRC_IN, and
     * both text labels get the same color.
     */
    private void applyToolbarColor(int textColor_) {
        if (textColor_ != -1) {
            toolbarTextColor = textColor_;
        }
        else {
            int resID_ = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resID_ != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resID_));
            }
        }

        // The accent color falls back to the text color. When the theme attribute resolves,
        // getSecondaryColor receives the text color as its fallback.
        toolbarAccentColor = toolbarTextColor;
        int resID_ = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resID_ != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resID_), toolbarTextColor);
        }

        ImageView imageView_ = (ImageView) findViewById(R.id.play);

        if (imageView_ != null) {
            imageView_.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView_ = (ImageView) findViewById(R.id.pause);

        if (imageView_ != null) {
            imageView_.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView_ = (TextView) findViewById(R.id.track_title);

        if (textView_ != null) {
            textView_.setTextColor(toolbarTextColor);
        }

        textView_ = (TextView) findViewById(R.id.time_current);

        if (textView_ != null) {
            textView_.setTextColor(toolbarTextColor);
        }

        imageView_ = (ImageView) findViewById(R.id.stop);

        if (imageView_ != null) {
            imageView_.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. Without WRITE_EXTERNAL_STORAGE
     * it either shows a rationale dialog or requests the permission directly, then returns;
     * onRequestPermissionsResult continues the flow. With the permission already granted, it maps
     * the menu group to a RingtoneManager type, calls setAsSound and clears the pending pair.
     */
    private void requestSoundPermission(final int ringtoneType_, final int itemId_) {
        pendingRequestCode = ringtoneType_;
        pendingItemId = itemId_;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener_ = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog_) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                DialogInterface.OnClickListener listener_ = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_, int button_) {
                        switch (button_) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is pendingRequestCode, which equals
                                // ringtoneType_ unless a cancel cleared it in the meantime.
                                // onRequestPermissionsResult switches on this code.
                                ActivityCompat.requestPermissions(Radio257539.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                    }
                };

                String message_ = getString(R.string.file_save_permission_request);

                showConfirmDialog(message_, listener_, cancelListener_);
            }
            else {
                // The menu group value is the request code, so the result can be mapped back to
                // the sound type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType_);
            }

            return;
        }

        // Only groups 1, 2 and 3 lead to setAsSound. Any other value just clears the pending state
        // below.
        switch (ringtoneType_) {
            case MENU_GROUP_RINGTONE: {
                setAsSound(itemId_, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                setAsSound(itemId_, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                setAsSound(itemId_, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Returns the localized name used in "unable to set" messages. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException. The callers in this class only pass
     * those three.
     */
    private String getSoundTypeName(int type_) {
        String typeName_ = null;

        switch (type_) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName_ = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName_ = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName_ = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type_);
            }
        }

        return typeName_;
    }

    /**
     * Runs the preconditions in a fixed order and shows a long toast for the first one that fails:
     * storage mounted, playlist present, index valid and item non-null, item not a live stream,
     * and telephony present for ringtones. Only after all of them pass does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type as
     * extras.
     */
    private void setAsSound(int itemId_, int type_) {
        if (!isExternalStorageMounted()) {
            String message_ = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type_));

            Toast.makeText(Radio257539.this, message_, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio257539.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item_ = null;

        if (playlist.isValidIndex(itemId_)) {
            item_ = playlist.getItem(itemId_);
        }

        if (item_ == null) {
            Toast.makeText(Radio257539.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (item_.type.isLiveStream()) {
            String message_ = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type_));

            Toast.makeText(Radio257539.this, message_, Toast.LENGTH_LONG).show();

            return;
        }

        // Only ringtones need a phone radio. Notification and alarm sounds are still allowed on
        // devices without one.
        if (!hasTelephony() && type_ == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio257539.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent_ = new Intent(Radio257539.this, SetRingtoneService.class);

        intent_.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item_);
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type_);

        startService(intent_);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * disables the ringtone entry and action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager_ = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager_ == null) {
            return true;
        }

        return telephonyManager_.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Always returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The intent carries only the target file name. The playlist object itself goes through the
     * static setCurrentPlaylist, which is done before startService.
     */
    private void savePlaylist() {
        Intent intent_ = new Intent("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.SAVE", null, this, Radio257539_PlaylistManager.class);

        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257539_playlist.json");

        Radio257539_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent_);
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing maximumAge_ in milliseconds
     * (86400000 is 24 hours). The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. On the latter, PlaylistManagerReceiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long maximumAge_) {
        Intent intent_ = new Intent("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.LOAD", null, this, Radio257539_PlaylistManager.class);

        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257539_playlist.json");
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge_);

        startService(intent_);
    }

    /**
     * State of the track-info dialogs. The trackInfo* strings are the texts shown in
     * DIALOG_TRACK_INFO. pendingTrack is the item being fetched, and pendingMetadataTask is the
     * running fetch, which can be cancelled. onSaveInstanceState and onCreate carry these values
     * across recreation.
     */
    int trackInfoScrollY;
    AudioItem pendingTrack;
    TrackInfoTask pendingMetadataTask;
    /**
     * Compared by isNewMetadata. It is restored from the saved-state key "LastBad7Html", so a
     * recreated activity keeps the same value.
     */
    volatile String lastFailedStreamUri;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Builds share text from the item's fields. Example: title "Song", artist "A", empty album,
     * year "1999" gives "Song (A, 1999)". If the item is remote, a space and its uri are appended.
     * An item without a title uses its uri alone, with nothing appended. The result is always
     * wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item_) {
        String message_ = "";

        if (item_ != null) {
            String title_ = item_.title;
            if (title_ != null && title_.length() > 0) {
                message_ = title_;

                boolean showMore_ = false;

                String artist_ = item_.artist;
                if (artist_ != null && artist_.length() > 0) {
                    showMore_ = true;
                }

                String album_ = item_.album;
                if (album_ != null && album_.length() > 0) {
                    showMore_ = true;
                }

                String year_ = item_.year;
                if (year_ != null && year_.length() > 0) {
                    showMore_ = true;
                }

                // The parentheses are added only if at least one of artist, album or year is
                // non-empty, so a bare title never gets an empty "()".
                if (showMore_) {
                    message_ += " (";

                    if (artist_ != null && artist_.length() > 0) {
                        message_ += artist_;

                        if (album_ != null && album_.length() > 0) {
                            message_ += ", ";
                            message_ += album_;
                        }

                        if (year_ != null && year_.length() > 0) {
                            message_ += ", ";
                            message_ += year_;
                        }
                    }
                    else if (album_ != null && album_.length() > 0) {
                        message_ += album_;

                        if (year_ != null && year_.length() > 0) {
                            message_ += ", ";
                            message_ += year_;
                        }
                    }
                    else if (year_ != null && year_.length() > 0) {
                        message_ += year_;
                    }

                    message_ += ")";
                }

                if (item_.isRemote()) {
                    if (message_.length() > 0) {
                        message_ += " ";
                    }
                    message_ += item_.uri;
                }
            }
            else {
                String url_ = item_.uri;
                if (url_ != null && url_.length() > 0) {
                    message_ = item_.uri;
                }
            }
        }

        message_ = getString(R.string.listening_to, message_);

        return message_;
    }

    /**
     * Progress polling. It reads the service position and updates the seek bar (when present) and
     * the time label, then schedules itself again one second later, but only while the service is
     * playing. Once playback pauses or stops, the loop ends on its own. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position_ = audioService.getPosition();
                    if (position_ != -1) {
                        seekBar.setProgress(position_);
                        setTimeText(TimeFormatter.format(position_));
                    }
                    else {
                        seekBar.setProgress(position_);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position_ = audioService.getPosition();
                    if (position_ != -1) {
                        setTimeText(TimeFormatter.format(position_));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button is shown only while the service is playing this activity's own playlist; in
     * every other case the play button is shown. Both buttons are looked up lazily and skipped if
     * missing from the layout.
     */
    private void updatePlayButtons(boolean playing_) {
        boolean playVisible_ = playing_ && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible_) {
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
            if (playVisible_) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up on first use and cached. onStop never clears it, so the cached
     * reference lasts for the activity's lifetime.
     */
    private void setTimeText(String timeText_) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText_);
        }
    }

    /**
     * Records the text in statusText even when the view is missing. The cached view is nulled by
     * playTrack and onStop, which lets updateNowPlaying know that the title must be set again.
     */
    private void setTrackTitle(String titleText_) {
        statusText = titleText_;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText_);
        }
    }

    /**
     * False whenever the service is unbound, there is no playlist, or the service holds a playlist
     * that isSameAs does not match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs both the blinker and the cached label. The blinker is stopped and the label made
     * visible, since the last tick may have hidden it.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the blinker, so the time label starts alternating between visible and invisible on each
     * tick. Paused states call this; the Preparing, Playing and Stopped states call startBlinking.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets both the seek bar and the time label. The label is reset even when no seek bar exists
     * in the layout.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * that the file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String path_) {
        return audioCacheService != null && path_ != null && path_.length() > 0 && new File(audioCacheService.getItemPath(path_)).exists();
    }

    // Hands the new playlist to the audio service, keeping the position of the track that is playing.
    private void mergeServicePlaylist(Playlist newPlaylist_) {
        if (audioService != null && newPlaylist_ != null) {
            Playlist oldPlaylist_ = audioService.getPlaylist();
            if (oldPlaylist_ != null) {
                Playlist.ensureInitialized();

                // The reconciliation runs only when the service's playlist does not match the
                // activity's. If the service holds an unrelated playlist, the method returns
                // without handing over the new one.
                if (!oldPlaylist_.matches(playlist)) {
                    if (!oldPlaylist_.isSameAs(newPlaylist_)) {
                        return;
                    }

                    // The saved index is reused only if it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. A null current item gives -1.
                    int oldIndex_ = oldPlaylist_.getCurrentIndex();
                    if (oldIndex_ == -1 || !AudioItem.areSame(oldPlaylist_.getItem(oldIndex_), audioService.getCurrentItem())) {
                        AudioItem currentItem_ = audioService.getCurrentItem();
                        if (currentItem_ != null) {
                            oldIndex_ = newPlaylist_.indexOf(currentItem_);
                            if (oldIndex_ == -1) {
                                oldIndex_ = newPlaylist_.indexOfUri(currentItem_.uri);
                            }
                        }
                        else {
                            oldIndex_ = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new playlist, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist_.isValidIndex(oldIndex_)) {
                        newPlaylist_.setCurrentIndex(oldIndex_);
                    }
                }

                // Copies the service's playback state into the new playlist. This also happens
                // when the playlists already matched. When the service had no playlist, the new
                // one is installed unchanged.
                newPlaylist_.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist_);
            audioService.playerType = 3;
        }
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;

    /**
     * App-wide preference file that holds "PLAYLIST_MODE" and "REPEAT_MODE". The list position
     * goes to the activity-private getPreferences file instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager. An empty
     * playlist carrying the id, the saved order, repeat OFF and the owner class is handed over
     * first through setCurrentPlaylist. With SAVE_AFTER_EXPANDING set, the manager is told to
     * write the result to the same file that loadPlaylist reads. The refresh spinner starts here;
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        // This intent is for the PlaylistManager.
        Intent intent_ = new Intent("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257539_PlaylistManager.class);
        Playlist.PlaylistExpander expander_ = new Playlist.PlaylistExpander(this);

        // onCreate uses the same id string when it builds the playlist directly from resources.
        expander_.id = "Radio257539/radio_playlist_1578";
        expander_.source = Playlist.PlaylistSource.AUTOMATIC;
        expander_.shuffleMode = getPlaylistOrder();
        expander_.repeatMode = Playlist.RepeatMode.OFF;
        expander_.ownerClassName = getClass().getName();

        Radio257539_PlaylistManager.setCurrentPlaylist(expander_.build());

        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257539_track_files);
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257539_track_titles);
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257539_track_descriptions);
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257539_track_types);
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257539_playlist.json");
        intent_.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent_);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first call, otherwise just swaps in the current playlist, then
     * scrolls to the saved list position. After that it handles a pending auto-play. Without a
     * RecyclerView it returns before doing any of this.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {

            return;
        }

        RecyclerView.Adapter<?> adapter_ = playlistView.getAdapter();
        if (adapter_ == null) {
            adapter_ = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257539);
            playlistView.setAdapter(adapter_);
        }
        else {
            PlaylistAdapter playlistAdapter_ = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter_ != null) {
                playlistAdapter_.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaying_ = playlist.isSameAs(audioService.getPlaylist());

                // Starts only when the service is stopped, or when it is paused on a
                // different playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAsPlaying_)) {
                    // Example: launched with AutoPlayTrack 2 while the service is stopped, so
                    // track 2 starts here.
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when playback was not started, so a later refresh
                // does not start the track unexpectedly.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean sameAsPlaying_ = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAsPlaying_)) {
                    playTrack(0);
                }
            }

            // Cleared only when both the playlist and the service exist. Otherwise the request
            // stays for playbackConnection to act on.
            autoPlayFirst = false;
        }
    }

    /**
     * Reads "listIndex" from the activity-private preferences, defaulting to 0, and scrolls there.
     * With no layout manager it does nothing.
     */
    private void restoreListPosition() {
        SharedPreferences preferences_ = getPreferences(Context.MODE_PRIVATE);
        if (preferences_ != null) {
            int listIndex_ = preferences_.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex_);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * When no row is fully visible the position is -1, which is stored as 0. Without a layout
     * manager nothing at all is written.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex_ = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex_ == -1) {
                listIndex_ = 0;
            }

            SharedPreferences preferences_ = getPreferences(Context.MODE_PRIVATE);
            if (preferences_ != null) {
                SharedPreferences.Editor editor_ = preferences_.edit();
                if (editor_ != null) {
                    editor_.putInt("listIndex", listIndex_);
                    if (playlist != null) {
                        editor_.putString("playerState", playlist.playbackState.name());
                        editor_.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor_.commit();
                }
            }
        }
    }

    /**
     * Marks the index as current, then resolves the item through the adapter. Only when an item
     * and the service both exist does it install this playlist in the service and send the
     * service's play action with TRACK_INDEX. Nulling trackTitleView makes updateNowPlaying set
     * the title again. If the service is not yet bound, the same intent is used to bind, and
     * playbackConnection refreshes the UI on connect.
     */
    private void playTrack(int position_) {
        if (playlist != null) {
            playlist.setCurrentIndex(position_);
        }

        PlaylistAdapter playlistAdapter_ = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track_ = null;
        if (playlistAdapter_ != null) {
            track_ = (AudioItem) playlistAdapter_.getItem(position_);
        }

        if (track_ != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // 3 is the same player-type value that every PLAYER_TYPE extra in this class carries.
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent intent_ = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position_);

            startService(intent_);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent_, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, then persists it under
     * "REPEAT_MODE". In the shown code, playlists that arrive through PlaylistManagerReceiver are
     * still given RepeatMode.OFF regardless of this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode_, String message_) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode_);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode_;
        }

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode_.name());
                editor.commit();
            }
        }

        if (message_ != null && message_.length() > 0) {
            showToast(message_);
        }
    }

    /**
     * Order of precedence: the saved "PLAYLIST_MODE" name, then the activity playlist's mode, then
     * the service's mode, then SEQUENTIAL. valueOf throws if the stored string is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedMode_ = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode_ = savedMode_ != null ? Playlist.ShuffleMode.valueOf(savedMode_) : null;
        if (shuffleMode_ == null) {
            if (playlist != null) {
                shuffleMode_ = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode_ = audioService.getShuffleMode();
            }
            else {
                shuffleMode_ = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode_;
    }

    /**
     * If the refresh menu item does not exist yet, for example when a refresh begins in onCreate
     * before the options menu is built, only the flag is set. onCreateOptionsMenu picks it up
     * later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner action view if there is one, and always clears the deferred flag so a
     * later menu build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The same click listener is attached to both buttons, so the listener must tell them apart by
     * the button argument. A back-press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message_, DialogInterface.OnClickListener listener_, DialogInterface.OnCancelListener cancelListener_) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message_).setPositiveButton(android.R.string.ok, listener_).setNegativeButton(android.R.string.cancel, listener_).setOnCancelListener(cancelListener_).create().show();
    }

    /**
     * Acts only while the service is playing this playlist. The title is set only when
     * trackTitleView is null, which is the signal that playTrack or onStop left. The time label
     * shows the current position, and while playing it schedules the one-second progressUpdater
     * loop. The button states are then refreshed.
     */
    void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position_ = audioService.getPosition();
                if (position_ != -1) {
                    setTimeText(TimeFormatter.format(position_));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * True for a non-null value that differs from lastFailedStreamUri. Null is never new.
     */
    private boolean isNewMetadata(String url) {
        return (url != null && !url.equals(lastFailedStreamUri));
    }

    /**
     * Fills the dialog fields. With real metadata, the title becomes the item title, two line
     * separators and the song title, and the status text gets one line each for online state,
     * listeners, peak, max and bitrate. A non-zero status reads as online. The metadata is checked
     * by reference against StreamMetadata.empty(). Artist, album and year are always cleared here,
     * so onPrepareDialog hides those sections after a fetch.
     */
    private void setTrackInfo(AudioItem item_, StreamMetadata metadata_) {
        String statusString_;

        if (metadata_ != null && metadata_ != StreamMetadata.empty()) {
            String ls_ = System.getProperty("line.separator");

            if (metadata_.getSongTitle().length() > 0) {
                trackInfoTitle = item_.title + ls_ + ls_ + metadata_.getSongTitle();
            }
            else {
                trackInfoTitle = item_.title;
            }

            statusString_ = getString(metadata_.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusString_ += ls_;
            statusString_ += getString(R.string.metadata_current_listeners, metadata_.currentListeners, metadata_.uniqueListeners);
            statusString_ += ls_;
            statusString_ += getString(R.string.metadata_peak_listeners, metadata_.peakListeners);
            statusString_ += ls_;
            statusString_ += getString(R.string.metadata_max_listeners, metadata_.maxListeners);
            statusString_ += ls_;
            statusString_ += getString(R.string.metadata_bitrate, metadata_.bitrate);
        }
        else {
            trackInfoTitle = item_.title;
            statusString_ = "";
        }

        trackInfoShoutcast = statusString_;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item_.description;
    }

    /**
     * The pending fields are cleared first, so the progress dialog's cancel handler no longer
     * finds a task to cancel. The dialog work is posted to the handler, which was created with the
     * activity: the progress dialog is removed, the texts are filled, the scroll is reset to the
     * top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item_, final StreamMetadata metadata_) {
        pendingMetadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item_, metadata_);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(item_.uri);
                }
            });
        }
    }

    /**
     * Returning from the write-settings screen. If access is now granted and a sound request is
     * still pending, the flow moves on to the storage permission step; otherwise the pending pair
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
        if (requestCode_ == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {

                    requestSoundPermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode_, resultCode_, data_);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click dispatch by view id. Prev and next are forwarded to the service only when it plays
     * this playlist. Otherwise they just move the local playlist's current index and redraw the
     * rows, without starting playback. The shuffle indicator toggles between SEQUENTIAL and
     * SHUFFLE, and any non-SEQUENTIAL mode counts as on.
     */
    @Override
    public void onClick(View view_) {
        if (view_ == null) {
            return;
        }

        int id_ = view_.getId();

        // The service is given this playlist before the play action so it plays the activity's
        // list. The index is the playlist's current index, or 0 when there is no playlist.
        if (id_ == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent_ = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

                startService(intent_);

                eventName();
                getActivityTitleForAnalytics();
            }

            return;
        }

        if (id_ == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            return;
        }

        if (id_ == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            return;
        }

        if (id_ == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    // This relies on playlistView, which onCreate always assigns before clicks can
                    // arrive.
                    RecyclerView.Adapter<?> adapter_ = playlistView.getAdapter();
                    if (adapter_ != null) {
                        adapter_.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (id_ == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter_ = playlistView.getAdapter();
                    if (adapter_ != null) {
                        adapter_.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (id_ == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode_ = getPlaylistOrder();
            if (shuffleMode_ == Playlist.ShuffleMode.SEQUENTIAL) {
                String message_ = getString(R.string.audio_shuffle_is_on);

                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, message_);
            }
            else {
                String message_ = getString(R.string.audio_shuffle_is_off);

                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, message_);
            }

            return;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode is
        // read as OFF, so the first tap selects ONE_TRACK and shows its toast.
        if (id_ == R.id.indicator_repeat) {
            String message_ = "";
            Playlist.RepeatMode repeatMode_ = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode_) {
                case OFF: {
                    repeatMode_ = Playlist.RepeatMode.ONE_TRACK;
                    message_ = getString(R.string.repeating_current_song);
                    break;
                }

                case ONE_TRACK: {
                    repeatMode_ = Playlist.RepeatMode.ALL_TRACKS;
                    message_ = getString(R.string.repeating_all_songs);
                    break;
                }

                case ALL_TRACKS: {
                    repeatMode_ = Playlist.RepeatMode.OFF;
                    message_ = getString(R.string.repeat_is_off);
                    break;
                }
            }

            setRepeatMode(repeatMode_, message_);

            return;
        }
    }

    /**
     * Negative positions from the adapter are ignored. Any other position starts that track
     * through playTrack.
     */
    @Override
    public void onItemClick(int currentItemId_) {
        if (currentItemId_ < 0) {

            return;
        }

        playTrack(currentItemId_);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the playlist index as its menu item id, so onContextItemSelected can find
     * the track again. An invalid index adds nothing, not even a header. The ringtone entry
     * additionally needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu_, int currentItemId_) {
        if (playlist == null || !playlist.isValidIndex(currentItemId_)) {

            return;
        }

        AudioItem item_ = playlist.getItem(currentItemId_);

        if (item_ != null) {
            menu_.setHeaderTitle(item_.title);
            menu_.add(MENU_GROUP_TRACK_INFO, currentItemId_, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu_.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu_.add(MENU_GROUP_RINGTONE, currentItemId_, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu_.add(MENU_GROUP_NOTIFICATION_SOUND, currentItemId_, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu_.add(MENU_GROUP_ALARM_SOUND, currentItemId_, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu_.add(MENU_GROUP_SHARE, currentItemId_, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the playlist index and the group id selects the action. Every handled group
     * returns true even when its feature is disabled or nothing happens. Only an unknown group, or
     * an id of -1, reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item_) {
        int itemId_ = item_.getItemId();
        if (itemId_ != -1) {
            switch (item_.getGroupId()) {
                // The sound assignment runs as a chain: write-settings access, then storage
                // permission, then setAsSound. Each step resumes from its own callback.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(MENU_GROUP_RINGTONE, itemId_);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_RINGTONE, itemId_);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(MENU_GROUP_NOTIFICATION_SOUND, itemId_);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, itemId_);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(MENU_GROUP_ALARM_SOUND, itemId_);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_ALARM_SOUND, itemId_);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent sendIntent_ = null;

                        if (playlist != null) {
                            AudioItem track_ = playlist.getItem(itemId_);
                            if (track_ != null) {

                                String text_ = describeTrack(track_);

                                // The station-name fallback applies only when describeTrack
                                // returns an empty string.
                                if (text_.length() == 0) {
                                    String stationName_ = StationNames.getName(this, currentIndex);

                                    text_ = getString(R.string.listening_to, stationName_);
                                }

                                sendIntent_ = new Intent();
                                sendIntent_.setAction(Intent.ACTION_SEND);
                                sendIntent_.setType("text/plain");
                                sendIntent_.putExtra(Intent.EXTRA_TEXT, text_);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent_ != null) {
                            startActivity(sendIntent_);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track_ = playlist.getItem(itemId_);

                        if (track_ != null) {
                            // The fetch itself starts in onPrepareDialog, which reads
                            // pendingTrack. It therefore has to be set before showDialog.
                            pendingTrack = track_;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                }

                // Download-then-play. A play intent aimed at AudioService carries the index,
                // player type 3, the playlist id, the manager's action prefix, the title and a
                // PendingIntent that reloads the saved playlist file. The play intent is wrapped
                // in its own PendingIntent and given to the cache service, either directly when
                // bound or inside a DOWNLOAD intent. Live streams and non-downloadable items are
                // skipped silently.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track_ = playlist.getItem(itemId_);
                        if (track_ != null && track_.isDownloadable() && !track_.type.isLiveStream()) {
                            // Both PendingIntents get fresh request codes from IdGenerator.
                            // PendingIntents with the same code and filter-equal intents are the
                            // same token, and extras do not count towards equality, so a shared
                            // code could let one download reuse another's extras.
                            int pendingIntentId_ = IdGenerator.next();
                            Playlist playlist_ = playlist;
                            String title_ = track_.title;

                            Intent intent_ = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);

                            intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId_);
                            intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                            if (playlist_ != null) {
                                intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist_.id);
                            }
                            intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257539_PlaylistManager.getActionPrefix());
                            if (title_ != null && !title_.isEmpty()) {
                                intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title_);
                            }

                            Intent loadIntent_ = Radio257539_PlaylistManager.createLoadIntent(this, "Radio257539_playlist.json");
                            intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent_, 0));

                            PendingIntent autoplayIntent_ = PendingIntent.getService(this,
                                    pendingIntentId_,
                                    intent_,
                                    0);

                            if (autoplayIntent_ != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track_.uri, false, true, autoplayIntent_);
                                }
                                else {
                                    Intent downloadIntent_ = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track_.uri);
                                    downloadIntent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                    downloadIntent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent_);

                                    startService(downloadIntent_);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }

                // Without a bound cache service the download goes through a DOWNLOAD intent with
                // AUTOPLAY false; otherwise downloadDefault is called directly. Live streams and
                // non-downloadable items are ignored.
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track_ = playlist.getItem(itemId_);
                        if (track_ != null && track_.isDownloadable() && !track_.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent_ = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track_.uri);
                                intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);

                                startService(intent_);
                            }
                            else {
                                audioCacheService.downloadDefault(track_.uri);
                            }
                        }
                    }

                    return true;
                }

                // Needs a bound cache service. There is no intent fallback for cancelling a
                // download.
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track_ = playlist.getItem(itemId_);
                        if (track_ != null) {
                            audioCacheService.cancelDownload(track_.uri);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_ONLINE: {
                    playTrack(itemId_);

                    eventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                // Pause and stop act only when the selected row is the current item of the
                // playlist the service is playing. For any other row nothing is sent.
                case MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId_)) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    return true;
                }

                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId_)) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    return true;
                }

                // If the row is the item now playing, playback is stopped before its cached size
                // is set to 0. For other rows only the size is reset, and only when the cache
                // service is bound. The list is redrawn only when something was actually reset.
                case MENU_GROUP_RESET_CACHE: {
                    if (audioService != null && playlist != null) {
                        boolean resetCacheInfo_ = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId_)) {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId_), 0);
                            }

                            resetCacheInfo_ = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId_), 0);

                            resetCacheInfo_ = true;
                        }

                        if (resetCacheInfo_) {
                            RecyclerView.Adapter<?> adapter_ = playlistView.getAdapter();
                            if (adapter_ != null) {
                                adapter_.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }

                // Deletes the cached copy by uri, through a DELETE intent when the cache service
                // is unbound or by a direct call otherwise.
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem track_ = playlist.getItem(itemId_);
                        if (track_ != null) {
                            if (audioCacheService == null) {
                                Intent intent_ = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track_.uri);

                                startService(intent_);
                            }
                            else {
                                audioCacheService.deleteItem(track_.uri);
                            }
                        }
                    }

                    return true;
                }
            }
        }

        return super.onContextItemSelected(item_);
    }

    /**
     * Set-up order: inflate the control bar, wire the buttons, create the list, restore saved
     * state, read the auto-play extra, then obtain a playlist. The playlist is loaded from file,
     * built directly from resources, or left to a manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState_) {
        super.onCreate(savedInstanceState_);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257539_activity_title);

        // The ViewStub is pointed at radio_controls before inflating. If inflation returns no
        // view, the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View view_ = vs.inflate();
            if (view_ == null) {
                vs.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The local flag also becomes true when a track-info fetch was pending, so it can differ
        // from showingTrackInfo. It is used only to choose the load age below.
        boolean showingTrackInfo_ = false;
        if (savedInstanceState_ != null) {
            showingTrackInfo_ = savedInstanceState_.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo_;
            // The keys read here must match those written in onSaveInstanceState.
            lastFailedStreamUri = savedInstanceState_.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState_.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo_ = true;
            }
            trackInfoTitle = savedInstanceState_.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState_.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState_.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState_.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState_.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState_.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState_.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState_.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState_.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState_.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState_.getBoolean("PlaylistIsExpandable");
        }

        Intent intent_ = getIntent();
        if (intent_ != null) {
            autoPlayTrack = intent_.getIntExtra("AutoPlayTrack", -1);

            intent_.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file. Otherwise
        // the playlist is built synchronously from the four resource arrays and shown at once.
        if (!Radio257539_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257539_track_types, R.array.Radio257539_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh launch with no track-info dialog passes 86400000 ms (24 hours). After
                // recreation with that dialog showing or pending, the age is 0.
                long maximumAge_ = (!showingTrackInfo && !showingTrackInfo_) ? 86400000L : 0L;
                loadPlaylist(maximumAge_);
            }
            else {
                Playlist.PlaylistExpander expander_ = new Playlist.PlaylistExpander(this);

                expander_.id = "Radio257539/radio_playlist_1578";
                Playlist.PlaylistExpander tracks_ = expander_.withResources(this,
                        R.array.Radio257539_track_files,
                        R.array.Radio257539_track_titles,
                        R.array.Radio257539_track_descriptions,
                        R.array.Radio257539_track_types);
                tracks_.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks_.shuffleMode = getPlaylistOrder();
                tracks_.repeatMode = Playlist.RepeatMode.OFF;
                tracks_.ownerClassName = getClass().getName();

                playlist = tracks_.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already busy, so no new request is made. The flags are recomputed
            // only on a fresh launch because after recreation they came from the bundle. The
            // spinner is shown if an expansion is running.
            if (savedInstanceState_ == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257539_track_types, R.array.Radio257539_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio257539_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout_ = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout_);

        Display display_ = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display_ != null) {
            displayRotation = display_.getRotation();
        }

        // -1 means the toolbar theme's primary color, until onToolbarSwatchReady supplies a real
        // one.
        applyToolbarColor(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it on
     * each show. OK and cancel both clear showingTrackInfo. The progress dialog's cancel stops the
     * running fetch. removeDialog discards the instance, so the next showDialog builds a fresh one
     * and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id_) {
        Dialog dialog_ = null;

        switch (id_) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog_ = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_, int whichButton_) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog_) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress_ = new ProgressDialog(this);

                dialog_ = progress_;

                progress_.setMessage(getString(R.string.getting_track_info));
                progress_.setIndeterminate(true);

                progress_.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog_) {

                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default: {
                dialog_ = super.onCreateDialog(id_);
            }
        }

        return dialog_;
    }

    /**
     * The share item is forced to show as an action when shareActionVisible is true and is removed
     * otherwise. The refresh item is kept only while refreshNeeded, and a spinner deferred by
     * startRefreshProgress is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu_) {
        MenuInflater inflater_ = getMenuInflater();

        inflater_.inflate(R.menu.radio_list_options_menu, menu_);
        if (shareActionVisible) {
            MenuItem item_ = menu_.findItem(R.id.share);
            if (item_ != null) {
                item_.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item_.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item_.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu_.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu_.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu_.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater_, menu_, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout_ = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout_);
    }

    /**
     * Cancels a metadata fetch still running so it cannot report to a destroyed activity. The
     * service reference is dropped before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Items that set handled_ are consumed here. The shuffle entries leave it false, so the
     * superclass is also called for them. The repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item_) {
        int id_ = item_.getItemId();
        boolean handled_ = false;

        switch (id_) {
            case R.id.goto_current_track: {
                handled_ = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh: {
                handled_ = true;

                // The list position is saved before expanding so refreshPlaylistAdapter can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode_ = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistOrder(shuffleMode_, null);

                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode_ = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistOrder(shuffleMode_, null);

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled_ = true;

                    Playlist.RepeatMode repeatMode_ = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode_, null);
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled_ = true;

                    Playlist.RepeatMode repeatMode_ = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode_, null);
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled_ = true;

                    Playlist.RepeatMode repeatMode_ = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode_, null);
                }

                break;
            }

            case R.id.stop: {
                handled_ = true;

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Share text comes from the service's now-playing text first, skipping the no_track
            // placeholder, with a space and the uri appended for remote items. Without a playing
            // track it falls back to describeTrack of the playlist's current item, then to the
            // station name.
            case R.id.share: {
                handled_ = true;

                String text_ = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack_ = audioService.getNowPlayingText();

                    if (currentTrack_ != null && currentTrack_.length() > 0 && !currentTrack_.equals(getString(R.string.no_track))) {
                        text_ = getString(R.string.listening_to, currentTrack_);
                    }

                    AudioItem track_ = audioService.getCurrentItem();
                    if (track_ != null && track_.isRemote()) {
                        if (text_.length() > 0) {
                            text_ += " ";
                        }
                        text_ += track_.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text_ = describeTrack(playlist.getCurrentItem());
                }

                if (text_.length() == 0) {
                    String stationName_ = StationNames.getName(this, currentIndex);

                    text_ = getString(R.string.listening_to, stationName_);
                }

                Intent sendIntent_ = new Intent();
                sendIntent_.setAction(Intent.ACTION_SEND);
                sendIntent_.setType("text/plain");
                sendIntent_.putExtra(Intent.EXTRA_TEXT, text_);
                startActivity(sendIntent_);
            }
        }

        return handled_ || super.onOptionsItemSelected(item_);
    }

    /**
     * The list position is stored on every pause so restoreListPosition can use it after the
     * activity comes back.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog each section has a heading, a divider line and a text view. The artist,
     * album, year, trackInfoShoutcast and description sections are shown only when their text is
     * non-empty. The title is always shown, with track_has_no_title when empty. Nothing is filled
     * unless showingTrackInfo is true and the view exists.
     */
    @Override
    protected void onPrepareDialog(int id_, Dialog dialog_) {
        super.onPrepareDialog(id_, dialog_);

        switch (id_) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView_ = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView_ != null) {
                        String text_ = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView_.setText(text_);
                    }

                    View headingView_ = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView_ = trackInfoView.findViewById(R.id.artist_line);
                    textView_ = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.VISIBLE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.VISIBLE);
                        }

                        if (textView_ != null) {
                            textView_.setText(trackInfoArtist);
                            textView_.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.GONE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.GONE);
                        }

                        if (textView_ != null) {
                            textView_.setVisibility(View.GONE);
                        }
                    }

                    headingView_ = trackInfoView.findViewById(R.id.album_heading);
                    lineView_ = trackInfoView.findViewById(R.id.album_line);
                    textView_ = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.VISIBLE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.VISIBLE);
                        }

                        if (textView_ != null) {
                            textView_.setText(trackInfoAlbum);
                            textView_.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.GONE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.GONE);
                        }

                        if (textView_ != null) {
                            textView_.setVisibility(View.GONE);
                        }
                    }

                    headingView_ = trackInfoView.findViewById(R.id.year_heading);
                    lineView_ = trackInfoView.findViewById(R.id.year_line);
                    textView_ = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.VISIBLE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.VISIBLE);
                        }

                        if (textView_ != null) {
                            textView_.setText(trackInfoYear);
                            textView_.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.GONE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.GONE);
                        }

                        if (textView_ != null) {
                            textView_.setVisibility(View.GONE);
                        }
                    }

                    headingView_ = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView_ = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView_ = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.VISIBLE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.VISIBLE);
                        }

                        if (textView_ != null) {
                            textView_.setText(trackInfoShoutcast);
                            textView_.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.GONE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.GONE);
                        }

                        if (textView_ != null) {
                            textView_.setVisibility(View.GONE);
                        }
                    }

                    headingView_ = trackInfoView.findViewById(R.id.description_heading);
                    lineView_ = trackInfoView.findViewById(R.id.description_line);
                    textView_ = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.VISIBLE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.VISIBLE);
                        }

                        if (textView_ != null) {
                            textView_.setText(trackInfoDescription);
                            textView_.setVisibility(View.VISIBLE);

                            final ScrollView scrollView_ = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView_ != null) {
                                // The scroll position is applied in a posted runnable so it takes
                                // effect after the new text is laid out; a direct scrollTo could
                                // be clamped to the old content height.
                                scrollView_.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView_.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView_ != null) {
                            headingView_.setVisibility(View.GONE);
                        }

                        if (lineView_ != null) {
                            lineView_.setVisibility(View.GONE);
                        }

                        if (textView_ != null) {
                            textView_.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Starts the metadata fetch that matches the track: StreamInfoTask for live streams,
            // AssetTrackInfoTask for bundled assets, RemoteTrackInfoTask otherwise. Each callback,
            // success or failure, ends in showTrackInfo, with empty metadata on failure.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem pendingTrack_ = pendingTrack;
                if (pendingTrack_ != null) {
                    if (pendingTrack_.type.isLiveStream()) {
                        // isNewMetadata is false for a null uri or one equal to
                        // lastFailedStreamUri. In that case the dialog opens at once with empty
                        // metadata instead of a network fetch.
                        if (!isNewMetadata(pendingTrack_.uri)) {
                            showTrackInfo(pendingTrack_, StreamMetadata.empty());

                            break;
                        }

                        pendingTrack = pendingTrack_;
                        TrackInfoTask.Listener streamCallback_ = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata_) {
                                showTrackInfo(pendingTrack_, metadata_);
                            }

                            public void onTrackInfoFailed(AudioItem item_) {
                                showTrackInfo(pendingTrack_, StreamMetadata.empty());
                            }
                        };

                        StreamInfoTask task_ = new StreamInfoTask(streamCallback_);
                        pendingMetadataTask = task_;
                        task_.execute(new String[] { pendingTrack_.uri });

                        break;
                    }

                    pendingTrack = pendingTrack_;
                    TrackInfoTask.Listener metadataCallback_ = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata_) {
                            showTrackInfo(pendingTrack_, metadata_);
                        }

                        public void onTrackInfoFailed(AudioItem item_) {
                            showTrackInfo(pendingTrack_, StreamMetadata.empty());
                        }
                    };

                    if (pendingTrack_.isAsset()) {
                        AssetTrackInfoTask task_ = new AssetTrackInfoTask(metadataCallback_);
                        pendingMetadataTask = task_;

                        try {
                            String path_ = pendingTrack_.uri;
                            String root_ = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when there is one.
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (root_ != null && !"".equals(root_)) {
                                path_ = root_ + "/" + path_;
                            }

                            task_.execute(new AssetFileDescriptor[] { getAssets().openFd(path_) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // spinner is removed without any info dialog.
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        break;
                    }

                    RemoteTrackInfoTask task_ = new RemoteTrackInfoTask(metadataCallback_);
                    pendingMetadataTask = task_;
                    task_.execute(new String[] { pendingTrack_.uri });
                }
                else {
                    // Without a pending track, for example after recreation with none saved, the
                    // spinner is removed through the handler rather than left open.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu_) {
        boolean handled_ = false;

        return handled_ || super.onPrepareOptionsMenu(menu_);
    }

    /**
     * Permission results arrive with the menu group as request code. A grant calls setAsSound with
     * the stored index. A denial, or an empty result array from an interrupted request, does
     * nothing further. The pending pair is cleared on every path, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode_, final String[] permissions_, final int[] grantResults_) {
        switch (requestCode_) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults_.length > 0 && grantResults_[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults_.length > 0 && grantResults_[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (grantResults_.length > 0 && grantResults_[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode_, permissions_, grantResults_);
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's recorded status decides:
     * EXPANDED re-expands from resources, SAVED reloads the file with the 24-hour age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus desiredStatus_ = Radio257539_PlaylistManager.readStatus(this);
            if (desiredStatus_ == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (desiredStatus_ == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState_) {
        super.onRestoreInstanceState(savedInstanceState_);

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
     * The dialog scroll offset is read from the live view only while the info dialog is showing.
     * Otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState_) {
        super.onSaveInstanceState(outState_);

        if (pendingTrack != null) {
            outState_.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState_.putString("LastBad7Html", lastFailedStreamUri);
        outState_.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView_ = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView_ != null) {
                trackInfoScrollY = scrollView_.getScrollY();
                outState_.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState_.putString("TrackInfoTitle", trackInfoTitle);
        outState_.putString("TrackInfoAlbum", trackInfoAlbum);
        outState_.putString("TrackInfoArtist", trackInfoArtist);
        outState_.putString("TrackInfoYear", trackInfoYear);
        outState_.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState_.putString("TrackInfoDescription", trackInfoDescription);
        outState_.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState_.putBoolean("NeedRefreshAction", refreshNeeded);
        outState_.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState_.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a bind is done or in flight, then registers the three receivers
     * with LocalBroadcastManager, so they get only in-process broadcasts. updateNowPlaying runs at
     * once, and again from playbackConnection when the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent_ = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent_.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent_, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter_ = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            filter_.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter_);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter_ = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            filter_.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter_);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter_ = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter_.addAction("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.ERROR");
            filter_.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter_);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds, and unregisters all receivers. The cached title view and seek bar are
     * nulled so they are looked up again, which also makes updateNowPlaying reset the title after
     * the next start.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio257539_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control-bar background alone. The text color is always passed on,
     * and there -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch_, int textColor_) {
        if (swatch_ != -1) {
            toolbarSwatch = swatch_;

            LinearLayout bottomBar_ = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar_ != null) {
                bottomBar_.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(textColor_);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257539_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        // The parent activity class names come from the R.array.activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action_ = intent.getAction();

            if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action_)) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action_);
            }
        }
    }

    /**
     * All service broadcasts are ignored unless the service is playing this activity's playlist.
     * For STATE_CHANGED, the STATE extra must be a PlaybackState name, because valueOf throws on
     * null or unknown text. The rows are then redrawn so each one can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action_ = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action_)) {
                String newState_ = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state_ = AudioService.PlaybackState.valueOf(newState_);
                switch (state_) {
                    case Paused: {
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        updateNowPlaying();

                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    }

                    // Stopping resets the position and clears the title, except when the title
                    // already shows the no_track placeholder.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayButtons(false);
                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                RecyclerView.Adapter<?> adapter_ = playlistView.getAdapter();
                if (adapter_ != null) {
                    adapter_.notifyDataSetChanged();
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action_)) {
                if (seekBar != null) {
                    int newPosition_ = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition_);

                    setTimeText(TimeFormatter.format(newPosition_));
                }
                else {
                    int newPosition_ = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(newPosition_));
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action_)) {
                String text_ = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                if (text_ == null || text_.length() == 0) {
                    text_ = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text_ = "";
                }

                setTrackTitle(text_);
            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action_)) {

            }
            else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action_)) {
                // A service error message takes the title's place. A broadcast without a message
                // changes nothing.
                String errorMessage_ = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

                if (errorMessage_ != null) {
                    setTrackTitle(errorMessage_);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's
     * playlist, force repeat OFF and the saved shuffle order, reconcile it with the service and
     * rebind the list. LOADED also saves it back and refreshes the now-playing UI. NOT_LOADED
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action_ = intent.getAction();

            if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action_)) {
                // Computed before the playlist field is replaced. It is false with no service, and
                // true when the service has no playlist or one that isSameAs the old playlist.
                // When true, the new playlist is installed in the service directly.
                boolean sameAsPlaying_ = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode_ = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode_ = getPlaylistOrder();

                Playlist playlist_ = Radio257539_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;
                    playlist.repeatMode = repeatMode_;
                    playlist.shuffleMode = shuffleMode_;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (sameAsPlaying_) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action_)) {
                expandPlaylist();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action_)) {
                boolean sameAsPlaying_ = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode_ = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode_ = getPlaylistOrder();

                Playlist playlist_ = Radio257539_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;
                    playlist.repeatMode = repeatMode_;
                    playlist.shuffleMode = shuffleMode_;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (sameAsPlaying_) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                // The spinner stops on every EXPANDED broadcast, including one that carries no
                // playlist.
                stopRefreshProgress();
            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action_)) {

            }
            else if ("com.welletec.biblia.nvi.emportugues.Radio257539.PlaylistManager.broadcast.ERROR".equals(action_)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise.
                // Only ERROR_EXPANDING has an effect, which is stopping the spinner.
                String statusString_ = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (statusString_ != null) {
                    PlaylistStatus status_ = PlaylistStatus.valueOf(statusString_);
                    switch (status_) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();

                            break;
                        }

                        default: {
                            break;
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

    // Reconciles the cache entries of the playlist with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * All playlist, service and cache access goes through this reference.
         */
        Radio257539 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item, stopping early if cancelled, and checks its cache entry.
         * Flags are cleared when storage is unmounted or the file is gone. DOWNLOADED entries are
         * flagged if the file exists and reset to NONE if not. With a bound service, queued
         * downloads also start while connected, stale PLAYING or STREAMING marks become STOPPED,
         * and the item now playing gets PLAYING, STREAMING or PAUSED. The result says whether any
         * entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params_) {
            Playlist playlist_ = activity.playlist;
            boolean anyChanges_ = false;

            if (playlist_ != null && activity.audioCacheService != null) {
                boolean storageMounted_ = isExternalStorageMounted();
                boolean connected_ = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean sameAsPlaying_ = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so that no
                    // row counts as the playing item.
                    AudioItem playingItem_ = sameAsPlaying_ ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size_ = activity.playlist.size();
                    for (int i = 0; i < size_ && !isCancelled(); i++) {
                        AudioItem item_ = activity.playlist.getItem(i);
                        if (item_ != null) {
                            String songUrl_ = item_.uri;
                            boolean isPlayingItem_ = item_.isSameAs(playingItem_);

                            if (activity.audioCacheService.isCached(songUrl_)) {
                                CacheItem cacheItem_ = activity.audioCacheService.getItem(songUrl_);
                                // A flagged entry keeps its flag only while storage is mounted and
                                // while its file still exists.
                                if (cacheItem_.flagged) {
                                    if (!(storageMounted_ && activity.cachedFileExists(cacheItem_.fileName))) {
                                        activity.audioCacheService.setItemFlag(songUrl_, false);
                                        anyChanges_ = true;
                                    }
                                }
                                else if (cacheItem_.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted_ && activity.cachedFileExists(cacheItem_.fileName)) {
                                        activity.audioCacheService.setItemFlag(songUrl_, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(songUrl_, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges_ = true;
                                }

                                CacheItem.CacheState state_ = cacheItem_.state;
                                // Queued downloads start only while connected, and never for
                                // streams.
                                if (connected_ && state_ == CacheItem.CacheState.QUEUED) {
                                    if (item_.isDownloadable() && !item_.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item_.uri);
                                    }
                                }
                                else if ((state_ == CacheItem.CacheState.PLAYING || state_ == CacheItem.CacheState.STREAMING)
                                        && (!sameAsPlaying_ || !isPlayingItem_)) {
                                    activity.audioCacheService.setItemStatus(songUrl_, CacheItem.CacheState.STOPPED);
                                    anyChanges_ = true;
                                }
                            }

                            if (sameAsPlaying_ && isPlayingItem_) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(songUrl_, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(songUrl_, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges_ = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(songUrl_, CacheItem.CacheState.PAUSED);
                                    anyChanges_ = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the flag and DOWNLOADED reconciliation runs.
                    // Playback states and queued downloads are left alone.
                    int size_ = activity.playlist.size();
                    for (int i = 0; i < size_ && !isCancelled(); i++) {
                        AudioItem item_ = activity.playlist.getItem(i);
                        if (item_ != null) {
                            String songUrl_ = item_.uri;
                            if (activity.audioCacheService.isCached(songUrl_)) {
                                CacheItem cacheItem_ = activity.audioCacheService.getItem(songUrl_);
                                if (cacheItem_.flagged) {
                                    if (storageMounted_ && activity.cachedFileExists(cacheItem_.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(songUrl_, false);
                                }
                                else {
                                    if (cacheItem_.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted_ && activity.cachedFileExists(cacheItem_.fileName)) {
                                        activity.audioCacheService.setItemFlag(songUrl_, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(songUrl_, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanges_ = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService_ = activity.audioCacheService;
            }

            return anyChanges_;
        }

        /**
         * The rows are redrawn only if the pass changed something and was not cancelled. onStop
         * cancels the task, so a late result after stopping does nothing.
         */
        @Override
        protected final void onPostExecute(Object object_) {
            Boolean anyChanges_ = (Boolean) object_;

            if (!isCancelled() && anyChanges_ && activity.playlistView != null) {
                RecyclerView.Adapter<?> adapter_ = activity.playlistView.getAdapter();
                if (adapter_ != null) {
                    adapter_.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it for dialog changes.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, the AudioCacheService is taken from the binder's serviceRef, marked bound,
     * pointed at "audio_cache.dat", and then given "Radio257539_cache.dat" through
     * loadIfNotMissing. A disconnect clears the bound flag and the listener but keeps the service
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name_, IBinder service_) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service_).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257539_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name_) {
            cacheBound = false;

            cacheListener = null;
        }
    };

    /**
     * On connect, the service reference is stored and the UI refreshed. If the service already
     * holds a non-empty playlist that isSameAs this one, the activity adopts the service's
     * instance so both share one current index and state. An empty or missing service playlist is
     * replaced by this one. An unrelated non-empty one is left as it is. Then a pending auto-play
     * runs, and a specific track takes precedence over the first one.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name_, IBinder service_) {
            audioService = (AudioService) ((ServiceBinder) service_).serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playlist_ = audioService.getPlaylist();
                if (playlist_ != null && playlist_.size() != 0) {
                    if (playlist.isSameAs(playlist_)) {
                        playlist = playlist_;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter_ = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter_ != null) {
                            playlistAdapter_.setPlaylist(playlist_);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService reference stays until onDestroy nulls
        // it.
        @Override
        public void onServiceDisconnected(ComponentName name_) {
            serviceBound = false;
        }
    };

    /**
     * Each tick applies labelVisible to the time label and then inverts it. Since the flag starts
     * false, the first tick hides the label and the next shows it again. When the time view is not
     * yet cached, a tick changes nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((labelVisible ? View.VISIBLE : View.INVISIBLE));
                labelVisible = !labelVisible;
            }
        }
    });
}
