/*
 * Runs the inherited ScreenJobs checks once for each of the six screens Radio257539 to
 * Radio257544, and each run is named after its screen.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257539To257544Test extends ScreenJobs {
    public Screens257539To257544Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257539", "Radio257540", "Radio257541", "Radio257542", "Radio257543", "Radio257544");
    }
}
