/*
 * Exercises AudioCacheService against a StubServer that serves a temporary www folder holding a
 * small fake track and an HTML page. Each test drives the cache by calling onStartCommand
 * directly, then plays the system's part. It takes the service start the cache requested from
 * Robolectric, runs it, and polls the local broadcasts collected in received until the expected
 * one arrives. Every controller made along the way, including those for restarted cache instances,
 * is destroyed in tearDown before the server stops.
 */
package com.welletec.biblia.nvi.emportugues;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welletec.biblia.nvi.emportugues.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.welletec.biblia.nvi.emportugues.AudioCache.action.";
    private static final String BROADCAST = "com.welletec.biblia.nvi.emportugues.AudioCache.broadcast.";
    private static final String EXTRA = "com.welletec.biblia.nvi.emportugues.extra.";
    /**
     * The file's exact bytes are compared after download, so the content need not be real audio.
     */
    private static final byte[] TRACK = "ID3 not really an mp3".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private Application application;
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        File root = folder.newFolder("www");
        new File(root, "audio").mkdirs();
        Files.write(new File(root, "audio/1.mp3").toPath(), TRACK);
        Files.write(new File(root, "page.html").toPath(), "<html></html>".getBytes());
        // url() reads the port back from the server instead of using the 0 given here.
        server = new StubServer(root, 0);
        server.start();

        application = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five cache broadcasts are collected, and await finds them by the name after
        // the BROADCAST prefix.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // The category lets the filter match broadcasts that carry the default category; intents
        // with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        // Created without an intent, so no start command runs; tests feed it commands through
        // send.
        service = startService(AudioCacheService.class, null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        server.stop();
    }

    private <S extends Service> S startService(Class<S> cls, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        controllers.add(controller);
        if (intent != null) {
            // Runs with flags 0 and start id 1, and only when there is an intent, so a service
            // started by the cache sees the intent it was started with.
            controller.startCommand(0, 1);
        }
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    private void send(String action, String fromUri) {
        // Calls the service directly, bypassing the controller, so the command runs on the test
        // thread; any work it starts still needs runNextAndAwait or await.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", fromUri), 0, 1);
    }

    /** Plays the system's part: runs the service the cache started, then waits for its answer. */
    @SuppressWarnings("unchecked")
    private Intent runNextAndAwait(String name) throws Exception {
        // Takes and removes the oldest recorded start; null means the cache started nothing, and
        // the test fails here.
        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull(started);
        // The class is loaded from the component name, hence the unchecked cast; startService also
        // records its controller for tearDown.
        startService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started);
        return await(name);
    }

    private Intent await(String name) throws InterruptedException {
        // Ten-second deadline, checked after each scan; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper delivers pending local broadcasts and posted callbacks before
            // the list is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            // The whole list is scanned, so an earlier broadcast of the same name would satisfy a
            // later wait; each test here waits for a given name only once.
            for (Intent intent : received) {
                if ((BROADCAST + name).equals(intent.getAction())) {
                    return intent;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("no " + name + " broadcast; got " + received);
            }
            // The short sleep lets work running off the test thread progress between scans.
            Thread.sleep(10);
        }
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        // The DOWNLOADED broadcast gives where the file was written in its TO_PATH extra.
        return runNextAndAwait("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadPutsTheFileInTheCacheDirectory() throws Exception {
        String path = download(url("audio/1.mp3"));

        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isStored(url("audio/1.mp3")));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String path = download(url("audio/1.mp3"));

        // There is no runNextAndAwait here: the delete is answered with DELETED without the cache
        // starting another service.
        send("DELETE", url("audio/1.mp3"));

        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void downloadOfACachedFileLeavesNoForegroundNotification() throws Exception {
        download(url("audio/1.mp3"));
        // After a finished download the service is out of the foreground, and a second request for
        // an already stored item must leave it that way.
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DOWNLOAD", url("audio/1.mp3"));

        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheMapIsSavedAndLoadedUnderTheGivenFileName() throws Exception {
        String path = download(url("audio/1.mp3"));
        // Start id 2, since the cache already handled a command with id 1.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 2);
        runNextAndAwait("SAVED");
        // As after a restart: nothing is registered under the name, so it comes from the file.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        // A second instance of the service, created without a start command, as after a restart.
        AudioCacheService restarted = startService(AudioCacheService.class, null);

        restarted.setCurrentFile("test_cache.dat");
        runNextAndAwait("LOADED");

        assertTrue(restarted.isStored(url("audio/1.mp3")));
        assertEquals(path, restarted.getItemPath(url("audio/1.mp3")));
    }

    @Test
    public void itemsGatheredBeforeTheFirstFileIsChosenAreKept() throws Exception {
        String path = download(url("audio/1.mp3"));
        // Drops any map registered under the name, so setCurrentFile has nothing registered to
        // pick up and must keep the items this instance already holds.
        AudioCacheService.putCacheMap("first_cache.dat", null);

        service.setCurrentFile("first_cache.dat");

        // Checked at once, with no wait for LOADED, so the items must survive the switch itself.
        assertTrue(service.isStored(url("audio/1.mp3")));
        assertEquals(path, service.getItemPath(url("audio/1.mp3")));
    }

    @Test
    public void downloadOfAnUnacceptableTypeEndsInError() throws Exception {
        send("DOWNLOAD", url("page.html"));

        assertNotNull(runNextAndAwait("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("page.html")).state);
        // The failed item still has a path, but no file is left at it.
        assertFalse(new File(service.getItemPath(url("page.html"))).exists());
    }

    @Test
    public void downloadOfAMissingFileEndsInError() throws Exception {
        send("DOWNLOAD", url("audio/2.mp3"));

        assertNotNull(runNextAndAwait("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // 2.mp3 is not in the served folder.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("audio/2.mp3")).state);
    }
}
