/*
 * Runs playlist work on an IntentService worker thread, one queued request at a time. LOAD reads a
 * playlist file and accepts it only if it is young enough. EXPAND builds a fuller playlist from
 * the static current playlist plus four string-array resources, and may save it. SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static readStatus and is… helpers can report progress to any Context.
 * Results go out as local broadcasts, and the loaded or expanded playlist becomes the static
 * current playlist just before its broadcast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistExpander;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader;
import com.welletec.biblia.nvi.emportugues.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257489_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance. EXPAND reads it as its source and SAVE
   * writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread creates loader and expander while onStartCommand and
   * onDestroy, on the main thread, cancel them.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Set only by a CANCEL request. LOAD checks it after reading and EXPAND checks it before
   * building.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * This instance's copy of the stored status. broadcastError and broadcastNotLoaded send its
   * name, and onDestroy leaves the loader alone while it is SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static final String SHARED_PREFS = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager";
  private static final String PREF_PLAYLIST_STATUS = "STATUS";

  private final static String EXTRA_PLAYLIST_FILENAME = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_FILES_RES_ID = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_MAX_AGE_MILLISECS = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_PLAYLIST_ID = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";
  private final static String EXTRA_STATUS = Radio257489_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";
  private final static String ACTION_CANCEL = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.action.CANCEL";
  private final static String ACTION_EXPAND = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.action.EXPAND";
  private final static String ACTION_LOAD = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.action.LOAD";
  private final static String ACTION_SAVE = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.action.SAVE";
  private final static String BROADCAST_PLAYLIST_LOADED = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_EXPANDED = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_ERROR = Radio257489_PlaylistManager.class.getPackage().getName() + ".Radio257489.PlaylistManager.broadcast.ERROR";
  /**
   * Used when a LOAD intent has no max-age extra, so such a file must be at most one day old to
   * count as FRESH.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

  public Radio257489_PlaylistManager()
  {
    super("Radio257489_PlaylistManager");
  }

  /**
   * The max age of 0 means no age limit in loadPlaylist, so a file loaded through this intent is
   * never STALE.
   */
  static Intent createLoadIntent(Context context, String playlistFile)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio257489_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
   * status stays as the caller set it, and on failure it becomes ERROR_LOADING. A fresh playlist
   * reaches AudioService before any broadcast.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, playlistFile);
        if (! loader.isCancelled() && ! loader.hasFailed())
        {
          // Age is measured from the time taken before loading. For example, a timestamp 2 hours
          // back gives 7,200,000 ms, within the default 86,400,000, so FRESH. A timestamp in the
          // future gives a negative age, which is STALE unless the limit is off.
          long age = currentTimeMillis - loader.timestamp;
          // A non-positive maximum age accepts a playlist file of any age
          if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
          {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads from shared preferences rather than from a service instance, so callers outside the
   * service see the last status set, or UNKNOWN if none was stored. The stored text must be a
   * PlaylistStatus constant name for valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PREF_PLAYLIST_STATUS))
      status = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getPrefsName() {
    return SHARED_PREFS + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reports only through status and broadcasts. Success gives SAVED plus a saved broadcast. A null
   * playlist, a null or empty filename, or an IOException gives ERROR_SAVING plus an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Set before the write so that onDestroy lets this loader finish.
    setStatus(PlaylistStatus.SAVING);
    loader = new PlaylistLoader(playlist);
    if (loader != null)
    {
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }

  /**
   * commit writes synchronously, so a readStatus from another component right afterwards sees the
   * new value.
   */
  private void putStatus(String name, PlaylistStatus value)
  {
    final SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (settings != null)
    {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(name, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Every status change goes through here, which keeps the field and the stored value in step.
   */
  private void setStatus(PlaylistStatus value)
  {
    status = value;
    putStatus(PREF_PLAYLIST_STATUS, value);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is allowed to finish. Any other running or pending loader is marked
    // CANCELLED directly, and the expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
        if (loader.isRunning() || loader.isPending())
          loader.state = LoaderState.CANCELLED;
    }
    if (expander != null)
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // Stored first so that isLoadingOrExpanding reports the load while it runs.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Checked after loadPlaylist so that a cancel arriving during the read wins. The status
      // becomes CANCELLED_LOADING and an error broadcast goes out even when a playlist was read.
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A null result covers STALE, NOT_FOUND and ERROR_LOADING. The not-loaded broadcast carries
      // the status so receivers can tell these apart.
      if (playlist != null)
      {
        if (playlist != null)
          broadcastLoaded(playlist, filename);
      }
      else
        broadcastNotLoaded(filename);
      return;
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Read once into a local so the whole run works on one source. A null source ends in
      // ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistID = source.id;
      Resources resources;
      // All four ids default to 0 when absent, so callers must supply each one as a string-array
      // resource for getStringArray.
      int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
      // An empty filename turns saving off, but a null one does not, since "".equals(null) is
      // false. With the save extra true, a null filename therefore reaches savePlaylist and ends
      // in ERROR_SAVING.
      boolean saveAfter = (! "".equals(filename))
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist playlist;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        playlist = null;
        return;
      }
      else if (source != null && ((resources = getResources()) != null))
      {
        expander = new PlaylistExpander(source.id, source.title);
        if (expander != null)
        {
          String[] patterns = resources.getStringArray(filesResID);
          String[] trackTitles = resources.getStringArray(titlesResID);
          String[] trackDescriptions = resources.getStringArray(descriptionsResID);
          String[] trackTypes = resources.getStringArray(typesResID);
          // Copied from the source so the expanded playlist keeps the same details.
          expander.baseUrl = source.baseUrl;
          expander.link = source.link;
          expander.info = source.info;
          expander.version = source.version;
          playlist = expander.addTracks(patterns, trackTitles, trackDescriptions, trackTypes).build();
        }
        else
          playlist = null;
      }
      else
        playlist = null;
      // A cancel during addTracks or build is caught here, before any EXPANDED status or
      // broadcast.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
        return;
      }
      if (playlist != null)
      {
        // EXPANDED and the expanded broadcast, which makes the new playlist current, come before
        // the optional save. The status then moves on to SAVING, and then to SAVED or
        // ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(source);
        if (playlist != null) {
          broadcastExpanded(playlist);
        }
        if (saveAfter)
        {
          savePlaylist(playlist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
      }
      return;
    }
    else if (ACTION_SAVE.equals(action))
    {
      // Saves the static current playlist. If there is none, savePlaylist turns this into
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before the worker thread reaches it, so a
   * CANCEL can stop work already in progress. super still queues the CANCEL intent, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent startIntent, int flags, int startId)
  {
    if (startIntent == null)
      return super.onStartCommand(startIntent, flags, startId);
    final String action = startIntent.getAction();
    if (ACTION_CANCEL.equals(action))
    {
      cancelled = true;
      if (loader != null)
        loader.state = LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(startIntent, flags, startId);
  }

  /**
   * currentPlaylist is set before sending so that receivers calling getCurrentPlaylist get this
   * playlist.
   */
  private void broadcastLoaded(Playlist playlist, String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which failure or cancel occurred, for example
    // CANCELLED_EXPANDING or ERROR_SAVING. A null filename or id is left out of the extras.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

}
