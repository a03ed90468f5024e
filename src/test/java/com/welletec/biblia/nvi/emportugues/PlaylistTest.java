/*
 * Checks how Playlist moves through its items under the repeat and shuffle modes, whether a
 * screen's type array matches its file array, and how PlaylistLoader saves a playlist and reads it
 * back. Each test builds its own playlist with threeTracks, so a mode set in one test never
 * carries into another. The Robolectric application context supplies the resource arrays and the
 * private files directory that the loader writes to and reads from.
 */
package com.welletec.biblia.nvi.emportugues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The application context from Robolectric; getFileStreamPath on it resolves names in the same
     * private files directory that the loader saves to and loads from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds three tracks from four parallel arrays with one entry per track. The last track's
     * type differs from the first two, and the loader test expects that track to read back as a
     * live stream.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("Radio257437/radio_playlist_1526", "Gênesis")
                .addTracks(new String[]{"http://localhost:8089/audio/1.mp3", "http://localhost:8089/audio/2.mp3",
                                "http://localhost:8089/audio/3.mp3"},
                        new String[]{"Um", "Dois", "Três"}, new String[]{"1", "2", "3"}, new String[]{"file", "file", "stream"})
                .build();
    }

    @Test
    public void advanceAtTheLastTrackFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        // Index 2 is the last of the three tracks.
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic advance stays on the same track, index 2, while a manual
        // advance leaves it and wraps to index 0.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, an automatic advance past the last track leaves no current track, shown
        // as index -1.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void previousWrapsOnlyWhenRepeating() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(0);
        // With the repeat mode the playlist starts with, previous at index 0 stays at 0. Under
        // ALL_TRACKS it wraps to the last index, 2.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // Thirty manual advances over three tracks give a repeated pick many chances to show. Each
        // step must also land on a valid index.
        for (int i = 0; i < 30; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void expandableWhenTypesMatchTheFiles() {
        assertTrue(Playlist.isExpandable(context, R.array.Radio257437_track_types, R.array.Radio257437_track_files));
        // The same file array paired with a different array, activity_000_classes, must not count
        // as expandable.
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.Radio257437_track_files));
    }

    @Test
    public void loaderReadsBackWhatItSavedWithTheFileTime() throws Exception {
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.baseUrl = "http://localhost:8089/audio/";
        new Playlist.PlaylistLoader(playlist).save(context, "test.json");
        // 2 × 86,400,000 ms is two days. Dividing by 1000 and multiplying back drops the
        // milliseconds, for example …123,456 becomes …123,000, so the time still matches if the
        // file system keeps whole seconds only.
        long twoDaysAgo = (System.currentTimeMillis() - 2 * 86400000L) / 1000 * 1000;
        // setLastModified returns false when the time could not be set, so the timestamp check
        // would otherwise test nothing.
        assertTrue(context.getFileStreamPath("test.json").setLastModified(twoDaysAgo));

        // A loader built without a playlist gets everything from the file. Its timestamp must be
        // the file's modification time, not the time of the save.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        Playlist read = loader.read(context);
        assertFalse(loader.hasFailed());
        assertEquals(twoDaysAgo, loader.timestamp);
        // After the whole-playlist comparison, the checks go on to one item, the stream type, the
        // repeat mode and the base URL, so a field that isSameAs skips still gets checked.
        assertTrue(read.isSameAs(playlist));
        assertEquals(3, read.size());
        assertTrue(read.getItem(1).isSameAs(playlist.getItem(1)));
        assertTrue(read.getItem(2).type.isLiveStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("http://localhost:8089/audio/", read.baseUrl);
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsTheLoader() throws Exception {
        // Writes plain text that is not JSON. The failure must already show after load, before
        // read is called.
        File file = context.getFileStreamPath("bad.json");
        FileOutputStream out = new FileOutputStream(file);
        out.write("not json".getBytes());
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
    }
}
