/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a current-time label that blinks while paused, and a track title.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by the Radio257493_PlaylistManager service, whose results come back as local
 * broadcasts. AudioService broadcasts about state, position, now-playing text and errors update
 * the controls, but only while the service is playing this activity's playlist. Per-row context
 * menus offer track info dialogs, sharing, setting a ringtone, notification or alarm sound (with
 * storage and write-settings permission steps), and downloading through AudioCacheService. The
 * fields playlist and audioService are shared by every path: onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio257493 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the "material"
   * parent can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Holds the last swatch colour passed to onToolbarSwatchReady, stored only when that colour is
   * not -1.
   */
  private int swatchColor;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private boolean playlistIsExpandable;
  /**
   * Cancelled and dropped in onStop so a running cache reconciliation does not outlive the visible
   * activity.
   */
  private Radio257493.CacheUpdateTask cacheTask;

  private AudioService audioService;
  /**
   * serviceBound tracks the live connection from the connection callbacks; bindRequested stops
   * onStart from calling bindService again while an earlier bind is still waiting for
   * onServiceConnected. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheListener adHelper;
  /**
   * The playlist this screen shows. After a service connection it can become the very instance the
   * service holds, so index and state changes made by either side are seen by both.
   */
  private Playlist playlist;
  private PlayerType playMode = PlayerType.STREAM;
  /**
   * Passed to StationNames.getName to build a fallback share text when no track label is
   * available.
   */
  int currentPosition = -1;
  // Sound type and list position waiting for a permission grant.
  private int pendingSoundType = -1;
  /**
   * -1 in either pending field means no sound-setting request is waiting; every permission outcome
   * resets both.
   */
  private int pendingItemIndex = -1;
  /**
   * These feature flags start false and gate both the context-menu entries and the share menu
   * icon; onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareIconEnabled = false;
  /**
   * The visibility the blink runnable applies next; it flips on every tick so the time label
   * alternates.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts to the thread that built it; showTrackInfo uses it to
   * move dialog work off the background task callbacks.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  private int displayRotation = -1;
  /**
   * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
   * consumed once, by onServiceConnected or refreshPlaylistView, whichever can play it first.
   */
  private int autoPlayTrack = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * When true, the next service connection or playlist refresh starts track 0 unless the service
   * is busy with something else; onCreate clears it.
   */
  private boolean playlistRefreshPending;

  /**
   * Lower-casing "Radio" gives "radio", so this always returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * False whenever the service is unbound or either playlist is null; every AudioService broadcast
   * handler returns early unless this holds.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The refresh item exists only after onCreateOptionsMenu, so an earlier call just sets
   * startProgressWhenReady and the menu code applies the spinner when it is built.
   */
  private void startRefreshProgress() {
    if(refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  /**
   * Clears the pending flag even when there is no menu item, so a later menu build does not start
   * a stale spinner.
   */
  private void stopRefreshProgress() {
    if(refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // The binder only carries a reference to the service through serviceRef, which is read once
      // here.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Redraws the controls right away, since broadcasts sent before the bind completed were not
      // received.
      updatePlaybackUi();

      // When reconnecting to a paused track of this playlist, the current time starts blinking.
      if(audioService != null && isPlayingPlaylist())
        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          if(blinkRunnable != null)
            blinkRunnable.start();

      // Reconciles the two playlists: a service with no or an empty playlist is given ours, a
      // service holding the same playlist lends us its instance, and a service holding a different
      // playlist is left alone.
      if(playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();

        if(svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if(playlist.isSameAs(svcPlaylist)) {
          // Use the service's playlist.
          playlist = svcPlaylist;
          // Adopting the service's instance means the adapter must be pointed at it too, or the
          // rows would show the old copy's current index and state.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          // Bind playlist to recycler view.
          PlaylistAdapter adapter =
                  (PlaylistAdapter)recyclerView.getAdapter();

          if(adapter != null)
            adapter.setPlaylist(svcPlaylist);
        }

        // A pending auto-play track wins over the refresh request; both are cleared so neither
        // fires again on a later reconnect.
        if(autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playlistRefreshPending = false;
          return;
        }

        if(playlistRefreshPending) {
          playTrack(0);
          playlistRefreshPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Sets the working cache file and then loads the persisted cache file by name; the order
      // matches the calls as made here.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio257493_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The cache helper is dropped along with the cache connection.
      adHelper = null;
    }
  };

  // Toggles the visibility of the current time view.
  private Blinker blinkRunnable = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if(currentTimeView != null) {
        int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
        currentTimeView.setVisibility(vis);
        blinkVisible = !blinkVisible;
      }
    }
  });

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives AudioService local broadcasts registered in onStart and mirrors playback state in the
   * title, time label, seek bar and buttons.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // Broadcasts about another activity's playlist are ignored so they cannot overwrite this
          // screen's controls.
          if (!isPlayingPlaylist())
              return;

          // The STATE extra must hold the name of a PlaybackState constant, since valueOf throws
          // on null or on an unknown name.
          if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
              String state =
                      intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
              intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
              AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

              switch (ps) {
                  // Preparing shows the pause button and resets the time to 0:00 before any
                  // position broadcast arrives.
                  case Preparing:
                      if (audioService != null)
                          setTrackTitle(audioService.getNowPlayingText());

                      updatePlayPauseButtons(true);

                      // While the service is preparing the audio, the current time does not blink.
                      stopBlinking();

                      if (seekBar != null)
                          seekBar.setProgress(0);

                      setCurrentTimeText("0:00");
                      break;

                  // The seek bar is looked up here because onStop clears the cached reference.
                  case Stopped:
                      if (seekBar == null) {
                          seekBar = (SeekBar) findViewById(R.id.seekbar);
                      }
                      if (seekBar != null) {
                          seekBar.setProgress(0);
                      }
                      setCurrentTimeText("0:00");
                      updatePlayPauseButtons(false);

                      stopBlinking();

                      // Blanks the title after a stop unless it is showing the no-track message,
                      // which is kept.
                      if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                          setTrackTitle("");
                      }

                      break;

                  case Playing:
                      updatePlaybackUi();
                      updatePlayPauseButtons(true);
                      stopBlinking();
                      break;

                  // Paused shows the play button and starts blinking the time label; Preparing,
                  // Stopped and Playing all stop the blinking.
                  case Paused:
                      updatePlayPauseButtons(false);
                      if (blinkRunnable != null) {
                          blinkRunnable.start();
                      }
                      break;

                  default:
                      break;
              }

              // Redraws every row so per-item play state icons follow the new state; recyclerView
              // is set in onCreate and read here without a null check.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null)
                  adapter.notifyDataSetChanged();
          } else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
              // POSITION_CHANGED moves the seek bar when there is one and always updates the time
              // text from the same SEEK_POSITION value.
              if (seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
              } else {
                  int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
              }
          } else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              // An empty or missing text becomes the no-track message; while stopped, any other
              // text is replaced by an empty title unless the no-track message is already shown.
              String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");

              if (text == null || text.length() == 0)
                  text = getString(R.string.no_track);
              else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                      statusText != null && !statusText.equals(getString(R.string.no_track)))
                  text = "";

              setTrackTitle(text);
          } else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
              // Error broadcasts without a message leave the title unchanged.
              String message =
                      intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
              if (message != null) {
                  setTrackTitle(message);
              }
          }
      }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if(!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives Radio257493_PlaylistManager results: a loaded or expanded playlist replaces the shown
   * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured before the playlist is replaced: no service counts as not playing, and a
        // service with no playlist counts as playing this one, so it will be given the new
        // playlist.
        boolean playingThisPlaylist = audioService == null ? false :
                (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSameAs(playlist));

        // Repeat is reset to OFF on every load, while shuffle comes from getPlaylistMode, so the
        // stored shuffle preference survives reloads.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // Get the playlist to be displayed from PlaylistManager.
        Playlist newPlaylist = Radio257493_PlaylistManager.getCurrentPlaylist();

        if(newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          // Saves the freshly loaded playlist straight back through the manager.
          savePlaylist();

          if(playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // A paused service keeps the blink going after the list is replaced.
          if(audioService != null && isPlayingPlaylist()) {
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if(blinkRunnable != null) {
                blinkRunnable.start();
              }
            }
          }
        }
      } else if("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Playlist could not be loaded, so start expanding it.
        expandPlaylist();
      } else if("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same reconciliation as the loaded case, but without an explicit save, because
        // expandPlaylist asks the manager to save after expanding.
        boolean playingThisPlaylist = false;

        if(audioService != null) {
          playingThisPlaylist =
                  audioService.getPlaylist() == null ? true :
                          audioService.getPlaylist().isSameAs(playlist);
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist newPlaylist = Radio257493_PlaylistManager.getCurrentPlaylist();

        if(newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          if(playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Runs whether or not the manager produced a playlist, so the spinner never stays on after
        // an expansion finishes.
        stopRefreshProgress();
      } else if("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an effect,
        // stopping the spinner that expandPlaylist started.
        String statusString = intent.getStringExtra(
                "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
        PlaylistStatus status = null;

        if(statusString != null) {
          status = PlaylistStatus.valueOf(statusString);

          switch(status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Both callers assign the playlist field before calling, so playlist and newPlaylist are the
    // same object here. If the service's playlist neither matches it nor isSameAs it, the method
    // returns without touching the service, so another activity's playback is kept.
    if(audioService != null && newPlaylist != null) {
      Playlist p = audioService.getPlaylist();

      if(p != null) {
        Playlist.ensureInitialized();

        if(!p.matches(playlist)) {
          if(!p.isSameAs(newPlaylist))
            return;

          int index = p.getCurrentIndex();

          // Keeps the old current index only while it still points at the item the service is
          // playing. Otherwise it looks the playing item up in the new list, first as an item and
          // then by URI. For example, if the old index is 2 but the service is playing what is
          // item 5 in the new list, the new list's current index becomes 5.
          if(index == -1 ||
                  !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
            AudioItem ai = audioService.getCurrentItem();

            if(ai != null) {
              // Get item index.
              index = newPlaylist.indexOf(ai);

              if(index == -1) {
                // Get file index.
                index = newPlaylist.indexOfUri(ai.uri);
              }
            } else
              index = -1;
          }

          // An index of -1 or one past the end of the new list is not applied, so the new playlist
          // keeps its own current index.
          if(newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        // Copies the service's playback state into the new list so its rows draw the right icons
        // before any broadcast arrives.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * The blinker can stop while the label is hidden, so visibility is forced back to VISIBLE
   * afterwards.
   */
  private void stopBlinking() {
    if (blinkRunnable != null && currentTimeView != null) {
      blinkRunnable.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Names of the activity classes that may act as this screen's parent, read from a string-array
    // resource.
    return getResources().getStringArray(
            R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * The share action is shown only when shareIconEnabled is set, and refresh only when
   * needRefreshAction is set. The refresh item is kept in refreshMenuItem so later spinner calls
   * can reach it, and a spinner requested before the menu existed is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if(shareIconEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if(needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if(startProgressWhenReady)
        startRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

     return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Order matters: the controls stub is inflated and the buttons are wired before the RecyclerView
   * gets its layout manager, and saved state and the intent are read before deciding how to obtain
   * the playlist, because refreshPlaylistView needs the RecyclerView and autoPlayTrack.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio257493_activity_title);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep the id given in their own layout, which findViewById
      // calls elsewhere rely on.
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null)
        musicControls.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // The layout must contain R.id.recycler; it is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean fragmentDisplayedTrackInfo = false;

    // These keys must match the ones written in onSaveInstanceState; a fetch that was running
    // before recreation leaves GettingTrackInfo set, which marks fragmentDisplayedTrackInfo.
    if (savedInstanceState != null) {
      // Restore from previous instance state.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      fragmentDisplayedTrackInfo = gettingTrackInfo != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if(statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      // Get the track to play if the calling intent wanted one.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    playlistRefreshPending = false;

    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the playlist, and only the expandable flag and the spinner are restored.
    if (!Radio257493_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257493_track_types,
              R.array.Radio257493_track_files);

      if (playlistIsExpandable) {
        // 24 × 60 × 60 × 1000 = 86400000 ms, one day; the 0 passed while track info is up lifts
        // the age limit.
        needRefreshAction = true;

        // Load the saved playlist if it's less than a day old, or regardless of age
        // while track info is being shown.
        loadPlaylist(!showingTrackInfo && !fragmentDisplayedTrackInfo ? 86400000L : 0L);
      } else {
        // A playlist that is not expandable is built at once from the resource arrays, with the
        // same id, source and modes that expandPlaylist uses.
        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Radio257493/radio_playlist_1551";

        Playlist.PlaylistExpander resourceBuilder =
                playlistBuilder.withResources(this, R.array.Radio257493_track_files,
                        R.array.Radio257493_track_titles,
                        R.array.Radio257493_track_descriptions,
                        R.array.Radio257493_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();

        refreshPlaylistView();
      }
    } else {
      // On recreation the saved flags already hold these values, so they are recomputed only on a
      // fresh start.
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257493_track_types,
                R.array.Radio257493_track_files);
        needRefreshAction = playlistIsExpandable;
      }

      if (Radio257493_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));

    // The rotation seen at creation is kept in displayRotation.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if(display != null)
      displayRotation = display.getRotation();

    // -1 asks applyToolbarColor to take the colour from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio257493_activity_title);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Loads the ad again into the same layout once the base class reports a delayed ad load.
    AdManager.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancelling the fetch and clearing gettingTrackInfo stops a late result from opening a dialog
   * on a dead activity.
   */
  @Override
  public void onDestroy() {
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfo = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Reads the player type preference, binds the audio service once, and registers the three local
   * receivers. The null checks keep receivers from being registered twice, and the closing
   * updatePlaybackUi covers the case where the service is already bound.
   */
  @Override
  public void onStart() {
    super.onStart();

    playMode = PodcastPreferences.getPlayerType(this);

    if(!serviceBound && !bindRequested) {
      bindRequested = true;

      // The START action and PLAYER_TYPE 3 travel in the bind intent; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent intent =
              new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if(audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if(audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if(setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if(setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if(playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if(playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the cache task, unbinds and unregisters everything onStart set up.
   */
  @Override
  public void onStop() {
    super.onStop();

    if(playlistIsExpandable) {
      if(!Radio257493_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if(cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // bindRequested is cleared together with serviceBound so the next onStart binds again.
    if(serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if(audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(
              audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(
              setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if(playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(
              playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropped so the next lookup finds the views again; updatePlaybackUi resets the title only
    // while trackTitleView is null.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  /**
   * On return to the screen an expandable playlist is refreshed from the manager's last status:
   * EXPANDED expands again, SAVED reloads within the one-day limit, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if(playlistIsExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Radio257493_PlaylistManager.getStatus(this);

      if(playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if(playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Stores the first fully visible row so refreshPlaylistView can scroll back to it.
    saveScrollPosition();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen.
    if(requestCode == 50) {
      // Request code 50 is the one requestWriteSettingsPermission starts the settings screen with.
      // With the grant in place, the stored request continues into the storage-permission step,
      // which clears the pending fields itself.
      if(canWriteSettings()) {
        if(pendingSoundType != -1 && pendingItemIndex != -1)
          setSoundWithPermission(pendingSoundType, pendingItemIndex);
      } else {
        pendingSoundType = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * setSoundWithPermission uses the menu group (1, 2 or 3) as the request code, and each case maps
   * it to the type getSoundTypeName accepts: 1 ringtone, 2 notification, 4 alarm. For example, an
   * alarm request comes back as code 3 and calls setSound(index, 4).
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingItemIndex, 1);
        break;

      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingItemIndex, 2);
        break;

      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingItemIndex, 4);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Cleared for every outcome, including denial and request codes handled by the base class.
    pendingSoundType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position.
   */
  private void refreshPlaylistView() {
    if(recyclerView == null)
      return;

    if(recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257493));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if(adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreScrollPosition();

    // Without a bound service nothing plays here; autoPlayTrack and playlistRefreshPending stay
    // set for onServiceConnected.
    if(playlist != null && audioService != null) {
      // Plays the requested track only when the service is stopped, or paused on another playlist.
      // For example, with autoPlayTrack 3 and the service paused on a different list, track 3
      // starts. If the service is busy, the request is dropped anyway, since autoPlayTrack is
      // reset to -1.
      if(autoPlayTrack >= 0) {
        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

        if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else {
        // With no pending refresh the method ends here, and playlistRefreshPending is left as it
        // is.
        if(!playlistRefreshPending)
          return;

        // If not playing something, start playing the new playlist.
        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

        if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(0);
        }
      }

      playlistRefreshPending = false;
    }
  }

  /**
   * A fixed-name preferences file, separate from the per-activity preferences used for the scroll
   * position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Takes the stored PLAYLIST_MODE first, then the current playlist's mode, then the service's,
   * and falls back to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getAudioPreferences();

    if(preferences != null) {
      String storedMode = preferences.getString("PLAYLIST_MODE", null);

      // A stored value must be a ShuffleMode name, since valueOf throws on anything else.
      if(storedMode != null)
        mode = Playlist.ShuffleMode.valueOf(storedMode);
    }

    if(mode == null) {
      if(playlist != null)
        mode = playlist.shuffleMode;
      else if(audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Defaults to row 0 when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences sharedPref =
            getPreferences(Context.MODE_PRIVATE);

    if(sharedPref != null) {
      int firstVisibleItem = sharedPref.getInt("listIndex", 0);

      if(layoutManager != null)
        layoutManager.scrollToPosition(firstVisibleItem);
    }
  }

  /**
   * Also records the playlist's playback state and current index next to the scroll position;
   * playbackState must be non-null because name() is called on it.
   */
  private void saveScrollPosition() {
    if(layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION (no row fully visible, for example an empty list) is stored as 0.
      if(firstVisibleItem == RecyclerView.NO_POSITION)
        firstVisibleItem = 0;

      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

      if(sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();

        if(editor != null) {
          editor.putInt("listIndex", firstVisibleItem);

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
   * Shows exactly one of play and pause. Pause is shown only when the caller reports an active
   * state and the service is playing this playlist; otherwise play is shown.
   */
  private void updatePlayPauseButtons(boolean changingState) {
    boolean playing = changingState && isPlayingPlaylist();

    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if(playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if(pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing unless the service is bound and playing this playlist. The time falls back to
   * 0:00 when there is no track or the position is -1.
   */
  void updatePlaybackUi() {
    if(audioService != null) {
      if(isPlayingPlaylist()) {
        if(audioService.hasTrack()) {
          int position;

          // The title is re-read from the service only when the view reference was dropped, as
          // playTrack and onStop do.
          if(trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          position = audioService.getPosition();
          setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

          // Starts the once-a-second progress updates; progressRunnable keeps re-posting itself
          // while the service plays.
          if(audioService.isPlaying()) {
            if(currentTimeView != null) {
              currentTimeView.postDelayed(progressRunnable, 1000);
            }
          }
        } else
          setCurrentTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Updates the seek bar and current time with the playback position once a second
   * while the service is playing.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if(audioService != null) {
        // After onStop the seek bar reference is null, so only the time text is updated and the
        // next tick is posted on the time label instead.
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        } else {
          int position = audioService.getPosition();

          if (position != -1)
            setCurrentTimeText(TimeFormatter.format(position));
          else
            setCurrentTimeText("0:00");

          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Dispatches clicks from the transport buttons and the shuffle and repeat indicators by view id.
   */
  @Override
  public void onClick(View view) {
    if(view == null)
      return;

    int id = view.getId();

    // Play hands the service this playlist and starts it at the playlist's current index, or 0
    // when there is no playlist.
    if(id == R.id.play) {
      if(audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if(id == R.id.pause) {
      if(audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    } else if(id == R.id.stop) {
      if(audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    } else if(id == R.id.prev) {
      // When the service is playing this list, previous and next are sent to it; otherwise only
      // the local current index moves and the rows are redrawn, and nothing plays.
      if(isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if(playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if(id == R.id.next) {
      if(isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if(playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if(id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE from the effective mode getPlaylistMode reports.
      if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if(id == R.id.indicator_repeat) {
      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or a null mode counts as
      // OFF, so the first press selects ONE_TRACK.
      Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
              playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch(mode) {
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
   * Applies the mode to both the local playlist and the service's instance, which may be different
   * objects, then stores it with a synchronous commit. A null or empty toast text, as the options
   * menu passes, shows nothing.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if(playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if(servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;

    SharedPreferences preferences = getAudioPreferences();

    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if(editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if(toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Pushes the mode through the service and onto the local playlist, and stores it under
   * REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if(audioService != null)
      audioService.setRepeatMode(repeatMode);

    if(playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences preferences = getAudioPreferences();

    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * One Toast is reused so fast repeated toggles replace the shown text instead of queueing
   * several toasts.
   */
  private Toast toast = null;

  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * viewId is the adapter position. Each entry uses that position as its item id and a group id
   * naming the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
   * onContextItemSelected decodes.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
    int position = viewId;

    if(playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone entry also needs a phone radio; setSound repeats that check.
      if(ringtoneEnabled && hasCellularNetwork())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if(notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if(alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if(shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * A device without a TelephonyManager counts as having a cellular network; with one,
   * PHONE_TYPE_NONE means no phone radio.
   */
  private boolean hasCellularNetwork() {
    TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // If there's a telephony manager, make sure there's a cellular network.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before Android M there is no per-app write-settings grant, so this is true.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pending fields are stored first because the rationale dialog and the permission result
   * both finish later and read them back.
   */
  private void setSoundWithPermission(int soundType, int itemIndex) {
    pendingSoundType = soundType;
    pendingItemIndex = itemIndex;

    // Without the storage permission, the method either explains first (rationale dialog) or
    // requests directly, returning in both cases.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                      // The request code is the pending sound type, which
                      // onRequestPermissionsResult maps back to a ringtone type.
                      ActivityCompat.requestPermissions(Radio257493.this,
                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                    } else {
                      pendingSoundType = -1;
                      pendingItemIndex = -1;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                  }
                });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
      return;
    }

    // Menu groups 1-3 map to ringtone, notification and alarm sound types.
    switch(soundType) {
      case 1:
        setSound(itemIndex, 1);
        break;

      case 2:
        setSound(itemIndex, 2);
        break;

      case 3:
        setSound(itemIndex, 4);
        break;

      default:
        break;
    }

    pendingSoundType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Stores the request, then offers the system write-settings screen; onActivityResult picks it up
   * again with request code 50.
   */
  private void requestWriteSettingsPermission(int soundType, int itemIndex) {
    pendingSoundType = soundType;
    pendingItemIndex = itemIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                  // The data URI names this app's package so the settings screen opens on its own
                  // entry.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
                  startActivityForResult(intent, 50);
                } else {
                  pendingSoundType = -1;
                  pendingItemIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
              }
            });
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
   * live stream, and for ringtones a phone radio. The first failure shows a toast and stops;
   * otherwise SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setSound(int itemIndex, int ringtoneType) {
    if(!isExternalStorageMounted()) {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
      return;
    }

    if(playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

    if(item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if(item.type.isLiveStream()) {
      Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
      return;
    }

    if(!hasCellularNetwork() && ringtoneType == 1) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * Accepts only 1, 2 and 4. Any other value throws, for example "Invalid type: 3", which is why
   * menu group 3 is mapped to 4 before it gets here.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;

    switch(ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }

    return getString(resId);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();

    // Items without a position id go to the base class.
    if(position == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1: // Ringtone
        // Each sound entry goes straight to the storage-permission step when settings can be
        // written, and through the write-settings screen first when they cannot.
        if(ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(item.getGroupId(), position);
          } else {
            requestWriteSettingsPermission(item.getGroupId(), position);
          }
        }
        break;

      case 2: // Notification sound
        if(notificationSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(item.getGroupId(), position);
          } else {
            requestWriteSettingsPermission(item.getGroupId(), position);
          }
        }
        break;

      case 3: // Alarm sound
        if(alarmSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(item.getGroupId(), position);
          } else {
            requestWriteSettingsPermission(item.getGroupId(), position);
          }
        }
        break;

      // Shares the row's buildTrackLabel text as plain text; the station name supplies a fallback
      // label.
      case 4: // Share
        if(shareEnabled) {
          Intent shareIntent = null;
          AudioItem ai = null;

          if (playlist != null) {
            ai = playlist.getItem(position);

            if (ai != null) {
              String subject = buildTrackLabel(ai);

              if(subject.length() == 0)
                subject = getString(
                        R.string.listening_to, StationNames.getName(this, currentPosition));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");

              shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
            } else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;

      // Records the item and opens the progress dialog; onPrepareDialog then starts the matching
      // fetch task.
      case 6: // Track info
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            gettingTrackInfo = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // Download and play: the cache service downloads the item and then fires a PendingIntent
      // that plays it through AudioService. The play intent carries the track index, player type
      // 3, the playlist id, the manager's action prefix, the title, and a second PendingIntent
      // that reloads this playlist's JSON file.
      case 11: // Download and play
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator so separate downloads
            // do not share one PendingIntent and overwrite each other's extras.
            int pendingIntentId = IdGenerator.next();
            Playlist p = playlist;
            String playTitle = audioItem.title;
            Intent playIntent =
                    new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            if(p != null)
              playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", p.id);
            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio257493_PlaylistManager.getActionPrefix());
            if (playTitle != null && !playTitle.isEmpty()) {
              playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", playTitle);
            }

            Intent loadIntent =
                    Radio257493_PlaylistManager.createLoadIntent(this, "Radio257493_playlist.json");

            int pendingLoadIntentId = IdGenerator.next();
            PendingIntent pendingLoadIntent =
                    PendingIntent.getService(this, pendingLoadIntentId, loadIntent, 0);

            playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                    pendingLoadIntent);

            PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

            if(autoplayIntent != null) {
              // Uses the bound cache service when there is one, and otherwise sends the same
              // request as a DOWNLOAD intent with AUTOPLAY true.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
              } else {
                Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);

                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            } else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Plain download with no autoplay; live streams and items that are not downloadable are
      // skipped.
      case 12: // Download
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if(audioCacheService != null) {
              audioCacheService.downloadDefault(audioItem.uri);
            } else {
              Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);

              startService(intent);
            }
          }
        }
        break;

      // Cancelling needs a bound cache service; without one the entry does nothing.
      case 13: // Cancel download
        if(playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;

      // Both group ids 14 and 15 play the row.
      case 14: // Play
      case 15:
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the service is playing this playlist and the row is its
      // current item.
      case 16: // Pause
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
        }
        break;

      case 17: // Stop
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
        }
        break;

      // Clear stops playback when the row is the one playing, then sets its cache size to 0 and
      // redraws. Without a bound cache service, a row that is not playing is left alone.
      case 18: // Clear
        if (audioService != null && playlist != null) {
          boolean notifyDatasetChanged = false;

          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();

            if(audioCacheService != null)
              audioCacheService.setItemSize(playlist.getUri(position), 0);

            notifyDatasetChanged = true;
          } else if(audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(position), 0);
            notifyDatasetChanged = true;
          }

          if(notifyDatasetChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deletion goes to the bound cache service, or as a DELETE intent when none is bound.
      case 19: // Delete
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            if(audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);

              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * handled tells whether the base class still gets the item; the repeat entries count as handled
   * only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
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

      // The shuffle entries update the mode but leave handled false, so the base class also
      // receives them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      // Builds the share text from what the service is playing, else from the playlist's current
      // item, else from the station name. For example, a remote track titled Song gives the
      // listening_to text for Song, then a space and the track's URI.
      case R.id.share:
        String shareIntentText = "";

        if (audioService != null && audioService.hasTrack()) {
          String text = audioService.getNowPlayingText();

          if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            shareIntentText = getString(R.string.listening_to, text);
          }

          AudioItem ai = audioService.getCurrentItem();

          // The URI is appended only for remote items.
          if(ai != null && ai.isRemote()) {
            if(shareIntentText.length() > 0)
              shareIntentText += " ";

            shareIntentText += ai.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareIntentText = buildTrackLabel(playlist.getCurrentItem());
        }

        // With no playing or current track the text falls back to the station name.
        if (shareIntentText.length() == 0)
          shareIntentText =
                  getString(R.string.listening_to, StationNames.getName(this, currentPosition));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareIntentText);

        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Saves the scroll position so the list can return to the same row once the expanded
      // playlist arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        break;
    }

    if(!handled)
      handled = super.onOptionsItemSelected(item);

    return handled;
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts. For example, title Song, artist
   * Band, no album and year 1999 give "Song (Band, 1999)". Remote items add a space and the URI,
   * and the result is wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem item) {
    String trackLabel = "";

    if(item != null) {
      trackLabel = item.title;

      if(trackLabel != null && trackLabel.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        // The parentheses are added only when at least one of artist, album and year is non-empty.
        if(haveArtist || haveAlbum || haveYear) {
          trackLabel += " (";

          if (haveArtist) {
            trackLabel += artist;

            if (haveAlbum)
              trackLabel += ", " + album;

            if (haveYear)
              trackLabel += ", " + year;
          } else if (haveAlbum) {
            trackLabel += album;

            if (haveYear)
              trackLabel += ", " + year;
          } else if (haveYear)
            trackLabel += year;

          trackLabel += ")";
        }

        // Append the stream address for streams.
        if (item.isRemote()) {
          if (trackLabel.length() > 0)
            trackLabel += " ";

          trackLabel += item.uri;
        }
      } else {
        // Without a title the URI stands in for the label, and a null URI gives an empty label.
        trackLabel = item.uri;

        if(trackLabel != null && trackLabel.length() > 0) {
          trackLabel = item.uri;
        } else
          trackLabel = "";
      }
    }

    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * The text is also kept in statusText so it survives recreation through onSaveInstanceState.
   */
  private void setTrackTitle(String statusText) {
    this.statusText = statusText;

    if(trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if(trackTitleView != null)
      trackTitleView.setText(statusText);
  }

  private TextView trackTitleView;

  private TextView currentTimeView;

  /**
   * Looks the time view up once and caches it.
   */
  private void setCurrentTimeText(String text) {
    if(currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if(currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Writes the keys onCreate reads back. GettingTrackInfo is written only while a fetch is
   * running, so its presence later tells onCreate that a dialog was in progress.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if(gettingTrackInfo != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

    outState.putString("LastBad7Html", lastFailedStreamUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog view only while the track-info dialog is
    // showing; otherwise the last stored offset is saved.
    if(showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null) {
        // Save its scroll position.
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
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Dialog ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The running metadata fetch; it is cleared when a result arrives, on cancel, and in onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Read by isNewHtml, saved in onSaveInstanceState and restored in onCreate.
   */
  volatile String lastFailedStreamUri;
  /**
   * False for null and for the path held in lastFailedStreamUri. onPrepareDialog does not fetch such a
   * path again.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastFailedStreamUri);
  }

  /**
   * The track-info fields are saved across recreation, so the info dialog can be filled again
   * without a new fetch.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  AudioItem gettingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Clears the fetch state at once, then posts to the handler, where it closes the progress
   * dialog, stores the fields the info dialog shows and opens that dialog.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata md) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // The comparison with StreamMetadata.empty() is by reference, so only that shared empty
          // instance counts as no metadata.
          if (md != null && md != StreamMetadata.empty()) {
            String lineSeparator =
                    System.getProperty("line.separator");
            String title;

            // A song title from the metadata goes under the item title after a blank line. For
            // example, item title Station and song title Song give "Station", two line separators,
            // then "Song".
            if (md.getSongTitle().length() > 0)
              title = item.title + lineSeparator + lineSeparator + md.getSongTitle();
            else
              title = item.title;

            // One line each for online or offline status (status 0 means offline), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            String shoutcast =
                    getString((md.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    md.currentListeners,
                                    md.uniqueListeners)
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    md.peakListeners)
                            + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    md.maxListeners)
                            + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    md.bitrate);

            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always blanked here, so onPrepareDialog hides those rows
          // for every result from this path.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  private View trackInfoView;

  /**
   * The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving the scroll
   * offset. Closing it by OK or by cancel clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch(id) {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
        trackInfoView = textEntryView;

        dialog = new AlertDialog.Builder(this)
                    .setView(textEntryView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                      }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                    .create();
      }

        break;

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(
                getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, but only while
        // a fetch is still recorded.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if(trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Managed dialogs are created once and reused, so their content is filled in here each time they
   * are shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // With showingTrackInfo false or no inflated view there is nothing to fill.
      if(!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView field = (TextView)trackInfoView.findViewById(R.id.title_text);

      if (field != null) {
        field.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
      }

      // Each section (artist, album, year, stream stats, description) shows its heading, divider
      // and text only when its value is non-empty, and is set to GONE otherwise.
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      field = (TextView)trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if(heading != null)
          heading.setVisibility(View.VISIBLE);

        if(line != null)
          line.setVisibility(View.VISIBLE);

        if(field != null) {
          field.setText(trackInfoArtist);
          field.setVisibility(View.VISIBLE);
        }
      } else {
        if(heading != null)
          heading.setVisibility(View.GONE);
        if(line != null)
          line.setVisibility(View.GONE);
        if(field != null)
          field.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      field = (TextView)trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if(heading != null)
          heading.setVisibility(View.VISIBLE);

        if(line != null)
          line.setVisibility(View.VISIBLE);

        if(field != null) {
          field.setText(trackInfoAlbum);
          field.setVisibility(View.VISIBLE);
        }
      } else {
        if(heading != null)
          heading.setVisibility(View.GONE);
        if(line != null)
          line.setVisibility(View.GONE);
        if(field != null)
          field.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      field = (TextView)trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if(heading != null)
          heading.setVisibility(View.VISIBLE);

        if(line != null)
          line.setVisibility(View.VISIBLE);

        if(field != null) {
          field.setText(trackInfoYear);
          field.setVisibility(View.VISIBLE);
        }
      } else {
        if(heading != null)
          heading.setVisibility(View.GONE);
        if(line != null)
          line.setVisibility(View.GONE);
        if(field != null)
          field.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if(heading != null)
          heading.setVisibility(View.VISIBLE);

        if(line != null)
          line.setVisibility(View.VISIBLE);

        if(field != null) {
          field.setText(trackInfoShoutcast);
          field.setVisibility(View.VISIBLE);
        }
      } else {
        if(heading != null)
          heading.setVisibility(View.GONE);
        if(line != null)
          line.setVisibility(View.GONE);
        if(field != null)
          field.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      field = (TextView)trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if(heading != null)
          heading.setVisibility(View.VISIBLE);

        if(line != null)
          line.setVisibility(View.VISIBLE);

        if(field != null) {
          field.setText(trackInfoDescription);
          field.setVisibility(View.VISIBLE);

          final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);

          if(scrollView != null) {
            // The scroll is posted so it runs after the new description text is laid out;
            // scrolling at once could be clamped to the old content height.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if(heading != null)
          heading.setVisibility(View.GONE);
        if(line != null)
          line.setVisibility(View.GONE);
        if(field != null)
          field.setVisibility(View.GONE);
      }
    } else if(id == DIALOG_GETTING_TRACK_INFO) {
      // Picks how to fetch metadata for the pending item: stream query for live items, asset
      // descriptor for bundled files, remote fetch for anything else.
      final AudioItem item = gettingTrackInfo;

      if (item != null) {
        // A live item whose URI equals lastFailedStreamUri is not queried again; it shows the info
        // dialog with empty metadata instead.
        if (item.type.isLiveStream()) {
          // Live items are queried as streams, unless the path equals lastFailedStreamUri. In that case
          // the dialog opens without metadata.
          if (isNewHtml(item.uri)) {
            gettingTrackInfo = item;

            StreamInfoTask streamInfoTask =
                    new StreamInfoTask(new TrackInfoTask.Listener() {
                      @Override
                      public void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                      }
                    });

            trackInfoTask = streamInfoTask;

            streamInfoTask.execute(item.uri);

            return;
          }

          // Called directly rather than through a task, with the empty instance so the stream
          // stats section stays hidden.
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }

        gettingTrackInfo = item;

        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(StreamMetadata metadata) {
            showTrackInfo(item, metadata);
          }
        };

        // Asset files are read through a file descriptor, other files by path.
        if(item.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          trackInfoTask = assetTask;

          try {
            // Asset paths are relative to the playlist folder when there is one, for example
            // folder audio and URI a.mp3 open audio/a.mp3.
            String path = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;

            if (folder != null && !"".equals(folder))
              path = folder + "/" + path;

            assetTask.execute(getAssets().openFd(path));
            return;
          } catch (IOException ex) {
            // If the asset cannot be opened, the info dialog still appears, posted, with empty
            // metadata.
            ex.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfo = null;

            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, StreamMetadata.empty());
                }
              });
            }

            return;
          }
        }

        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
        trackInfoTask = remoteTask;
        remoteTask.execute(item.uri);
        return;
      }

      // Without a pending item (for example after recreation with no fetch saved) the progress
      // dialog is removed.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if(position < 0)
      return;

    playTrack(position);

    getEventName();

    getActivityTitleForAnalytics();
  }

  /**
   * The playlist's current index moves even when the service is not bound, so the row is marked as
   * selected anyway.
   */
  private void playTrack(int position) {
    if(playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    // Playback needs both an adapter item at the position and a bound service; otherwise only the
    // index changes.
    if(adapter != null)
      item = (AudioItem) adapter.getItem(position);

    if(item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // Only TRACK_INDEX is added here; the service already holds this playlist through
      // setPlaylist.
      intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);

      startService(intent);

      // Reset the now playing text if it was playing something else.
      trackTitleView = null;

      // An unbound service is bound with the same play intent, and onServiceConnected then redraws
      // the controls; a bound one is redrawn at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else
        updatePlaybackUi();
    }
  }

  // True if the cache entry's file exists on storage.
  private boolean isCachedFileAvailable(String path) {
    // False without a cache service or for an empty path; otherwise the cache service resolves the
    // path and the file must exist.
    return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getItemPath(path)).exists();
  }

  /**
   * Reconciles cache entries with storage and playback in the background: keep flags follow file
   * presence, queued items start downloading when online, and playing-state markers follow the
   * service. The activity field must be set before execute. The result is a Boolean telling
   * onPostExecute whether to redraw the list.
   */
  final class CacheUpdateTask extends AsyncTask {
    Radio257493 activity;

    @Override
    protected final Object doInBackground(Object[] arguments) {
      boolean downloadsChanged = false;

      if(activity.playlist != null && activity.audioCacheService != null) {
        // storageMounted holds isExternalStorageMounted() and linked holds NetworkState.isConnected(). Keep
        // flags depend on the first, queued downloads on the second.
        boolean storageMounted = isExternalStorageMounted();
        boolean linked = NetworkState.isConnected();

        // With a service bound, entries are also checked against the item the service is playing,
        // but only when it is playing this playlist.
        if(activity.audioService != null) {
          boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is the comparison target for
          // each row.
          AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();

          for (int track = 0; track < trackCount && !isCancelled(); track++) {
            AudioItem item = activity.playlist.getItem(track);

            if (item != null) {
              String uri = item.uri;
              boolean playingThisItem = item.isSameAs(current);

              if (activity.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // A flagged entry loses its flag when storage is unmounted or its file is gone. A
                // downloaded entry without the flag gains it if the file exists and is reset to
                // NONE otherwise.
                if (cacheItem.flagged) {
                  // Drop the keep flag if the file is gone.
                  if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    downloadsChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                  downloadsChanged = true;
                }

                CacheItem.CacheState itemState = cacheItem.state;

                // Queued entries are downloaded only while the network is connected; entries still
                // marked PLAYING or STREAMING that are no longer the playing item become STOPPED.
                if(linked && itemState == CacheItem.CacheState.QUEUED) {
                  if(item.isDownloadable() && !item.type.isLiveStream())
                    activity.audioCacheService.downloadDefault(item.uri);
                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                           itemState == CacheItem.CacheState.STREAMING) &&
                           (!isPlaylist || !playingThisItem)) {
                  // Nothing plays this item any more, so don't let the playing icon persist.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  downloadsChanged = true;
                }
              }

              // The playing item of this playlist is marked STREAMING, PLAYING or PAUSED to match
              // the service.
              if (isPlaylist && playingThisItem) {
                AudioCacheService service;
                CacheItem.CacheState state;

                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A current item that is neither playing nor paused is left unchanged.
                  if (!activity.audioService.isPaused())
                    continue;

                  service = activity.audioCacheService;
                  state = CacheItem.CacheState.PAUSED;
                }

                service.setItemStatus(uri, state);
                downloadsChanged = true;
              }
            }
          }
        } else {
          // Without a service only the flag and file checks run; PLAYING markers and queued
          // downloads are left alone.
          int trackCount = activity.playlist.size();

          for(int track = 0; track < trackCount && !isCancelled(); track++) {
            AudioItem item = activity.playlist.getItem(track);

            if(item != null) {
              String uri = item.uri;

              if(activity.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                if(cacheItem.flagged) {
                  if(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                    continue;

                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;

                  if(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }

                downloadsChanged = true;
              }
            }
          }
        }
      }

      return downloadsChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only if something changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean downloadsChanged = (Boolean) result;

      if(!isCancelled() && downloadsChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * A swatch colour of -1 leaves the controls background as it is; the toolbar colour is applied
   * in both cases.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    if(swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout musicControls =
              (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.swatchColor);
    }

    applyToolbarColor(toolbarColor);
  }

  /**
   * -1 means take the primary colour from the toolbar theme; if no theme is set, the stored
   * toolbarColor stays unchanged. The tinted colour is derived from the result, and the buttons
   * and text labels are coloured with it.
   */
  private void applyToolbarColor(int toolbarColor) {
    if(toolbarColor == -1) {
      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (themeResId != 0) {
        toolbarColor =
                ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));

        this.toolbarColor = toolbarColor;
      }
    } else
      this.toolbarColor = toolbarColor;

    tintedToolbarColor = this.toolbarColor;
    int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

    if (themeResId != 0)
      tintedToolbarColor = ThemeUtils.getSecondaryColor(
              ThemeUtils.getThemedContext(this, themeResId), this.toolbarColor);
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null)
      image.setColorFilter(this.toolbarColor,
              PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.pause);
    if (image != null)
      image.setColorFilter(this.toolbarColor,
              PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(this.toolbarColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(this.toolbarColor);
    image = (ImageView) findViewById(R.id.stop);
    if (image != null)
      image.setColorFilter(this.toolbarColor,
              PorterDuff.Mode.SRC_IN);
  }

  /**
   * Starting colours used until applyToolbarColor runs.
   */
  private int toolbarColor = -536870913;
  private int tintedToolbarColor = -536870913;

  /**
   * Last title text, saved and restored across recreation.
   */
  private String statusText;

  private boolean startProgressWhenReady;

  /**
   * Whether the menu shows the refresh action; onCreate sets it for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * Null until onCreateOptionsMenu runs, and null again when the refresh action is removed.
   */
  private MenuItem refreshMenuItem;

  /**
   * Publishes an empty playlist with this screen's id and modes as the manager's current playlist,
   * then sends EXPAND with the resource array ids and the JSON file name and asks for a save
   * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio257493_PlaylistManager.class);

    Playlist.PlaylistExpander playlistBuilder =
            new Playlist.PlaylistExpander(this);
    playlistBuilder.id = "Radio257493/radio_playlist_1551";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();

    // Done before startService so the manager already holds a playlist with the right id and modes
    // when the EXPAND request runs.
    Radio257493_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257493_track_files);
    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257493_track_titles);
    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257493_track_descriptions);
    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257493_track_types);
    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257493_playlist.json");
    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshProgress();
  }

  /**
   * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
   * expand instead.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.action.LOAD", null,
            this, Radio257493_PlaylistManager.class);

    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257493_playlist.json");
    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);

    startService(intent);
  }

  /**
   * Uses the same file name as load and expand.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257493.PlaylistManager.action.SAVE", null,
            this, Radio257493_PlaylistManager.class);

    intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
            "Radio257493_playlist.json");

    // The shown playlist becomes the manager's current playlist before the SAVE request is sent.
    Radio257493_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }
}
