/*
 * Runs every ScreenJobs test against each of six screens, Radio257460 to Radio257468, with one
 * parameterized run per screen, named after that screen.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257460To257468Test extends ScreenJobs {
    public Screens257460To257468Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257460", "Radio257462", "Radio257463", "Radio257465", "Radio257466", "Radio257468");
    }
}
