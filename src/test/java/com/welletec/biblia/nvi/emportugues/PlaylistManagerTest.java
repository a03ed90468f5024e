/*
 * Exercises Radio257437_PlaylistManager, an IntentService, by sending start commands and checking
 * its local broadcasts and stored status. IntentService handles intents on its own worker looper.
 * setUp therefore reads that looper from the framework's private mServiceLooper field, so send can
 * run it to completion and then idle the main looper where the broadcasts are delivered. Every
 * test starts with a current playlist whose id is Radio257437/radio_playlist_1526.
 */
package com.welletec.biblia.nvi.emportugues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String BASE = "com.welletec.biblia.nvi.emportugues.Radio257437.PlaylistManager";
    private static final String EXTRA = "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.";
    private static final String FILENAME = "Radio257437_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Radio257437_PlaylistManager> controller;
    private Looper workerLooper;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BASE + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(Radio257437_PlaylistManager.class).create();
        // Reads a private framework field by reflection, so if that field is renamed setUp fails
        // here.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        workerLooper = (Looper) field.get(controller.get());
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        // The seed is set before any command, so the manager already has a current playlist with
        // this id.
        seed.id = "Radio257437/radio_playlist_1526";
        Radio257437_PlaylistManager.setCurrentPlaylist(seed.build());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Sends an intent as startService does and lets the worker and the main looper run. */
    private void send(String action, Intent extras) {
        controller.withIntent(extras.setAction(BASE + ".action." + action)).startCommand(0, 1);
        // The worker runs first, so onHandleIntent handles the intent and posts its broadcasts;
        // the main looper then delivers them.
        shadowOf(workerLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes the expanded playlist get written to FILENAME, so a later
        // LOAD finds a file.
        return new Intent().putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio257437_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio257437_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio257437_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio257437_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        // The 86400000 ms used below is one day.
        return new Intent().putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String action(int i) {
        // Strips the prefix, so action(i) gives just the name of the i-th broadcast received.
        return received.get(i).getAction().substring(BASE.length() + ".broadcast.".length());
    }

    @Test
    public void anOldFileIsStaleAndAMissingOneNotFound() {
        send("LOAD", load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", action(0));
        // There is no file yet, so the status extra is NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));

        send("EXPAND", expand());
        // Backdates the file to two days old, twice the one-day maximum age given to the next
        // LOAD.
        assertTrue(app.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send("LOAD", load(86400000L));
        // EXPAND is expected to add two broadcasts, so this LOAD's answer is the fourth broadcast,
        // at index 3.
        assertEquals("PLAYLIST_NOT_LOADED", action(3));
        // The stale result is read back through readStatus rather than from the broadcast extra.
        assertEquals(PlaylistStatus.STALE, Radio257437_PlaylistManager.readStatus(app));
    }

    @Test
    public void aSavedFileThatIsNotJsonEndsInErrorLoading() throws Exception {
        // Writes non-JSON content under the playlist's file name in app-private storage, so LOAD
        // finds the file but cannot parse it.
        try (OutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        send("LOAD", load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", action(0));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        // The same status is sent with the broadcast and kept for readStatus.
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio257437_PlaylistManager.readStatus(app));
    }
}
