package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * GpsReceiver's NMEA parsing. No MapCanvas is registered (null listener; its callbacks fail and
 * are swallowed), so the results are read from the receiver's own fields and from the
 * GpsEventListener events (2 = fix delivered, 405 = bad sentence).
 */
public class GpsReceiverTest {

    private final Vector events = new Vector();

    private GpsReceiver receiver() {
        final GpsReceiver[] r = new GpsReceiver[1];
        r[0] = new GpsReceiver(null, new GpsEventListener() {
            public void onEvent(int type, long timestamp) {
                // Events 0 and 1 are not recorded, so the list holds only fix (2) and error (405)
                // events.
                if (type != 0 && type != 1) {
                    events.addElement(Integer.valueOf(type));
                }
            }
        });
        return r[0];
    }

    /**
     * $GPRMC 5213.1760 (the stand-in's first track line, 52.2196): the receiver counts only two
     * digits of the minute fraction. The search and connection are in jaldalio.core.GpsJobsTest.
     */
    @Test
    public void voidRmcKeepsTheOldFixAndBrokenRmcIsEvent405() throws Exception {
        GpsReceiver r = receiver();
        // The leading \r is skipped. S and W make the values negative. The sentences carry
        // checksum 00 and are still accepted.
        r.parseData("\r$GPRMC,101500.00,A,5213.1760,S,02101.9440,W,26.8,14.3,121226,,,A*00".getBytes());
        assertEquals(-(52 + 13 / 60.0 + 17 * 0.6 / 3600), dbl(r, "latitude"), 1e-9);
        assertEquals(-(21 + 1 / 60.0 + 94 * 0.6 / 3600), dbl(r, "longitude"), 1e-9);
        assertEquals(26.8f, ((Float) get(r, "speed")).floatValue(), 0f);
        // State 1 with exactly one event means the fix was taken and delivered.
        assertEquals(1, ((Integer) get(r, "state")).intValue());
        assertEquals(1, events.size());

        // status V: no fix, state 2, nothing delivered, old position kept
        r.parseData("$GPRMC,101501.00,V,5300.0000,N,02000.0000,E,0.0,0.0,121226,,,N*00".getBytes());
        assertEquals(2, ((Integer) get(r, "state")).intValue());
        // The position after the void sentence is the one from the first sentence.
        assertEquals(-(52 + 13 / 60.0 + 17 * 0.6 / 3600), dbl(r, "latitude"), 1e-9);
        assertEquals(1, events.size());

        // GGA alone is not looked at; an RMC with a garbled latitude is reported as 405
        r.parseData("$GPGGA,101502.00,5300.0000,N,02000.0000,E,1,08,0.9,100.0,M,34.0,M,,*00".getBytes());
        // No event is added by GGA.
        assertEquals(1, events.size());
        // The 'x' in the latitude is what makes this sentence error 405.
        r.parseData("$GPRMC,101503.00,A,52x3.1760,N,02101.9440,E,26.8,14.3,121226,,,A*00".getBytes());
        assertEquals(Integer.valueOf(405), events.lastElement());
    }

    /** After a search, "connect" offers the saved receivers again; choosing the saved Bluetooth one keeps that list. */
    @Test
    public void savedBluetoothReceiverChosenAfterASearch() {
        GpsDevice bt = new GpsDevice(0, 1, "0000000000B1", "GPS stand-in", 7936);
        SettingsStore.setEntries(new GpsDevice[] { bt });
        GpsReceiver r = receiver();
        // The search runs first, then initialize(false) offers the saved receivers.
        r.initialize(true); // the search (no Bluetooth stack here)
        r.initialize(false);
        try {
            assertTrue(r.selectDevice(bt));
        } finally {
            r.stopActiveDevice();
        }
        // The saved instance itself becomes the active device.
        assertSame(bt, r.getActiveDevices()[0]);
    }

    static Object get(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static double dbl(Object o, String name) {
        return ((Double) get(o, name)).doubleValue();
    }
}
