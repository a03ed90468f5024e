/*
 * Runs every ScreenJobs test against each of six screens, Radio257494 to Radio257502, with one
 * parameterized run per screen, named after that screen.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257494To257502Test extends ScreenJobs {
    public Screens257494To257502Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257494", "Radio257496", "Radio257497", "Radio257498", "Radio257500", "Radio257502");
    }
}
