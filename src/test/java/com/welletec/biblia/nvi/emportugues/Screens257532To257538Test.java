/*
 * Runs the inherited ScreenJobs checks once per listed screen: six screens from Radio257532 to
 * Radio257538. Radio257536 is not in this list; it runs in WrittenScreensTest.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens257532To257538Test extends ScreenJobs {
    public Screens257532To257538Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257532", "Radio257533", "Radio257534", "Radio257535", "Radio257537", "Radio257538");
    }
}
