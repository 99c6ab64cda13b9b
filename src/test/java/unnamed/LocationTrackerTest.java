package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The built-in GPS job: LocationTracker reads the JSR-179 stand-in (positions from -Djsr179.fix)
 * and drives GpsReceiver. No MapCanvas is registered, so fixes are counted from the receiver's
 * event 2 and the values read from the fields (see GpsReceiverTest).
 */
public class LocationTrackerTest {

    /**
     * Bumped from the event callback and polled by the test thread, hence volatile.
     */
    private volatile int fixes;

    /** Runs the tracker on the given position for a moment; returns {receiver state, tracker}. */
    private Object[] run(String fix) throws Exception {
        // The stub provider reads this in getInstance; a fix takes precedence over jsr179.track.
        System.setProperty("jsr179.fix", fix);
        GpsEventListener events = new GpsEventListener() {
            public void onEvent(int type, long timestamp) {
                if (type == 2) {
                    fixes++;
                }
            }
        };
        GpsReceiver r = new GpsReceiver(null, events);
        LocationTracker t = new LocationTracker(r, events);
        t.setInterval(200);
        t.start();
        // Waits up to 3 s (30 × 100 ms) for a first fix. A zero position never gives one, so that
        // test sits out the whole wait.
        for (int i = 0; i < 30 && fixes == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertTrue(t.isRunning());
        // Read before stop, because stopping ends in state 3.
        Object state = GpsReceiverTest.get(r, "state");
        t.stop();
        assertFalse(t.isRunning());
        // the worker ends by sending state 3
        for (int i = 0; i < 30 && !Integer.valueOf(3).equals(GpsReceiverTest.get(r, "state")); i++) {
            Thread.sleep(100);
        }
        assertEquals(Integer.valueOf(3), GpsReceiverTest.get(r, "state"));
        return new Object[] { state, t };
    }

    @Test
    public void providerFixIsDeliveredAsState1() throws Exception {
        Object[] s = run("52.2196,21.0324,100,13.8,14.3");
        assertTrue(fixes > 0);
        assertEquals(Integer.valueOf(1), s[0]);
        // A delta of 0 means the degrees must come through unchanged.
        assertEquals(52.2196, GpsReceiverTest.dbl(s[1], "latitude"), 0);
        assertEquals(21.0324, GpsReceiverTest.dbl(s[1], "longitude"), 0);
    }

    @Test
    public void zeroPositionIsState2AndNoFix() throws Exception {
        Object[] s = run("0,0");
        // JUnit builds a new instance for each test, so the count starts at 0 here.
        assertEquals(0, fixes);
        assertEquals(Integer.valueOf(2), s[0]);
    }
}
