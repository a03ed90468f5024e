/*
 * Holds the audio-screen tests that each subclass runs once per screen name. setUp builds a fresh
 * SystemPart and reads the screen's titles and files from resources named after the screen. It
 * also registers fake tags for each file in ShadowMediaMetadataRetriever's static table. Each test
 * opens the screen, acts through rows, buttons or menus, pumps after every action so the service
 * can respond, and then checks both the views and AudioService. tearDown destroys the activity
 * first, then closes SystemPart and clears the tag table, so no state leaks between runs.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives one audio screen through its jobs as a user does, from the launcher, while playing the
 * system's part: it builds the services that the screen starts, hands the screen AudioService's
 * own binder and idles the loopers. A group of screens gets a subclass:
 *
 * <pre>
 * &#64;RunWith(ParameterizedRobolectricTestRunner.class)
 * public class Screens257460To257468Test extends ScreenJobs {
 *     public Screens257460To257468Test(String screen) { super(screen); }
 *
 *     &#64;ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
 *     public static List&lt;Object[]&gt; screens() { return screens("Radio257460", "Radio257462"); }
 * }
 * </pre>
 */
public abstract class ScreenJobs {

    /**
     * A name prefix for every resource and file the tests look up: _track_titles, _track_files,
     * _activity_title, _playlist.json and the PlaylistManager names.
     */
    protected final String screen;
    protected Application app;
    private SystemPart system;
    /**
     * Set by open and left null if a test never opens the screen. tearDown destroys only what is
     * set here.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The row titles every list check expects, in this order.
     */
    private String[] titles;

    protected ScreenJobs(String screen) {
        this.screen = screen;
    }

    /**
     * Wraps each name in a one-element array, the shape the parameterized runner passes to the
     * one-argument constructor.
     */
    protected static List<Object[]> screens(String... names) {
        List<Object[]> list = new ArrayList<>();
        for (String name : names) {
            list.add(new Object[]{name});
        }
        return list;
    }

    @Before
    public void setUp() {
        system = new SystemPart();
        app = system.app;
        Context context = app;
        // getIdentifier gives 0 when no such array exists, so a screen without one fails here
        // before any test runs.
        int titlesId = context.getResources().getIdentifier(screen + "_track_titles", "array", context.getPackageName());
        titles = context.getResources().getStringArray(titlesId);
        int filesId = context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName());
        for (String file : context.getResources().getStringArray(filesId)) {
            // The tags are keyed by the plain file string with no headers. They are found only if
            // the screen gives the retriever that same string.
            DataSource source = DataSource.toDataSource(file, (Map<String, String>) null);
            // The artist and title include the file name, so the track-info test can tell which
            // file's tags it is shown.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Leitor " + file);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bíblia NVI");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Faixa " + file);
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity goes through pause, stop and destroy while SystemPart and its services
            // still exist.
            controller.pause().stop().destroy();
        }
        system.close();
        // The metadata table is static, so without a reset the entries would carry into the next
        // screen's run.
        ShadowMediaMetadataRetriever.reset();
    }

    /** Opens the screen as the launcher does: its title is listed, and a tap on it starts it. */
    protected Activity open() {
        controller = system.open(system.launcher().get(), screen);
        return controller.get();
    }

    protected void pump() {
        system.pump();
    }

    private RecyclerView list(Activity activity) {
        // Measuring and laying out at 1080 × 4000 px makes the RecyclerView create its row views.
        // Without that, getChildCount is 0, and only rows that fit within that height are laid
        // out.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    private List<String> rowTitles(Activity activity) {
        RecyclerView recycler = list(activity);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.row_title);
            shown.add(title.getText().toString());
        }
        return shown;
    }

    private String trackLine(Activity activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private void tapRow(Activity activity, int index) {
        // The index counts laid-out children, not adapter positions. pump then lets the service
        // act on the tap.
        list(activity).getChildAt(index).performClick();
        pump();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private AudioService audio() {
        return system.audio.get();
    }

    @Test
    public void listsItsTracksUnderItsTitle() {
        Activity activity = open();
        // The screen's expected title comes from the string resource named after it.
        int titleId = app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName());
        assertEquals(app.getString(titleId), activity.getTitle().toString());
        assertEquals(Arrays.asList(titles), rowTitles(activity));
    }

    @Test
    public void playPauseAndStopFollowTheService() {
        Activity activity = open();
        tapRow(activity, 0);
        assertTrue(audio().isPlaying());
        // The message argument puts the shown line into the failure report.
        assertTrue(trackLine(activity), trackLine(activity).contains(titles[0]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(activity, R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.play);
        assertTrue(audio().isPlaying());

        click(activity, R.id.stop);
        assertTrue(audio().isStopped());
        // Stop resets the shown elapsed time to 0:00.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    /** The time stays shown while a track plays, and blinks once it is paused. */
    @Test
    public void onlyThePausedTimeBlinks() {
        Activity activity = open();
        tapRow(activity, 0);
        assertTrue(audio().isPlaying());
        View time = activity.findViewById(R.id.time_current);
        // Six 250 ms steps move the main looper 1.5 s ahead, and the time must stay visible at
        // every step while the track plays.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        click(activity, R.id.pause);
        assertTrue(audio().isPaused());
        boolean hidden = false;
        // Once paused, the time must be hidden at least once within the same 1.5 s.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue("the paused time blinks", hidden);
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheMenu() {
        Activity activity = open();
        // A row is tapped first so the service holds this screen's playlist before its modes are
        // set through the menu.
        tapRow(activity, 0);
        menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        menu(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() {
        Activity activity = open();
        File saved = new File(app.getFilesDir(), screen + "_playlist.json");
        // The saved file is deleted first, so its existence afterwards proves that refresh wrote
        // it.
        saved.delete();
        menu(activity, R.id.refresh);
        assertTrue("refresh saves " + saved, saved.exists());
        assertEquals(Arrays.asList(titles), rowTitles(activity));
    }

    /** Picks "Track info" in the first row's context menu. */
    protected void askTrackInfo(Activity activity) {
        // Collects the row's context menu through ContextMenuBuilder, and finds the entry by its
        // title text, not by its id.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).getChildAt(0).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                info = menu.getItem(i);
            }
        }
        assertNotNull("the row's context menu offers track info", info);
        activity.onContextItemSelected(info);
    }

    @Test
    public void trackInfoShowsTheFileTags() {
        Activity activity = open();
        askTrackInfo(activity);
        Dialog dialog = null;
        // Pumps up to 100 times until the latest dialog holds the artist view, since the dialog or
        // its contents may appear only after several turns of the loop.
        for (int i = 0; i < 100 && (dialog == null || dialog.findViewById(R.id.artist_text) == null); i++) {
            pump();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.title_text);
        assertTrue("the dialog names the track", title.getText().length() > 0);
        // A screen whose own code shows the file's tags shows the ones the file holds.
        TextView artist = dialog.findViewById(R.id.artist_text);
        // Tags are compared only when the dialog shows a non-empty artist, and then against the
        // first file, because the menu came from row 0.
        if (artist.isShown() && artist.getText().length() > 0) {
            String file = app.getResources().getStringArray(app.getResources().getIdentifier(
                    screen + "_track_files", "array", app.getPackageName()))[0];
            assertEquals("Leitor " + file, artist.getText().toString());
            assertEquals("Bíblia NVI", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        }
    }

    @Test
    public void stateSurvivesRotation() {
        Activity activity = open();
        // Taps the second track, or the first when there is only one: one title gives min(1, 0) =
        // 0.
        tapRow(activity, Math.min(1, titles.length - 1));
        String line = trackLine(activity);
        // recreate rebuilds the activity as a configuration change would. The new instance must
        // show the same track line and rows while playback goes on.
        controller.recreate();
        pump();
        activity = controller.get();
        assertEquals(line, trackLine(activity));
        assertEquals(Arrays.asList(titles), rowTitles(activity));
        assertTrue(audio().isPlaying());
    }

    @Test
    public void managerLoadsTheSavedPlaylistAndHonoursCancel() throws Exception {
        open();
        // Fully destroys the first instance and clears controller so tearDown does not destroy it
        // a second time. The playlist file that open saved must remain.
        controller.pause().stop().destroy();
        controller = null;
        File saved = new File(app.getFilesDir(), screen + "_playlist.json");
        assertTrue(saved.exists());
        Activity again = open();
        assertEquals(Arrays.asList(titles), rowTitles(again));

        // The component joins the package and screen with an underscore, while the action and
        // preference names use a dot. Both spellings are kept exactly as shown.
        String manager = SystemPart.PACKAGE + screen + "_PlaylistManager";
        String base = SystemPart.PACKAGE + screen + ".PlaylistManager";
        Intent cancel = new Intent(base + ".action.CANCEL").setClassName(app, manager);
        // CANCEL is delivered before LOAD, and the status saved afterwards must be
        // CANCELLED_LOADING. A cancel already received is therefore expected to apply to the load
        // that follows.
        system.deliver(cancel);
        Intent load = new Intent(base + ".action.LOAD").setClassName(app, manager)
                .putExtra(SystemPart.PACKAGE + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        system.deliver(load);
        pump();
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), app.getSharedPreferences(
                SystemPart.PACKAGE + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
    }

    /**
     * The controls' Next plays the second track, Previous the first again, shuffle turns on and
     * off, and repeat goes round one track, all tracks and off.
     */
    @Test
    public void nextPreviousAndShuffleButtonsWork() {
        Activity activity = open();
        tapRow(activity, 0);
        // Next and Previous are checked only when the screen has more than one track.
        if (titles.length > 1) {
            click(activity, R.id.next);
            assertTrue(audio().isPlaying());
            assertTrue(trackLine(activity), trackLine(activity).contains(titles[1]));
            click(activity, R.id.prev);
            assertTrue(audio().isPlaying());
            assertTrue(trackLine(activity), trackLine(activity).contains(titles[0]));
        }
        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Three taps on the repeat indicator cycle one track, all tracks and off, in that order,
        // so repeat ends OFF.
        int[] said = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int text : said) {
            click(activity, R.id.indicator_repeat);
            assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }
}
