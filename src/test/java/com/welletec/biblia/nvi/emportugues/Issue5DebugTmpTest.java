package com.welletec.biblia.nvi.emportugues;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class Issue5DebugTmpTest {
    @Test
    public void debug() throws Exception {
        SystemPart system = new SystemPart();
        String file = "http://localhost:8089/audio/257469/1.mp3";
        DataSource source = DataSource.toDataSource(file, (Map<String, String>) null);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Leitor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Faixa");
        Radio257469 a = (Radio257469) system.open(system.launcher().get(), "Radio257469").get();
        android.support.v7.widget.RecyclerView r = a.findViewById(R.id.recycler);
        r.measure(1080|0x40000000, 4000|0x40000000); r.layout(0,0,1080,4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        r.getChildAt(0).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("MENU " + menu.getItem(i).getTitle() + " g=" + menu.getItem(i).getGroupId());
            if (a.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) info = menu.getItem(i);
        }
        a.onContextItemSelected(info);
        for (int i = 0; i < 30; i++) {
            system.pump();
            Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("DBG i=" + i + " dialog=" + d + " title=" + a.trackInfoTitle + " artist=" + a.trackInfoArtist + " showing=" + a.showingTrackInfo + " pendingTask=" + a.pendingTask
                + (d != null && d.findViewById(R.id.title_text) != null ? " tv=" + ((TextView) d.findViewById(R.id.title_text)).getText() : ""));
        }
    }
}
