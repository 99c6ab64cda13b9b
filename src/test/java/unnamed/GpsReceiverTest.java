package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * GpsReceiver's Bluetooth job: discovery finds the GPS stand-in on BlueCove's emulated stack,
 * selecting it opens btspp://ADDR:1 and the NMEA lines are turned into fixes. No MapCanvas is
 * registered (null listener; its callbacks fail and are swallowed), so the results are read from
 * the receiver's own fields and from the GpsEventListener events (2 = fix delivered, 405 = bad
 * sentence). Run from the project directory (the stand-in reads stubs/data/gps/).
 */
public class GpsReceiverTest {

    private final Vector events = new Vector();
    private volatile double[] firstFix;

    private GpsReceiver receiver() {
        final GpsReceiver[] r = new GpsReceiver[1];
        r[0] = new GpsReceiver(null, new GpsEventListener() {
            public void onEvent(int type, long timestamp) {
                if (type == 2 && firstFix == null) {
                    firstFix = new double[] { dbl(r[0], "latitude"), dbl(r[0], "longitude") };
                }
                if (type != 0 && type != 1) {
                    events.addElement(Integer.valueOf(type));
                }
            }
        });
        return r[0];
    }

    @Test
    public void findsConnectsAndReadsTheBluetoothGps() throws Exception {
        String address = stubs.gps.BluetoothGps.startInProcess("stubs/data/gps/track.txt");
        GpsReceiver r = receiver();
        r.initialize(true);

        // the inquiry lists the stand-in (class 0x1F00 passes the filter) next to the built-in GPS
        GpsDevice gps = null;
        Vector found = (Vector) get(r, "devices");
        for (int t = 0; t < 100 && gps == null; t++) {
            Thread.sleep(100);
            for (int i = 0; i < found.size(); i++) {
                GpsDevice d = (GpsDevice) found.elementAt(i);
                if (d.getType() == 1) {
                    gps = d;
                }
            }
        }
        assertNotNull("stand-in not found", gps);
        assertEquals(address, gps.getAddress());
        assertEquals("GPS stand-in", gps.getName());
        assertEquals(7936, gps.getDeviceClass());
        assertEquals(2, found.size());

        assertTrue(r.selectDevice(gps));
        for (int t = 0; t < 100 && firstFix == null; t++) {
            Thread.sleep(100);
        }
        assertNotNull("no fix", firstFix);
        assertTrue(r.isReady());
        // first track line 52.219600,21.032400 -> $GPRMC 5213.1760,N,02101.9440,E; the receiver
        // counts only two digits of the minute fraction
        assertEquals(52 + 13 / 60.0 + 17 * 0.6 / 3600, firstFix[0], 1e-9);
        assertEquals(21 + 1 / 60.0 + 94 * 0.6 / 3600, firstFix[1], 1e-9);
        assertFalse(events.contains(Integer.valueOf(405)));

        r.stopActiveDevice();
        for (int t = 0; t < 50 && r.isReady(); t++) {
            Thread.sleep(100);
        }
        assertFalse(r.isReady());
    }

    @Test
    public void voidRmcKeepsTheOldFixAndBrokenRmcIsEvent405() throws Exception {
        GpsReceiver r = receiver();
        r.parseData("\r$GPRMC,101500.00,A,5213.1760,S,02101.9440,W,26.8,14.3,121226,,,A*00".getBytes());
        assertEquals(-(52 + 13 / 60.0 + 17 * 0.6 / 3600), dbl(r, "latitude"), 1e-9);
        assertEquals(-(21 + 1 / 60.0 + 94 * 0.6 / 3600), dbl(r, "longitude"), 1e-9);
        assertEquals(26.8f, ((Float) get(r, "speed")).floatValue(), 0f);
        assertEquals(1, ((Integer) get(r, "state")).intValue());
        assertEquals(1, events.size());

        // status V: no fix, state 2, nothing delivered, old position kept
        r.parseData("$GPRMC,101501.00,V,5300.0000,N,02000.0000,E,0.0,0.0,121226,,,N*00".getBytes());
        assertEquals(2, ((Integer) get(r, "state")).intValue());
        assertEquals(-(52 + 13 / 60.0 + 17 * 0.6 / 3600), dbl(r, "latitude"), 1e-9);
        assertEquals(1, events.size());

        // GGA alone is not looked at; an RMC with a garbled latitude is reported as 405
        r.parseData("$GPGGA,101502.00,5300.0000,N,02000.0000,E,1,08,0.9,100.0,M,34.0,M,,*00".getBytes());
        assertEquals(1, events.size());
        r.parseData("$GPRMC,101503.00,A,52x3.1760,N,02101.9440,E,26.8,14.3,121226,,,A*00".getBytes());
        assertEquals(Integer.valueOf(405), events.lastElement());
    }

    static Object get(Object o, String name) {
        try {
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
