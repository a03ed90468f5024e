/*
 * Background IntentService that loads, expands and saves a playlist, handling one request at a
 * time by its LOAD, EXPAND, SAVE or CANCEL action. Each request moves through PlaylistStatus
 * values that setStatus keeps both in a field and in shared preferences, so other components can
 * poll progress through the static readStatus helpers, while results go out as local broadcasts.
 * The current playlist lives in the static loadedPlaylist: LOAD fills it, EXPAND reads it and
 * replaces it with a version built from string-array resources, and SAVE writes it to a file.
 * EXPAND and SAVE therefore depend on an earlier LOAD or setLoadedPlaylist. CANCEL is caught in
 * onStartCommand before it is queued, which flags the worker and stops the running loader or
 * expander.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistExpander;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257494_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";

  /**
   * Actions handled by onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead.
   */
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Sent through broadcastManager; the error and not-loaded broadcasts carry EXTRA_STATUS holding
   * the status name.
   */
  static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * Preferences file holding the last status under PREFS_STATUS; putStatus writes it with commit,
   * so readers in other components see it as soon as setStatus returns.
   */
  private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance and is shared with callers of getLoadedPlaylist
   * and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist =  null;
  /**
   * Volatile because onStartCommand and onDestroy cancel these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio257494_PlaylistManager() {
    super("Radio257494_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio257494_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
    // extra gets the 86400000 ms (24 hour) default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
   * or failed. Only after a cancel is the status left as it was; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist newPlaylist = null;
    long startTime, elapsedMillis;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) try {
      // Taken before loading, so elapsedMillis measures the file's age at the time of the request.
      startTime = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed())  {
        // A file older than maxAge (or dated in the future) counts as stale
        elapsedMillis = startTime - loader.timestamp;
        // Example: start 10000, timestamp 4000, maxAge 5000 gives elapsed 6000 > 5000, so STALE;
        // with maxAge 0 the whole test is skipped.
        if ((maxAge > 0) && ((elapsedMillis < 0) || (elapsedMillis > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return newPlaylist;
        }
        newPlaylist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(newPlaylist);
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return newPlaylist;
  } // loadPlaylist

  private void savePlaylist(Playlist playlist, String filename) {
    boolean success = false;
    String loadedPlaylistId = null;

    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel from onStartCommand targets the save, while
      // onDestroy leaves it alone as long as the status is SAVING.
      loader = new PlaylistLoader(playlist);
      if (loader != null) try {
        loader.save(this, filename);
        success = true;
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        // fall through to ERROR_SAVING
      }
    }
    // A null playlist, a null or empty filename and an IOException all end here with ERROR_SAVING
    // and an error broadcast.
    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, loadedPlaylistId);
    }
  } // savePlaylist

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences statusSettings = null;

    statusSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (statusSettings != null) {
      // With no stored value the result stays UNKNOWN; a stored string must match a PlaylistStatus
      // constant name, and setStatus only writes such names.
      if (statusSettings.contains(PREFS_STATUS)) {
        readStatus =
          PlaylistStatus.valueOf(statusSettings.getString(PREFS_STATUS,
                                                          PlaylistStatus.UNKNOWN.name()));
      }
    }

    return readStatus;
  }

  /**
   * These helpers read the persisted status, so they report whatever was last written, and that
   * value can outlast the service itself.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

    readStatus = readStatus(context);
    return (readStatus == PlaylistStatus.LOADING) ||
                                            (readStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

    readStatus = readStatus(context);
    return (readStatus == PlaylistStatus.SAVING) ||
                                            (readStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Updates both the field that broadcastError reads and the persisted copy that readStatus reads;
   * call it before broadcasting so the two agree.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(PREFS_STATUS, newStatus);
  }

  private void putStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences statusSettings = null;
    SharedPreferences.Editor editor = null;

    statusSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (statusSettings != null) {
      editor = statusSettings.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn which stage failed from the current status, so setStatus must run before
    // this.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here so every broadcast helper, each of which uses it without a null check, has it
    // before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; a running or pending load is marked cancelled and a
    // running or pending expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
      (loader.isRunning() || loader.isPending())) {
      loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) &&
        (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;

    int filesId = 0;
    int titlesId = 0;
    int descriptionsId = 0;
    int trackTypesId = 0;
    boolean saveAfterExpanding = false;
    String playlistId = null;
    String filename = null;
    // 86400000 ms is one day, used when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS.
    long maxAgeMillis = 86400000L;

    String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      // LOADING is persisted before the input is checked, so isLoadingOrExpanding reports true for
      // the whole request.
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      maxAgeMillis =
        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } // missing or empty filename
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // loadPlaylist returns null on cancel without changing the status, so the cancel is detected
      // and reported here rather than as a not-loaded result.
      if (cancelled ||
          ((loader != null) && loader.isCancelled()) ||
          ((expander != null) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        Intent loadedIntent =
          new Intent("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before broadcasting, so receivers that call getLoadedPlaylist see the new
        // playlist.
        loadedPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
      } else { // playlist == null
        Intent notLoadedIntent =
          new Intent("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever LOAD or setLoadedPlaylist left in the static field.
      Playlist plainPlaylist = loadedPlaylist;
      if (plainPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      playlistId = plainPlaylist.id;

      filesId =
        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      titlesId =
        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      descriptionsId =
        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      trackTypesId =
        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename =
        intent.getStringExtra(EXTRA_FILENAME);
      // A null filename also passes this test; savePlaylist then rejects it and reports
      // ERROR_SAVING.
      if (!"".equals(filename)) {
        saveAfterExpanding =
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      } // else no filename specified, so don't save

      Playlist expandedPlaylist = null;
      if (!cancelled) {
        if (plainPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new PlaylistExpander(plainPlaylist.id, plainPlaylist.title);
            if (expander != null) {
              // All four ids must name string-array resources; each defaults to 0 when its extra
              // is missing.
              String[] files = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] trackTypes = resources.getStringArray(trackTypesId);
              expander.description = plainPlaylist.description;
              expander.imageUrl = plainPlaylist.imageUrl;
              expander.author = plainPlaylist.author;
              expander.link = plainPlaylist.link;
              Playlist result = // OK to use expander, since we just created it.
                expander.addTracks(files, titles, descriptions, trackTypes).build();
              expandedPlaylist = result;
            }
          }
        }
      } else {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, plainPlaylist.id);
        return;
      }

      // A cancel that arrives during addTracks or build is caught here, even though an expanded
      // result was already produced.
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(plainPlaylist);
        if (expandedPlaylist != null) { 
          Intent expandedIntent =
            new Intent("com.welletec.biblia.nvi.emportugues.Radio257494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaces the plain playlist, so a later SAVE writes the expanded one.
          loadedPlaylist = expandedPlaylist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING,
        // then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else { // expandedPlaylist == null
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again itself; setting it here as well still applies when a null
      // playlist or filename sends it straight to ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      filename =
        intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(loadedPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // work already running instead of waiting behind it.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // Stays set for the rest of this instance's life, so any later LOAD or EXPAND that it
        // handles ends as cancelled.
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop, after which onDestroy runs its own cancellation checks.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
