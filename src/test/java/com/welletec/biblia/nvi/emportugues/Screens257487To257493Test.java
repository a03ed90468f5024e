/*
 * Runs every ScreenJobs test against each of six screens, Radio257487 to Radio257493, with one
 * parameterized run per screen, named after that screen.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257487To257493Test extends ScreenJobs {
    public Screens257487To257493Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257487", "Radio257489", "Radio257490", "Radio257491", "Radio257492", "Radio257493");
    }
}
