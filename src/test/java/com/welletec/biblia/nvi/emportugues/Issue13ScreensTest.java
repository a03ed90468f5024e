package com.welletec.biblia.nvi.emportugues;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Issue13ScreensTest extends ScreenJobs {
    public Issue13ScreensTest(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return screens("Radio257545", "Radio257546", "Radio257548", "Radio257549", "Radio257550", "Radio257551",
                "Radio257552");
    }
}
