/*
 * Tests StreamInfoTask against a local HTTP server that serves a temporary folder. Each test
 * writes the status page, runs the task to completion and then reads what the listener stored. A
 * fresh server on a free port starts before each test and stops after it, so tests share no files
 * or ports. The listener fields stay null or zero until the task calls back, which lets the error
 * tests show that onLoaded never ran.
 */
package com.welletec.biblia.nvi.emportugues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welletec.biblia.nvi.emportugues.stubs.StubServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private StreamMetadata loaded;
    private String errorHtml;
    private int errorCode;

    private final StreamInfoTask.LoadListener loadListener = new StreamInfoTask.LoadListener()
    {
        @Override
        public void onLoaded(StreamMetadata metadata)
        {
            loaded = metadata;
        }

        @Override
        public void onError(String html, int code)
        {
            errorHtml = html;
            errorCode = code;
        }
    };

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port; the URLs read it back through getPort.
        server = new StubServer(folder.getRoot(), 0);
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * Only 7.html is written, yet the first test's stream path is /;stream.mp3. So the task reads
     * its statistics from /7.html on the stream's host and port, whatever the stream path.
     */
    private void serveStatusPage(String html) throws Exception
    {
        Files.write(new File(folder.getRoot(), "7.html").toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * get waits up to ten seconds for the task and throws on timeout. Idling the main looper then
     * runs what the task posted there, including the listener call.
     */
    private void run(StreamInfoTask task, String url) throws Exception
    {
        task.execute(url);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsStatisticsFromTheServersStatusPage() throws Exception
    {
        // The values are read in order: 3 current listeners, 1 status, 12 peak, 100 max, 2 unique
        // and 128 bitrate. Everything after the sixth comma, its own comma included, is the song
        // title.
        serveStatusPage("<html><body>3,1,12,100,2,128,Salmo 23, leitura</body></html>");

        run(new StreamInfoTask(loadListener), "http://127.0.0.1:" + server.getPort() + "/;stream.mp3");

        assertEquals(3, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(12, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(2, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Salmo 23, leitura", loaded.getSongTitle());
    }

    @Test
    public void unreachableServerReportsMinusOneWithTheStreamAddress() throws Exception
    {
        // Binding a free port and then closing it leaves an address where connections are refused.
        ServerSocket closed = new ServerSocket(0);
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        // Starts non-null, so the assertion below shows the second listener really was handed
        // null.
        final StreamMetadata[] received = {StreamMetadata.empty()};

        run(new StreamInfoTask(loadListener), url);
        // The same task also accepts a TrackInfoTask.Listener, which gets null on this failure
        // rather than an error code.
        run(new StreamInfoTask(new TrackInfoTask.Listener()
        {
            @Override
            public void onTrackInfo(StreamMetadata metadata)
            {
                received[0] = metadata;
            }
        }), url);

        // An unreachable server gives code -1, and the html argument carries the stream address
        // instead of a page.
        assertEquals(-1, errorCode);
        assertEquals(url, errorHtml);
        assertNull(loaded);
        assertNull(received[0]);
    }

    @Test
    public void pageThatIsNotStatisticsReportsMinusThree() throws Exception
    {
        serveStatusPage("<html><body><h1>SHOUTcast Administrator</h1></body></html>");

        run(new StreamInfoTask(loadListener), "http://127.0.0.1:" + server.getPort() + "/");

        // A page without the comma-separated statistics gives -3 and no onLoaded call.
        assertEquals(-3, errorCode);
        assertNull(loaded);
    }
}
