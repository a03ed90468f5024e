/*
 * A Playlist keeps the list it was given and moves currentIndex through it with advance() and
 * previous(), which apply the shuffle and repeat modes. Index-taking reads check the range and
 * answer null or -1 instead of throwing. PlaylistExpander collects AudioItems from parallel string
 * arrays, and build() copies them and the descriptive fields into a new Playlist. PlaylistLoader
 * round-trips a Playlist through toJson and fromJson in a private app file, and its volatile state
 * lets another thread cancel a load.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 = none) and the shuffle and repeat modes
 * that decide which track comes next. Built by a PlaylistExpander and kept in a JSON file by a
 * PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the list moves on: MANUAL for a user's next, AUTOMATIC for the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by every playlist and created lazily; advance calls ensureInitialized before any
     * shuffle draw.
     */
    private static Random random;

    public String id;
    public String title;
    public String folder;
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write this, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Descriptive fields, carried from a source playlist to its expansion.
    public String description, author, category, imageUrl, image, creator, info, language, genre,
            annotation, artwork, baseUrl, link, version;

    /**
     * The list given to the constructor is kept, not copied. build() and fromJson each pass a
     * fresh list.
     */
    private final List<AudioItem> items;
    /**
     * advance, previous and setCurrentIndex only ever leave this at -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /**
     * Creates the random generator that shuffle uses.
     */
    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track types array is not empty and as long as the files array.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        final Resources resources = context.getResources();
        final int types = resources.getStringArray(trackTypesResId).length;
        // For example, 3 types and 3 files gives true, while 0 types gives false even when the
        // files array is also empty.
        return types > 0 && types == resources.getStringArray(filesResId).length;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The cache key of a track: its uri, or null for an index outside the list.
     */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, not equals, and the first matching track wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing. When a uri appears twice, the first track with it wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of the track ONE_TRACK stays on it; otherwise SHUFFLE
     * picks any other track at random, and SEQUENTIAL takes the following one. Past the last
     * track the list starts again unless repeat is OFF, which leaves no current track.
     */
    public void advance(AdvanceReason reason) {
        // A MANUAL advance skips the ONE_TRACK branch so the user can still move on. With no
        // current track, ONE_TRACK also falls through to the shuffle or sequential rules.
        final int n = items.size();
        // An empty list always ends with no current track, whatever the modes.
        if (n == 0) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            // the same track again
        } else if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            ensureInitialized();
            if (isValidIndex(currentIndex)) {
                // Drawing from n - 1 values and shifting draws at or above the current index up by
                // one gives every other track an equal chance and never the current one. For
                // example, with n = 4 and current 1, draws 0, 1 and 2 map to 0, 2 and 3.
                final int next = random.nextInt(n - 1);
                currentIndex = (next >= currentIndex ? next + 1 : next);
            } else {
                // With no current track, any of the n tracks may come first.
                currentIndex = random.nextInt(n);
            }
        } else {
            final int next = currentIndex + 1;
            // Shuffle with a single track also ends up here. For example, with n = 3 at index 2,
            // OFF gives -1 and any repeat mode gives 0; starting from -1 gives 0. A MANUAL advance
            // under ONE_TRACK wraps the same way as ALL_TRACKS.
            currentIndex = (next < n ? next : (repeatMode == RepeatMode.OFF ? -1 : 0));
        }
    }

    /**
     * Moves to the track before. Before the first track the list goes to the last one when it
     * repeats, and stays on the first when repeat is OFF.
     */
    public void previous() {
        final int n = items.size();
        if (n == 0) {
            currentIndex = -1;
        } else {
            final int prev = currentIndex - 1;
            // Shuffle plays no part here; only the position does. From no current track, -1 gives
            // prev -2, which becomes 0 with OFF and n - 1 otherwise. With n = 3 at index 0, OFF
            // stays at 0 and a repeat mode goes to 2.
            currentIndex = (prev >= 0 ? prev : (repeatMode == RepeatMode.OFF ? 0 : n - 1));
        }
    }

    /**
     * The same playlist: a Playlist with the same id, whether loaded, expanded or built again.
     */
    public boolean isSameAs(Object other) {
        // A null id never matches anything, not even this same object.
        return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
    }

    /**
     * This very object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist: in a screen from its resource arrays (withResources), in a playlist
     * manager from the arrays it was sent (addTracks), which a cancel stops between tracks.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, category, imageUrl, image, creator, info, language,
                genre, annotation, artwork, baseUrl, link, version;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;

        /**
         * The owner defaults to the class of the given context.
         */
        public PlaylistExpander(Context context) {
            // With this constructor, id and title stay null until they are set.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track for each file. Titles, descriptions and types pair with files by index; a
         * missing title or description is empty and a missing type is a file.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // started is never cleared, so isPending is false from the first addTracks on, even if
            // a cancel cut it short.
            started = true;
            running = true;
            // The files array decides the count, and extra titles, descriptions or types are
            // ignored. Cancel is checked before each track, so tracks added before it stay in the
            // list, and a cancel before the call adds none.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i],
                        (i < titles.length ? titles[i] : ""),
                        (i < descriptions.length ? descriptions[i] : ""),
                        AudioItem.Type.fromName(i < trackTypes.length ? trackTypes[i] : null)));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            // Copying items means tracks added to the expander after build() do not reach the
            // built playlist. folder is not carried over and stays null.
            final Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.image = image;
            playlist.creator = creator;
            playlist.info = info;
            playlist.language = language;
            playlist.genre = genre;
            playlist.annotation = annotation;
            playlist.artwork = artwork;
            playlist.baseUrl = baseUrl;
            playlist.link = link;
            playlist.version = version;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Created and not yet adding tracks.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files directory.
     * timestamp holds the file's last-modified time after a load or save.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED,
            STOPPED
        }

        /**
         * Set to CANCELLED (or STOPPED) from another thread to cancel a load; a load then ends
         * without changing it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Stays 0 until a load or save reaches the point of reading the file's time.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and an unreadable one
         * IOException; a file that is not a playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            // A loader cancelled before it starts never opens the file and keeps its cancelled
            // state.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // A cancel ends the read early, and the partial bytes are then not parsed.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The file time is recorded even after a cancel, because it is read before the
                // cancel check below.
                timestamp = context.getFileStreamPath(filename).lastModified();
                if (!isCancelled()) {
                    // After a cancel, playlist keeps its previous value, and finish leaves the
                    // cancelled state in place.
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // Malformed JSON, or a missing required key such as items, source or type, ends in
                // FAILED without throwing. I/O errors are also marked FAILED but are then
                // rethrown.
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                // FileNotFoundException is an IOException, so a missing file also ends in FAILED
                // before it propagates.
                throw e;
            }
        }

        /**
         * The playlist that was loaded (or given to be saved); null before a load.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for a cancel. Any earlier state, including
            // CANCELLED, is replaced by RUNNING.
            state = LoaderState.RUNNING;
            try {
                // Serialising before the file is opened means a JSON failure leaves the existing
                // file untouched. MODE_PRIVATE replaces the file's contents rather than appending.
                final byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // JSON failures are wrapped so that callers only need to handle IOException.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED || state == LoaderState.STOPPED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Created and not yet loading or saving.
         */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void finish(LoaderState end) {
            // Once the state is CANCELLED or STOPPED, finish never changes it, so a cancelled load
            // or save still reads as cancelled afterwards.
            if (!isCancelled()) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // Enums are stored by name() and read back with valueOf, so renaming a constant makes
            // older files unreadable.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("imageUrl", playlist.imageUrl);
            json.put("image", playlist.image);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("language", playlist.language);
            json.put("genre", playlist.genre);
            json.put("annotation", playlist.annotation);
            json.put("artwork", playlist.artwork);
            json.put("baseUrl", playlist.baseUrl);
            json.put("link", playlist.link);
            json.put("version", playlist.version);
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final List<AudioItem> items = new ArrayList<>();
            // items is required, and a file without it throws JSONException, so the load ends in
            // FAILED.
            final JSONArray entries = json.getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                final AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                items.add(item);
            }
            final Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items);
            playlist.folder = string(json, "folder");
            playlist.ownerClassName = string(json, "ownerClassName");
            // These three keys must be present, because getString throws for a missing key, unlike
            // the string() helper.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.image = string(json, "image");
            playlist.creator = string(json, "creator");
            playlist.info = string(json, "info");
            playlist.language = string(json, "language");
            playlist.genre = string(json, "genre");
            playlist.annotation = string(json, "annotation");
            playlist.artwork = string(json, "artwork");
            playlist.baseUrl = string(json, "baseUrl");
            playlist.link = string(json, "link");
            playlist.version = string(json, "version");
            return playlist;
        }

        /**
         * A key that was written with a null value is absent, and reads back as null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null, so both read as
            // null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
