/*
 * Shows a playlist in a RecyclerView and sends play, pause, stop, previous and next requests to a
 * bound AudioService as intents with PLAYER_TYPE 3. An expandable playlist is loaded, expanded and
 * saved by Radio257474_PlaylistManager through start intents and a static current-playlist slot,
 * and the results come back as local broadcasts to PlaylistManagerReceiver; otherwise onCreate
 * builds the list from resource arrays. onStart binds the service and registers three receivers,
 * and onStop undoes both, so the two must stay paired. Preparing dialog 3 starts a track-info
 * query whose result fills dialog 2, and sound-setting requests pass through permission steps held
 * in pendingType and pendingTrackIndex.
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
 * Acts as the click listener for the control buttons and serves the playlist adapter's item-click
 * and context-menu callbacks; refreshPlaylistView passes this activity into the PlaylistAdapter
 * constructor three times, so it fills both the context role and the listener roles.
 */
public class Radio257474
        extends AndromoActivity
        implements
                   View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Index handed to StationNames.getName when share text has nothing better to say; it starts at
     * -1 and is not reassigned anywhere in this class.
     */
    int stationIndex = -1;

    // System services, Managers, etc.
    private static boolean autoNextOnEnd = true;
    /**
     * Static, so every instance of this activity uses the same checker; isParentReachable asks it
     * whether the parent screen can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by audioConnection once the bind completes and cleared in onDestroy, so most methods
     * test it for null before building service intents or reading state from it.
     */
    private AudioService audioService;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same registration rule as the audio receiver; its callback matches the two sound-setting
     * actions but takes no action on either.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from the playlist manager; same
     * create-in-onStart, release-in-onStop rule as the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Private members
    private AudioCacheService cacheService;
    /**
     * Tracks the cache service connection; set on connect and cleared on disconnect, alongside
     * pendingRequest.
     */
    private boolean cacheBound;
    /**
     * Uri of the last live stream whose query returned no metadata; volatile because the
     * track-info callback writes it and the UI thread reads it. It is saved in the instance state
     * so a recreated activity does not repeat a query that just came back empty.
     */
    volatile String lastFailedStreamUri;
    /**
     * Cancelled and dropped in onStop so its background pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retaining;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true whenever the
     * playlist is expandable, and kept across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track types require the playlist manager to expand the list; onStop then saves
     * the list and onRestart reloads or re-expands it. False means the inline list from onCreate
     * is final.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the service connection starts track 0. onCreate resets it
     * to false and both paths clear it after use.
     */
    private boolean autoPlayRequested;
    /**
     * The refresh menu item, or null when the menu is not built yet or the refresh action was
     * removed; the animation helpers only touch it when non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation when it finds this set, and it is saved so a recreated activity keeps
     * spinning.
     */
    private boolean startProgressWhenReady;

    /**
     * Item whose details are being fetched. It is saved as a parcelable, so a recreated activity
     * sees it in onCreate and forces a fresh playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running details query; the progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingRequest;

    /**
     * The playlist shown in the list; it may be replaced by the service's own instance on connect
     * or by the manager's result on load or expand, and it is handed to the service before
     * playback.
     */
    private Playlist currentPlaylist;
    /**
     * Last text given to setTrackTitle, saved in the instance state and compared with the no-track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Background colour for the controls bar, taken from onToolbarSwatchReady when the swatch is
     * not -1.
     */
    private int swatchColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private SeekBar seekBar;
    /**
     * Kind of sound to set: 1 ringtone, 2 notification, 3 alarm, matching the context-menu group
     * ids; -1 means no request is pending. It doubles as the storage-permission request code.
     */
    private int pendingType = -1;
    /**
     * Playlist index for the pending sound request; reset to -1 with pendingType whenever a
     * request finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts; applyColors overwrites it when a colour is passed in
     * or the toolbar theme resolves.
     */
    private int textColor = -536870913;
    /**
     * Set by applyColors to the text colour, or to the theme's secondary colour when the toolbar
     * theme resolves.
     */
    private int highlightColor = -536870913;

    /**
     * True between onServiceConnected and unbind or disconnect; onStop only unbinds when it is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time while a bind is
     * still pending; onStop resets it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Each of these permission flags gates both adding a context-menu entry and acting on it in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Toggled by the blinker on every tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * showTrackInfo relies on this to touch dialogs after a background result.
     */
    private final Handler handler = new Handler();

    // Saved instance state
    int trackInfoScrollY;
    /**
     * True while the details dialog is open; saved so a recreated activity can fill the dialog
     * again, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The track-info fields are filled by showTrackInfo, drawn by onPrepareDialog and saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated details layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 when none; it is
     * consumed once by whichever of refreshPlaylistView or onServiceConnected acts on it first.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A swatch of -1 leaves the controls background unchanged, while the text colour is always
     * passed on, where -1 means the tint is derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally empty: playback continues when the user leaves the activity
    }

    /**
     * The same click listener handles both the OK and Cancel buttons, so callers must switch on
     * the button id; back or tapping outside fires the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Resolves the tint and applies it to the play, pause and stop icons and the two text views.
     * With -1 and a toolbar theme, the theme's primary colour is used; if the theme attribute
     * resolves to 0, textColor keeps its previous value. highlightColor then becomes the theme's
     * secondary colour derived from textColor.
     */
    private void applyColors(final int textColorIn)
    {
        // -1 means: derive the text color from the toolbar theme
        if (textColorIn == -1)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context themed = ThemeUtils.getThemedContext(this, themeResId);
                textColor = ThemeUtils.getPrimaryColor(themed);
            }
        } else
            textColor = textColorIn;
        highlightColor = textColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context themed = ThemeUtils.getThemedContext(this, themeResId);
            highlightColor = ThemeUtils.getSecondaryColor(themed, textColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its colour, so the glyphs take the
        // tint without losing transparency.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257474_activity_title);
        // The controls stub is swapped for the radio controls layout. Passing NO_ID keeps the
        // inflated root's own id, so onToolbarSwatchReady finds music_controls only if that
        // layout's root carries that id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A null inflation result hides the stub instead of leaving an empty placeholder.
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize main buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Each button is looked up only while still null and may be absent from the controls
        // layout, so the listener is attached only when the view was found.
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

        // Initialize playlist recycler and layout manager
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // The recycler is required here with no null check; fixed size lets it skip re-measuring
        // itself when the adapter's contents change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Becomes true when the details dialog was open or a details query was pending before
        // recreation; it then forces the saved playlist to be reloaded with a maximum age of 0.
        boolean startQuery = false;

        // Restore saved state, if there is any
        if (savedInstanceState != null)
        {
            startQuery = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startQuery;
            // The key string is kept as it stands because the same key is written in
            // onSaveInstanceState.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                startQuery = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also writes it back into statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if we have an intent asking us to play
        final Intent intent = getIntent();
        // Only the AutoPlayTrack extra is kept; -1 when the launching intent does not carry it.
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Initialize playlist
        autoPlayRequested = false;
        // While the manager is still loading or expanding, for example after a rotation, no second
        // request is sent; the activity waits for the manager's broadcast.
        if (!Radio257474_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If one of the track_types is webpage, we need to expand the playlist (Runs query in background)
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257474_track_types, R.array.Radio257474_track_files);
            if (playlistExpandable)
            {
                // Start by loading the previously saved, expanded playlist
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to one day old
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); when details were being shown the age
                // limit is 0.
                long maxAgeMilliseconds = startQuery ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMilliseconds);
            } else
            {
                // Build the playlist inline
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so the inline list and an expanded list
                // carry one identity.
                expander.id = "Radio257474/radio_playlist_1537";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio257474_track_files, R.array.Radio257474_track_titles, R.array.Radio257474_track_descriptions, R.array.Radio257474_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the shared player preferences, so it matches the
                // last choice made on any audio screen.
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                // The inline list is built synchronously and shown at once, so no refresh action
                // or manager broadcast is needed in this branch.
                currentPlaylist = filled.build();
                refreshPlaylistView();
            }
        } else
        {
            // Only a fresh start recomputes the flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257474_track_types, R.array.Radio257474_track_files);
            // Expansion is still running, so the spinner is requested; it starts once the menu
            // exists.
            if (Radio257474_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is stored so later rotation changes can be compared with it.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply theme colors
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: id 2 shows track details and id 3 is the progress dialog whose preparation
     * starts the query. onPrepareDialog fills both each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case 2:    // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both OK and cancel clear the flag so a later recreation does not
                                // reopen the dialog.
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

            case 3:    // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the query and discards the dialog so the
                // next request builds a fresh one; a cancel that arrives after showTrackInfo has
                // cleared the task does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, launches the query whose
     * callback later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 2:
                // Nothing is filled when the dialog was closed or its layout was never inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title falls back to the "no title" string.
                if (tv != null)
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown together only for a
                // non-empty value and hidden together otherwise; album, year, stream statistics
                // and description below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable because the text has
                        // not been laid out yet at this point, and scrolling a view with no
                        // measured content would have no effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                break;

            case 3:
            {
                // The field is copied into a final local so the callbacks below report the item
                // that was asked for even after the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams use a stream-status query; the branch ends with break so the
                    // file-based queries below are skipped.
                    if (item.type.isLiveStream())
                    {
                        // A stream URL that last returned no information is not queried again. The
                        // dialog is shown directly with StreamMetadata.empty().
                        if (isDifferentFromLastBad(item.uri))
                        {
                            trackInfoItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamMetadata streamInfo)
                                {
                                    // Remember streams that returned no information
                                    if ((streamInfo == null) || (streamInfo == StreamMetadata.empty()))
                                        lastFailedStreamUri = item.uri;
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            // The task receives the stream uri; its callback runs showTrackInfo,
                            // which clears trackInfoTask again.
                            streamTask.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }

                    trackInfoItem = item;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final StreamMetadata trackInfo)
                        {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    // Assets are read through a file descriptor, with the playlist folder
                    // prepended when it is set. Example: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3"; an empty or null folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                assetPath = folder + "/" + assetPath;
                            // openFd throws IOException when the asset cannot be opened, which is
                            // handled below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e)
                        {
                            e.printStackTrace();

                            // The fields are cleared at once, but removing the dialog is posted
                            // because this code runs inside showDialog while the dialog is being
                            // prepared.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showToast(getString(R.string.audio_track_info_not_available, item.title));
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Any item that is neither a live stream nor an asset is treated as a
                        // remote file and queried by uri.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                } else
                {
                    // Without an item the progress dialog is removed and the toast names the "no
                    // track" string instead of a title.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                showToast(getString(R.string.audio_track_info_not_available, getString(R.string.no_track)));
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If there is a 'share' option in the current build, handle it
        if (showShareAction)
        {
            // The share item is forced into the toolbar with its icon when sharing is enabled;
            // otherwise it is removed from the menu entirely.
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
        } else
            menu.removeItem(R.id.share);

        // Handle refresh action separately
        if (needRefreshAction)
        {
            // The refresh item is remembered so the animation helpers can swap its action view,
            // and a spinner requested earlier is started now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            // Clearing the field keeps the animation helpers from touching an item that is no
            // longer in the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // This always answers with the "no current track" toast and consumes the selection.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding so restoreListIndex can return
                // to it when the new list arrives.
                saveListState();

                // Re-expand the playlist (Runs query in background)
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries are consumed only when a playlist exists; otherwise the selection
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // Shuffle entries return false so the menu keeps its other items in this group
                // visible.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;    // Show other items in this category
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;    // Show other items in this category
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is delivered as a start intent carrying the service's own stop action.
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }

                handled = true;
                break;

            // Share text precedence: the service's now-playing text, followed by a space and the
            // uri when the current item is remote; otherwise the playlist's current item through
            // buildListeningText; otherwise the station name.
            case R.id.share:
                String nowListening = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder text is not shared as a song title.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        nowListening = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (nowListening.length() > 0)
                            nowListening += " ";
                        nowListening += currentItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                    nowListening = buildListeningText(currentPlaylist.getCurrentItem());

                // When no text was produced at all, the station name from stationIndex is used.
                if (nowListening.length() == 0)
                    nowListening = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListening);
                startActivity(sharingIntent);
                handled = true;
                break;
        }

        // Items not handled here, or handled with false as the shuffle entries are, go to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Save current list view position
        super.onPause();

        // The list scroll position and current track are written to the activity preferences on
        // every pause.
        saveListState();

        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here must match the key read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(state);

        // Only a pending query item is saved; its presence makes onCreate treat the recreated
        // activity as needing a fresh load.
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);

        state.putString("LastBad7Html", lastFailedStreamUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last recorded value is not written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save boolean to start progress when action ready
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays true until the following onPause resets it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // Force cancellation of the task we started (We are really being destroyed)
        if (trackInfoTask != null)
        {
            // Only the query task is cancelled here; cancelling it with true also interrupts its
            // worker if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on restart; an inline list is kept as it was.
        super.onRestart();
        // Re-expand the remote playlist (If applicable)
        if (!playlistExpandable)
            return;

        // The ads are refreshed only on this expandable path.
        AdManager.refresh();

        // EXPANDED triggers a new expansion, SAVED loads the saved copy with a one-day limit, and
        // any other status leaves the list alone.
        PlaylistStatus status = Radio257474_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else
            // Load the saved playlist so the user can see it while it is reloaded
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again on every start so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // If not already bound to it, and we haven't yet asked to bind it, ask for its binding
        if (!serviceBound && !bindRequested)
        {
            // The START intent doubles as the bind intent; bindRequested is set first so a second
            // onStart before the connection arrives does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook up receivers
        if (audioServiceReceiver == null)
        {
            // One receiver listens for all five service broadcasts; the DEFAULT category is added
            // to the filter.
            IntentFilter serviceFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the time display and buttons; it only acts when audioService is set and holds
        // this playlist.
        updateProgress();
    }

    @Override
    public void onStop()
    {
        // An expandable playlist is saved on every stop unless the manager is still saving or
        // expanding it, so a save does not overlap work in progress.
        super.onStop();

        // Save the playlist (different from State), unless the manager is still busy with it
        if (playlistExpandable && !Radio257474_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling the sync task keeps it from redrawing the list after the activity stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unhook service
        if (serviceBound)
        {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Release receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release views that are stored in variables
        trackTitleView = null;
        // Cached views are dropped so they are looked up afresh; stopping the refresh animation
        // also clears startProgressWhenReady.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. When access was granted, the pending request moves on to
        // the storage-permission step; otherwise it is dropped.
        if (requestCode == 50)    // Write settings permission
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingType, pendingTrackIndex);
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the sound kind passed by setSoundWithPermission, so 1, 2 and 3 map to
     * the ringtone, notification and alarm types; the pending request is cleared afterwards in
     * every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:    // Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:    // Notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:    // Alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onItemClick(final int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids encode the track index, which onContextItemSelected
     * decodes. The track-info entry appears only for a real item; the others depend on their
     * permission flags.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int trackIndex)
    {
        if (currentPlaylist != null)
            if (currentPlaylist.isValidIndex(trackIndex))
            {
                AudioItem item = currentPlaylist.getItem(trackIndex);
                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

                // A ringtone entry is offered only on a device reporting phone support.
                if (ringtoneAllowed && hasPhoneService())
                    contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                if (notificationAllowed)
                    contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The track index is recovered from the item id; -1 marks an entry that is not for a
        // track.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 stores the chosen item and shows the progress dialog; preparing that dialog
        // starts the query.
        if (groupId == 6)    // Track info
        {
            if (currentPlaylist != null)
            {
                AudioItem itemFound = currentPlaylist.getItem(trackIndex);
                if (itemFound != null)
                {
                    trackInfoItem = itemFound;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent sharingIntent = null;
        switch (groupId)
        {
            // Sound setting runs in two steps: with write-settings access the storage check
            // follows, otherwise the user is first sent to the write-settings screen. Groups 2 and
            // 3 below follow the same path.
            case 1:    // Ringtone
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;

            case 2:    // Notification sound
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;

            case 3:    // Alarm sound
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;

            // Shares the chosen track's listening text with the station name as fallback, or shows
            // a toast when the playlist or the item is missing.
            case 4:    // Share
            {
                if (shareAllowed)
                {
                    int messageResId = 0;
                    if (currentPlaylist != null)
                    {
                        AudioItem playingItem = currentPlaylist.getItem(trackIndex);
                        if (playingItem != null)
                        {
                            String nowListening = buildListeningText(playingItem);

                            if (nowListening.length() == 0)
                                nowListening = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListening);
                        } else
                            messageResId = R.string.error_could_not_get_selected_item;
                    } else
                        messageResId = R.string.error_no_playlist;
                    if (messageResId != 0)
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }
            }
            break;

            // Download, then play. A PLAY intent for the service is wrapped in a PendingIntent
            // that the cache service fires once the download finishes. Fresh request codes from
            // IdGenerator matter because PendingIntents that differ only in extras are treated as
            // the same one and would overwrite each other.
            case 11:    // Download, then play
            {
                if (currentPlaylist != null)
                {
                    AudioItem itemFound = currentPlaylist.getItem(trackIndex);
                    if ((itemFound != null) && (itemFound.isDownloadable()) && (!itemFound.type.isLiveStream()))
                    {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = itemFound.title;

                        // Intent that starts playback once the download is done
                        Intent intentService = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, title when present, and a nested PendingIntent
                        // that asks the manager to load the saved playlist file.
                        intentService.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
                        intentService.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            intentService.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
                        intentService.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257474_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty()))
                            intentService.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", trackTitle);
                        Intent playlistLoadIntent = Radio257474_PlaylistManager.newLoadIntent(this, "Radio257474_playlist.json");
                        intentService.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent actionIntent = PendingIntent.getService(this, requestCode, intentService, 0);
                        if (actionIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD start intent with the uri and autoplay intent
                            // as extras.
                            if (cacheService != null)
                                cacheService.download(itemFound.uri, false, true, actionIntent);
                            else
                            {
                                Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", itemFound.uri);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            // A download without playback; live streams and items not marked downloadable are
            // skipped.
            case 12:    // Download
            {
                if (currentPlaylist != null)
                {
                    AudioItem itemFound = currentPlaylist.getItem(trackIndex);
                    if ((itemFound != null) && (itemFound.isDownloadable()) && (!itemFound.type.isLiveStream()))
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", itemFound.uri);
                            cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else
                            cacheService.downloadDefault(itemFound.uri);
                    }
                }
            }
            break;

            // Cancelling only works through a bound cache service; without one nothing happens.
            case 13:    // Cancel download
            {
                if ((currentPlaylist != null) && (cacheService != null))
                {
                    AudioItem itemFound = currentPlaylist.getItem(trackIndex);
                    if (itemFound != null)
                        cacheService.cancelDownload(itemFound.uri);
                }
            }
            break;

            // Both groups start playback of the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one; autoplay is switched off first.
            case 16:    // Pause
                if ((audioService != null) && (currentPlaylist != null))
                {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:    // Stop
                if ((audioService != null) && (currentPlaylist != null))
                {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Marks a problem track's cache size as 0. If it is the track now playing, playback is
            // stopped first; in either case the list is redrawn so the new cache state shows.
            case 18:    // Delete troublesome track from the cache
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean needsRefresh = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))   // Is this the currently running track?
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
                        needsRefresh = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes a cached file, directly through a bound cache service or otherwise through a
            // DELETE start intent.
            case 19:    // Delete cached file
            {
                if (currentPlaylist != null)
                {
                    AudioItem itemFound = currentPlaylist.getItem(trackIndex);
                    if (itemFound != null)
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", itemFound.uri);
                            startService(cacheIntent);
                        } else
                            cacheService.deleteItem(itemFound.uri);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending request, then checks storage permission. With a rationale needed, the
     * dialog's OK button asks for permission using pendingType as the request code; without a
     * rationale the request goes straight out. When already granted the sound is set at once and
     * the request cleared; kinds other than 1, 2 and 3 do nothing.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read here rather than the parameter
                                        // because the listener runs later, after the user answers
                                        // the dialog.
                                        ActivityCompat.requestPermissions(Radio257474.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else
        {
            switch (type)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view == null)
            return;
        switch (view.getId())
        {
            // The service is given this playlist before playing so it plays this list even when it
            // held another. The index is the playlist's current one, or 0 when there is no
            // playlist.
            case R.id.play:
                if (audioService == null)
                    return;

                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.pause:
                if (audioService == null)
                    return;
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this list it moves to the previous track itself; otherwise
            // only the local selection moves and the list is redrawn. Next below works the same
            // way.
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist
                                .advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle order and shows the matching message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // counts as OFF, so the first tap selects ONE_TRACK.
                switch ((currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    // If current is OFF, go to ONE_TRACK
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    // If current is ONE_TRACK, go to ALL_TRACKS
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    // If current is ALL_TRACKS, go to OFF
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs an explicit user grant; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return (true);
    }

    /**
     * Applies the mode to both the activity's playlist and the service's (possibly the same
     * object), stores the mode name under PLAYLIST_MODE in the shared player preferences, and
     * shows the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String messageTemplate)
    {
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null)
            p.shuffleMode = shuffleMode;

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if ((messageTemplate != null) && (messageTemplate.length() > 0))
            showToast(messageTemplate);
    }

    /**
     * The service is told through its setter and the local playlist field is set directly; the
     * mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String messageTemplate)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((messageTemplate != null) && (messageTemplate.length() > 0))
            showToast(messageTemplate);
    }

    private void setTrackTitle(String singleTrackTitle)
    {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // title.
        statusText = singleTrackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(singleTrackTitle);
    }

    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Builds the "listening to" text. Example: title "T", album "A", no artist, year "Y" gives "T
     * (A, Y)"; a remote item then gets a space and its uri appended. With no title the raw uri is
     * used, and a null item leaves the inserted text empty.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String info = "";
        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String itemAlbum = audioItem.album;
                String itemArtist = audioItem.artist;
                String itemYear = audioItem.year;

                boolean showAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean showArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean showYear = (itemYear != null) && (itemYear.length() > 0);
                info = itemTitle;
                if (showAlbum || showArtist || showYear)
                {
                    info += " (";
                    if (showAlbum)
                    {
                        info += itemAlbum;
                        if (showArtist)
                            info += ", " + itemArtist;
                        if (showYear)
                            info += ", " + itemYear;
                    } else if (showArtist)
                    {
                        info += itemArtist;
                        if (showYear)
                            info += ", " + itemYear;
                    } else if (showYear)
                        info += itemYear;
                    info += ")";
                }

                if (audioItem.isRemote())
                {
                    if (info.length() > 0)
                        info += " ";
                    info += audioItem.uri;
                }
            } else
            {
                // Use raw filename
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    info = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int typeNameResId;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeNameResId);
    }

    /**
     * True when the service's playlist is the same list as the one shown, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(
                audioService.getPlaylist())));
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package; its result returns in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // A saved name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException. With nothing saved, the mode comes from the current playlist,
        // then the service, then SEQUENTIAL.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private boolean hasPhoneService()
    {
        // A missing telephony service is treated as having phone support.
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return (true);

        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the indeterminate progress view in the refresh item; when the menu is not built yet it
     * only records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        // If the refresh item is not there yet, start the animation once it is
        boolean startWhenReady;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        } else
            startWhenReady = true;
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Making the view visible again matters because the blinker may have left it hidden
        // mid-cycle.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Acts only while the service holds this playlist. The title is refreshed only while
     * trackTitleView is null, a position of -1 shows "0:00", and during playback progressUpdater
     * is scheduled one second ahead.
     */
    void updateProgress()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null))
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else
                setTimeText("0:00");
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(final boolean show)
    {
        // Pause is visible only when playing and the service holds this list, and play is visible
        // otherwise, so exactly one of the two shows when both exist.
        final boolean showPause = show && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The index is set on the playlist first, even without a service; playback needs both an
     * adapter item and a bound service. Clearing trackTitleView makes the next progress update
     * refresh the title, and a service that is not bound is bound with the same play intent.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updateProgress();
        }
    }

    /**
     * Clears the task fields at once, then posts the dialog work to the main thread. With real
     * metadata the title becomes the item title, two line separators and the song title; the
     * stream statistics block lists status, listeners, peaks, maximum and bitrate. Artist, album
     * and year are always emptied.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if ((info != null) && (info != StreamMetadata.empty()))
                    {
                        String delim = System.getProperty("line.separator");
                        trackInfoTitle = ((info.getSongTitle().length() > 0)) ? item.title + delim + delim + info.getSongTitle() : item.title;

                        // Build Shoutcast info block
                        trackInfoShoutcast = getString(info.status != 0 ?
                                                               R.string.metadata_status_online :
                                                               R.string.metadata_status_offline) + delim +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Start track info at top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which fills the views from the fields
                    // set just above.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void showToast(String messageText)
    {
        if ((messageText != null) && (messageText.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * A null uri counts as not different, so a stream without a uri is never queried.
     */
    private boolean isDifferentFromLastBad(final String urlQuery)
    {
        return ((urlQuery != null) && (!urlQuery.equals(lastFailedStreamUri)));
    }

    private boolean cachedFileExists(final String fileName)
    {
        // True only with a bound cache service, a non-empty name and a file at the path the cache
        // service reports.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index and item, not a live
     * stream, and phone support when the type is ringtone. Only then is SetRingtoneService started
     * with the item, the playlist folder and the sound type; each failure shows its own toast.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (currentPlaylist != null)
            {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex))
                    audioItem = currentPlaylist.getItem(trackIndex);
                if (audioItem != null)
                {
                    // A live stream can't be used as a ringtone
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svc.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        svc.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * makes the receiver expand a fresh list.
     */
    private void startPlaylistLoad(final long maxAgeMilliseconds)
    {
        // Start loading the previous playlist
        Intent loadIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.action.LOAD", null, this, Radio257474_PlaylistManager.class);
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257474_playlist.json");
        loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Places a new playlist with the same id and modes in the manager's static slot, then sends
     * the resource array ids so the manager fills it and saves the result to the playlist file.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257474_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio257474/radio_playlist_1537";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257474_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257474_track_files);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257474_track_titles);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257474_track_descriptions);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257474_track_types);
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257474_playlist.json");
        expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Set up adapter, if it hasn't been yet
        if (recycler == null)
            return;

        // The adapter is created once; later calls only swap its playlist.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio257474));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        // Show previously selected index (if applicable)
        restoreListIndex();

        // Autoplay from the intent wins over a plain autoplay request. A track starts only when
        // the service is stopped, or paused on a different list. Example: autoPlayTrack 2 with the
        // service paused on this same list plays nothing, yet the index is still consumed.
        if ((currentPlaylist != null) && (audioService != null))
        {
            // When a track is commanded at startup, then start it playing when the playlist opens
            if (autoPlayTrack >= 0)
            {
                boolean sameList = (currentPlaylist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayRequested)
            {
                boolean sameList = (currentPlaylist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            } else
                return;
            autoPlayRequested = false;
        }
    }

    /**
     * When the service's list is the same list as the new one but no longer matches the shown one,
     * the playing item is located in the new list by item, then by uri, and made current. The
     * playback state is copied across and the new list is handed to the service.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                Playlist.ensureInitialized();
                if (!playlist.matches(currentPlaylist))
                {
                    // A service playing some other list keeps it untouched, and this method
                    // returns without handing over the new list.
                    if (!playlist.isSameAs(newPlaylist))
                        return;

                    // Find the currently playing item on the new playlist
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if ((currentTrackIndex == -1) ||
                        (!AudioItem.areSame(playlist.getItem(currentTrackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentTrackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                // The playback state is copied whenever the service has any playlist, even one
                // that is not the same list. Saving the list state later relies on playbackState
                // being set.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.action.SAVE", null, this, Radio257474_PlaylistManager.class);
        saveIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257474_playlist.json");
        Radio257474_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private static String getEventName()
    {
        // Always returns "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * A single preferences file name is used by all audio screens, so shuffle and repeat choices
     * carry over between them.
     */
    private SharedPreferences getPlayerPreferences()
    {
        // The audio preferences are shared by all audio activities
        return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListIndex()
    {
        // Scroll to previously-selected entry (if there is one)
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // getPreferences uses a file private to this activity class; 0 is the default when nothing
        // was saved.
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; when none is fully visible, 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The state name and current index are written only when a playlist exists,
                    // and the commit is synchronous.
                    if (currentPlaylist != null)
                    {
                        // The playerState name and current index are stored only when a playlist
                        // exists. Playlist.playbackState must not be null here.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // Commit the edits
                    editor.commit();
                }
            }
        }
    }

    // region Service-related code

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the display and starts the pause blinker
        // when needed. A non-empty service list that is the same list replaces the local one,
        // keeping its index and state across rotation; otherwise the service receives the local
        // list. Autoplay then runs without the stopped-or-paused check used in
        // refreshPlaylistView.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
        {
            // serviceRef.get() can yield null, which is why later steps test audioService again.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            updateProgress();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // Sync with the playlist of the service, so rotation won't clear it out
            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0))
                {
                    if (currentPlaylist.isSameAs(playlist))
                    {
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                } else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                    return;
                }
                if (autoPlayRequested)
                {
                    playTrack(0);
                    autoPlayRequested = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at its shared cache file and then loads this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio257474_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Blinks the elapsed time while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick flips the elapsed-time view between visible and invisible; without that view
        // nothing changes.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // With a seek bar it moves the bar and the time text and reposts itself through the bar;
        // without one only the text changes. It reschedules every 1000 ms only while the service
        // reports playing.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // endregion

    // Internal classes

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service is playing this activity's playlist, so
         * another screen's playback does not change these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Only react to the service when it plays this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state)
                {
                    // Preparing shows the new title, the pause button and a zeroed time.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:

                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:

                        updateProgress();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:

                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seekBar and elapsed time
                int currentPosition;
                // The position extra defaults to 0 and updates the bar, when present, and the time
                // text.
                if (seekBar != null)
                {
                    currentPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else
                {
                    currentPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // "Now Playing" display
                String newTitle = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; a non-empty one is blanked
                // while the service is stopped and the title is not already the no-track text.
                if ((newTitle == null) || (newTitle.length() == 0))
                    newTitle = getString(R.string.no_track);
                else
                if (audioService != null)
                {
                    // When stopped, don't show final track title
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title line; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Both sound-setting results are matched here, but neither branch changes anything on
            // screen.
            if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace the shown one, a failed
     * load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // wasPlaying is computed before currentPlaylist is replaced: true when the service has
            // no list or holds the old one, so the service can then be moved onto the new list.
            if ("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Remember if the service was playing this playlist
                boolean wasPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));

                // Save the current playback/shuffle state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is always reset to OFF on a loaded list, while shuffle follows the stored
                // preference.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio257474_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Order matters: the service sync copies index and state into the new list
                    // before the view refresh reads it, then the list is saved again under the
                    // default file name.
                    syncWithServicePlaylist(currentPlaylist);

                    // Refresh playlist view
                    refreshPlaylistView();

                    // Re-save this playlist under the default name
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    // A paused service playing this list restarts the blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                // If loading from file fails, expand a fresh list
                expandPlaylist();
            else if ("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Remember if the service was playing this playlist
                boolean wasPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));

                // Save the current playback/shuffle state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same replacement as a loaded list but without re-saving, because expansion was
                // asked to save the result itself.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio257474_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(currentPlaylist);

                    // Refresh playlist view
                    refreshPlaylistView();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded list was available.
                stopRefreshAnimation();
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.welletec.biblia.nvi.emportugues.Radio257474.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws when the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Works through its radio field rather than the enclosing instance; that field must be set
     * before execute. The background pass reconciles cache entries with the files on disk and with
     * the service, and onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Radio257474 radio;

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or a missing recycler skips the redraw.
            if (!isCancelled() && changed && (radio.recycler != null))
            {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(final Object[] param)
        {
            Playlist playlist = radio.currentPlaylist;
            boolean changed = false;

            if ((playlist != null) && (radio.cacheService != null))
            {
                // Both values are read once per pass: a mounted volume is required to keep a
                // cached file, and a network connection is required to start queued downloads.
                boolean storageMounted = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();

                if (radio.audioService != null)
                {
                    // Only compare with the playing item if the service plays this playlist
                    boolean sameList = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in so no
                    // playlist item matches it.
                    AudioItem currentItem = sameList ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int itemsCount = radio.currentPlaylist.size();
                    for (int i = 0; (i < itemsCount) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = radio.currentPlaylist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        String filePath = playlistItem.uri;
                        boolean match = playlistItem.isSameAs(currentItem);

                        // If we have an item in the cache manager for this file
                        if (radio.cacheService.isCached(filePath))
                        {
                            // A flagged entry whose file is gone, or whose storage is unmounted,
                            // loses its flag; a downloaded, unflagged entry is flagged when its
                            // file exists and reset to NONE when it does not.
                            final CacheItem item = radio.cacheService.getItem(filePath);

                            // The always-cached flag is kept only while storage is mounted and while the
                            // cached file still exists on disk. Otherwise the flag is cleared.
                            if (item.flagged)
                            {
                                if (!(storageMounted && radio.cachedFileExists(item.fileName)))
                                {
                                    radio.cacheService.setItemFlag(filePath, false);
                                    changed = true;
                                }
                            } else
                                if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted && radio.cachedFileExists(item.fileName))
                                        radio.cacheService.setItemFlag(filePath, true);
                                    else
                                        radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                            CacheItem.CacheState itemState = item.state;
                            // Queued items are downloaded only while connected; otherwise a
                            // PLAYING or STREAMING entry that is not the service's current item is
                            // set to STOPPED.
                            if (downloadAllowed && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                // Trigger download of queued items
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    radio.cacheService.downloadDefault(playlistItem.uri);
                            } else
                                // A playing or streaming item that is no longer current is stopped
                                if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!sameList || !match))
                                {
                                    radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                        }

                        // Mirror the state of the current item
                        if (sameList && match)
                        {
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the entry is
                            // left unchanged.
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying())
                                newState = (radio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                            else
                                if (radio.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                            radio.cacheService.setItemStatus(filePath, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a service only the flag and downloaded-state reconciliation runs; no
                    // download or playing-state change is made.
                    int itemsCount = radio.currentPlaylist.size();
                    for (int i = 0; (i < itemsCount) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = radio.currentPlaylist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String filePath = playlistItem.uri;
                        // If the cached file was not found on disk, change its display status
                        if (radio.cacheService.isCached(filePath))
                        {
                            CacheItem item = radio.cacheService.getItem(filePath);

                            if (item.flagged)
                            {
                                if (storageMounted && radio.cachedFileExists(item.fileName))
                                    continue;
                                radio.cacheService.setItemFlag(filePath, false);
                            } else
                            {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageMounted && radio.cachedFileExists(item.fileName))
                                    radio.cacheService.setItemFlag(filePath, true);
                                else
                                    radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.currentPlaylist != null)
            {
                AudioCacheService service = radio.cacheService;
            }

            // The Boolean result is what onPostExecute reads to decide on the redraw.
            return changed;
        }
    }
}
