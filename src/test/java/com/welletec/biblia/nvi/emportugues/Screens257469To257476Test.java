/*
 * Runs every ScreenJobs test against each of six screens, Radio257469 to Radio257476, with one
 * parameterized run per screen. Each run uses a device configuration 4000 dp tall.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class Screens257469To257476Test extends ScreenJobs {
    public Screens257469To257476Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257469", "Radio257470", "Radio257471", "Radio257473", "Radio257474", "Radio257476");
    }
}
