/*
 * Tests the track-tag tasks and two small helpers under Robolectric. The tag tests register tags,
 * or an exception, with ShadowMediaMetadataRetriever for one data source. They then run
 * RemoteTrackInfoTask or AssetTrackInfoTask to completion and check what the listener or callback
 * received. The data source built in a test must equal the one the task sets, or no tags are
 * found. The last two tests check TimeFormatter's text and Blinker's timing on the main looper.
 */
package com.welletec.biblia.nvi.emportugues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts non-null, so the null test can tell that the callback ran and passed null.
     */
    private TrackInfo trackInfo = new TrackInfo("", "", "", "");

    private final TrackInfoCallback callback = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            trackInfo = info;
        }
    };

    /**
     * get waits up to ten seconds for the task; idling the main looper then runs what the task
     * posted there, including the callback.
     */
    private static void run(TrackInfoTask task, Object param) throws Exception
    {
        task.execute(param);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes 64 zero bytes; the descriptor spans offset 0 and length 64, the values the test uses
     * to build the matching data source.
     */
    private AssetFileDescriptor openAsset() throws Exception
    {
        File file = folder.newFile("1.mp3");
        Files.write(file.toPath(), new byte[64]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    @Test
    public void remoteTrackTagsReachTheListenerAsTitleAlbumArtistYear() throws Exception
    {
        String url = "http://localhost:8089/audio/257437/1.mp3";
        // Tags are keyed by this data source, so they are found only for this same URL.
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Gênesis 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gênesis");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Leitor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        final List<String> tags = new ArrayList<>();

        // This listener form receives four strings in the order title, album, artist, year, as the
        // expected list below shows.
        run(new RemoteTrackInfoTask(new TrackInfoTask.Listener()
        {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year)
            {
                tags.addAll(Arrays.asList(title, album, artist, year));
            }
        }), url);

        assertEquals(Arrays.asList("Gênesis 1", "Gênesis", "Leitor", "2011"), tags);
    }

    @Test
    public void assetTrackTagsReachTheCallback() throws Exception
    {
        AssetFileDescriptor afd = openAsset();
        // Keyed by descriptor, offset and length, so the tags are found only when the task sets
        // exactly these three values.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gênesis");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Leitor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

        // No title is registered, so only artist, album and year are checked.
        run(new AssetTrackInfoTask(callback), afd);

        assertEquals("Leitor", trackInfo.artist);
        assertEquals("Gênesis", trackInfo.album);
        assertEquals("2011", trackInfo.year);
    }

    @Test
    public void unreadableTrackGivesTheCallbackNull() throws Exception
    {
        String url = "http://localhost:8089/audio/257437/2.mp3";
        // Setting this source throws, so no tags are read and the callback receives null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));

        run(new RemoteTrackInfoTask(callback), url);

        assertNull(trackInfo);
    }

    @Test
    public void timeFormatterShowsMinutesAndSecondsAndHoursFromOneHour()
    {
        // Milliseconds are cut to whole seconds. 65999 becomes 65 s, shown as 1:05. 3725000
        // becomes 3725 s, which is 1 h 2 min 5 s, shown as 1:02:05 with the minutes padded. Under
        // an hour the minutes are not padded.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkerRunsItsTaskEveryHalfSecondUntilStopped()
    {
        final int[] runs = {0};
        Blinker blinker = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                runs[0]++;
            }
        });

        // Runs due at 500 ms and 1000 ms fall within the first second, giving 2; a run at start
        // would have made 3. The second idle, after stop, adds none.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertEquals(2, runs[0]);
    }
}
