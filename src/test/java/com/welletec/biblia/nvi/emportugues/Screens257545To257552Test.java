/*
 * Runs the inherited ScreenJobs checks for seven screens (Radio257547 runs in WrittenScreensTest).
 * It also adds one check that only the Radio257549 run performs.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257545To257552Test extends ScreenJobs {
    public Screens257545To257552Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257545", "Radio257546", "Radio257548", "Radio257549", "Radio257550", "Radio257551",
                "Radio257552");
    }

    /** Radio257549: a file with an artist tag but no title tag gives a toast and no dialog. */
    @Test
    public void trackWithoutTitleGivesAToastAndNoDialog() {
        // Every other screen returns here, so its run passes this test without checking anything.
        if (!"Radio257549".equals(screen)) {
            return;
        }
        String file = app.getResources().getStringArray(R.array.Radio257549_track_files)[0];
        // Clears metadata registered earlier, so the artist set below is the only tag this file
        // has.
        ShadowMediaMetadataRetriever.reset();
        // The cast picks the overload that takes a headers map, here with none. Tags are found
        // only for a data source equal to this one.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, (Map<String, String>) null),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Leitor");
        askTrackInfo(open());
        // Pumps up to 100 times and stops as soon as any toast exists.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            pump();
        }
        // One more pump runs anything queued after the toast, so a dialog shown late is still
        // caught below.
        pump();
        assertEquals(app.getString(R.string.track_has_no_title), ShadowToast.getTextOfLatestToast());
        // Only the progress dialog was shown: no track-info dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The progress dialog has no title_text view and passes; a track-info dialog would
            // fail here.
            assertNull(dialog.findViewById(R.id.title_text));
        }
    }
}
