/*
 * Runs the inherited ScreenJobs checks once for each of four screens: Radio257486, Radio257530,
 * Radio257536 and Radio257547.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class WrittenScreensTest extends ScreenJobs {
    public WrittenScreensTest(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257486", "Radio257530", "Radio257536", "Radio257547");
    }
}
