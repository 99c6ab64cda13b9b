package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GpsDevice;
import unnamed.Request;
import unnamed.StopRecord;

/**
 * Jobs 9-11 as the user does them, in the running app (AppHarness) with the device stand-ins:
 * the Bluetooth GPS on BlueCove's emulated stack (in-process), the built-in GPS (JSR-179 stand-in,
 * one position from -Djsr179.fix) and the sms:// stand-in writing to -Dwma.outbox.
 * Main menu (left softkey) key 4 is "Moja pozycja": 1 GSM, 2 GPS connect/disconnect,
 * 3 change receiver, 4 follow on/off. The tests run in name order on one app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsJobsTest {

    /**
     * MIDP codes: -6 and -7 left and right softkey, -5 fire, -2 down.
     */
    private static final int MENU = -6, CLOSE = -7, FIRE = -5, DOWN = -2;
    private static String btAddress;
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        outbox.deleteOnExit();
        System.setProperty("wma.outbox", outbox.getPath());
        // reference: Krueger n-series TM (CM 19, k 0.9993, FE 500000, FN -5300000, GRS80),
        // computed outside the app: 856069.11, 170723.56
        System.setProperty("jsr179.fix", "49.3,23.9");
        btAddress = stubs.gps.BluetoothGps.startInProcess("stubs/data/gps/track.txt");
        AppHarness.startBehindRegistration();
        // the start-up pages (start page, cinema cities, charge notice) are closed by the user
        for (int quiet = 0; quiet < 6; quiet++) {
            Thread.sleep(300);
            if (AppHarness.page() != null) {
                AppHarness.keys(CLOSE);
                quiet = 0;
            }
        }
    }

    /** Main menu, "Moja pozycja", then the given key on that page. */
    private static void myPosition(int key) throws Exception {
        AppHarness.keys(MENU, '4', key);
    }

    private static GpsDevice[] searchList() throws Exception {
        AppHarness.waitFor("receiver list", new AppHarness.Condition() {
            public boolean met() { return MapCanvas.instance.gpsDevices != null && AppHarness.page() != null; }
        });
        return MapCanvas.instance.gpsDevices;
    }

    private static StopRecord gpsPoint() {
        // Entry 2 of list 3 is the GPS point, and entry 1 the GSM point.
        return (StopRecord) ItemRegistry.menuLists[3].elementAt(2);
    }

    private static void waitReady(final boolean ready) throws Exception {
        AppHarness.waitFor("GPS ready " + ready, new AppHarness.Condition() {
            public boolean met() { return MapCanvas.gpsManager.isReady() == ready; }
        });
    }

    /** J9: search lists both receivers; each one chosen puts its position on the map; disconnect; change. */
    @Test
    public void j09ConnectDisconnectAndChangeReceiver() throws Exception {
        myPosition('2'); // "GPS (znajdź i połącz)"
        GpsDevice[] found = searchList();
        assertEquals(2, found.length);
        assertEquals(btAddress, found[0].getAddress());
        assertEquals("GPS stand-in", found[0].getName());
        assertEquals("InternalGPS", found[1].getName());

        AppHarness.keys(FIRE); // the Bluetooth receiver: the track starts at 638788,485661
        waitReady(true);
        AppHarness.waitFor("Bluetooth fix", new AppHarness.Condition() {
            public boolean met() { return Math.abs(gpsPoint().x - 638790) < 100 && Math.abs(gpsPoint().y - 485800) < 200; }
        });
        assertTrue(Settings.following);

        AppHarness.keys(MENU, '4');
        String text = AppHarness.pageText();
        assertTrue(text, text.contains("[hide();disconnectGPS();] GPS - rozłącz z GPS  stand-in"));
        AppHarness.keys('2');
        waitReady(false);

        myPosition('3'); // "Zmień odbiornik GPS": a new search, then the built-in one
        assertEquals("InternalGPS", searchList()[1].getName());
        // The second entry, the built-in receiver.
        AppHarness.keys(DOWN, FIRE);
        AppHarness.waitFor("built-in fix", new AppHarness.Condition() {
            public boolean met() { return gpsPoint().y == 170723; }
        });
        // The reference values, truncated.
        assertEquals(856069, gpsPoint().x);
        assertEquals("InternalGPS", MapCanvas.gpsManager.getActiveDevices()[0].getName());
        myPosition('2');
        waitReady(false);
    }

    /** J10: following the Bluetooth receiver moves the map with it; key 4 of the page stops it. */
    @Test
    public void j10MapFollowsThePosition() throws Exception {
        myPosition('3');
        searchList();
        AppHarness.keys(FIRE);
        waitReady(true);
        AppHarness.waitFor("map at the track", new AppHarness.Condition() {
            public boolean met() { return Math.abs(MapCanvas.instance.mapPosition.getMapY() - 485800) < 1000; }
        });
        AppHarness.keys(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE); // zoom to 1 m a pixel
        final int y0 = MapCanvas.instance.mapPosition.getMapY();
        AppHarness.waitFor("map moving", new AppHarness.Condition() {
            public boolean met() { return Math.abs(MapCanvas.instance.mapPosition.getMapY() - y0) > 20; }
        });
        // the map is moved onto the point once it is more than 50 px off
        assertTrue(Math.abs(MapCanvas.instance.mapPosition.getMapY() - gpsPoint().y) <= 50 + 14);

        myPosition('4');
        assertFalse(Settings.following);
        int y = MapCanvas.instance.mapPosition.getMapY();
        // With following off, 5 s of track must not move the map.
        Thread.sleep(5000);
        assertEquals(y, MapCanvas.instance.mapPosition.getMapY());
        myPosition('2');
        waitReady(false);
    }

    /** J7 from the GPS position: while the receiver has no fix (-2) the route waits for one; cancelled, none is asked for. */
    @Test
    public void j12RouteFromGpsWaitsForAFix() throws Exception {
        // Restored in finally, so a failure here leaves the later tests their fix.
        System.setProperty("jsr179.fix", "0,0"); // the built-in receiver, connected, finds no position
        try {
            myPosition('3');
            assertEquals("InternalGPS", searchList()[1].getName());
            AppHarness.keys(DOWN, FIRE);
            waitReady(true);
            // -2 is the receiver's "no fix" value.
            gpsPoint().x = -2;
            ScriptRunner.runScript("sleep(0);setPointAsRouteStart(-1,-1);setPointAsRouteEnd(637500,488500);findRoute()");
            AppHarness.waitFor("waiting page", new AppHarness.Condition() {
                public boolean met() throws Exception { return AppHarness.pageText().contains("Czekam na ustalenie"); }
            });
            // A second look after 1 s: the route is still waiting, not given up.
            Thread.sleep(1000);
            assertTrue(AppHarness.pageText().contains("Czekam na ustalenie"));
            AppHarness.page().hide();
            Thread.sleep(500);
            // After the cancel, no route request may reach the server.
            assertFalse(AppHarness.log().contains("r=findRoute"));
            myPosition('2');
            waitReady(false);
        } finally {
            System.setProperty("jsr179.fix", "49.3,23.9");
        }
    }

    /** J11: GSM position from the network; SIM location off (settings) and on (its page) by SMS. */
    @Test
    public void j11GsmPositionAndSimLocationBySms() throws Exception {
        myPosition('1');
        AppHarness.waitFor("whereAmI", new AppHarness.Condition() {
            public boolean met() { return AppHarness.log().indexOf("c0~r=whereAmI, c0~mode=gsm, c1~r=revGeo") >= 0; }
        });
        // the stand-in's cell is the 500 m square around the map centre sent
        Matcher m = Pattern.compile("cx=(\\d+), cy=(\\d+), c0~r=whereAmI").matcher(AppHarness.log());
        assertTrue(m.find());
        // floorDiv also rounds negatives down. cx = 638793 gives 1277 * 500 + 250 = 638750.
        final int x = Math.floorDiv(Integer.parseInt(m.group(1)), 500) * 500 + 250;
        final int y = Math.floorDiv(Integer.parseInt(m.group(2)), 500) * 500 + 250;
        final StopRecord gsm = (StopRecord) ItemRegistry.menuLists[3].elementAt(1);
        AppHarness.waitFor("GSM point", new AppHarness.Condition() {
            public boolean met() { return gsm.x == x && gsm.y == y; }
        });
        assertTrue(Math.abs(MapCanvas.instance.mapPosition.getMapX() - x) <= 50);
        assertTrue(Math.abs(MapCanvas.instance.mapPosition.getMapY() - y) <= 50);

        AppHarness.keys(MENU, '7', '3'); // Ustawienia, "Rezygnuj z lokalizacji SIM"
        // One "address TAB text" line per SMS, appended in send order.
        waitOutbox("sms://7126\tLOK STOP\n");
        // The script's true value is compared by identity.
        assertNotSame(ScriptRunner.trueValue, ScriptRunner.getVariable("lbsEn"));

        myPosition('1'); // now the opt-in page, "Włącz usługę"
        AppHarness.keys('1');
        waitOutbox("sms://7126\tLOK STOP\nsms://7126\tLOK START\n");
        assertSame(ScriptRunner.trueValue, ScriptRunner.getVariable("lbsEn"));
    }

    /** J11's revGeo points at the whereAmI reply by a range parameter, "c" left "~" centre "~" right. */
    @Test
    public void j11RangeParameterKeepsItsCentre() {
        Request revGeo = new Request("revGeo", 0);
        revGeo.putRange("x", 3, 5, 9);
        // The form is "c" + left~centre~right, here 3, 5 and 9.
        assertEquals("c3~5~9", revGeo.getParam("x"));
    }

    /** A whereAmI error (1xx-5xx) is shown as a page, anything from 600 on only as a toast; the GSM point stays. */
    @Test
    public void lbsErrorReplyLeavesTheGsmPoint() throws Exception {
        // Runs after both j11 tests in name order, so the GSM point is set.
        StopRecord gsm = (StopRecord) ItemRegistry.menuLists[3].elementAt(1);
        int x = gsm.x;
        // Fields are split by U+00A6. Code 600 only brings a toast, so no page may show.
        LocationHelper.handleLbsResponse("600\u00a6X\u00a6\u00a6\u00a6\u00a6\u00a6");
        assertEquals(null, AppHarness.page());
        LocationHelper.handleLbsResponse("101\u00a6NOPOS\u00a6\u00a6\u00a6\u00a6\u00a6");
        // " +" allows any run of spaces before the code.
        assertTrue(AppHarness.pageText().matches("Brak odpowiedzi, kod błędu: +101.*"));
        assertEquals(x, gsm.x);
        AppHarness.keys(CLOSE);
    }

    private static void waitOutbox(final String text) throws Exception {
        AppHarness.waitFor("outbox " + text, new AppHarness.Condition() {
            public boolean met() throws Exception {
                return outbox.exists() && text.equals(new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
            }
        });
    }
}
