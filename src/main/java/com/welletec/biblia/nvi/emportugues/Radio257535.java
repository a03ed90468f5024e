/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, plus
 * the playlist manager, audio cache and ringtone services, which it reaches mostly through
 * intents. In onCreate the playlist is built directly from resource arrays. When those arrays make
 * it expandable, the manager is instead asked to load a saved copy, and a PLAYLIST_NOT_LOADED
 * broadcast makes it expand one. Manager broadcasts replace the playlist field, push it to the
 * service and rebind the adapter. The service binding is made in onStart and dropped in onStop,
 * and gives direct reads of position, state and the service's playlist for the controls. Track
 * info dialogs, pending ringtone permission steps, the list position and shuffle and repeat
 * choices carry across recreation through saved instance state and preferences.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with a row position that is also the playlist index.
 */
public class Radio257535 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener {

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * In this class it is read only as the station index passed to StationNames.getName when no
    * track text is available for sharing.
    */
   int selectedIndex = View.NO_ID;

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showDialog
    * and removeDialog use the same values.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
   /**
    * Storage-permission request codes; the same value is also kept in pendingRequestCode to
    * remember which sound type is being set, so onRequestPermissionsResult maps each one back to a
    * RingtoneManager type.
    */
   private static final int CONFIRM_FILE_PERMISSION_RINGTONE = 1;
   private static final int CONFIRM_FILE_PERMISSION_NOTIFICATION = 2;
   private static final int CONFIRM_FILE_PERMISSION_ALARM = 3;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult; it is kept
    * apart from the 1 to 3 range above so the two kinds of answer cannot be confused.
    */
   private static final int CONFIRM_WRITE_SETTINGS_PERMISSION = 50;
   /**
    * Together with pendingItemId this remembers the sound type and track between asking for a
    * permission and receiving its answer; -1 means nothing is pending, and every path that ends a
    * request resets both to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingItemId = -1;
   private static boolean autoPlayEnabled = true;

   private Playlist playlist;
   private AudioService audioService;
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private CacheListener adHelper;
   private int themeColor = -536870913;
   private int toolbarColor = -536870913;
   private int swatchColor;
   /**
    * serviceBound is set by the connection callback, while bindRequested is set as soon as
    * bindService is called; onStart checks both so a bind still in flight is not requested twice,
    * and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean canSetRingtone = false;
   private boolean canSetNotificationSound = false;
   private boolean canSetAlarmSound = false;
   private boolean canShare = false;
   private boolean showShareAction = false;
   /**
    * When true, refreshAdapter and onServiceConnected start track 0 and then clear it; onCreate
    * sets it false.
    */
   private boolean autoPlayOnBind;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
    */
   private boolean retainingInstance;
   /**
    * Result of Playlist.isExpandable over the track type and file arrays. It decides whether the
    * playlist goes through the manager service (load, expand, save) or is built in place, and it
    * is saved in instance state.
    */
   private boolean playlistExpandable;
   /**
    * Shared by all instances of the activity; isParentReachable is the only member here that calls
    * it.
    */
   private static ParentChecker util = new ParentChecker();

   /**
    * Fetched again on every onCreateOptionsMenu, because an item from an earlier menu no longer
    * belongs to the visible action bar; null means the menu has no refresh item yet.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
    * starts it once refreshMenuItem is found, and the flag survives recreation through saved
    * state.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the options menu keeps the refresh item; it is set true only on the
    * expandable-playlist paths of onCreate.
    */
   private boolean needRefreshAction;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   /**
    * Last text handed to setTrackTitle, kept even while the title view is missing, so it can be
    * saved, restored and compared with the no-track string.
    */
   private String statusText;
   private boolean titleBlinkVisible = false;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Created while the activity is being constructed, so posted runnables run on the UI thread;
    * task callbacks use it to swap dialogs.
    */
   private final Handler mainHandler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the AutoPlayTrack intent extra, or View.NO_ID; it is reset to -1 the first
    * time a bound service and a playlist are both present.
    */
   private int autoPlayTrack = -1;

   private View trackInfoView;
   /**
    * True while the track info dialog should be on screen; its OK and cancel handlers clear it,
    * and it is saved so a recreated activity keeps the same info fields.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the info dialog's scroll view; it is saved on recreation and applied again
    * after the description has been laid out.
    */
   int trackInfoScrollY;
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   /**
    * Item whose info is being fetched. Non-null tells onPrepareDialog there is work to start, and
    * it is parceled into saved state so onCreate knows a fetch was under way.
    */
   AudioItem pendingItem;
   /**
    * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it
    * with interruption.
    */
   TrackInfoTask pendingTask;
   /**
    * A live stream whose uri equals this value is not queried for metadata; volatile makes a write
    * from any thread visible to reads on others.
    */
   volatile String lastFailedStreamUri;

   @Override
   protected String getActivityTypeForAnalytics() {

      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {

      return getString(R.string.Radio257535_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class uses this array of class names to decide where the Up navigation can
      // lead.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return util.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {

      // -1 means no swatch colour is available; the control bar then keeps its background and only
      // the icons and texts are retinted with the title colour.
      if (swatchColor != -1) {
         this.swatchColor = swatchColor;
         LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (buttonLayout != null) {
            buttonLayout.setBackgroundColor(this.swatchColor);
         }
      }
      applyToolbarColor(titleTextColor);
   }

   @Override
   protected void onUserLeaveHint() {
      // Intentionally does nothing.
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must be obtained before onStart, which registers all three receivers with it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio257535_activity_title);

      // Set up the audio control buttons.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The stub is present only before inflation. setInflatedId(View.NO_ID) lets the inflated
      // controls keep the id from their own layout, and if inflation returns nothing the stub is
      // hidden.
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons are looked up once and cached; updatePlayButtons uses the same null-check
      // lookup, so whichever runs first fills the fields.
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

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Tells the RecyclerView that its own size does not depend on the adapter's content.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean isShowingTrackInfo = false;
      boolean isWaitingForTrackInfo = false;
      // Restores the track info fields and menu flags written by onSaveInstanceState; each key
      // must match the one used there.
      if (savedInstanceState != null) {
         isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = isShowingTrackInfo;
         lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pendingItem means a track info fetch was interrupted; together with the dialog
         // flag it selects a zero age limit for the playlist load below.
         if (pendingItem != null) {
            isWaitingForTrackInfo = true;
         }
         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // setTrackTitle writes statusText back and can only find the title view because the
         // controls were inflated above.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      final Intent intent = getIntent();
      if (intent != null) {
         // Any index here makes refreshAdapter or onServiceConnected start that track once both
         // the playlist and the service exist.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", View.NO_ID);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayOnBind = false;

      // Nothing to do here if the service is already loading the playlist; it will
      // report back with a broadcast.
      if (!Radio257535_PlaylistManager.isLoading(this)) {
         // Checked only when the manager is not already loading; if it is, the result arrives by
         // broadcast and the else branch below just waits.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio257535_track_types,
               R.array.Radio257535_track_files);

         // We use an expandable playlist if the array of track types has at least one
         // remote track in it. Otherwise we build the playlist ourselves, right here and now.
         if (playlistExpandable) {
            // Accept a saved playlist up to a day old, unless track info is being shown or fetched.
            needRefreshAction = true;
            // 1000L * 60 * 60 * 24 is 86,400,000 ms, and the long literal keeps the product in
            // long arithmetic. The value goes to loadPlaylist as the file's maximum age; it is 0
            // when the info dialog is open or a fetch was pending. After a restore,
            // showingTrackInfo and isShowingTrackInfo hold the same value, and on a fresh start
            // both are false, so a day is passed.
            long minAgeMilliseconds = (!showingTrackInfo && !(isShowingTrackInfo || isWaitingForTrackInfo))
                  ? 1000L * 60 * 60 * 24 : 0;
            loadPlaylist(minAgeMilliseconds);
         }
         else {
            // In the non-expandable path the playlist is built synchronously from four parallel
            // resource arrays under a fixed id string, the same string that expandPlaylist uses.
            final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.id = "Radio257535/radio_playlist_1574";
            Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this,
                  R.array.Radio257535_track_files, R.array.Radio257535_track_titles,
                  R.array.Radio257535_track_descriptions, R.array.Radio257535_track_types);
            loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            // Shuffle comes from preferences first (see getPlaylistMode); repeat always starts OFF
            // here.
            loadedExpander.shuffleMode = getPlaylistMode();
            loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
            loadedExpander.ownerClassName = getClass().getName();
            playlist = loadedExpander.build();

            // The adapter is attached as soon as the playlist exists; auto-play in refreshAdapter
            // waits until the service is also bound.
            refreshAdapter();
         }

      }
      else {
         // The service is already in the middle of loading the playlist. Just show the progress
         // spinner and wait for a broadcast from the service telling us it is done.

         // If the activity has been recreated, the playlist state should have been saved
         // and restored.
         if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the saved flags already hold these values.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257535_track_types,
                  R.array.Radio257535_track_files);
            needRefreshAction = playlistExpandable;
         }

         // While the manager is expanding, the spinner is shown at once, or deferred until the
         // menu exists.
         if (Radio257535_PlaylistManager.isExpanding(this)) {
            showRefreshMenuItem();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout);

      // Preserve the display rotation, so we can tell when it has changed.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 tints the controls with the toolbar theme's primary colour until onToolbarSwatchReady
      // passes a title colour.
      applyToolbarColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {

      Dialog dlg;

      switch (id) {
         case DIALOG_TRACK_INFO:
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState can
            // read the scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dlg = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }

            }).create();
            break;
         case DIALOG_GET_TRACK_INFO_PROGRESS:
            // An indeterminate spinner; onPrepareDialog starts the actual fetch when this dialog
            // is shown.
            dlg = new ProgressDialog(this);
            ((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dlg).setIndeterminate(true);
            ((ProgressDialog) dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the running fetch and clears pendingItem, so saved state no
                  // longer carries it; removeDialog discards the instance so the next showDialog
                  // creates a new one.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                  }

               }
            });
            break;
         default:
            dlg = super.onCreateDialog(id);
            break;
      }

      return dlg;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Runs on every showDialog. Each optional row (artist, album, year, stream info,
      // description) shows its heading, divider and text only when its field is non-empty;
      // otherwise all three are hidden.
      if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
         TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (titleText != null) {
            titleText
                  .setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle
                        : getString(R.string.track_has_no_title));
         }
         View heading = trackInfoView.findViewById(R.id.artist_heading);
         View line = trackInfoView.findViewById(R.id.artist_line);
         TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if ((infoArtist != null) && (infoArtist.length() > 0)) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
               infoText.setText(infoArtist);
               infoText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (infoText != null) {
               infoText.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.album_heading);
         line = trackInfoView.findViewById(R.id.album_line);
         infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
         if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
               infoText.setText(infoAlbum);
               infoText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (infoText != null) {
               infoText.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.year_heading);
         line = trackInfoView.findViewById(R.id.year_line);
         infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
         if ((infoYear != null) && (infoYear.length() > 0)) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
               infoText.setText(infoYear);
               infoText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (infoText != null) {
               infoText.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.shoutcast_heading);
         line = trackInfoView.findViewById(R.id.shoutcast_line);
         infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
               infoText.setText(infoShoutcast);
               infoText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (infoText != null) {
               infoText.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.description_heading);
         line = trackInfoView.findViewById(R.id.description_line);
         infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
         if ((infoDescription != null) && (infoDescription.length() > 0)) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
               infoText.setText(infoDescription);
               infoText.setVisibility(View.VISIBLE);

               // The scroll is posted so it runs after layout; before the description has been
               // measured there would be no content height to scroll into.
               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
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
            if (infoText != null) {
               infoText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_GET_TRACK_INFO_PROGRESS && pendingItem != null) {
         // Copied to a final local so the callbacks below keep the item after pendingItem is
         // cleared.
         final AudioItem item = pendingItem;

         // Tell the user we are checking the stream for metadata.
         if (item.type.isLiveStream()) {
            // A live stream is only queried when its uri is not null and differs from lastFailedStreamUri.
            // Otherwise the dialog opens with the item's own title and description.
            if (isChangedHtml(item.uri)) {
               // Fire off the shoutcast stream handler.
               pendingItem = item;
               // The stream task reports through showTrackInfo, which clears the pending state and
               // moves the dialog work onto the main thread.
               StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfo(StreamMetadata metadata) {
                     showTrackInfo(item, metadata);
                  }
               });
               pendingTask = streamInfoTask;
               streamInfoTask.execute(new String[]{item.uri});
            }
            else {
               // StreamMetadata.empty() is the marker that setTrackInfo treats as no metadata, so
               // only the item's own title and description appear.
               showTrackInfo(item, StreamMetadata.empty());
            }
         }
         else {
            // Do an async load, so we can display the track details.
            pendingItem = item;
            // Clears the pending state before showing the info, so a later save no longer carries
            // the item. Non-null info fills title, album, artist and year from the file and blanks
            // the stream row. A null info falls back to setTrackInfo with only the item's fields.
            TrackInfoCallback listener = new TrackInfoCallback() {
               @Override
               public void onTrackInfo(TrackInfo info) {
                  removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                  pendingTask = null;
                  pendingItem = null;
                  if (info != null) {
                     infoTitle = info.title;
                     infoAlbum = info.album;
                     infoArtist = info.artist;
                     infoYear = info.year;
                     infoShoutcast = "";
                     infoDescription = item.description;
                  }
                  else {
                     setTrackInfo(item, null);
                  }
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
               }
            };

            // Packaged tracks are read through an AssetFileDescriptor; remote ones are fetched by
            // uri in the else branch.
            if (item.isAsset()) {
               // The track is packaged within the apk for this app.
               AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
               pendingTask = assetTrackInfoTask;
               try {
                  String filename = item.uri;
                  String folder = (playlist != null) ? playlist.folder : null;
                  // Assets inside a playlist folder are opened as folder plus slash plus uri; for
                  // example folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty
                  // folder leaves the uri unchanged.
                  if ((folder != null) && !"".equals(folder)) {
                     filename = folder + "/" + filename;
                  }
                  AssetFileDescriptor descriptor = getAssets().openFd(filename);
                  assetTrackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
               }
               catch (IOException e) {
                  // When the asset cannot be opened, the info dialog still appears with the item's
                  // own fields. Posting defers removing the progress dialog until onPrepareDialog
                  // has returned.
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;
                  if (mainHandler != null) {
                     mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                           setTrackInfo(item, null);
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
            }
            else {
               // Otherwise, the track info is coming from a URL external to the application.
               RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
               // The listener receives the result of reading the remote file's tags, or null.
               pendingTask = remoteTrackInfoTask;
               remoteTrackInfoTask.execute(new String[]{item.uri});
            }
         }

      }
      else if (id == DIALOG_GET_TRACK_INFO_PROGRESS && pendingItem == null) {
         // Reached when the progress dialog is shown with nothing to fetch; it removes itself on
         // the next pass of the main loop.
         if (mainHandler != null) {
            mainHandler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
               }
            });
         }
      }
   }

   /**
    * False for a null stream and for the stream recorded in lastFailedStreamUri.
    */
   private boolean isChangedHtml(String stream) {

      return (stream != null) && !stream.equals(lastFailedStreamUri);
   }

   // Clears any pending track info request and shows the track info dialog on the main thread.
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      // Cleared at once on whatever thread the listener runs on; everything that touches dialogs
      // is posted to mainHandler.
      pendingTask = null;
      pendingItem = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isChangedHtml(item.uri);
            }
         });
      }
   }

   // Fills the track info fields from the item and, if available, the stream metadata.
   private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
      String shoutcastInfo;
      // StreamMetadata.empty() is compared by identity, as a marker for "no metadata".
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         // With a song title, infoTitle becomes the item title, a blank line and then the song;
         // for example "Station" and "Song" give Station, an empty line, then Song.
         infoTitle = metadata.getSongTitle().length() > 0
               ? item.title + separator + separator + metadata.getSongTitle() : item.title;
         // Builds five lines joined by the system line separator, with none after the last: online
         // or offline (any non-zero status counts as online), current and unique listeners, peak,
         // maximum and bitrate.
         shoutcastInfo = new StringBuilder()
               .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                     : R.string.metadata_status_offline)).append(separator)
               .append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                     metadata.uniqueListeners)).append(separator)
               .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
               .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
               .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
      }
      else {
         infoTitle = item.title;
         shoutcastInfo = "";
      }
      infoShoutcast = shoutcastInfo;
      // Artist, album and year are blanked on this path, so onPrepareDialog hides those rows for
      // streams and for files whose tags could not be read.
      infoArtist = "";
      infoAlbum = "";
      infoYear = "";
      infoDescription = item.description;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // Show the share action only when it is enabled.
      if (showShareAction) {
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

      // A deferred spinner request from before the menu existed is honoured here, now that
      // refreshMenuItem is available.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshMenuItem();
         }
      }
      else {
         // Nulling the item makes showRefreshMenuItem only set startProgressWhenReady instead of
         // touching an item that is no longer in the menu.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               // Stop goes to the service as an intent rather than a direct call, matching the
               // pause and stop buttons.
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(serviceIntent);
            }
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // The list position is stored first, so restoreListPosition can scroll back to it when
         // the expanded playlist arrives through refreshAdapter.
         case R.id.refresh:
            // Ask the playlist manager service to rebuild the playlist.
            saveListPosition();
            expandPlaylist();
            handled = true;

            getEventName();
            getActivityTitleForAnalytics();

            break;
         case R.id.shuffle_mode_on:
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode is saved.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // The repeat items are applied and reported as handled only when a playlist exists.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.share: {
            // Share the current track, if there is one. Otherwise, share the current
            // item of the playlist.
            String trackInfo = "";

            // Prefers the service's now-playing text, skipping the no-track placeholder, and
            // appends the uri of a remote item. For example, "News" on a remote item gives the
            // listening_to text followed by a space and the uri.
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0
                     && !trackTitle.equals(getString(R.string.no_track))) {
                  trackInfo = getString(R.string.listening_to, trackTitle);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (trackInfo.length() > 0) {
                     trackInfo += " ";
                  }
                  trackInfo += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != View.NO_ID) {
               // Without a track in the service, the playlist's current item is described instead.
               trackInfo = describeTrack(playlist.getCurrentItem());
            }

            // Falls back to the station name for selectedIndex when neither source produced any
            // text.
            if (trackInfo.length() == 0) {
               trackInfo = getString(R.string.listening_to,
                     StationNames.getName(this, selectedIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(shareIntent);
            handled = true;
         }
         break;
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the playlist index and the group id selects the action, matching the
      // menu.add(group, position, ...) calls in onCreateItemContextMenu; View.NO_ID goes straight
      // to the parent class.
      int itemId = item.getItemId();
      if (itemId == View.NO_ID) {
         return super.onContextItemSelected(item);
      }

      AudioItem audioItem;

      int groupId = item.getGroupId();
      switch (groupId) {
         case 1:
            // Set the selected item in the playlist as the ringtone.
            if (canSetRingtone) {
               // On Android M and later, changing system sounds first needs the write-settings
               // grant. requestWriteSettingsThenSet sends the user to that screen, and
               // onActivityResult continues with setRingtoneWithPermission.
               if (canWriteSettings()) {
                  setRingtoneWithPermission(CONFIRM_FILE_PERMISSION_RINGTONE, itemId);
               }
               else {
                  requestWriteSettingsThenSet(CONFIRM_FILE_PERMISSION_RINGTONE, itemId);
               }
            }
            break;
         case 2:
            // Set the selected item in the playlist as the notification sound.
            if (canSetNotificationSound) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(CONFIRM_FILE_PERMISSION_NOTIFICATION, itemId);
               }
               else {
                  requestWriteSettingsThenSet(CONFIRM_FILE_PERMISSION_NOTIFICATION, itemId);
               }
            }
            break;
         case 3:
            // Set the selected item in the playlist as the alarm sound.
            if (canSetAlarmSound) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(CONFIRM_FILE_PERMISSION_ALARM, itemId);
               }
               else {
                  requestWriteSettingsThenSet(CONFIRM_FILE_PERMISSION_ALARM, itemId);
               }
            }
            break;
         case 4:
            // Share the selected item in the playlist.
            if (canShare) {
               Intent shareIntent = null;

               if (playlist != null) {
                  audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     String trackInfo = describeTrack(audioItem);
                     if (trackInfo.length() == 0) {
                        trackInfo = getString(R.string.listening_to,
                              StationNames.getName(this, selectedIndex));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
         case 6:

            // Look up the track info for this item.
            if (playlist != null) {
               audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  // Setting pendingItem before showDialog is what gives onPrepareDialog an item to
                  // fetch.
                  pendingItem = audioItem;
                  showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
               }
            }

            break;
         case 11: {
            // Download the selected item and play it once it is cached.
            if (playlist != null) {
               audioItem = playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code from IdGenerator.next(). With
                  // flags 0, one for an earlier track would otherwise be matched and reused with
                  // its old extras, because extras do not count when PendingIntents are compared.
                  int reqId = IdGenerator.next();

                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;

                  Intent autoPlayIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
                        null, this, AudioService.class);
                  autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
                  autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
                           currentPlaylist.id);
                  }
                  autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio257535_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
                  }

                  Intent loadPlaylistIntent = Radio257535_PlaylistManager.createLoadIntent(this,
                        "Radio257535_playlist.json");

                  PendingIntent loadIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadPlaylistIntent, 0);
                  autoPlayIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                        loadIntent);

                  PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                        reqId, autoPlayIntent, 0);

                  if (autoPlayPendingIntent != null) {
                     // Calls the bound cache service directly when it is connected; otherwise the
                     // service is started with a DOWNLOAD intent carrying the same uri, auto-play
                     // flag and PendingIntent.
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true,
                              autoPlayPendingIntent);
                     }
                     else {
                        Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                              null, this.getApplicationContext(),
                              AudioCacheService.class);
                        cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
                              audioItem.uri);
                        cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
                              autoPlayPendingIntent);
                        startService(cacheIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         break;
         case 12:
            // Cache the selected item.
            if (playlist != null) {
               audioItem = playlist.getItem(itemId);
               // Only downloadable items that are not live streams can be cached; the plain
               // download has no auto-play.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.downloadDefault(audioItem.uri);
                  }
                  else {
                     Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(),
                           AudioCacheService.class);
                     cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         // Cancelling a download needs the bound cache service; without it this group does
         // nothing.
         case 13:
            // Cancel the caching of the selected item.
            if (playlist != null && audioCacheService != null) {
               audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            // Play the selected item.
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause playback (if playing).
            if (audioService != null && playlist != null) {
               // Pause and stop apply only when the service holds this playlist and the chosen row
               // is its current track.
               boolean playingRightTrack = playlist.isSameAs(audioService.getPlaylist());
               if (playingRightTrack && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  // Pause through an intent, so the service is not affected if this activity
                  // unbinds first.
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                  startService(serviceIntent);
               }
            }
            break;
         case 17:
            // Stop playback (if playing).
            if (audioService != null && playlist != null) {
               boolean playingRightTrack = playlist.isSameAs(audioService.getPlaylist());
               if (playingRightTrack && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  // Stop through an intent, so the service is not affected if this activity
                  // unbinds first.
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                  startService(serviceIntent);
               }
            }
            break;
         case 18:

            // Reset the cached size of the track at the specified index.
            if (audioService != null && playlist != null) {
               // When the row is the current track, playback is stopped before its cached size is
               // set to 0; otherwise only the size is reset, and only when the cache service is
               // bound.
               boolean playingRightTrack = playlist.isSameAs(audioService.getPlaylist());
               boolean playingRightTrackAndIndex = playingRightTrack && playlist.isCurrentIndex(itemId);
               boolean removed = false;

               if (playingRightTrackAndIndex) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  // The player is released before the track's cached size is reset.
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     // The track's uri is passed to the cache service to reset its cached size.
                     audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                  }
                  removed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                  removed = true;
               }

               // The whole list is redrawn so the row's cache indicator follows the reset size.
               if (removed) {
                  // The whole list is redrawn.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Delete the cached copy of the selected item.
            if (playlist != null) {
               audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  // Without a bound cache service, the delete is sent as a DELETE intent with the
                  // same uri.
                  if (audioCacheService == null) {
                     Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                           null, this.getApplicationContext(),
                           AudioCacheService.class);
                     cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                     startService(cacheIntent);
                  }
                  else {
                     audioCacheService.deleteItem(audioItem.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      // Every listed group returns true, even when its guard skipped the action, so the item is
      // not passed on to the parent class.
      return true;
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {

               // The play button hands the service this playlist, then starts it at the playlist's
               // current index, or 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                     audioService.getClass());
               serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
               startService(serviceIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }

         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               // Pause through an intent, so the service is not affected if this activity
               // unbinds first.
               Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
               startService(serviceIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               // Stop through an intent, so the service is not affected if this activity
               // unbinds first.
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(serviceIntent);
            }
         }
         else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself. Otherwise only the
            // local current index moves, and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                     audioService.getClass());
               startService(serviceIntent);
            }
            else if (playlist != null) {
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
            if (isPlayingThisPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                     audioService.getClass());
               startService(serviceIntent);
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL, including
            // SHUFFLE, switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
            // null mode counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                  ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public void onStart() {

      super.onStart();

      // Read on each start, so a preference changed elsewhere is applied when the screen returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // Connect to the audio service. This causes the playback progress bar and track
      // title view to be updated.
      if (!serviceBound && !bindRequested) {
         // Set before bindService so a second onStart does not bind again before the connection
         // callback arrives.
         bindRequested = true;
         Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
               AudioService.class);
         intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Now register to receive actions from the services.
      if (audioReceiver == null) {
         // Each receiver is registered only while its field is null; onStop unregisters and nulls
         // each one, so every start and stop pair registers it once.
         final IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Draws the controls at once if the service is already bound; otherwise onServiceConnected
      // draws them.
      updatePlaybackUi();
   }

   @Override
   public void onPause() {

      super.onPause();

      // Saved on every pause, so restoreListPosition can return to the same row when the adapter
      // is refreshed.
      saveListPosition();

      retainingInstance = false;
   }

   @Override
   public void onResume() {

      super.onResume();
   }

   @Override
   protected void onRestart() {

      super.onRestart();

      // Only expandable playlists are refreshed on return. An EXPANDED status makes the manager
      // rebuild the list, SAVED reloads the file with a one-day limit (86,400,000 ms), and any
      // other status keeps the current playlist.
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Radio257535_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000L * 60 * 60 * 24);
         }
      }
   }

   @Override
   public void onStop() {

      super.onStop();

      if (playlistExpandable) {
         // Save the playlist unless a save is already in progress.
         if (!Radio257535_PlaylistManager.isSaving(this)) {
            // Hands the current playlist to the manager for writing under the fixed file name.
            savePlaylistFile();
         }
      }

      // A running cache sync is cancelled with interruption; its onPostExecute then skips the
      // redraw.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding only when the callback reported a connection; both flags are cleared so the next
      // onStart binds again.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // With trackTitleView null, the next updatePlaybackUi rewrites the title from the service.
      trackTitleView = null;
      seekBar = null;

      // Also clears any deferred spinner request.
      hideRefreshMenuItem();
   }

   @Override
   public void onDestroy() {
      // Cancels a track info fetch still under way before the activity goes.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onRestoreInstanceState(Bundle state) {

      super.onRestoreInstanceState(state);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {

      super.onSaveInstanceState(outState);

      // Written only while a fetch is running; onCreate treats its presence as an interrupted
      // fetch.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastFailedStreamUri);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog view only while the dialog is shown;
      // otherwise the key is absent and onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", infoTitle);
      outState.putString("TrackInfoAlbum", infoAlbum);
      outState.putString("TrackInfoArtist", infoArtist);
      outState.putString("TrackInfoYear", infoYear);
      outState.putString("TrackInfoShoutcast", infoShoutcast);
      outState.putString("TrackInfoDescription", infoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration-change teardown; onPause resets it.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onDelayedAdLoad() {

      super.onDelayedAdLoad();

      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      // The settings screen gives no useful result code, so the grant is checked again. On success
      // the stored type and track go on to the storage-permission step; on refusal the pending
      // request is dropped.
      if (requestCode == CONFIRM_WRITE_SETTINGS_PERMISSION) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingItemId != -1) {
               setRingtoneWithPermission(pendingRequestCode, pendingItemId);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingItemId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults) {

      switch (requestCode) {
         case CONFIRM_FILE_PERMISSION_RINGTONE: {
            // An empty grantResults array, from an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case CONFIRM_FILE_PERMISSION_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case CONFIRM_FILE_PERMISSION_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      // Reset after every result, including codes passed on to the parent class.
      pendingRequestCode = -1;
      pendingItemId = -1;
   }

   private void setRingtoneWithPermission(int itemRequestCode, int itemId) {
      // Stored before asking, because the answer arrives later in onRequestPermissionsResult with
      // only the request code.
      pendingRequestCode = itemRequestCode;
      pendingItemId = itemId;
      // Check for permission to write the file before setting the ringtone.
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The positive button reuses pendingRequestCode as the permission request code, so the
            // answer maps back to the sound type; negative or cancel clears both pending fields.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Radio257535.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingRequestCode = -1;
                              pendingItemId = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                     }
                  });

         } else {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  itemRequestCode);
         }
      }
      else {
         // Permission has already been granted
         switch (itemRequestCode) {
            case CONFIRM_FILE_PERMISSION_RINGTONE:
               setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
               break;
            case CONFIRM_FILE_PERMISSION_NOTIFICATION:
               setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case CONFIRM_FILE_PERMISSION_ALARM:
               setRingtone(itemId, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         // When permission is already held, the sound is set at once and nothing stays pending.
         pendingRequestCode = -1;
         pendingItemId = -1;
      }
   }

   private void requestWriteSettingsThenSet(int requestCode, int itemId) {
      pendingRequestCode = requestCode;
      pendingItemId = itemId;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                              android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri opens the write-settings page for this one app rather
                        // than the list of all apps.
                        intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                        startActivityForResult(intent, CONFIRM_WRITE_SETTINGS_PERMISSION);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingItemId = -1;
               }
            });
   }

   // Asks the ringtone service to set the given track as ringtone, notification or alarm sound.
   private void setRingtone(int trackIndex, int ringtoneType) {
      // The checks run in order: external storage mounted, playlist present, valid index, item
      // present, not a live stream, and telephony for the ringtone type. Each failure shows its
      // own toast and sends nothing to the service.
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            else {
               item = null;
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               // Devices whose phone type is NONE cannot take a ringtone; notification and alarm
               // sounds are still allowed.
               if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // The ringtone service gets the item, the playlist folder to resolve asset paths
               // and the RingtoneManager type.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
               intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
                     ringtoneType);
               startService(intent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();
      }
   }

   private String getRingtoneTypeName(int ringtoneType) {
      int nameId;
      if (ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               nameId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               nameId = R.string.notification_sound;
               break;
            default:
               // Any type other than the three RingtoneManager types throws; callers in this class
               // pass only those three.
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      else {
         nameId = R.string.alarm_sound;
      }
      return getString(nameId);
   }

   private void savePlaylistFile() {
      Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.action.SAVE",
            null, this, Radio257535_PlaylistManager.class);
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257535_playlist.json");
      // The playlist reaches the manager through a static slot rather than the intent, so it is
      // set before the service is started.
      Radio257535_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {

      if (playlist != null && playlist.isValidIndex(adapterPosition)) {
         AudioItem item = playlist.getItem(adapterPosition);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids are the action codes that onContextItemSelected switches on: 6 info, 1
            // ringtone, 2 notification, 3 alarm and 4 share; the item id is the row position.
            menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone type other than NONE, matching the check in
         // setRingtone.
         if (canSetRingtone && hasTelephony()) {
            menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
         }
         if (canSetNotificationSound) {
            menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
         }
         if (canSetAlarmSound) {
            menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (canShare) {
            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onItemClick(int adapterPosition) {
      // Negative positions, such as RecyclerView.NO_POSITION during a layout change, are ignored.
      if (adapterPosition < 0) {
         return;
      }

      playTrack(adapterPosition);

      getEventName();
      getActivityTitleForAnalytics();
   }

   private String describeTrack(AudioItem audioItem) {
      String trackInfo = "";
      if (audioItem != null) {
         String trackTitle = audioItem.title;

         if (trackTitle != null && trackTitle.length() > 0) {

            String audioArtist = audioItem.artist;
            String audioAlbum = audioItem.album;
            String audioYear = audioItem.year;

            boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
            boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
            boolean hasYear = (audioYear != null && audioYear.length() > 0);

            // Appends the non-empty parts in brackets without stray commas; for example title
            // "Hymn", artist "Choir", no album and year "1999" give "Hymn (Choir, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
               trackTitle += " (";
               if (hasArtist) {
                  trackTitle += audioArtist;
                  if (hasAlbum) {
                     trackTitle += ", " + audioAlbum;
                     if (hasYear) {
                        trackTitle += ", " + audioYear;
                     }
                  }
                  else if (hasYear) {
                     trackTitle += ", " + audioYear;
                  }
               }
               else if (hasAlbum) {
                  trackTitle += audioAlbum;
                  if (hasYear) {
                     trackTitle += ", " + audioYear;
                  }
               }
               else if (hasYear) {
                  trackTitle += audioYear;
               }
               trackTitle += ")";
            }

            // Remote items also carry their uri after a space, so the shared text links to the
            // stream.
            if (audioItem.isRemote()) {
               if (trackTitle.length() > 0) {
                  trackTitle += " ";
               }
               trackTitle += audioItem.uri;
            }

            trackInfo = trackTitle;
         }
         else if (audioItem.uri != null && audioItem.uri.length() > 0) {
            // Without a title the uri alone is used; with neither, an empty string is passed to
            // listening_to.
            trackInfo = audioItem.uri;
         }
      }
      trackInfo = getString(R.string.listening_to, trackInfo);
      return trackInfo;
   }

   // Start playback of the audio item at the given index in the playlist,
   // if there is one.
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         int newTrackIndex = trackIndex;
         // The local current index moves even when no service is bound, so the playlist points at
         // the chosen track either way.
         playlist.setCurrentIndex(newTrackIndex);
      }

      AudioItem audioItem = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         audioItem = (AudioItem) adapter.getItem(trackIndex);
      }

      // Playback needs both an adapter item at this index and a bound service; otherwise only the
      // index above changed.
      if (audioItem != null && audioService != null) {
         // Play through an intent, so the service is not affected if this activity
         // unbinds first.
         audioService.setPlaylist(playlist);

         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
         serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
         startService(serviceIntent);

         // Clearing the cached view makes updatePlaybackUi rewrite the title from the service's
         // now-playing text.
         trackTitleView = null;

         // If the binding was dropped, for example after onStop, binding with the play intent lets
         // onServiceConnected redraw the controls; otherwise they are redrawn now.
         if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updatePlaybackUi();
         }
      }
   }

   private void expandPlaylist() {

      Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio257535_PlaylistManager.class);

      final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.id = "Radio257535/radio_playlist_1574";
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = getPlaylistMode();
      playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
      playlistExpander.ownerClassName = getClass().getName();
      // An empty playlist with the fixed id and the current modes goes to the manager through the
      // static slot, and the intent carries the resource ids of the four track arrays.
      Radio257535_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

      // Pass the resource ids of the track arrays to the service.
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257535_track_files);
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257535_track_titles);
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257535_track_descriptions);
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257535_track_types);
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257535_playlist.json");
      // Asks the manager to save the expanded playlist; the result arrives as a PLAYLIST_EXPANDED
      // broadcast.
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // Show the progress indicator on the refresh action.
      showRefreshMenuItem();
   }

   private void showRefreshMenuItem() {
      // Until the options menu exists, the request is stored in startProgressWhenReady for
      // onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshMenuItem() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      // Cleared even with no menu item, so a later menu creation does not start a spinner.
      startProgressWhenReady = false;
   }

   // Attaches the playlist to the list view and handles a pending auto-play request.
   private void refreshAdapter() {

      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         // The adapter is created once with this activity as its click and context-menu listener;
         // later calls only swap its playlist.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_radio257535));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Scrolls to the row saved by saveListPosition, or row 0.
      restoreListPosition();

      // Auto-play runs only when both the playlist and the service exist, and an explicit
      // autoPlayTrack wins over autoPlayOnBind. A track starts only when the service is stopped,
      // or paused on another playlist.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playingRightTrack = playlist.isSameAs(audioService.getPlaylist());

            // If the service is already playing this playlist, the service takes
            // precedence. Otherwise, we want the music to start playing now.

            if (audioService.isStopped()
                  || (audioService.isPaused() && !playingRightTrack)) {
               playTrack(autoPlayTrack);
            }
            // Consumed even when the service's own playback took precedence, so the request is not
            // retried.
            autoPlayTrack = -1;
         }
         else if (autoPlayOnBind) {
            // If the service is already playing this playlist, the service takes
            // precedence. Otherwise, we want the music to start playing now.
            boolean playingRightTrack = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                  || (audioService.isPaused() && !playingRightTrack)) {
               playTrack(0);
            }
         }
         else {
            return;
         }
         autoPlayOnBind = false;
      }

   }

   private void loadPlaylist(long maxAgeMilliseconds) {
      // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
      // PlaylistManagerReceiver.
      Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.action.LOAD",
            null, this, Radio257535_PlaylistManager.class);
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257535_playlist.json");
      intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
      startService(intent);
   }

   // If the service is bound and already playing something from the playlist,
   // then draw the corresponding playback elements.

   void updatePlaybackUi() {
      if (audioService != null) {
         if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
               // The title is written only when the view has not been looked up yet, which onStop
               // and playTrack arrange by nulling it.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int seekPosition = audioService.getPosition();
               String positionString;
               // -1 from getPosition is shown as 0:00.
               if (seekPosition != -1) {
                  positionString = TimeFormatter.format(seekPosition);
               }
               else {
                  positionString = "0:00";
               }
               setCurrentTimeText(positionString);

               // Keep updating the progress while the audio is playing.
               if (audioService.isPlaying() && currentTimeView != null) {
                  // Starts the one-second progress loop; progressUpdater posts itself again while
                  // audio plays.
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               setCurrentTimeText("0:00");
            }

            // The pause button shows only when the service is playing this playlist.
            updatePlayButtons(audioService.isPlaying());
         }
      }
   }

   // Shows the pause button while this playlist is playing and the play button otherwise.

   private void updatePlayButtons(boolean forceVisibility) {
      // The argument can only allow the pause button; it appears only when the argument is true
      // and this playlist is the service's. For example, Preparing passes true, so pause shows
      // before audio starts.
      boolean isPlaying = forceVisibility && isPlayingThisPlaylist();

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

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTrackTitle(String trackTitle) {
      // Stored before the view lookup, so the text survives in saved state even when the view is
      // missing.
      statusText = trackTitle;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   // Reuses a single toast, so that a new message replaces the previous one.
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         // One toast is created and reused, so each setText replaces the visible message instead
         // of queueing another.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private void startTitleBlinker() {
      if (titleBlinker != null) {
         titleBlinker.start();
      }
   }

   private void stopTitleBlinker() {
      // Stopping also forces the time view visible, since a tick may have left it invisible.
      if (titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   // Apply the given title text color to the playback icons and texts. With -1, the
   // color is taken from the toolbar theme.
   private void applyToolbarColor(int titleTextColor) {

      // With -1 the primary colour of the toolbar theme is used; if the theme attribute resolves
      // to 0, themeColor keeps its previous value.
      if (titleTextColor == -1) {
         int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeAttr != 0) {
            themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
         }
      }
      else {
         themeColor = titleTextColor;
      }

      toolbarColor = themeColor;
      // The secondary colour is derived from the themed context with themeColor as its fallback
      // argument, and stays equal to themeColor when no theme attribute resolves.
      int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
         toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
      }

      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null) {
         playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(themeColor);
      }
      TextView timeView = (TextView) findViewById(R.id.time_current);
      if (timeView != null) {
         timeView.setTextColor(themeColor);
      }

      ImageView stopIcon = (ImageView) findViewById(R.id.stop);
      if (stopIcon != null) {
         stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   // Connection to the audio playback service.

   private ServiceConnection audioServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The service object is taken from the binder's serviceRef; later steps check it for null
         // before use.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         // A service paused on this playlist makes the time view blink at once after binding.
         if (audioService != null && isPlayingThisPlaylist()
               && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTitleBlinker();
         }

         // Did the service restore the playlist from an earlier app instance?
         if (playlist != null && audioService != null) {
            // A service with no playlist, or an empty one, takes this one. If it already holds the
            // same playlist, the activity adopts the service's instance, so both refer to one
            // object and share index and modes.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // Hand over the current playlist to the audio service.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist)) {
               // Adopt the service's copy of this playlist.
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // An explicit track request wins over autoPlayOnBind, and each is cleared once used.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnBind = false;
            }
            else if (autoPlayOnBind) {
               playTrack(0);
               autoPlayOnBind = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its old reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Receives the audio service's local broadcasts, registered in onStart, and updates the
    * controls only for this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about another playlist, or arriving before binding, are ignored.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
            // Get extra data included in the Intent
            String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
            intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

            // valueOf throws on a missing or unknown state, so the service must send a
            // PlaybackState constant name.
            AudioService.PlaybackState state = AudioService.PlaybackState
                  .valueOf(stateString);
            switch (state) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayButtons(true);

                  stopTitleBlinker();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  break;
               case Playing: {
                  updatePlaybackUi();
                  updatePlayButtons(true);
                  stopTitleBlinker();
                  break;
               }
               // Paused makes the time view blink until Preparing, Playing or Stopped stops it.
               case Paused:
                  updatePlayButtons(false);

                  startTitleBlinker();
                  break;
               case Stopped:
                  resetProgress();

                  updatePlayButtons(false);

                  stopTitleBlinker();

                  // After a stop the title is cleared, unless it already shows the no-track text.
                  if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }

            // Every state change redraws the list so the rows reflect the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }
         else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0; without a seek bar only the time text is updated.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
               int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackTitle = intent
                  .getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no-track string; real text arriving while stopped is blanked,
            // unless the title already shows no-track.
            if (trackTitle == null || trackTitle.length() == 0) {
               trackTitle = getString(R.string.no_track);
            }
            else if (audioService != null
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
               trackTitle = "";
            }
            setTrackTitle(trackTitle);
         }
         else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
               && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
            // A missing error message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Receives the playlist manager's broadcasts; a loaded or expanded playlist replaces the field,
    * is pushed to the service and rebinds the adapter.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {
            // Decided before the field is replaced: true when the bound service has no playlist or
            // holds the old one, so the new playlist should be pushed to it.
            boolean playingRightTrack = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Remember the repeat mode and shuffle mode, we want to keep those.
            Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
            // Shuffle comes from getPlaylistMode, which reads preferences first, so a loaded
            // playlist gets the saved shuffle choice, while repeat is reset to OFF.
            Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

            Playlist updatedPlaylist = Radio257535_PlaylistManager.getCurrentPlaylist();

            if (updatedPlaylist != null) {
               playlist = updatedPlaylist;

               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               // The service's current index and playback state are carried over before the
               // adapter is rebound.
               updatePlaybackStateFromPlaylist(playlist);

               refreshAdapter();

               // The loaded playlist is written back to the file at once, with the modes set
               // above.
               savePlaylistFile();

               // audioService cannot be null here, since playingRightTrack requires it.
               if (playingRightTrack) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // Update the playback controls in case the service is already playing.
               updatePlaybackUi();

               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startTitleBlinker();
               }
            }
         }
         else if ("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // No saved playlist could be loaded, so have the service build one.
            expandPlaylist();
         }
         else if ("com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            // Same steps as for a loaded playlist, except that no save is requested, because the
            // expand intent already asked for one.
            boolean playingRightTrack = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Remember the repeat mode and shuffle mode, we want to keep those.
            Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

            Playlist updatedPlaylist = Radio257535_PlaylistManager.getCurrentPlaylist();

            if (updatedPlaylist != null) {
               playlist = updatedPlaylist;

               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               updatePlaybackStateFromPlaylist(playlist);

               refreshAdapter();

               if (playingRightTrack) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner is hidden whether or not an updated playlist was available.
            hideRefreshMenuItem();
         }
         else if (!"com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.welletec.biblia.nvi.emportugues.Radio257535.PlaylistManager.broadcast.ERROR"
               .equals(action)) {
            // Only ERROR_EXPANDING hides the spinner; valueOf throws on an unknown status name.
            String statusCode = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
            PlaylistStatus status;
            if (statusCode != null) {
               status = PlaylistStatus.valueOf(statusCode);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshMenuItem();
                     break;
                  default:
                     break;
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

   // Reconciles the cache state of each track with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask<Object, CacheItem, Object> {

      /**
       * Must be set before execute; doInBackground dereferences it without a check.
       */
      Radio257535 activity;

      @Override
      protected Object doInBackground(Object... params) {
         boolean madeChanges = false;

         // Needs both a playlist and a bound cache service; otherwise it reports no changes.
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean storageMounted = isExternalStorageMounted();
            boolean onWiFi = NetworkState.isWifi();

            // With a bound service, queue and playing states are also reconciled; the else branch
            // only checks files.
            if (activity.audioService != null) {
               boolean playingThisSet = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist, rows are compared against an empty item
               // instead of a real current one.
               AudioItem current = (playingThisSet) ? activity.audioService.getCurrentItem()
                     : AudioItem.empty();
               int trackCount = activity.playlist.size();

               for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                  // Checked for each track, so cancelling in onStop ends the loop early.
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem audioItem = activity.playlist.getItem(trackIndex);
                  if (audioItem == null) {
                     continue;
                  }

                  String filename = audioItem.uri;
                  boolean isCurrent = audioItem.isSameAs(current);

                  boolean wasCached = activity.audioCacheService.isCached(filename);
                  if (wasCached) {
                     CacheItem ci = activity.audioCacheService.getItem(filename);

                     // If the cached file was downloaded previously and is missing, clear its
                     // downloaded status. Otherwise, if it is marked downloaded, record whether
                     // the file is actually there.
                     if (ci.flagged) {
                        // Stays false when storage is unmounted or the entry has no file name, so
                        // the flag is cleared in those cases too.
                        boolean fileStillThere = false;
                        if (storageMounted && activity.audioCacheService != null) {
                           if (ci.fileName != null && ci.fileName.length() > 0) {
                              File file = new File(activity.audioCacheService
                                    .getItemPath(ci.fileName));
                              fileStillThere = file.exists();
                           }
                        }

                        if (!fileStillThere) {
                           activity.audioCacheService.setItemFlag(filename, false);
                           madeChanges = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean isCached = false;
                        if (storageMounted && activity.audioCacheService != null) {
                           if (ci.fileName != null && ci.fileName.length() > 0) {
                              File file = new File(activity.audioCacheService
                                    .getItemPath(ci.fileName));
                              isCached = file.exists();
                           }
                        }

                        if (isCached) {
                           activity.audioCacheService.setItemFlag(filename, true);
                        }
                        else {
                           activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                        }
                        madeChanges = true;
                     }

                     CacheItem.CacheState newState = ci.state;

                     // newState is the state read before the flag changes above. On Wi-Fi, items
                     // still QUEUED are started if they are downloadable files.
                     if (onWiFi && newState == CacheItem.CacheState.QUEUED) {
                        // Run through the queue.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                           activity.audioCacheService.downloadDefault(audioItem.uri);
                        }
                     }
                     else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
                           && (!playingThisSet || !isCurrent)) {
                        // A track that is not the current one cannot still be playing.
                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                        madeChanges = true;
                     }
                  }

                  // The current track's state follows the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused; other states leave it unchanged.
                  if (playingThisSet && isCurrent) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService
                                 .setItemStatus(filename, CacheItem.CacheState.STREAMING);
                        }
                        else {
                           activity.audioCacheService
                                 .setItemStatus(filename, CacheItem.CacheState.PLAYING);
                        }
                        madeChanges = true;
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.audioCacheService
                              .setItemStatus(filename, CacheItem.CacheState.PAUSED);
                        madeChanges = true;
                     }
                  }
               }
            }
            else {
               // Without a bound service only the file checks run; playing and queue states are
               // left untouched.
               int trackCount = activity.playlist.size();

               for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem audioItem = activity.playlist.getItem(trackIndex);
                  if (audioItem == null) {
                     continue;
                  }

                  String filename = audioItem.uri;

                  boolean wasCached = activity.audioCacheService.isCached(filename);
                  if (wasCached) {
                     CacheItem ci = activity.audioCacheService.getItem(filename);

                     // If the cached file was downloaded previously and is missing, clear its
                     // downloaded status. Otherwise, if it is marked downloaded, record whether
                     // the file is actually there.
                     if (ci.flagged) {
                        boolean fileStillThere = false;
                        if (storageMounted && activity.audioCacheService != null) {
                           if (ci.fileName != null && ci.fileName.length() > 0) {
                              File file = new File(activity.audioCacheService
                                    .getItemPath(ci.fileName));
                              fileStillThere = file.exists();
                           }
                        }

                        if (!fileStillThere) {
                           activity.audioCacheService.setItemFlag(filename, false);
                        }
                        else {
                           // A flagged file that still exists needs no change, so madeChanges is
                           // skipped.
                           continue; // next track
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean isCached = false;
                        if (storageMounted && activity.audioCacheService != null) {
                           if (ci.fileName != null && ci.fileName.length() > 0) {
                              File file = new File(activity.audioCacheService
                                    .getItemPath(ci.fileName));
                              isCached = file.exists();
                           }
                        }

                        if (isCached) {
                           activity.audioCacheService.setItemFlag(filename, true);
                        }
                        else {
                           activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                        }
                     }
                     else {
                        continue; // next track
                     }

                     madeChanges = true;
                  }
               }
            }
         }

         // Boxed to Boolean for onPostExecute.
         return madeChanges;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object result) {
         // The list is redrawn only when something changed and the task was not cancelled.
         Boolean madeChanges = (Boolean) result;
         if (!isCancelled() && madeChanges && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   private void updatePlaybackStateFromPlaylist(Playlist updatedPlaylist) {
      if (audioService != null && updatedPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            // Called before the comparisons below, which depend on it.
            Playlist.ensureInitialized();
            // Both callers assign playlist = updatedPlaylist first, so this compares the service's
            // playlist with the updated one.
            if (!currentPlaylist.matches(playlist)) {
               if (!currentPlaylist.isSameAs(updatedPlaylist)) {
                  return;
               }
               // Get the index of the current item, preferring the one that is current in
               // the service's playlist.

               int curIndex = currentPlaylist.getCurrentIndex();
               // The service playlist's index is kept only while its item is still the service's
               // current item. Otherwise the current item is looked up in the updated playlist,
               // first as an item and then by uri, giving -1 if absent or if the service has no
               // current item.
               if (curIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                  // Otherwise look up the service's current item in the updated playlist,
                  // first as an item and then by its uri.

                  AudioItem previousCurrentItem = audioService.getCurrentItem();

                  if (previousCurrentItem != null) {
                     curIndex = updatedPlaylist.indexOf(previousCurrentItem);
                     if (curIndex == -1) {
                        curIndex = updatedPlaylist
                              .indexOfUri(previousCurrentItem.uri);
                     }
                  }
                  else {
                     curIndex = -1;
                  }
               }

               // An index of -1 or out of range leaves the updated playlist's own current index
               // unchanged.
               if (updatedPlaylist.isValidIndex(curIndex)) {
                  updatedPlaylist.setCurrentIndex(curIndex);
               }
            }
            updatedPlaylist.playbackState = audioService.getPlaybackState();
         }

         // Unless the early return fires, the service ends up holding updatedPlaylist, with
         // playback state copied when it had a playlist.
         audioService.setPlaylist(updatedPlaylist);
         audioService.playerType = 3;
      }
   }

   private void restoreListPosition() {

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // getPreferences is a file private to this activity class; with nothing saved, row 0 is
         // used.
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);

         }
      }
   }

   // Remember the index of the first visible item in the list.
   private void saveListPosition() {
      if (layoutManager != null) {
         // -1 (no row fully visible, for example an empty list or a row taller than the view) is
         // stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);

               if (playlist != null) {
                  // name() needs a non-null playbackState on the playlist.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the position is on disk before the activity can
               // be killed after onPause.
               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingThisPlaylist() {
      // The one test used by the receivers and controls to tell whether the service's playlist is
      // this screen's.
      return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
   }

   private void showConfirmDialog(final String message,
                                  final DialogInterface.OnClickListener clickListener,
                                  final DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // One listener serves both buttons, which callers tell apart through BUTTON_POSITIVE and
      // BUTTON_NEGATIVE; back or an outside tap goes to the cancel listener.
      builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   private boolean canWriteSettings() {
      // Before Android 6.0 (M) there is no write-settings grant, so it is treated as given.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

   private boolean hasTelephony() {
      // Telephony is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE turns it
      // off.
      boolean telephonyEnabled = true;
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
         int phoneType = manager.getPhoneType();
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            telephonyEnabled = false;
         }
      }
      return telephonyEnabled;
   }

   // Check whether the external storage is mounted and ready for use.

   private static boolean isExternalStorageMounted() {
      // Only MEDIA_MOUNTED counts; read-only and every other state count as not mounted.
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   // Apply the shuffle mode to this playlist and the service's playlist, and save it.

   private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
      // Both the local and the service playlist get the mode, and they may be one object after
      // onServiceConnected. Saving it makes getPlaylistMode return it for later builds and loads.
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      // The shared preference file from getPrefs, not the activity-private one used for the list
      // position.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   // Apply the repeat mode to the service and this playlist, and save it.

   private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
      if (audioService != null) {
         // The service is told the mode directly, the local playlist gets it as a field, and the
         // choice is saved under REPEAT_MODE.
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   private static String getEventName() {

      // Lowercases the literal and adds a suffix, giving "radio_event".
      String eventName = "Radio";
      eventName = eventName.toLowerCase() + "_event";
      return eventName;
   }

   private SharedPreferences getPrefs() {
      // A named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
      // activity-private file that getPreferences returns.
      return this.getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      if (savedMode != null) {
         // valueOf throws if the stored name is not a ShuffleMode constant.
         mode = Playlist.ShuffleMode.valueOf(savedMode);
      }

      // Falls back from preferences to the playlist, then the service, then SEQUENTIAL; for
      // example, with nothing saved and neither object present, SEQUENTIAL is returned.
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Each tick flips currentTimeView between visible and invisible; startTitleBlinker and
    * stopTitleBlinker run it while playback is paused.
    */
   private Blinker titleBlinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   // Every second while playing, update the seek bar and the time display, and re-post
   // this callback.
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               String positionString;
               if (position != -1) {
                  seekBar.setProgress(position);
                  positionString = TimeFormatter.format(position);
               }
               else {
                  positionString = "0:00";
                  // -1 also goes to the seek bar, which clamps progress below its minimum to the
                  // minimum.
                  seekBar.setProgress(position);
               }
               setCurrentTimeText(positionString);

               if (audioService.isPlaying()) {
                  // The loop stops by itself once the service is no longer playing;
                  // updatePlaybackUi starts it again.
                  seekBar.postDelayed(progressUpdater, 1000);
               }

            }
            else {
               // Without a seek bar, only the time field is updated.
               int position = audioService.getPosition();
               String positionString;
               if (position != -1) {
                  positionString = TimeFormatter.format(position);
               }
               else {
                  positionString = "0:00";
               }

               setCurrentTimeText(positionString);
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheTask;
   private boolean cacheBound;

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = ((ServiceBinder) service);
         // cacheBound and audioCacheService are set here; the context menu and CacheSyncTask check
         // audioCacheService for null before direct calls.
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         // The current file name is set first, then this activity's own cache file is loaded.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadIfNotMissing("Radio257535_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Clears the bound flag and adHelper; audioCacheService keeps its reference.
         cacheBound = false;
         adHelper = null;
      }
   };
}
