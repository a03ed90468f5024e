/*
 * Runs as an Android service that manages the app's audio download cache. The cache is an
 * AudioCacheMap of items keyed by source URI, one map per cache file name, kept in a static
 * registry that outlives each service instance. Requests arrive as intents or direct calls and are
 * passed on as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 * Their local broadcasts come back through four inner receivers, which update item state and send
 * AudioCache broadcasts. A count of started downloads keeps the service in the foreground, and
 * status-change and save timestamps decide when the map is written again.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Gerencia diversas instâncias de AudioCacheMap de acordo com o nome do arquivo de cache

public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Fixed value passed as the first constructor argument of every AudioCacheMap created in this
     * class, so all maps made here start with the same setting.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    // Manter instâncias para cache mutliplo dentro de pacote e entre diferentes invocações onCreate/onDestroy
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty filename is ignored. The map is created on first use. A null value removes
     * the entry instead of storing it, because a ConcurrentHashMap rejects null values. Calling
     * putCacheMap(name, null) is how a file's map is unregistered.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap value)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(filename, value);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name. Callers treat null as "no map yet, load one".
     */
    public static AudioCacheMap getCacheMap(final String filename)
    {
        AudioCacheMap value = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                value = cacheMaps.get(filename);
            }
        }
        return value;
    }

    // Rastrear arquivos que não foram encontrados
    private static void markNotFound(final Context context, final String filename)
    {
        // Writes the flag "notfound_" + filename = true into the "AudioCacheService" preferences.
        // loadIfNotMissing reads that same key to skip the file later. apply() writes
        // asynchronously, but the in-memory preferences see the change at once.
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every download shares one notification id. A second call replaces the shown notification but
     * still adds one to activeDownloads. That is what the decrements in the receivers balance:
     * three starts need three finish, cancel or error events before the service leaves the
     * foreground.
     */
    private void startForegroundNotification(final android.app.Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Privados
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy. The null checks stop a second registration of the same
     * kind.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily and reused, so PROGRESS updates modify the same builder and post under the same
     * id as the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Receives every status change after the STATUS_CHANGE broadcast has gone out. While null,
     * only the broadcast is sent.
     */
    private CacheListener.StatusListener statusListener;
    /**
     * URIs handed to FileDownloader, or reported as downloading, whose final event has not yet
     * arrived. The receivers set it back to null when the last entry is removed, so null means
     * none pending; isPending and addPendingUrl both handle that.
     */
    private Set<String> pendingUrls;
    /**
     * Number of outstanding foreground download starts. The receivers clamp it at zero before
     * saving and calling stopForeground.
     */
    private int activeDownloads;
    /**
     * Time of the latest status change or load, set by statusCallback and the loader receiver.
     * hasNewerRequest compares it with the time covered by the last finished save.
     */
    private long lastRequestTime;
    private long lastCompletedTime;
    /**
     * The value of lastRequestTime when the current save began. On SAVED it becomes
     * lastCompletedTime, so changes made while the save ran still count as unsaved.
     */
    private long savingRequestTime;
    /**
     * An empty string means no cache file has been chosen yet. setCurrentFile treats that as the
     * first-file case and merges the items collected so far.
     */
    private String currentFilename = "";
    /**
     * A load to start once the running save ends. Each saver result (saved, cancelled or error)
     * starts it and clears it.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight, or "" when none. It is null before onCreate; equals(null) is
     * false, so startSaver still proceeds then. startSaver skips a second save of the same name
     * while this matches.
     */
    private String savingFilename;
    /**
     * Name of the load started through startLoader, or "" when none. The CANCELLED, FILE_NOT_FOUND
     * and ERROR handlers report only results whose name matches this.
     */
    private String loadingFilename;

    /**
     * Turns a map's delete result into a DELETED broadcast with key and path, or an ERROR
     * broadcast whose message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Runs at construction, before onCreate. This map has the delete listener but no status
     * listener until onCreate attaches statusCallback.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Starts a save of currentFilename only when status changed after the last completed save. It
     * is called when the last active download ends and from onDestroy. With no current file name,
     * startSaver does nothing.
     */
    private void saveCacheIfChanged()
    {
        if (cacheMap != null) {
            if (hasNewerRequest()) {
                final long requestTime = System.currentTimeMillis();
                startSaver(currentFilename, cacheMap);
            }
        }
    }

    /**
     * Sent by download when a non-overwrite request finds the file already on disk, in place of a
     * DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", fromUri);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasNewerRequest()
    {
        // Both stamps start at 0, so this is false until the first status change. Example: a
        // change at 5000 ms after a save that covered changes up to 4000 ms makes it true. A SAVED
        // for a save started after that change sets lastCompletedTime to 5000 and clears it again.
        return (lastRequestTime > lastCompletedTime);
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on API 26 and above.
     * Only-alert-once and ongoing keep repeated PROGRESS posts from alerting again and stop the
     * user dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "a/b/c.mp3" gives "c.mp3" and "x\y.mp3" gives "y.mp3". A backslash is looked for
     * only when the string has no '/'. A string with neither separator comes back unchanged, and
     * null gives "".
     */
    static String getFileName(final String filePath)
    {
        String value = filePath;
        if (value != null) {
            int pos = value.lastIndexOf('/');
            if (pos < 0) {
                pos = value.lastIndexOf('\\');
            }
            if (pos >= 0) {
                value = value.substring(pos + 1);
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     * Saves unconditionally. Callers that should save only after changes check hasNewerRequest
     * first.
     */
    private void saveCache(final String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * The saver intent carries only the file name. The map is therefore registered under that name
     * in the static registry before the saver starts, so the saver can find it there.
     * savingRequestTime records how recent the saved state is. A second call for a name that is
     * still saving is dropped until a saver broadcast clears savingFilename.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cacheMap);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME", filename);
                    savingFilename = filename;
                    savingRequestTime = lastRequestTime;
                    // ContextCompat starts a foreground service on API 26 and above, and a plain
                    // service below that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * A set, so a URI added by download and again by the DOWNLOADING broadcast is held once, and
     * one removal clears it.
     */
    private void addPendingUrl(final String fromUri)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * A repeat call for the name already loading is ignored. Clearing a matching queuedFilename
     * stops the saver receiver from starting the same load a second time.
     */
    final void startLoader(final String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under filename current. With none registered, a new map is
     * registered at once and a load is started; when loadCache is set it first takes the outgoing
     * items. A second switch to the same name then reuses that map instead of loading again.
     */
    private void switchToFile(final String filename, final boolean loadCache)
    {
        final AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            // The outgoing map is kept so that, on a first switch, its items can be merged into
            // the new map.
            final AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (loadCache && (previous != null)) {
                cacheMap.merge(previous);
            }
            // New maps get the delete listener through the constructor, but the status listener is
            // attached here. Without it their changes would neither be broadcast nor stamp
            // lastRequestTime.
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // A registered map may have been created by an earlier service instance or by a load,
            // so both listeners are re-pointed at this instance before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;
            if (loadCache) {
                if ((cache != cacheMap) && (cacheMap != null)) {
                    cache.merge(cacheMap);
                }
            }
            cacheMap = cache;
        }
        // Set after the map is in place, so code reading currentFilename afterwards finds the
        // matching cacheMap.
        currentFilename = filename;
    }

    /**
     * Each change stamps lastRequestTime first, which makes hasNewerRequest true. Then it
     * broadcasts STATUS_CHANGE with the state's enum name and the path, and forwards the change to
     * statusListener.
     */
    private CacheListener.StatusListener statusCallback = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String path, CacheItem.CacheState newCacheState) {
            lastRequestTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.STATUS", newCacheState.name());
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILE", path);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(path, newCacheState);
            }
        }
    };

    // Handlers de mensagens
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        // All AudioCache broadcasts go through localBroadcastManager, so they reach only receivers
        // registered inside this app's process.
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", fromUri);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", fromUri);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message. Listeners cannot tell which item failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a file cannot be deleted. The message is built from a string resource that
     * includes the path.
     */
    final void broadcastErrorMessage(final String file, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration in this class depends
     * on it.
     */
    LocalBroadcastManager localBroadcastManager;

    // Métodos de serviço
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding clients get a ServiceBinder built around this instance, so they can call the
        // public methods below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The channel must exist before startForeground
        // posts on "audio_cache". Low importance, no badge, lights or vibration, and secret
        // lockscreen visibility keep download progress quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared AudioCacheMap.EMPTY instance, with a new map
        // before attaching statusCallback.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader results. Only intents that also carry
            // CATEGORY_DEFAULT match this filter.
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration means no save result is expected yet, so no earlier save
                // name can block startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reasoning as for savingFilename: nothing is loading when the receiver
                // starts.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // getAction is compared with equals directly, so a start intent without an action would
        // throw here.
        String action = intent.getAction();
        if (action.equals("com.welletec.biblia.nvi.emportugues.AudioCache.action.START")) {
            // Nada aqui
        } else if (action.equals("com.welletec.biblia.nvi.emportugues.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFilename. When both are empty the
            // name stays empty or null, and startSaver ignores it.
            String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // Example: with lastRequestTime 5000 and lastCompletedTime 4000, a SAVE_CACHE intent
            // with ONLY_IF_CHANGED set starts a save. With both at 4000 it does nothing. Without
            // the extra, it always calls saveCache.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasNewerRequest()) {
                saveCache(filename);
            }
        } else if (action.equals("com.welletec.biblia.nvi.emportugues.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.welletec.biblia.nvi.emportugues.AudioCache.action.SET_ITEM")) {
            // Nada aqui
        } else if (action.equals("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to FileDownloader and later sent when the
            // download finishes with AUTOPLAY set.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no broadcast reaches this instance while it is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCacheIfChanged so startSaver does not skip the final save because
            // an earlier save of the same name is still recorded.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, since it saves that map under currentFilename.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this instance is gone. Detaching the
            // listeners stops it from calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    // Interface de serviço
    public final String getCacheDirectory()
    {
        // Returns "" after onDestroy has cleared the map.
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getDirectory();
        }
        return value;
    }

    public final void setCurrentFile(final String filename)
    {
        // A null filename throws here. An empty one changes nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // There are three cases. The same name does nothing. With no current name, the
                // switch merges the items gathered so far into the file's map. Otherwise the
                // current map is registered and saved under its old name, and the switch runs
                // without merging.
                if (filename.equals(currentFilename)) {
                    return;
                } else if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchToFile(filename, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // Also reached when cacheMap is null. switchToFile then creates a new map and starts a
            // load.
            switchToFile(filename, false);
        }
    }

    /**
     * Returns true when the network check passes and the item is marked downloaded, even if its
     * path is empty or the file is missing. An existing file is deleted on a background
     * FileDeleter. Its callback clears the flag, sets READY and broadcasts DELETED, or broadcasts
     * an error if deletion failed. A missing file is cleared at once without a broadcast.
     */
    public final boolean deleteItem(final String fromUri)
    {
        boolean value = false;
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (NetworkState.isAvailable()) {
                    if (cacheMap.isDownloaded(fromUri)) {
                        final String path = cacheMap.getPath(fromUri);
                        if ((path != null) && (path.length() > 0)) {
                            final File f = new File(path);
                            if (f.exists()) {
                                FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        if (deleted) {
                                            cacheMap.setDownloaded(fromUri, false);
                                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        value = true;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Returns true when the URI is already pending (no second request is made), already on disk,
     * or newly queued. It returns false without network, for a null or empty URI, or when there is
     * no map. A non-overwrite request for an item marked downloaded whose file is gone falls
     * through to a fresh download.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        boolean value = false;
        if (isPending(fromUri)) {
            value = true;
        } else {
            if (cacheMap != null) {
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Nada a fazer se já tivermos carregado o arquivo
                    if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                        final String path = cacheMap.getPath(fromUri);
                        if (new File(path).exists()) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, path);
                            value = true;
                        }
                    }
                    if (!value) {
                        if (NetworkState.isAvailable()) {
                            // QUEUED goes through setState, which also stamps lastRequestTime
                            // through statusCallback.
                            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                            // The cache directory is created before the target path is chosen, so
                            // the downloader can write into it.
                            File d = new File(cacheMap.getDirectory());
                            d.mkdirs();
                            String toPath = cacheMap.createPath(fromUri);
                            cacheMap.setPath(fromUri, toPath);

                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", fromUri);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH", cacheMap.getPath(fromUri));
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", autoplay);
                            // The receivers use this name to tell whether a result belongs to the
                            // current file or to one that was replaced while the download ran.
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.OVERWRITE", false);
                            ArrayList<String> list = new ArrayList<String>();
                            list.add("text/html");
                            intent.putStringArrayListExtra("com.welletec.biblia.nvi.emportugues.extra.UNACCEPTABLE_MIME_TYPES", list);
                            // The foreground notification is started and activeDownloads
                            // incremented before the downloader is started. The FileDownloader
                            // result handlers then have a count to decrement. The text stays empty
                            // until the first PROGRESS broadcast.
                            startForegroundNotification(getNotificationBuilder().setContentText("").build());
                            startService(intent);

                            // Recorded last, so a repeat call for this URI returns true at the top
                            // without queuing it again.
                            addPendingUrl(fromUri);

                            value = true;
                        }
                    }
                }
            }
        }
        return value;
    }

    public final boolean downloadDefault(final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. The pending entry and activeDownloads
     * are released later, when the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String fromUri)
    {
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.FileDownloader.action.CANCEL", null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", fromUri);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * False when nothing is pending, because pendingUrls is null then.
     */
    final boolean isPending(final String fromUri)
    {
        return (pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri);
    }

    /**
     * Passes the argument to hasItem on the current map. Returns false after onDestroy.
     */
    public final boolean isCached(final String path)
    {
        boolean value = false;
        if (cacheMap != null) {
            value = cacheMap.hasItem(path);
        }
        return value;
    }

    public final boolean isStored(final String fromUri)
    {
        boolean value = false;
        if (cacheMap != null) {
            value = cacheMap.isDownloaded(fromUri);
        }
        return value;
    }

    public final String getItemName(final String fromUri)
    {
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getName(fromUri);
        }
        return value;
    }

    /**
     * After onDestroy, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(final String fromUri)
    {
        CacheItem value;
        if (cacheMap != null) {
            value = cacheMap.getItem(fromUri);
        } else {
            value = CacheItem.empty();
        }
        return value;
    }

    public final String getItemPath(final String fromUri)
    {
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getPath(fromUri);
        }
        return value;
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemSize(final String fromUri, final int length)
    {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, length);
        }
    }

    public final void setItemSizeAndStatus(final String fromUri, final int length, CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(fromUri, length, state);
        }
    }

    public final void setItemStatus(final String fromUri, CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemFlag(final String fromUri, final boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * A null filename throws. Names flagged "notfound_" in preferences, and the current file, are
     * skipped. The loader is started with MERGE_AND_DELETE, so its LOADED result is merged into
     * the current cache and the source file deleted. This path leaves loadingFilename untouched.
     */
    public final void loadIfNotMissing(final String filename)
    {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // Pular arquivos que já foram marcados como não encontrados
                final SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME", filename);
                    intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    // Receptores
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The handlers below share one rule. A result is acted on when it names the current
            // cache file, or when the current map already holds the URI. Results for other files
            // that the map does not know are left to AudioCacheUpdater.
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.AUDIO_CACHE_FILENAME");
            final boolean current = ((filename != null) && filename.equals(currentFilename));
            if ("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Re-adds the URI so that a download started elsewhere is still counted as
                        // pending here.
                        addPendingUrl(fromUri);

                        Intent outgoing = new Intent();
                        outgoing.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.DOWNLOADING");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", fromUri);
                        outgoing.putExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(outgoing);
                    }
                }
            }
            if ("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH");
                        // The flag is set before the state, so a listener reacting to DOWNLOADED
                        // already sees the item as stored.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (android.app.PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingUrls. Afterwards isPending
                        // would be false and the slot would never be released.
                        boolean release = current || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (release) {
                            --activeDownloads;
                            // Example: two downloads set the count to 2. The first result brings
                            // it to 1 and nothing else happens. The second brings it to 0, which
                            // saves the cache if changed and removes the notification with
                            // stopForeground(true).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a different cache file, hands the URI and path to AudioCacheUpdater,
                    // which records them under that file name. All original extras are copied, so
                    // the AUTOPLAY flag and intent reach the updater's SAVED broadcast. When the
                    // current map also holds the item, both this and the branch above run.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Intent service = new Intent("com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUDIO_CACHE_FILENAME", filename);
                            service.putExtra("com.welletec.biblia.nvi.emportugues.extra.KEY", fromUri);
                            service.putExtra("com.welletec.biblia.nvi.emportugues.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // The byte counts are cast to int for the notification. Example: 1,250,000
                        // of 5,000,000 bytes shows a bar a quarter full. With no TOTAL_BYTES extra
                        // both values are 0, and setProgress(0, 0, false) shows no bar.
                        final long progressBytes = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.welletec.biblia.nvi.emportugues.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            fileName = getFileName(toPath);
                        }
                        final Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Posting with the same id as startForeground replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Released only for downloads this service counted, so a stray broadcast
                        // does not drive activeDownloads below the number actually started.
                        if (current || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is passed on without a FILE extra. Without
                        // one, broadcastError sends an empty FILE.
                        String message = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent outgoing = new Intent();
                            outgoing.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.ERROR");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(outgoing);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
                // Results for any other name are ignored. That includes saves that were replaced
                // or started by an earlier service instance.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // This clears hasNewerRequest unless a status changed after the save started.
                    lastCompletedTime = savingRequestTime;

                    Intent outgoing = new Intent();
                    outgoing.setAction("com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outgoing);

                    savingFilename = "";
                    // Each saver outcome (saved, cancelled or error) ends with this same step. It
                    // clears the save name and starts any load that was waiting for the save.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Deletar arquivos se não for carrega-los
                // Não carregar se a requisição não for para o filename atual
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.MERGE_AND_DELETE", false);
                    // Set by loadIfNotMissing. The loaded file is folded into the current cache
                    // instead of becoming current.
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            // Acts only for a name other than the current one that has a map
                            // registered under it. The loaded map absorbs the current map's items,
                            // becomes current, and is registered under the current name.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap cache = getCacheMap(filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = statusCallback;
                                        if ((cache != cacheMap) && (cacheMap != null)) {
                                            cache.merge(cacheMap);
                                        }
                                        cacheMap = cache;
                                        putCacheMap(currentFilename, cacheMap);
                                    }
                                    // The old cache file is deleted from app storage and flagged
                                    // not found, and its registry entry removed. loadIfNotMissing
                                    // then never loads it again.
                                    final File f = getFileStreamPath(filename);
                                    final String path = f.getAbsolutePath();
                                    if (f.exists()) {
                                        FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    putCacheMap(filename, null);
                                    deleted = true;
                                }
                            }
                        }
                        if (deleted) {
                            // Marks the merged map as unsaved, so the next saveCacheIfChanged
                            // writes it under the current name.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Loads for a file that is no longer current are dropped. For the current
                        // file, switchToFile finds the loaded map in the registry and merges the
                        // items already in memory into it.
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The merged result counts as a change, so it is written on the next
                            // conditional save.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
                // Reported only while the name still matches the running load, so a result from a
                // replaced request is silent.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Marcar arquivos não encontrados para não tentar carregá-los novamente
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.MERGE_AND_DELETE", false);
                // Merge requests are flagged so loadIfNotMissing skips the name next time. A
                // normal load reports an error only while it is still the running load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.welletec.biblia.nvi.emportugues.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped silently. Errors from a normal load are
                // reported while it is still the running load.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Arrives after the DOWNLOADED handler passed a result on for a non-current cache
            // file. The autoplay extras are the ones copied from the downloader's broadcast.
            if ("com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (android.app.PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI is still pending here when the DOWNLOADED handler did not release it
                    // because the current map lacked the item. The slot is released here and the
                    // count dropped. Otherwise only the DOWNLOADED broadcast is sent.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // As with SAVED, only a URI still pending here releases a download slot. Other
                    // keys are ignored.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.welletec.biblia.nvi.emportugues.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // An updater error for a pending URI releases its slot and may end the
                    // foreground state. No error broadcast is sent.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
