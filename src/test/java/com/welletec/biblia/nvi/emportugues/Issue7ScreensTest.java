package com.welletec.biblia.nvi.emportugues;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Issue7ScreensTest extends ScreenJobs {
    private final String screen;

    public Issue7ScreensTest(String screen) {
        super(screen);
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257487", "Radio257489", "Radio257490", "Radio257491", "Radio257492", "Radio257493");
    }

    /** The time stays shown while a track plays, and blinks once it is paused. */
    @Test
    public void onlyThePausedTimeBlinks() {
        SystemPart system = new SystemPart();
        ActivityController<? extends Activity> controller = system.open(system.launcher().get(), screen);
        try {
            Activity activity = controller.get();
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 4000);
            recycler.getChildAt(0).performClick();
            system.pump();
            assertTrue(system.audio.get().isPlaying());
            View time = activity.findViewById(R.id.time_current);
            for (int i = 0; i < 6; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                assertEquals(View.VISIBLE, time.getVisibility());
            }

            activity.findViewById(R.id.pause).performClick();
            system.pump();
            assertTrue(system.audio.get().isPaused());
            boolean hidden = false;
            for (int i = 0; i < 6; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                hidden |= time.getVisibility() != View.VISIBLE;
            }
            assertTrue("the paused time blinks", hidden);
        } finally {
            controller.pause().stop().destroy();
            system.close();
        }
    }
}
