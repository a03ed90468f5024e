/*
 * Runs every ScreenJobs test against each of six screens, Radio257510 to Radio257531, with one
 * parameterized run per screen, named after that screen.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257510To257531Test extends ScreenJobs {
    public Screens257510To257531Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257510", "Radio257526", "Radio257527", "Radio257528", "Radio257529", "Radio257531");
    }
}
