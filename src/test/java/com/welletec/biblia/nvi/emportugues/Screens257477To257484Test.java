/*
 * Runs every ScreenJobs test against each of six screens, Radio257477 to Radio257484, with one
 * parameterized run per screen, named after that screen, on a device configuration 4000 dp tall.
 */
package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
// The launcher lays out only the rows that fit on screen; a tall screen lays out this group's rows.
@Config(qualifiers = "h4000dp")
public class Screens257477To257484Test extends ScreenJobs {
    public Screens257477To257484Test(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257477", "Radio257478", "Radio257480", "Radio257481", "Radio257483", "Radio257484");
    }
}
