/*
 * Exercises AudioService playback with Robolectric's ShadowMediaPlayer, which plays only data
 * sources registered with addMediaInfo, so nothing is fetched from the URLs. States, now-playing
 * texts and error messages arrive as local broadcasts and are collected in order. Each command
 * goes through the controller and the main looper is then idled, so changes are visible right
 * after send. The shadow's media registrations are static, so tearDown resets them to keep them
 * out of other tests.
 */
package com.welletec.biblia.nvi.emportugues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String URL = "http://localhost:8089/audio/257437/";
    private static final String EXTRA = "com.welletec.biblia.nvi.emportugues.extra.";
    private static final String BROADCAST = "com.welletec.biblia.nvi.emportugues.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(intent.getAction())) {
                texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            } else {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
    };

    @Before
    public void setUp() {
        // Both tracks last 1000 ms and prepare with no delay, which the 1100 ms idles below rely
        // on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "2.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Every test starts from this two-track playlist unless it replaces it.
        service.setPlaylist(playlist("Radio257437/radio_playlist_1526", URL + "1.mp3", URL + "2.mp3"));
    }

    @After
    public void tearDown() {
        controller.destroy();
        ShadowMediaPlayer.resetStaticState();
    }

    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Titles run "Gênesis 1", "Gênesis 2" and so on, and the now-playing and error texts
            // are checked against them; descriptions and types stay empty.
            titles[i] = "Gênesis " + (i + 1);
        }
        return new Playlist.PlaylistExpander(id, "Gênesis")
                .addTracks(files, titles, new String[0], new String[0]).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work the command posted, such as preparation and the broadcasts it sends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeAndStopAreBroadcast() {
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Gênesis 1", texts.get(0));

        // -1 is passed where the action does not choose a track.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        // Preparing comes before the first Playing, but resuming from pause goes straight to
        // Playing without preparing again.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    }

    @Test
    public void theNextTrackPlaysAtTheEndAndTheLastOneStops() {
        send(service.getPlayAction(), 0);
        // 1100 ms passes the 1000 ms end of the track, so completion fires and the service moves
        // on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Gênesis 2", service.getNowPlayingText());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // At the end of the last track playback stops instead of wrapping around, and the index
        // goes back to -1.
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        // No media info is registered for this URL, so the shadow player cannot play it.
        service.setPlaylist(playlist("other", "http://localhost:8089/audio/missing.mp3"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error text is the audio_player_error string formatted with the track's title.
        assertEquals(app.getString(R.string.audio_player_error, "Gênesis 1"), errors.get(0));
    }

    @Test
    public void aRequestForAnotherPlaylistPlaysOnceTheManagerLoadsIt() {
        Intent load = Radio257437_PlaylistManager.createLoadIntent(app, "Radio257437_playlist.json");
        // The playlist id differs from the one set in setUp, so the service must first get that
        // playlist; the PendingIntent wraps the manager's load request.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Radio257460/radio_playlist_1")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // Nothing plays yet; the service only fired the load request, which shows up as the next
        // started service.
        assertTrue(service.isStopped());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        Playlist loaded = playlist("Radio257460/radio_playlist_1", URL + "1.mp3", URL + "2.mp3");
        // Hands over a playlist with the requested id; the service then plays it from the
        // TRACK_INDEX kept from the request.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
    }
}
