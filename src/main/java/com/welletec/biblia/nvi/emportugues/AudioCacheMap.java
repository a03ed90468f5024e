/*
 * Keeps the download cache's bookkeeping: for each URI key, a CacheItem with its state, file name,
 * downloaded flag and size. The items sit in a LinkedHashMap whose insertion order makes the
 * oldest entries the first to go. Access goes through the map's lock. obtain creates entries on
 * demand, and trim enforces the size limit, deleting evicted files on a FileDeleter and reporting
 * through deleteListener. write and read turn the map into JSON in the app's private files and
 * back, and merge folds in another map. Only file names are stored; full paths are rebuilt from
 * getDirectory.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by the URI they are downloaded from, in the order they were added. Holds
 * at most size items: adding one more drops the oldest and deletes its file, and the outcome goes
 * to deleteListener. Every change of an item's state goes to statusListener.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With a size of 0, any item added is trimmed away at once, so this map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * The most items kept; trim removes from the oldest end until the count is no more than this.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder the downloaded files go to, in the app's own part of external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.welletec.biblia.nvi.emportugues/cache/audio").getPath();
    }

    /**
     * Takes the other map's items that this map lacks, and those the other map holds as
     * downloaded.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        // The other map is walked through a copy taken under its own lock. The CacheItem objects
        // themselves are put, so afterwards both maps share them.
        for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet()) {
            final CacheItem item = items.get(entry.getKey());
            // An item already here is replaced only by a downloaded one, while a missing item is
            // always taken; trim may then evict the oldest entries, new ones included.
            if ((item == null) || entry.getValue().flagged) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        final CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and adds nothing, unlike obtain.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key)
    {
        final CacheItem item = items.get(key);
        return (item != null) && item.flagged;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        // Like every setter, this creates a missing item, which can evict the oldest one.
        obtain(key).flagged = downloaded;
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // The listener runs after the lock is released, so it may call back into the map;
            // setting the same state twice reports nothing.
            changed = (item.state != state);
            item.state = state;
        }
        if (changed && (statusListener != null)) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setSize(String key, int length)
    {
        obtain(key).size = length;
    }

    public void setSizeAndState(String key, int length, CacheItem.CacheState state)
    {
        // The size is in place before the listener hears of the new state.
        setSize(key, length);
        setState(key, state);
    }

    /**
     * The name of the item's file in the cache directory, or "" when there is none.
     */
    public synchronized String getName(String key)
    {
        return getItem(key).fileName;
    }

    /**
     * The full path of the item's file. A key that is no item is taken as a file name in the cache
     * directory; an item without a file gives "".
     */
    public synchronized String getPath(String key)
    {
        final CacheItem item = items.get(key);
        // A key that is no item, such as "x.mp3", gives getDirectory() + "/x.mp3"; an item whose
        // fileName is "" gives "".
        final String name = (item != null) ? item.fileName : key;
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Keeps the file name of path as the item's file; the file lives in the cache directory.
     */
    public synchronized void setPath(String key, String path)
    {
        // Only the name is kept, so the file must sit in getDirectory() for getPath to find it
        // again.
        obtain(key).fileName = AudioCacheService.getFileName(path);
    }

    /**
     * A path in the cache directory named after the URI: a hash of the whole URI, so that tracks of
     * the same name from different folders differ, then the URI's last part.
     */
    public String createPath(String key)
    {
        String name = AudioCacheService.getFileName(key);
        // A name such as "track.mp3?t=1" becomes "track.mp3".
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Characters other than letters, digits, '.', '_' and '-' become '_', and the hash is
        // printed as eight hex digits. A hash of 97 with "track 1.mp3" gives
        // "00000061_track_1.mp3", and a hash of -1 prints as "ffffffff".
        name = String.format("%08x_%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getDirectory(), name).getPath();
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            // Adding can push the count over size, so trim runs at once; with size 0 the new item
            // is dropped again, though the caller still gets it.
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim()
    {
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Entries come out oldest first, and the loop ends when the count fits.
        while ((items.size() > size) && it.hasNext()) {
            final Map.Entry<String, CacheItem> entry = it.next();
            final String key = entry.getKey();
            final CacheItem item = entry.getValue();
            // The path is worked out before removal so the deletion callback can name it; an item
            // with no file name has nothing to delete.
            final String path = ((item.fileName != null) && (item.fileName.length() > 0))
                    ? new File(getDirectory(), item.fileName).getPath() : "";
            it.remove();
            // Deletion runs on a FileDeleter, so deleteListener hears later, with the key, the
            // path and whether the file went; a file already gone is not reported.
            if ((path.length() > 0) && new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems()
    {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    /**
     * Writes the items as JSON to filename in the app's private files directory.
     */
    public void write(Context context, String filename) throws IOException, JSONException
    {
        final JSONArray array = new JSONArray();
        // The copy lets the JSON be built without holding the lock.
        for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject o = new JSONObject();
            o.put("key", entry.getKey());
            // name() pairs with valueOf in read, so states must keep their names for earlier files
            // to load.
            o.put("state", item.state.name());
            o.put("fileName", item.fileName);
            o.put("flagged", item.flagged);
            o.put("size", item.size);
            array.put(o);
        }
        final JSONObject root = new JSONObject();
        root.put("items", array);
        final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final FileInputStream in = context.openFileInput(filename);
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // A loaded map always gets the default size and no listeners; setting them is left to the
        // caller.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); ++i) {
            final JSONObject o = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException; a missing key or state field
            // throws JSONException.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.fileName = o.optString("fileName", "");
            item.flagged = o.optBoolean("flagged", false);
            item.size = o.optInt("size", 0);
            // Entries go in directly, keeping the file's order, without obtain's trimming; a
            // repeated key replaces the earlier item but keeps its first position.
            map.items.put(o.getString("key"), item);
        }
        // Trimming once at the end cuts a file written under a larger size down to the default,
        // deleting the oldest files without a report, since deleteListener is null.
        map.trim();
        return map;
    }
}
