package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.gps.BluetoothGps;
import stubs.server.MapServer;

/**
 * The GPS jobs end to end in the running app (MicroEmulator Headless, one JVM, the map server
 * stand-in behind the HTTP proxy setting): the search lists the Bluetooth GPS stand-in (BlueCove's
 * emulated stack, in-process) next to the built-in GPS (JSR-179 stand-in); connecting either puts
 * its first track position on the map as the live GPS point (list 3 slot 2, EPSG:2180 metres) and
 * turns following on. Needs target/classes with res/ (built before the tests); run from the
 * project directory. The app's classes live in the MIDlet's own class loader, so they are reached
 * by reflection.
 */
public class GpsOnMapTest {

    private ClassLoader app;

    @Test
    public void searchFindsBothReceiversAndEachPutsItsFixOnTheMap() throws Exception {
        System.setProperty("gps.period.ms", "5000"); // the first NMEA fix stays for 5 s
        System.setProperty("jsr179.track", "stubs/data/gps/track.txt");
        // the app's server: its stand-in, reached through the proxy setting
        File log = File.createTempFile("mapserver", ".log");
        log.deleteOnExit();
        MapServer server = MapServer.start(0, "stubs/data/server", log.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        String address = BluetoothGps.startInProcess("stubs/data/gps/track.txt");
        Headless.main(new String[] { "--appclasspath", "target/classes", "jaldalio.core.JaldalioMain",
                "--propertiesjad", "src/main/jad/jaldalio.jad" });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        app = midlet.getClass().getClassLoader();
        Object canvas = null;
        for (int i = 0; i < 100 && (canvas = field(null, "jaldalio.core.MapCanvas", "instance")) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(canvas);
        Object gps = field(null, "jaldalio.core.MapCanvas", "gpsManager");

        call(gps, "initialize", Boolean.TRUE);
        Object devices = null;
        for (int i = 0; i < 100 && (devices = field(canvas, "jaldalio.core.MapCanvas", "gpsDevices")) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("search found nothing", devices);
        assertEquals(2, Array.getLength(devices));
        Object bt = Array.get(devices, 0); // a Bluetooth 0x1F00 device is listed first
        assertEquals(address, call(bt, "getAddress"));
        assertEquals("InternalGPS", call(Array.get(devices, 1), "getName"));

        // NMEA 5213.1760,N 02101.9440,E as the receiver reads it: 52.2195, 21.0323333
        call(canvas, "connectGps", bt);
        assertPointBecomes(638788, 485661);
        assertEquals(Boolean.TRUE, field(null, "jaldalio.core.Settings", "following"));

        call(gps, "stopActiveDevice");
        for (int i = 0; i < 50 && ((Boolean) call(gps, "isReady")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertFalse(((Boolean) call(gps, "isReady")).booleanValue());

        // the built-in GPS: 52.2196, 21.0324 from the JSR-179 stand-in
        call(canvas, "connectGps", Array.get(devices, 1));
        assertPointBecomes(638792, 485672);
        assertTrue(((Boolean) call(gps, "isReady")).booleanValue());
        call(gps, "stopActiveDevice");
    }

    private void assertPointBecomes(int x, int y) throws Exception {
        Vector[] lists = (Vector[]) field(null, "jaldalio.core.ItemRegistry", "menuLists");
        Object point = lists[3].elementAt(2);
        for (int i = 0; i < 500 && ((Integer) field(point, "unnamed.StopRecord", "x")).intValue() != x; i++) {
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(x), field(point, "unnamed.StopRecord", "x"));
        assertEquals(Integer.valueOf(y), field(point, "unnamed.StopRecord", "y"));
    }

    private Object field(Object o, String cls, String name) throws Exception {
        Field f = app.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
