/*
 * Shows one radio playlist in a RecyclerView under play, pause and stop controls, and drives
 * playback by sending action intents to a bound AudioService rather than calling its player
 * directly. onStart binds the service and registers local receivers for playback state, ringtone
 * results and playlist-manager results; onStop may save the playlist, then unbinds and unregisters
 * them, so every callback that touches audioService or playlist has to tolerate null. The playlist
 * is either built at once from four resource arrays or, when expandable, loaded from or expanded
 * into a JSON file by Radio257502_PlaylistManager, whose broadcasts replace the playlist field and
 * hand it to the service. Context-menu and toolbar actions add track info dialogs, sharing, cache
 * downloads through AudioCacheService, and setting a track as ringtone, notification or alarm
 * sound after a chain of permission checks.
 */
package com.welletec.biblia.nvi.emportugues;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Serves as click listener for the transport and mode buttons and as the adapter's item-click and
 * context-menu listener; onCreate attaches it to the play, pause and stop buttons, and onClick
 * dispatches on the view id.
 */
public class Radio257502 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
   //**********************************************************************************************
   // Data
   //**********************************************************************************************
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Station index handed to StationNames.getName to build the fallback share text when an item
    * yields no text; -1 is passed through as it is.
    */
   int defaultIndex = -1;

   /**
    * Last text given to setTrackTitle, kept even when the title view is missing so
    * onSaveInstanceState can store it and onCreate can show it again; the service receiver
    * compares it with the no_track string before clearing the title.
    */
   private String statusText;
   /**
    * Sound type awaiting a permission (1 ringtone, 2 notification sound, 3 alarm, the same numbers
    * as the context menu groups), with the track index on the next line; -1 in either means
    * nothing is pending. Both are set together and reset together after every permission outcome.
    */
   private int pendingGroupId = -1;
   private int pendingItemId = -1;
   /**
    * Reloaded from PodcastPreferences on every onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * The activity's own playlist. It is null until built in onCreate or delivered by a playlist
    * manager broadcast, and it may be replaced by the service's instance when both describe the
    * same playlist, so each use is preceded by a null check.
    */
   private Playlist playlist;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Created once by showToast and then re-texted, so rapid shuffle or repeat toggles update one
    * toast instead of queuing several.
    */
   private Toast toast = null;
   private int toolbarColor;
   /**
    * Both start as 0xDFFFFFFF and keep that value if applyThemeColors cannot resolve a toolbar
    * theme.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int accentColor = 0xDFFFFFFF;
   /**
    * Created with the activity, so runnables posted to it run on the main thread; task callbacks
    * post their dialog work through it.
    */
   private final Handler handler = new Handler();
   
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Set when a refresh spin is requested before the refresh menu item exists; onCreateOptionsMenu
    * starts the spin once the item is found, and the value survives recreation in the saved state.
    */
   private boolean refreshSpinning;
   private MenuItem refreshMenuItem;
   /**
    * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
    */
   private boolean needRefresh;
   /**
    * Whether the playlist comes from the playlist manager (load, expand, save) instead of being
    * built directly; onRestart and onStop act on the playlist only when it is true.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or playlist view update plays track 0 and then clears
    * the flag; onCreate sets it to false.
    */
   private boolean playFirstOnLoad;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   /**
    * Set while the activity hands over a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingInstance;

   // Track info dialog
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * The info dialog text, filled by showTrackInfo and read by onPrepareDialog. Together with
    * showingTrackInfo, which is true from showTrackInfo until the dialog is dismissed or
    * cancelled, they are saved and restored with the instance state so a recreated dialog shows
    * the same content.
    */
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoTitle;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
    * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
    */
   int trackInfoScrollY;
   /**
    * Item whose info is being fetched and the task fetching it. A non-null item is saved, and
    * after recreation it makes onCreate load the playlist with a max age of 0.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;
   /**
    * Stream URL for which isNewHtml returns false, so onPrepareDialog skips the metadata query for
    * it; volatile makes a write on one thread visible to readers on others. It is carried across
    * recreation in the saved state.
    */
   volatile String lastFailedStreamUri;

   // Audio Service
   private AudioService audioService;
   /**
    * audioService is set in onServiceConnected and cleared in onDestroy. serviceBound is true
    * between onServiceConnected and unbind; serviceBinding is set when bindService is called, so
    * onStart does not bind a second time while a connection is still pending.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
    * once, either when the service connects or when the playlist view is updated.
    */
   private int autoPlayTrack = -1;
   private AudioServiceReceiver audioServiceReceiver;

   // Audio Cache Service
   private AudioCacheService audioCacheService;
   /**
    * The cache service fields stay null or false while unbound; the download and delete actions
    * then fall back to starting AudioCacheService with an intent.
    */
   private boolean cacheBound;
   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheTask;
   private CacheListener cacheItemTask;

   // Set Ringtone Service
   private boolean ringtoneAllowed = false;
   /**
    * Each of these flags and ringtoneAllowed gates both adding its context menu entry and acting
    * on its selection.
    */
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private SetRingtoneReceiver setRingtoneReceiver;

   // Share support
   private boolean shareAllowed = false;
   /**
    * shareAllowed gates the per-item share entry in the context menu; shareActionAllowed gates the
    * share item in the options menu.
    */
   private boolean shareActionAllowed = false;

   // Playlist manager
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Display rotation recorded at the end of onCreate; -1 until then or when no display is
    * returned.
    */
   private int lastRotation = -1;

   /**
    * Phase of the blink: each run shows the time view when true, hides it when false, then flips,
    * so successive runs alternate visible and invisible. State handlers start the blinker on pause
    * and stop it on prepare, play or stop, forcing the view visible again.
    */
   private boolean blinkVisible;
   /**
    * The toggle is skipped until setElapsedTime has looked up the time view.
    */
   private Blinker progressBlinker = new Blinker(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Refreshes the elapsed time once a second while the service plays. Each run reads the service
    * position, shows it (0:00 when the position is -1) and re-posts itself after 1000 ms only if
    * isPlaying() is still true, so the loop ends by itself on pause or stop and updateProgress
    * starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setElapsedTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setElapsedTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               // Without a seek bar only the time text is updated, and the next run is posted on
               // the time view instead.
               int position = audioService.getPosition();
               if (position != -1)
                  setElapsedTime(TimeFormatter.format(position));
               else
                  setElapsedTime("0:00");

               if (audioService.isPlaying())
                  currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   //**********************************************************************************************
   // Service connection
   //**********************************************************************************************
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      // Receives the AudioService once bound, reconciles the activity's playlist with the
      // service's one and then performs any pending auto-play.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder carries a reference to the service; the cast expects an AudioService behind
         // it.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         // Runs before the playlist reconciliation so the elapsed time and the play/pause buttons
         // reflect the service's state straight away.
         updateProgress();

         // Blink the elapsed time if the current playlist is paused
         if (audioService != null && isPlayingCurrentPlaylist() &&
             audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (progressBlinker != null)
               progressBlinker.start();
         }

         // If the service holds a non-empty playlist that isSameAs this one, the activity adopts
         // the service's instance, keeping its current index and state; if the service has none or
         // an empty one, the activity's playlist is pushed to it. A different non-empty service
         // playlist is left untouched.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // Player type 3 is the same value this activity sends in every PLAYER_TYPE
                  // extra.
                  audioService.playerType = 3;
                  // Auto-play is turned off; playback starts only from the explicit playTrack
                  // calls below or from user actions.
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // An auto-play index from the launching intent wins over playFirstOnLoad; both are
            // cleared after one play so a later reconnect does not restart the track.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstOnLoad = false;
            }
            else if (playFirstOnLoad)
            {
               playTrack(0);
               playFirstOnLoad = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // Selects audio_cache.dat as the current file before asking the service to load
         // Radio257502_cache.dat if that file exists.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadIfNotMissing("Radio257502_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // On disconnect the cached listener is dropped together with the bound flag.
         cacheBound = false;
         cacheItemTask = null;
      }
   };

   //**********************************************************************************************
   // Override methods
   //**********************************************************************************************

   // PlaylistAdapter.ItemClickListener
   @Override
   public void onItemClick(int itemIndex)
   {
      // Negative indices are ignored; any other index goes straight to playTrack, which also needs
      // an adapter item at that index and a connected service.
      if (itemIndex < 0)
         return;

      playTrack(itemIndex);

      String event = getEventKey();
      String label = getActivityTitleForAnalytics();
   }

   // PlaylistAdapter.ContextMenuListener
   @Override
   public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
   {
      // Builds the long-press menu for a row. The menu group encodes the action (6 track info, 1
      // ringtone, 2 notification sound, 3 alarm, 4 share) and the item id carries the row
      // position, which onContextItemSelected reads back. Nothing is added for an invalid
      // position.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

         // A ringtone entry is offered only on devices with a phone radio; isPhoneDevice returns
         // true when the telephony service cannot be obtained.
         if (ringtoneAllowed && isPhoneDevice())
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationAllowed)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmAllowed)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Title and type strings given to the base class for analytics.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio257502_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   // AndromoActivity method
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Names of the parent activity classes, read from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   // AndromoActivity method
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   // AndromoActivity method
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 is the return from the system write-settings screen opened by
    * showWriteSettingsDialog. The result code is not consulted; the permission is queried again,
    * and if granted the pending sound request continues into setTrackAsSound, which still has to
    * pass the storage permission check. If not granted the pending request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch(requestCode)
      {
         case 50:
            if (canWriteSettings())
            {
               if (pendingGroupId != -1 && pendingItemId != -1)
                  setTrackAsSound(pendingGroupId, pendingItemId);
            }
            else
            {
               pendingGroupId = -1;
               pendingItemId = -1;
            }
            break;
      }

      // The base class receives every result, code 50 included.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   // Handle results of button clicks
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int viewId = view.getId();
      // Play pushes the activity's playlist to the service and starts it with the playlist's
      // current index, or 0 without a playlist. Pause and stop only send the matching service
      // action. All three need a connected service and do nothing otherwise.
      if (viewId == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            startService(intent);
            String event = getEventKey();
            String label = getActivityTitleForAnalytics();
         }
      }
      else if (viewId == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (viewId == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (viewId == R.id.prev)
      {
         // When the service is playing this playlist, previous and next are sent to the service.
         // Otherwise only the local selection moves and the list is redrawn, without starting
         // playback; with no playlist at all a long toast is shown.
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.next)
      {
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         // Toggles between sequential and shuffle based on the persisted mode, so the toggle
         // follows the stored preference even if the playlist's own mode differs.
         Playlist.ShuffleMode mode = getPlaylistMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
         else
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
      }
      else if (viewId == R.id.indicator_repeat)
      {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
         // current mode counts as OFF, so the first tap selects ONE_TRACK, which setRepeatMode
         // still passes to the service and stores in the preferences.
         Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

         switch (repeatMode)
         {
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
         }
      }
   }

   /**
    * Dispatches context menu picks. The item id is the row position from onCreateItemContextMenu
    * and the group id selects the action; an id of -1 or an unknown group goes to the base class,
    * and every handled group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int position = menuItem.getItemId();
      if (position != -1)
      {
         int group = menuItem.getGroupId();
         // Track info only records the item and opens progress dialog 3; the actual fetch starts
         // in onPrepareDialog when that dialog is shown.
         if (group == 6)
         {
            // Track info
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(position);
               if (item != null)
               {
                  pendingItem = item;
                  showDialog(3);
               }
            }
         }
         else
         {
            // Sound entries first need the system write-settings permission, which
            // canWriteSettings reports as granted below API 23. If it is missing, the
            // write-settings dialog records the request and the flow resumes in onActivityResult.
            switch (group)
            {
               case 1:
                  if (ringtoneAllowed)
                  {
                     if (canWriteSettings())
                        setTrackAsSound(1, position);
                     else
                        showWriteSettingsDialog(1, position);
                  }
                  break;

               case 2:
                  if (notificationAllowed)
                  {
                     if (canWriteSettings())
                        setTrackAsSound(2, position);
                     else
                        showWriteSettingsDialog(2, position);
                  }
                  break;

               case 3:
                  if (alarmAllowed)
                  {
                     if (canWriteSettings())
                        setTrackAsSound(3, position);
                     else
                        showWriteSettingsDialog(3, position);
                  }
                  break;

               // Share sends plain text through ACTION_SEND; when the item's text comes back empty
               // the station name is used instead. A missing item or playlist shows an error toast
               // and nothing is sent.
               case 4:
                  if (shareAllowed)
                  {
                     Intent intent = null;
                     if (playlist != null)
                     {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                           String shareString = buildNowPlayingText(item);
                           if (shareString.length() == 0)
                              shareString = getString(R.string.listening_to, StationNames.getName(this, defaultIndex));
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                     else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     if (intent != null)
                        startActivity(intent);
                  }
                  break;

               // Downloads a remote, non-live track and plays it when done; live streams and local
               // items are ignored. The play request is wrapped in a PendingIntent for the cache
               // service and carries the track index, player type, playlist id, playlist manager
               // prefix, optional title and a second PendingIntent that reloads
               // Radio257502_playlist.json.
               case 11:
               {
                  // Download a remote track and play it afterwards
                  AudioItem item = null;
                  if (playlist != null)
                  {
                     item = playlist.getItem(position);
                     if (item != null)
                     {
                        if (item.isRemote() && !item.type.isLiveStream())
                        {
                           // Create pending intent to pass into audio cache service to
                           // allow it to invoke audio service after download completes
                           int intentId = IdGenerator.next();
                           Playlist plistCopy = playlist;
                           int itemIndex = position;
                           String itemTitle = item.title;
                           Intent audioIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null,
                                                           this, AudioService.class);
                           audioIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemIndex);
                           audioIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                           if (plistCopy != null)
                           {
                              String id = plistCopy.id;
                              audioIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", id);
                           }
                           String prefix = Radio257502_PlaylistManager.getActionPrefix();
                           audioIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                           if (itemTitle != null && itemTitle.isEmpty() == false)
                              audioIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", itemTitle);
                           Intent loadIntent = Radio257502_PlaylistManager.buildLoadIntent(this, "Radio257502_playlist.json");
                           // Each PendingIntent gets its own request code from IdGenerator;
                           // PendingIntents that differ only in extras otherwise count as the
                           // same, and with flags 0 an existing one would be returned with its old
                           // extras.
                           int loadIntentId = IdGenerator.next();
                           PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentId,
                              loadIntent, 0);
                           audioIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                           PendingIntent pendingIntent = PendingIntent.getService(this, intentId,
                              audioIntent, 0);

                           // With the cache service bound the download is requested directly;
                           // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                           // carrying the same PendingIntent.
                           if (pendingIntent != null)
                           {
                              if (audioCacheService != null)
                                 audioCacheService.download(item.uri, false, true, pendingIntent);
                              else
                              {
                                 Intent startIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                                                 getApplicationContext(), AudioCacheService.class);
                                 startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
                                 startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                                 startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);

                                 startService(startIntent);
                              }

                              String event = getEventKey();
                              String label = getActivityTitleForAnalytics();
                           }
                           else
                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }

                  break;
               }

               // Same remote, non-live filter as above, but the download is requested with the
               // service's defaults or with AUTOPLAY false, so nothing plays afterwards.
               case 12:
                  // Download a remote track without playing it
                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(position);
                     if (item != null)
                     {
                        if (item.isRemote() && !item.type.isLiveStream())
                        {
                           if (audioCacheService != null)
                              audioCacheService.downloadDefault(item.uri);
                           else
                           {
                              Intent startIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
                                                              getApplicationContext(), AudioCacheService.class);
                              startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
                              startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                              startService(startIntent);
                           }
                        }
                     }
                  }
                  break;

               // Cancelling needs the bound cache service; unlike download and delete, there is no
               // intent fallback.
               case 13:
                  // Cancel a download
                  if (playlist != null && audioCacheService != null)
                  {
                     AudioItem item = playlist.getItem(position);
                     if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                  }
                  break;

               // Both groups simply play the row.
               case 14:
               case 15:
                  playTrack(position);

                  String event = getEventKey();
                  String label = getActivityTitleForAnalytics();
                  break;

               // Pause and stop act only when the row is the current track of a service playlist
               // that isSameAs the activity's; for any other row they do nothing.
               case 16:
                  // Pause
                  if (audioService != null && playlist != null &&
                      playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass());
                     startService(intent);
                  }
                  break;

               case 17:
                  // Stop
                  if (audioService != null && playlist != null &&
                      playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass());
                     startService(intent);
                  }
                  break;

               // For the track that is playing, playback is stopped first and then its recorded
               // cache size is set to 0; other rows only get the size reset. The list is redrawn
               // whenever something was done, which for the playing track holds even without a
               // bound cache service.
               case 18:
               {
                  // Delete a cached local track
                  boolean didAction = false;
                  if (audioService != null && playlist != null)
                  {
                     if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                     {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                           audioCacheService.setItemSize(playlist.getUri(position), 0);
                        didAction = true;
                     }
                     else
                     {
                        if (audioCacheService != null)
                        {
                           audioCacheService.setItemSize(playlist.getUri(position), 0);
                           didAction = true;
                        }
                     }

                     if (didAction)
                     {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                           adapter.notifyDataSetChanged();
                     }
                  }
                  break;
               }

               // Deletes the cached copy of a row through the bound service, or by starting the
               // cache service with a DELETE intent when unbound.
               case 19:
                  // Delete a downloaded remote track
                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(position);
                     if (item != null)
                     {
                        if (audioCacheService != null)
                           audioCacheService.deleteItem(item.uri);
                        else
                        {
                           Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
                                                            getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
                           startService(deleteIntent);
                        }
                     }
                  }
                  break;

               // Groups not listed here are left to the base class.
               default:
                  return super.onContextItemSelected(menuItem);
            }
         }

         return true;
      }
      return super.onContextItemSelected(menuItem);
   }

   /**
    * Setup order: inflate the radio controls into the stub, wire the buttons and the list, restore
    * saved dialog and refresh state, read the auto-play extra, then obtain the playlist and
    * finally apply colors. The playlist step reads the playlistExpandable and needRefresh values
    * restored before it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio257502_activity_title);

      // Inflate the radio media controls layout.
      ViewStub mediaControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (mediaControlsStub != null)
      {
         // The stub is replaced by radio_controls; NO_ID leaves the inflated root with the id from
         // that layout. If inflation yields nothing the stub is hidden.
         mediaControlsStub.setLayoutResource(R.layout.radio_controls);
         mediaControlsStub.setInflatedId(View.NO_ID);
         if (mediaControlsStub.inflate() == null)
            mediaControlsStub.setVisibility(View.GONE);
      }

      // Set up play button
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      // Set up pause button
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      // Set up stop button
      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // Set up the list view
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The layout has to contain R.id.recycler because the view is configured right away; its
      // adapter is created later by updatePlaylistView.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Check if the saved state contains track info and restart it if necessary
      boolean gettingInfo = false;
      // On recreation the track info state, the status text and the refresh flags come back from
      // the bundle. A saved pending item means an info request was in progress, and gettingInfo
      // records that for the playlist load below.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            gettingInfo = true;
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
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Check for intent parameters
      Intent intent = getIntent();
      if (intent != null)
      {
         // -1 when the extra is absent, meaning no auto-play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      playFirstOnLoad = false;

      // Restore the playlist
      if (Radio257502_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The manager is already loading or expanding, so no second request is made and the
         // running one will deliver its playlist by broadcast. On a fresh start the expandable and
         // refresh flags are computed here, and the spinner is requested only for an expansion.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257502_track_types,
                                                       R.array.Radio257502_track_files);
            needRefresh = playlistExpandable;
         }
         if (Radio257502_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }
      else
      {
         // Expandable playlists are loaded from the manager's JSON file with a max age of one day,
         // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, or with 0 when a track info dialog was showing
         // or being fetched before recreation.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio257502_track_types,
                                                    R.array.Radio257502_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;

            // Cached playlist is good for 1 day
            boolean expired = showingTrackInfo || gettingInfo ? true : false;
            long maxAge = expired ? 0 : 1 * 24 * 60 * 60 * 1000;
            loadPlaylist(maxAge);
         }
         else
         {
            // Non-expandable playlists are built directly from the file, title, description and
            // type arrays with the persisted shuffle mode and repeat OFF, and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Radio257502/radio_playlist_1557";
            expander = expander.withResources(this, R.array.Radio257502_track_files,
                           R.array.Radio257502_track_titles,
                           R.array.Radio257502_track_descriptions,
                           R.array.Radio257502_track_types);

            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = this.getClass().getName();
            playlist = expander.build();
            updatePlaylistView();
         }
      }

      // Set up the volume keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Set up the ad layout
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Remember the current rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // -1 makes applyThemeColors derive the primary color from the toolbar theme;
      // onToolbarSwatchReady calls it again later with the swatch text color.
      applyThemeColors(-1);
   }

   /**
    * Creates the managed dialogs: 2 is the track info view, 3 the indeterminate progress shown
    * while info is fetched. Their content is filled in onPrepareDialog, which runs before each
    * showing.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      android.support.v7.app.AlertDialog.Builder builder;
      switch (id)
      {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder.
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Both ways of dismissing clear showingTrackInfo so the dialog is not
                     // restored after recreation.
                     showingTrackInfo = false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               }).
               create();
            break;

         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog cancels the running fetch and removes dialog 3,
                  // so a later showDialog(3) builds it again. Without a pending task the dialog
                  // just closes.
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = progressDialog;
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * The share item is pinned to the toolbar with an icon when allowed and removed otherwise; the
    * refresh item is kept and remembered only when needRefresh is set, and a spin requested before
    * the menu existed starts now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareActionAllowed)
      {
         MenuItem sharePlaylistItem = menu.findItem(R.id.share);
         if (sharePlaylistItem != null)
         {
            sharePlaylistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (sharePlaylistItem != null)
            {
               sharePlaylistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               sharePlaylistItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
            startRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Hands the menu to the base class's three-argument variant and returns its result.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any info fetch and drops the service reference; unbinding itself happens in onStop.
    */
   @Override
   public void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Handles toolbar items; handled stays true for every handled case, and the base class is
    * consulted only when it is false.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      switch (item.getItemId())
      {
         // Always answers with the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         // Refresh saves the list scroll first, then asks the playlist manager to expand again;
         // the result comes back as PLAYLIST_EXPANDED.
         case R.id.refresh:
         {
            saveListScroll();
            expandPlaylist();
            String event = getEventKey();
            String label = getActivityTitleForAnalytics();
            break;
         }

         // Repeat items need a playlist; without one they are left to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         // The shuffle mode is applied and stored, but handled is set to false so the base class
         // also sees the item.
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         // Share text in order of preference: the service's now-playing text plus the item URI for
         // a remote item; else the playlist's current item through buildNowPlayingText; else the
         // station name.
         case R.id.share:
         {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack())
            {
               String trackTitle = audioService.getNowPlayingText();
               // The no_track placeholder is not shared as a title.
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                  nowPlaying = getString(R.string.listening_to, trackTitle);
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote())
               {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";
                  nowPlaying += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Used only when the service has no track; a current index of -1 means the playlist
               // has no current item to describe.
               nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0)
               nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultIndex));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;
         }

         // Stops playback through the service action when a service is connected.
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the first fully visible row and the playback position so restoreListScroll can return
    * to them.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      // Save list position
      saveListScroll();

      retainingInstance = false;
   }

   /**
    * For dialog 2 each field's heading, divider and value are shown when its text is non-empty and
    * hidden together when it is null or empty; the title falls back to the no-title string.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            // Set the title
            TextView header = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (header != null)
            {
               String trackTitle = "";
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  trackTitle = trackInfoTitle;
               else
                  trackTitle = getString(R.string.track_has_no_title);
               header.setText(trackTitle);
            }

            // Set the artist field
            View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistValueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistTitleView != null)
                  artistTitleView.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistValueView != null)
               {
                  artistValueView.setText(trackInfoArtist);
                  artistValueView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistTitleView != null)
                  artistTitleView.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistValueView != null)
                  artistValueView.setVisibility(View.GONE);
            }

            // Set the album field
            View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumValueView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumTitleView != null)
                  albumTitleView.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumValueView != null)
               {
                  albumValueView.setText(trackInfoAlbum);
                  albumValueView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumTitleView != null)
                  albumTitleView.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumValueView != null)
                  albumValueView.setVisibility(View.GONE);
            }

            // Set the year field
            View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearValueView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearTitleView != null)
                  yearTitleView.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearValueView != null)
               {
                  yearValueView.setText(trackInfoYear);
                  yearValueView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearTitleView != null)
                  yearTitleView.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearValueView != null)
                  yearValueView.setVisibility(View.GONE);
            }

            // Set the Shoutcast status field
            View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastValueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastTitleView != null)
                  shoutcastTitleView.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastValueView != null)
               {
                  shoutcastValueView.setText(trackInfoShoutcast);
                  shoutcastValueView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastTitleView != null)
                  shoutcastTitleView.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastValueView != null)
                  shoutcastValueView.setVisibility(View.GONE);
            }

            // Set the description field
            View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionValueView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionTitleView != null)
                  descriptionTitleView.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionValueView != null)
               {
                  descriptionValueView.setText(trackInfoDescription);
                  descriptionValueView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog is laid out, when the
                  // restored offset can be reached.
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
            }
            else
            {
               if (descriptionTitleView != null)
                  descriptionTitleView.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionValueView != null)
                  descriptionValueView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Dialog 3 starts the fetch for pendingItem: StreamInfoTask for live streams,
         // AssetTrackInfoTask for packaged assets and RemoteTrackInfoTask for other items. Each
         // path ends in showTrackInfo or removeDialog(3), both run through the handler.
         if (pendingItem != null)
         {
            final AudioItem item = pendingItem;
            if (item.type.isLiveStream())
            {
               // A stream URL equal to lastFailedStreamUri is not queried again. The info dialog opens at
               // once with empty metadata.
               if (isNewHtml(item.uri))
               {
                  pendingItem = item;
                  StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener()
                  {
                     @Override
                     public void onTrackInfo(StreamMetadata metadata)
                     {
                        showTrackInfo(item, metadata);
                     }

                     // A cancelled stream query only closes the progress dialog; no info dialog is
                     // shown.
                     public void onCancelled()
                     {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(3);
                              }
                           });
                        }
                     }
                  });
                  pendingTask = streamTask;
                  streamTask.execute(item.uri);
               }
               else
                  showTrackInfo(item, StreamMetadata.empty());
            }
            else
            {
               pendingItem = item;
               TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener()
               {
                  @Override
                  public void onTrackInfo(StreamMetadata metadata)
                  {
                     showTrackInfo(item, metadata);
                  }

                  // For non-stream items a cancelled or failed fetch still opens the info dialog,
                  // built from the item's own title and description with null metadata.
                  public void onCancelled()
                  {
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(item, null);
                           }
                        });
                     }
                  }
               };

               if (item.isAsset())
               {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                  pendingTask = assetTask;
                  try
                  {
                     // Playlist manager's location may differ due a subfolder name
                     String sourceUri = item.uri;
                     // Example: item uri "a.mp3" in a playlist with folder "radio" opens the asset
                     // "radio/a.mp3"; a null or empty folder leaves the uri unchanged.
                     String outerFolder = playlist != null ? playlist.folder : null;
                     if (outerFolder != null && !"".equals(outerFolder))
                        sourceUri = outerFolder + "/" + sourceUri;
                     // openFd throws for a missing asset and for one stored compressed in the
                     // package; the catch then shows the info without metadata.
                     AssetFileDescriptor afd = getAssets().openFd(sourceUri);
                     assetTask.execute(afd);
                  }
                  catch (IOException ex)
                  {
                     ex.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(item, null);
                           }
                        });
                     }
                  }
               }
               else
               {
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callbacks);
                  pendingTask = remoteTask;
                  remoteTask.execute(item.uri);
               }
            }
         }
         else
         {
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next pass of the main loop.
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the sound types that setTrackAsSound passes to requestPermissions,
    * mapped here to the RingtoneManager types. The first result decides, and an empty result array
    * counts as denied. The pending request is cleared afterwards for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingGroupId = -1;
      pendingItemId = -1;
   }

   /**
    * Only for expandable playlists: ads are refreshed and the manager's status decides the next
    * step, expanding again after EXPANDED or reloading the file with a one-day max age after
    * SAVED; other statuses change nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Radio257502_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
         {
            // Cached playlist is good for 1 day
            long maxAge = 1 * 24 * 60 * 60 * 1000;
            loadPlaylist(maxAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Flags that the instance is being retained across a configuration change before delegating.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Stores the fields onCreate reads back. The dialog's scroll offset is written only while the
    * info dialog is showing; otherwise the key is omitted and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastFailedStreamUri);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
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
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to AudioService with a START intent, registers the three local receivers and refreshes
    * the progress display. Each receiver is registered only while its field is null, and onStop
    * nulls the fields after unregistering, so each start registers it once.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // Retrieve the player type preference
      playbackMode = PodcastPreferences.getPlayerType(this);

      // Bind to the service
      if (!serviceBound && !serviceBinding)
      {
         // Marked before bindService so a second onStart before onServiceConnected does not bind
         // again; BIND_AUTO_CREATE creates the service if it is not running.
         serviceBinding = true;
         Intent bindIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
         bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register to receive intents from the service
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      // Register to receive 'ringtone has been set' callbacks
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      // Register playlist manager service actions
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Does nothing until the service is connected and playing this playlist; onServiceConnected
      // calls it again.
      updateProgress();
   }

   /**
    * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache task, unbinds, unregisters the receivers and drops the cached
    * title view and seek bar so they are looked up again later.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         if (Radio257502_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();
      }

      // Stop cache sync task
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbind from service
      if (serviceBound)
      {
         // Unbinding happens only once the connection was reported; both flags are reset so the
         // next onStart binds afresh.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Unregister for local broadcasts
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // Unregister for ringtone set callbacks
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      // Unregister playlist manager
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * -1 means no toolbar color; otherwise the controls bar background takes it. The text color is
    * passed on as the primary tint.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryBackColor, int themeTextColor)
   {
      if (primaryBackColor != -1)
      {
         toolbarColor = primaryBackColor;

         // Set the background color
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(themeTextColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   // A primary color of -1 means the color is taken from the toolbar theme
   private void applyThemeColors(int primary)
   {
      // If the toolbar_theme attribute cannot be resolved, primaryColor keeps its previous value,
      // 0xDFFFFFFF on first use. The play, pause and stop icons, the title and the elapsed time
      // are then tinted with it.
      if (primary == -1)
      {
         int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0)
         {
            primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            primaryColor = primary;
         }
      }
      else
         primaryColor = primary;
      // The accent falls back to the primary color and is replaced by the theme's secondary color
      // when the theme resolves.
      accentColor = primaryColor;
      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0)
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);

      // Tint the button drawables
      ImageView playbackIcon = (ImageView)findViewById(R.id.play);
      if (playbackIcon != null)
         playbackIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      playbackIcon = (ImageView)findViewById(R.id.pause);
      if (playbackIcon != null)
         playbackIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      // Tint the title text
      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null)
         titleText.setTextColor(primaryColor);

      // Tint the elapsed time text
      TextView elapsedText = (TextView)findViewById(R.id.time_current);
      if (elapsedText != null)
         elapsedText.setTextColor(primaryColor);

      // Tint the stop playback icon
      ImageView stopIcon = (ImageView)findViewById(R.id.stop);
      if (stopIcon != null)
         stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI for
    * remote items and wraps the result in the listening_to string. Example: title "Song", no
    * album, artist "Band", year "1999" and remote uri U give "Song (Band, 1999) U". Without a
    * title the URI alone is used, and a null item yields the wrapped empty string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String shareString = "";
      if (item != null)
      {
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            shareString = trackTitle;
            if (hasAlbum || hasArtist || hasYear)
            {
               shareString += " (";
               if (hasAlbum)
               {
                  shareString += album;
                  if (hasArtist)
                  {
                     shareString += ", ";
                     shareString += artist;
                  }
                  if (hasYear)
                  {
                     shareString += ", ";
                     shareString += year;
                  }
               }
               else if (hasArtist)
               {
                  shareString += artist;
                  if (hasYear)
                  {
                     shareString += ", ";
                     shareString += year;
                  }
               }
               else if (hasYear)
                  shareString += year;
               shareString += ")";
            }
            if (item.isRemote())
            {
               if (shareString.length() > 0)
                  shareString += " ";
               shareString += item.uri;
            }
         }
         else
         {
            String address = item.uri;
            if (address != null && address.length() > 0)
               shareString = item.uri;
            else
               shareString = "";
         }
      }
      shareString = getString(R.string.listening_to, shareString);
      return shareString;
   }

   /**
    * Below API 23 there is no per-app write-settings permission, so the answer is true there.
    */
   @TargetApi(Build.VERSION_CODES.M)
   private boolean canWriteSettings()
   {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canWrite = Settings.System.canWrite(this);
      return canWrite;
   }

   /**
    * True only with a bound cache service, a non-empty name and an existing file at the path the
    * service reports.
    */
   private boolean cachedFileExists(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0 &&
             new File(audioCacheService.getItemPath(fileName)).exists();
   }

   /**
    * Starts an expansion in the playlist manager. The playlist with the fixed id, modes and owner
    * is handed over through setCurrentPlaylist, while the intent carries the four resource array
    * ids, the JSON file name and a save-after-expanding flag; the result arrives as
    * PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.action.EXPAND",
                                       null, getApplicationContext(), Radio257502_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Radio257502/radio_playlist_1557";

      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = this.getClass().getName();
      final Playlist plist = expander.build();
      Radio257502_PlaylistManager.setCurrentPlaylist(plist);

      expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio257502_track_files);
      expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio257502_track_titles);
      expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio257502_track_descriptions);
      expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio257502_track_types);
      expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                            "Radio257502_playlist.json");
      expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      startService(expandIntent);

      startRefreshAnimation();
   }

   /**
    * One fixed preferences name, separate from the activity-private preferences that hold the list
    * scroll.
    */
   private SharedPreferences getAudioPrefs()
   {
      return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Resolves the shuffle mode from the stored PLAYLIST_MODE name first, then the activity's
    * playlist, then the service, and finally SEQUENTIAL. A stored name that is not a ShuffleMode
    * constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else
         {
            if (audioService != null)
               shuffleMode = audioService.getShuffleMode();
            else
            {
               // Default to sequential order
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return shuffleMode;
   }

   /**
    * Yields "radio_event".
    */
   private static String getEventKey()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int nameId;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(nameId);
   }

   /**
    * False for null or for the URL held in lastFailedStreamUri. Every other URL is new, including every
    * URL while lastFailedStreamUri is null.
    */
   private boolean isNewHtml(String url)
   {
      boolean isNew = false;
      if (url != null && !url.equals(lastFailedStreamUri))
         isNew = true;
      return isNew;
   }

   /**
    * False only when a telephony service exists and reports PHONE_TYPE_NONE; a missing service
    * counts as a phone.
    */
   private boolean isPhoneDevice()
   {
      boolean result = true;
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null)
      {
         if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
      }
      return result;
   }

   /**
    * True when the service is connected and its playlist isSameAs the activity's; transport
    * buttons, receivers and progress updates all depend on it.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * startSetRingtone refuses to go on unless external storage is in the mounted state.
    */
   private static boolean isExternalStorageMounted()
   {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Asks the playlist manager to load the JSON file, passing maxAge in milliseconds; the answer
    * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent loadIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.action.LOAD",
                                     null, this, Radio257502_PlaylistManager.class);
      loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                          "Radio257502_playlist.json");
      loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   /**
    * Selects the index in the playlist, then plays it only if the adapter yields an item there and
    * the service is connected. The service gets this playlist and a PLAY intent with the index. If
    * no connection is bound the same intent is used to bind again; otherwise progress is refreshed
    * at once.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null)
         item = (AudioItem) adapter.getItem(index);
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Get rid of the text view in case it contained status
            trackTitleView = null;

            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
               updateProgress();
         }
      }
   }

   /**
    * Scrolls to the row saved by saveListScroll, or to row 0 when none was saved.
    */
   private void restoreListScroll()
   {
      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         int index = sharedPrefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }
   }

   /**
    * Saves the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
    * together with the playlist's playback state name and current index. commit writes
    * synchronously before returning.
    */
   private void saveListScroll()
   {
      int index = 0;
      if (layoutManager != null)
      {
         index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;

         SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
         if (sharedPrefs != null)
         {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
               prefsEditor.putInt("listIndex", index);
               if (playlist != null)
               {
                  prefsEditor.putString("playerState", playlist.playbackState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * The playlist itself is handed over through setCurrentPlaylist before the SAVE intent, which
    * carries only the file name.
    */
   private void savePlaylist()
   {
      Intent saveIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.action.SAVE",
                                     null, this, Radio257502_PlaylistManager.class);
      saveIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                          "Radio257502_playlist.json");
      Radio257502_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Looks the time view up on first use and keeps it; a missing view makes the call a no-op.
    */
   private void setElapsedTime(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
    * be the same object, stores it as PLAYLIST_MODE and shows the toast when one is given.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
   {
      if (playlist != null)
         playlist.shuffleMode = mode;
      Playlist p = null;
      if (audioService != null)
         p = audioService.getPlaylist();
      if (p != null)
         p.shuffleMode = mode;
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Same pattern for repeat: the service is told through setRepeatMode, the activity's playlist
    * is updated and the mode is stored under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Continues a sound request once write-settings is granted. The request is recorded in the
    * pending fields, then storage write permission is checked: granted leads straight to
    * startSetRingtone; otherwise the system request, optionally after an explanation dialog, uses
    * the sound type as request code so onRequestPermissionsResult can resume it.
    */
   private void setTrackAsSound(int toneType, int trackIndex)
   {
      pendingGroupId = toneType;
      pendingItemId = trackIndex;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // showPermissionDialog wires this listener to both buttons, so which tells OK
                  // from Cancel; anything but OK drops the request.
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the sound type held in pendingGroupId.
                        ActivityCompat.requestPermissions(Radio257502.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingGroupId);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;

                     default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  pendingGroupId = -1;
                  pendingItemId = -1;
               }
            });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, toneType);
         }
      }
      else
      {
         // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value starts
         // nothing but still clears the pending request.
         switch (toneType)
         {
            case 1:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingGroupId = -1;
         pendingItemId = -1;
      }
   }

   /**
    * Records the request and asks the user to open the system write-settings screen; returning
    * from it lands in onActivityResult with code 50.
    */
   @TargetApi(Build.VERSION_CODES.M)
   private void showWriteSettingsDialog(final int toneType, final int trackIndex)
   {
      pendingGroupId = toneType;
      pendingItemId = trackIndex;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     // The package URI opens the settings screen on this app's own entry.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                     startActivityForResult(intent, 50);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingGroupId = -1;
                     pendingItemId = -1;
                     break;

                  default:
                     pendingGroupId = -1;
                     pendingItemId = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialog)
            {
               pendingGroupId = -1;
               pendingItemId = -1;
            }
         });
   }

   /**
    * Builds and shows the dialog at once; one listener serves both buttons and the cancel listener
    * covers a dismissal by back press or outside touch.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
   DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Ignores null or empty messages; otherwise reuses the single toast.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Can be called from task callbacks, so all dialog work is posted to the handler. The pending
    * fields are cleared first, so a later dialog 3 finds nothing to fetch.
    */
   void showTrackInfo(AudioItem item, StreamMetadata metadata)
   {
      pendingTask = null;
      pendingItem = null;
      final AudioItem audioItem = item;
      final StreamMetadata streamMetadata = metadata;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               String shoutcastStatus = "";
               // The comparison with StreamMetadata.empty() is by reference, so only that instance
               // or null counts as no metadata. With metadata, the song title goes two line breaks
               // under the item title, and trackInfoShoutcast lists online state, current and
               // unique listeners, peak, maximum and bitrate, one per line.
               if (streamMetadata == null || streamMetadata == StreamMetadata.empty())
                  trackInfoTitle = audioItem.title;
               else
               {
                  String endl = System.getProperty("line.separator");
                  if (streamMetadata.getSongTitle().length() > 0)
                     trackInfoTitle = audioItem.title + endl + endl + streamMetadata.getSongTitle();
                  else
                     trackInfoTitle = audioItem.title;
                  shoutcastStatus = getString((streamMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
                  shoutcastStatus += getString(R.string.metadata_current_listeners, streamMetadata.currentListeners,
                     streamMetadata.uniqueListeners) + endl;
                  shoutcastStatus += getString(R.string.metadata_peak_listeners,
                     streamMetadata.peakListeners) + endl;
                  shoutcastStatus += getString(R.string.metadata_max_listeners,
                     streamMetadata.maxListeners) + endl;
                  shoutcastStatus += getString(R.string.metadata_bitrate, streamMetadata.bitrate);
               }
               trackInfoShoutcast = shoutcastStatus;
               // Artist, album and year are always blanked, which hides those rows in
               // onPrepareDialog; the description comes from the item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(audioItem.uri);
            }
         });
      }
   }

   /**
    * Checks in order: mounted external storage, a playlist, a valid index with an item, not a live
    * stream, and for ringtones a phone device, each failure showing a long toast. On success
    * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
    */
   private void startSetRingtone(int trackIndex, int ringtoneType)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
               item = playlist.getItem(trackIndex);
            if (item != null)
            {
               if (item.type.isLiveStream())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               else
               {
                  if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * If the refresh item exists its action view becomes the indeterminate progress layout and the
    * deferred flag is cleared; otherwise the flag records the request for onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         refreshSpinning = false;
      }
      else
         refreshSpinning = true;
   }

   /**
    * Restores the normal refresh icon and clears any deferred spin.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      refreshSpinning = false;
   }

   // Hands the given playlist to the service, keeping the track that is playing there selected
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Both call sites pass the playlist field itself, so playlist and newPlaylist are the same
      // object there. If the service playlist neither matches nor isSameAs it, nothing changes.
      // Otherwise the service's current item is located in the new playlist, first by index and
      // identity, then with indexOf, then by URI, and becomes its current index when valid.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.ensureInitialized();
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSameAs(newPlaylist))
                  return;

               // Get the position of the track that is playing in the activity's playlist
               int trackIndex = servicePlaylist.getCurrentIndex();
               if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
               {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null)
                  {
                     trackIndex = newPlaylist.indexOf(serviceItem);
                     if (trackIndex == -1)
                        trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                  }
                  else
                     trackIndex = -1;
               }

               // Set the track that's playing in the activity's playlist
               if (newPlaylist.isValidIndex(trackIndex))
                  newPlaylist.setCurrentIndex(trackIndex);
            }
            // The playback state is copied from the service before the new playlist replaces the
            // service's one.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Creates the adapter with the radio row layout on first call and afterwards only swaps its
    * playlist, then restores the list scroll.
    */
   private void updatePlaylistView()
   {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257502));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      restoreListScroll();

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playlistMatches = playlist.isSameAs(servicePlaylist);
            boolean isStopped = audioService.isStopped();
            // A pending auto-play runs only if the service is stopped, or paused on a different
            // playlist, so a track already playing here is not restarted; the request is consumed
            // either way.
            if (isStopped || (audioService.isPaused() && playlistMatches == false))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            playFirstOnLoad = false;
         }
         else if (playFirstOnLoad)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playlistMatches = playlist.isSameAs(servicePlaylist);
            boolean isStopped = audioService.isStopped();
            if (isStopped || (audioService.isPaused() && playlistMatches == false))
               playTrack(0);
            playFirstOnLoad = false;
         }
      }
   }

   /**
    * Refreshes title, elapsed time and play/pause buttons, but only while the service is playing
    * this playlist. The title is taken from the service only when no title view is cached, so a
    * status shown earlier stays until playTrack drops the view. While playing, progressUpdater is
    * scheduled 1000 ms later.
    */
   void updateProgress()
   {
      // Set up elapsed time
      if (audioService != null && isPlayingCurrentPlaylist())
      {
         if (audioService.hasTrack())
         {
            // Check to see if the track title TextView is valid
            if (trackTitleView == null)
            {
               // Try to set the track title
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String elapsedTime;
            if (position != -1)
               elapsedTime = TimeFormatter.format(position);
            else
               elapsedTime = "0:00";
            setElapsedTime(elapsedTime);

            if (audioService.isPlaying())
            {
               if (currentTimeView != null)
                  currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            String elapsedTime = "0:00";
            setElapsedTime(elapsedTime);
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Pause is shown only when requested and the service is on this playlist; play and pause always
    * get opposite visibility.
    */
   private void updatePlayPauseButtons(boolean showPause)
   {
      showPause = (showPause && isPlayingCurrentPlaylist());

      // Get the play button
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      // Get the pause button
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
    * Records the text for saving, then shows it if the title view can be found.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      // Check if the TextView has been created yet
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   //**********************************************************************************************
   // Inner classes
   //**********************************************************************************************

   // Brings the cache states of the playlist items in line with the cached files and the player
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * The activity this task reads from; it has to be set before execute.
       */
      Radio257502 activity;

      @Override
      protected void onCancelled()
      {
      }

      /**
       * Walks the playlist and brings each cached item's flag and state in line with the files on
       * disk and the service's playback. It returns true when any item changed, which makes
       * onPostExecute redraw the list, and stops early once cancelled.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist p = activity.playlist;
         boolean needRefresh = false;
         if (p != null && activity.audioCacheService != null)
         {
            boolean canUseCache = isExternalStorageMounted();
            boolean canDownload = NetworkState.isConnected();
            if (activity.audioService != null)
            {
               boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist the comparison target is
               // AudioItem.empty(), and every PLAYING or STREAMING item is set to STOPPED below.
               AudioItem currentTrackItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               for (int j = 0; j < size && !isCancelled(); ++j)
               {
                  AudioItem playlistItem = activity.playlist.getItem(j);
                  if (playlistItem != null)
                  {
                     String uri = playlistItem.uri;
                     boolean isCurrent = playlistItem.isSameAs(currentTrackItem);
                     if (activity.audioCacheService.isCached(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A flagged item loses its flag when storage is unmounted or its file is
                        // missing; an unflagged DOWNLOADED item is flagged when its file exists
                        // and reset to NONE otherwise.
                        if (cacheItem.flagged)
                        {
                           // Clear the cached flag if there is no cached file we can use
                           if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setItemFlag(uri, false);
                              needRefresh = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (canUseCache && activity.cachedFileExists(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(uri, true);
                           else
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           needRefresh = true;
                        }

                        // If network is enabled, start any previously queued downloads
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads start again only while connected and only for remote,
                        // non-live items.
                        if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                              activity.audioCacheService.downloadDefault(playlistItem.uri);
                        }
                        // Stop the playback feedback of items that are no longer playing
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                  cacheState == CacheItem.CacheState.STREAMING) &&
                                 (!playlistMatches || !isCurrent))
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           needRefresh = true;
                        }
                     }

                     // The current item gets STREAMING or PLAYING while playing and PAUSED while
                     // paused; in any other state it is skipped unchanged.
                     if (playlistMatches && isCurrent)
                     {
                        CacheItem.CacheState cacheState;

                        // If the current track is playing, check if it is streamed
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              cacheState = CacheItem.CacheState.STREAMING;
                           else
                              cacheState = CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                              continue;
                           cacheState = CacheItem.CacheState.PAUSED;
                        }

                        activity.audioCacheService.setItemStatus(uri, cacheState);
                        needRefresh = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the flag and DOWNLOADED reconciliation runs; consistent
               // items are skipped, so needRefresh is set only on a change.
               int size = activity.playlist.size();
               for (int j = 0; j < size && !isCancelled(); ++j)
               {
                  AudioItem playlistItem = activity.playlist.getItem(j);
                  if (playlistItem != null)
                  {
                     String uri = playlistItem.uri;
                     if (activity.audioCacheService.isCached(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.flagged)
                        {
                           if (canUseCache && activity.cachedFileExists(cacheItem.fileName))
                              continue;
                           activity.audioCacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if (canUseCache && activity.cachedFileExists(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(uri, true);
                           else
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        needRefresh = true;
                     }
                  }
               }
            }
         }

         return needRefresh;
      }

      @Override
      protected final void onPostExecute(Object output)
      {
         // The list is redrawn only when the pass changed something and was not cancelled.
         Boolean b = (Boolean)output;
         if (!isCancelled() && b && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Its onReceive does nothing.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Reacts to the service's local broadcasts only while the service is playing this playlist;
    * broadcasts that arrive while it is on another playlist are dropped at the top.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // If the playlist state doesn't apply to the current playlist in
         // the service, then we're done
         if (!isPlayingCurrentPlaylist())
            return;

         if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
            intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
            // The STATE extra has to hold a PlaybackState constant name, as valueOf throws
            // otherwise.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state)
            {
               // Preparing shows the now-playing text and the pause button, and resets the time to
               // 0:00 so it reads correctly before playback begins.
               case Preparing:
                  // Set the "Playing:" text
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);

                  // Stop blinking the progress view
                  if (progressBlinker != null && currentTimeView != null)
                  {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // Set the initial progress so that it's correct even while the prepare is
                  // working
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setElapsedTime("0:00");
                  break;

               case Playing:
                  updateProgress();
                  updatePlayPauseButtons(true);

                  // Stop blinking the progress view
                  if (progressBlinker != null && currentTimeView != null)
                  {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               // Paused shows the play button and starts the blinking elapsed time.
               case Paused:
                  updatePlayPauseButtons(false);

                  // Show progress view as blinking
                  if (progressBlinker != null)
                     progressBlinker.start();
                  break;

               // Stopped resets the progress to zero, shows play, stops blinking and clears the
               // title unless it already reads no_track.
               case Stopped:
                  // Reset the progress bar to zero
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setElapsedTime("0:00");

                  updatePlayPauseButtons(false);

                  // Stop blinking the progress view
                  if (progressBlinker != null && currentTimeView != null)
                  {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
            }

            // The icons may not have gotten drawn properly until
            // the state has changed, so refresh them
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
         {
            // SEEK_POSITION defaults to 0 when absent.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setElapsedTime(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
               setElapsedTime(TimeFormatter.format(position));
            }
         }
         else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Empty text becomes no_track. While the service is stopped, other text is replaced by
            // an empty title unless the current status already reads no_track.
            String displayText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
            if (displayText == null || displayText.length() == 0)
               displayText = getString(R.string.no_track);
            else
            {
               // If we're stopped, clear the text unless it is the "no track" text
               if (audioService != null &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     displayText = "";
               }
            }
            setTrackTitle(displayText);
         }
         else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
         {
            // The error message replaces the track title; a missing message leaves the title as it
            // was.
            String errorMsg = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
            if (errorMsg != null)
               setTrackTitle(errorMsg);
         }
      }
   }

   /**
    * Handles playlist manager results: a loaded or expanded playlist replaces the activity's one,
    * a failed load triggers an expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Update the service afterwards only if it has no playlist or plays this one
            boolean updateServicePlaylist = false;
            // The decision is taken before the playlist field is replaced, so isSameAs compares
            // the service playlist with the old one; a true result implies a connected service.
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               updateServicePlaylist = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
            }

            // Loaded playlists always get repeat OFF and the persisted shuffle mode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist p = Radio257502_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Initialize the audio service with loaded playlist
               syncServicePlaylist(playlist);

               updatePlaylistView();

               // The loaded playlist is written back to the file right away.
               savePlaylist();

               if (updateServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updateProgress();

               // Blink the elapsed time if we are paused
               if (audioService != null && isPlayingCurrentPlaylist() &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  // Resumes the blink when the service is paused on this playlist, as
                  // onServiceConnected does.
                  if (progressBlinker != null)
                     progressBlinker.start();
               }
            }
         }
         else if ("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // PLAYLIST_NOT_LOADED falls back to a fresh expansion.
            expandPlaylist();
         }
         else if ("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Update the service afterwards only if it has no playlist or plays this one
            boolean updateServicePlaylist = false;
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               updateServicePlaylist = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist p = Radio257502_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Initialize the audio service with expanded playlist
               syncServicePlaylist(playlist);

               updatePlaylistView();

               // There is no save call here, since expandPlaylist already asked the manager to
               // save after expanding.
               if (updateServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner stops even when the manager returned no playlist.
            stopRefreshAnimation();
         }
         else if ("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.welletec.biblia.nvi.emportugues.Radio257502.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String stringStatus = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
            if (stringStatus != null)
            {
               // STATUS has to be a PlaylistStatus name; only ERROR_EXPANDING has an effect,
               // stopping the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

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
    * Registered for the set and error broadcasts, but both branches are empty, so neither result
    * changes anything here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }
}
