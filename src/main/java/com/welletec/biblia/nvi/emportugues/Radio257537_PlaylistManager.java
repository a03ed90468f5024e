/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader and rejects it when it is older than a max age. An EXPAND intent
 * builds a larger playlist from the current one plus four string-array resources, and a SAVE
 * intent writes the current playlist to a file. The static currentPlaylist is the shared hand-off:
 * a successful load or expand replaces it, and expand and save work on whatever a previous load,
 * expand or setCurrentPlaylist left there. Each step records a PlaylistStatus both in a field and
 * in SharedPreferences, which the static readStatus and is* helpers read without an instance, and
 * results go out as LocalBroadcastManager broadcasts carrying the filename, playlist id or status.
 * A CANCEL intent is acted on in onStartCommand on the main thread, setting flags that the worker
 * checks after loading or expanding.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading data from a file and parsing it to a media {@link Playlist}.&nbsp;
 * Broadcasts status of successful and unsuccessful in-progress and completed operations to its UI thread.
 */
public class Radio257537_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names are built on this prefix, while extra keys use the separate
   * EXTRA_PREFIX, so receivers must use these constants rather than rebuild the strings.
   */
  private static final String ACTION_PREFIX = "com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager.";

  static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
  static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
  static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
  static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");

  static final String BROADCAST_PREFIX = (ACTION_PREFIX + "broadcast.");
  public static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");
  public static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
  static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
  static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
  static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");

  static final String EXTRA_PREFIX = "com.welletec.biblia.nvi.emportugues.PlaylistManager.";

  static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID");
  static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "extra.FILES_RES_ID");
  static final String EXTRA_FILENAME = (EXTRA_PREFIX + "extra.FILENAME");
  static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS");
  static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "extra.PLAYLIST_ID");
  public static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING");
  static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID");
  static final String EXTRA_STATUS = (EXTRA_PREFIX + "extra.STATUS");
  static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "extra.TITLES_RES_ID");

  /**
   * This is 24 hours: 24 × 60 × 60 × 1000 = 86400000. onHandleIntent uses it when a LOAD intent
   * carries no max-age extra.
   */
  static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * This is static, so it outlives each service instance. LOAD, EXPAND and setCurrentPlaylist
   * write it, and EXPAND, SAVE and getCurrentPlaylist read it.
   */
  private static Playlist currentPlaylist;

  private static final String PREFS_NAME = "com.welletec.biblia.nvi.emportugues.Radio257537.PlaylistManager";
  private static final String STATUS_KEYNAME = "STATUS";

  /**
   * This is volatile because onStartCommand sets it on the main thread while onHandleIntent reads
   * it on the worker thread.
   */
  private volatile boolean cancelled;

  /**
   * These are kept in fields so onStartCommand and onDestroy can mark the running loader or
   * expander cancelled from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;

  /**
   * Current status of the PlaylistManager.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Creates an {@link IntentService}.
   */
  public Radio257537_PlaylistManager()
  {
    super("Radio257537_PlaylistManager");
  }

  /**
   * Add an extra for the number of milliseconds in a file's age that should be considered "fresh".&nbsp;
   * (A max file age of 0 milliseconds means the file is always loaded without checking its age.)
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio257537_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 skips the age check
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Loads the specified Playlist file.
   *
   * Nothing is returned if the file exceeded the specified max file age and is therefore too stale to be used.
   *
   * @return    The {@link Playlist} contained in the file.
   */
  private Playlist loadPlaylist(final String filename, final long maxFileAgeMilliSecs)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist audioPlaylist = null;
    if(loader != null)
    {
      try
      {
        // The time is taken before load, so time spent reading the file does not add to the
        // measured age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load that has not failed sets no status here and returns null.
        // onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
        if(!loader.isCancelled() && !loader.hasFailed())
        {
          long fileAge = (now - loader.timestamp);

          // With a max of 86400000 and a timestamp two days old, fileAge is 172800000 and the file
          // is STALE. A negative age, meaning a timestamp later than now, is also STALE, and a max
          // of 0 skips the test.
          if(maxFileAgeMilliSecs > 0 && ((fileAge < 0L) || (fileAge > maxFileAgeMilliSecs)))
          {
            setStatus(PlaylistStatus.STALE);
            // audioPlaylist is still null here, so loader.read is not reached for a stale file.
            return audioPlaylist;
          }

          audioPlaylist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(audioPlaylist);
        }
        else if(loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return audioPlaylist;
  }

  /**
   * Reads the status persisted in the PlaylistManager's shared preferences.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus willReturn = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains(STATUS_KEYNAME))
    {
      // putStatus stores status.name(), so valueOf turns the stored text back into the same
      // constant.
      willReturn = PlaylistStatus.valueOf(prefs.getString(STATUS_KEYNAME, PlaylistStatus.UNKNOWN.name()));
    }
    return willReturn;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    Radio257537_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Saves a playlist to the specified file.
   */
  private void savePlaylist(final Playlist audioPlaylist, final String filename)
  {
    // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
    // steps at the end.
    boolean error = 
        ((audioPlaylist == null) ||
         (filename == null) ||
         ("".equals(filename)));

    if(!error)
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(audioPlaylist);
      if(loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // The return skips the error steps below, while an IOException from save falls through to
        // them.
        broadcastPlaylistSaved(filename);
        return;
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    // The error broadcast carries the filename when it is not null, and no playlist id.
    broadcastError(filename, (String)null);
  }

  /**
   * Updates the PlaylistManager's status field, as well as the status property's
   * stored shared preference, which persists the status regardless of this instance
   *
   * @param status
   */
  private void setStatus(final PlaylistStatus status)
  {
    // commit() writes synchronously, so once setStatus returns, readStatus callers see the new
    // value.
    this.status = status;
    putStatus(STATUS_KEYNAME, status);
  }

  private void broadcastPlaylistSaved(final String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Puts a status into the PlaylistManager's persistent SharedPreferences
   */
  private void putStatus(final String keyName, final PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(keyName, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status field is read at send time, so callers set the failure status before calling
    // this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static final boolean isExpanding(final ContextWrapper caller)
  {
    // These helpers read the persisted status rather than the field, so they work from a caller's
    // context without an instance of this service.
    return readStatus(caller) == PlaylistStatus.EXPANDING;
  }

  static final boolean isLoading(final ContextWrapper caller)
  {
    PlaylistStatus status = readStatus(caller);
    // EXPANDING counts as loading here and as saving in isSaving, so both return true during an
    // expand.
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static final boolean isSaving(final ContextWrapper caller)
  {
    PlaylistStatus status = readStatus(caller);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // This is created here because the broadcast helpers depend on it, and intents are handled
    // only after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Let a running save operation complete
    if(status != PlaylistStatus.SAVING)
    {
      if((loader != null) && (loader.isRunning() || loader.isPending()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // The expander is cancelled whatever the status, even while a save is running.
    if((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles a submitted intent to load, expand or save a playlist and broadcasts the result.
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // IntentService hands intents over one at a time on its worker thread, so these branches do
    // not run concurrently with each other.
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // if a max age is provided for the saved playlist, respect it
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        final boolean filenameInvalid = ((filename == null) || ("".equals(filename)));
        if(filenameInvalid)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, (String)null);
          return;
        }

        Playlist audioContainer = loadPlaylist(filename, maxAgeMilliSecs);

        // cancelled comes from onStartCommand, and the loader and expander flags cover
        // cancellation set by onStartCommand or onDestroy while a load was running.
        if(cancelled ||
           (((loader != null) && loader.isCancelled()) ||
           ((expander != null) && expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, (String)null);
          return;
        }

        if(audioContainer != null)
        {
          // Return whatever audiolist was obtained
          if(audioContainer != null)
          {
            Intent businessIntent = new Intent();
            businessIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            businessIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist on
            // this broadcast get this playlist.
            currentPlaylist = audioContainer;
            businessIntent.putExtra(EXTRA_FILENAME, filename);
            businessIntent.putExtra(EXTRA_PLAYLIST_ID, audioContainer.id);

            broadcastManager.sendBroadcast(businessIntent);
          }
        }
        else
        {
          Intent businessIntent = new Intent();
          businessIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          businessIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          businessIntent.putExtra(EXTRA_STATUS, status.name());
          businessIntent.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(businessIntent);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from whatever LOAD, a previous EXPAND or setCurrentPlaylist left in
        // currentPlaylist.
        final Playlist unexpandedPlaylist = currentPlaylist;
        if(unexpandedPlaylist != null)
        {
          String playlistId = unexpandedPlaylist.id;
          Playlist expandedPlaylist = null;

          // Each resource id defaults to 0 when its extra is absent.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs a non-empty filename and the flag set to true. A null filename passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          final boolean doSave = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, unexpandedPlaylist.id);
            return;
          }
          else if(unexpandedPlaylist != null)
          {
            Resources res = getResources();
            if(res != null)
            {
              expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

              if(expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // The base playlist's metadata is copied so the built playlist keeps its
                // description, link, image and language.
                expander.description = unexpandedPlaylist.description;
                expander.link = unexpandedPlaylist.link;
                expander.image = unexpandedPlaylist.image;
                expander.language = unexpandedPlaylist.language;

                // addTracks returns the expander, so the four arrays become tracks before build
                // produces the new Playlist.
                expandedPlaylist = expander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // This is checked after building because onStartCommand or onDestroy can cancel the
          // expander from another thread while addTracks or build runs.
          if((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
            return;
          }

          if(expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, and currentPlaylist
            // is switched to the expanded one below.
            AudioService.onPlaylistExpanded(unexpandedPlaylist);

            // Return whatever audiolist was obtained
            Intent businessIntent = new Intent();
            businessIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            businessIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            businessIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(businessIntent);
            // The EXPANDED broadcast has already gone out, so a save here sends its own SAVED or
            // error broadcast as a second message.
            if(doSave)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
          }
        }
        else
        {
          // There is no playlist to expand, so the error broadcast carries only the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // This saves whatever currentPlaylist holds, and savePlaylist turns a null playlist or
        // filename into ERROR_SAVING.
        final Playlist audioPlaylist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(audioPlaylist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Handles a cancel request immediately, before queued intents are processed.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action))
      {
        // This runs on the main thread as soon as the CANCEL intent arrives, ahead of intents
        // already queued, so a running load or expand can see the flag.
        cancelled = true;
        if(loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // super still queues this intent, CANCEL included, and its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
