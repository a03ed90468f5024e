/*
 * Runs every ScreenJobs test against each of six screens, Radio257503 to Radio257509, with one
 * parameterized run per screen, named after that screen.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257503To257509Test extends ScreenJobs {
    public Screens257503To257509Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257503", "Radio257504", "Radio257505", "Radio257506", "Radio257507",
                "Radio257509");
    }
}
