package jaldalio.core;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J0: start-up shows the map and, with the key DYNAMIC, the refused registration. */
public class StartJobTest {

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
    }

    @Test
    public void registrationIsRefusedAndOnlyExitIsOffered() throws Exception {
        AppHarness.waitFor("registration page", new AppHarness.Condition() {
            public boolean met() { return AppHarness.page() != null; }
        });
        assertTrue(AppHarness.log().indexOf("r=733795567757355") >= 0);
        AppHarness.saveScreen("start");
    }
}
