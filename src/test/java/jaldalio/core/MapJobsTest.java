package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import unnamed.Action;
import unnamed.HtmlPage;
import unnamed.ImageLoader;
import unnamed.ImageQueue;
import unnamed.NavigationFacade;
import unnamed.Overlay;
import unnamed.RecordCache;
import unnamed.TileDownloader;

/**
 * J0 start, J1 browsing the map, J2/J3 the main and quick menus, J19 exit, J20 network errors:
 * one app, keys as the user presses them, in job order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {

    /**
     * A queued but not yet shown page also counts as not bare.
     */
    private static final AppHarness.Condition bareMap = new AppHarness.Condition() {
        public boolean met() { return AppHarness.page() == null && MapCanvas.pendingOverlays.isEmpty(); }
    };

    private static int level() throws Exception {
        java.lang.reflect.Field f = MapCanvas.class.getDeclaredField("level");
        f.setAccessible(true);
        return f.getInt(MapCanvas.instance);
    }

    /** The device screen takes a new size (a turned phone, a resized window), as the emulator's window does it. */
    private static void resize(int w, int h) {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Both rectangles are set before sizeChanged, so the app reads the new size in it.
        dd.setDisplayRectangle(new Rectangle(0, 0, w, h));
        dd.setDisplayPaintable(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().sizeChanged();
    }

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
    }

    /** J0: the map at the first position, the start page (template 2) behind the refused registration. */
    @Test
    public void j00StartShowsMapStartPageAndRefusal() throws Exception {
        AppHarness.waitFor("registration page", new AppHarness.Condition() {
            public boolean met() { return AppHarness.page() != null; }
        });
        assertTrue(AppHarness.pageText().contains("Rejestracja odrzucona"));
        assertEquals(638793, MapCanvas.instance.mapPosition.getMapX());
        assertEquals(485673, MapCanvas.instance.mapPosition.getMapY());
        assertEquals(29, level());
        boolean startPage = false; // template 2, shown or waiting behind the refusal
        for (Object o : MapCanvas.pendingOverlays) {
            // keyLinks[2] of the start page (template 2) is this link.
            startPage |= "hide();showWindow(help)".equals(((HtmlPage) o).keyLinks[2]);
        }
        assertTrue(startPage);
        AppHarness.waitFor("first tiles", new AppHarness.Condition() {
            // The first tiles batch carries the build, the DYNAMIC key and level-29 tile indices.
            public boolean met() { return AppHarness.log().contains("r=tiles {r=tiles, chf=0310.200, k=DYNAMIC, i=15,29,"); }
        });
        AppHarness.behindRegistration();
        // every page the start brings up has content (an empty background page never shows)
        int pages = 0;
        // Ends after 20 checks in a row, about 2 s, with no page; every page is closed with the
        // right softkey.
        for (int quiet = 0; quiet < 20; ) {
            if (AppHarness.page() == null) {
                quiet++;
                Thread.sleep(100);
            } else {
                String text = AppHarness.pageText();
                assertTrue("blank page", text.trim().length() > 0);
                // Bit set once the charge notice has been seen; more sightings don't change it.
                pages |= text.contains("Usługa płatna") ? 1 : 0;
                AppHarness.keys(-7);
                quiet = 0;
            }
        }
        assertEquals(1, pages);
        assertTrue(AppHarness.log().contains("r=chargeStatus {r=chargeStatus, startup=1"));
    }

    /** J1: arrows pan, fire zooms in after the preview, the right softkey zooms out, not past 29. */
    @Test
    public void j01PanZoomAndTilesOnScreen() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        final int x = MapCanvas.instance.mapPosition.getMapX(), y = MapCanvas.instance.mapPosition.getMapY();
        AppHarness.keys(-4, -2);
        AppHarness.waitFor("pan east and south", new AppHarness.Condition() {
            public boolean met() { return MapCanvas.instance.mapPosition.getMapX() > x && MapCanvas.instance.mapPosition.getMapY() < y; }
        });
        // the server's tiles are on screen: the stand-in's land colour fills the map
        BufferedImage screen = AppHarness.screen();
        // Pixel 60,60 lies on the map under no page; the high byte is masked off.
        assertEquals(0xf2efe9, screen.getRGB(60, 60) & 0xffffff);
        AppHarness.keys(-5);
        AppHarness.waitFor("zoom in", new AppHarness.Condition() {
            // Both the level and a tiles request for level 28 must have happened.
            public boolean met() throws Exception { return level() == 28 && AppHarness.log().contains(",28, addon="); }
        });
        // The first key returns to 29, and the second may neither zoom past 29 nor open a page.
        AppHarness.keys(-7, -7);
        assertEquals(29, level());
        assertNull(AppHarness.page());
    }

    /** J1: tiles are asked for again five seconds after a pause, with no other reply to lift it. */
    @Test
    public void j01bTilesAskedForFiveSecondsAfterAPause() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        TileDownloader.pause();
        Thread.sleep(5200);
        // Tile key 1234529 is tile 12345 * 100 + level 29, asked for as "i=12345,29".
        TileDownloader.queueTiles(new Long[] { new Long(1234529) });
        AppHarness.waitFor("tile asked for", new AppHarness.Condition() {
            public boolean met() { return AppHarness.log().contains(", i=12345,29,"); }
        });
    }

    /** J1: a tile slot asked for again, with another tile, before its load keeps its place with the new tile. */
    @Test
    public void j01cSlotAskedForAgainQueuesTheNewTile() throws Exception {
        Long slot = new Long(MapCanvas.instance.tileCache.length), first = new Long(1), second = new Long(2);
        synchronized (ImageQueue.instance) {
            ImageQueue.instance.request(slot, first);
            ImageQueue.instance.request(slot, second);
            java.lang.reflect.Field f = ImageQueue.class.getDeclaredField("queue");
            f.setAccessible(true);
            // Queue entries are {slot, tile}; the slot's entry must now hold the second tile.
            assertSame(second, ((Long[]) ((java.util.Vector<?>) f.get(ImageQueue.instance)).lastElement())[1]);
        }
    }

    /** URLs with Polish letters (page links, search text): each letter goes as its two UTF-8 bytes only. */
    @Test
    public void j01dUrlEscapesPolishLettersAsUtf8() throws Exception {
        java.lang.reflect.Method m = TileDownloader.class.getDeclaredMethod("encodeUrl", String.class);
        m.setAccessible(true);
        // Ł c5 81, ó c3 b3, ź c5 ba, Ę c4 98; the space goes as "+".
        assertEquals("http://a/?q=%c5%81%c3%b3d%c5%ba+%c4%981", m.invoke(null, "http://a/?q=Łódź Ę1"));
    }

    /** J2: each entry of the main menu reaches its page (6 = the plugin: its registration is refused). */
    @Test
    public void j02MainMenuEntriesReachTheirScreens() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        AppHarness.keys(-6);
        AppHarness.waitFor("menu", new AppHarness.Condition() {
            public boolean met() { return AppHarness.page() == MapCanvas.menuWindow; }
        });
        String menu = AppHarness.pageText();
        assertTrue(menu, menu.contains("[hide();searchAddress()]") && menu.contains("[closeApp()]"));
        AppHarness.keys(-7);
        // The first character of each title is the menu key; the rest is the text expected on its
        // page.
        String[] titles = { "2Moje miejsca", "3Początek trasy", "4Moja pozycja", "5Punkty POI", "7Ustawienia",
                "8Pomoc", "9O programie", "6Rejestracja odrzucona" };
        for (String t : titles) {
            AppHarness.keys(-6, t.charAt(0));
            AppHarness.waitFor(t, new AppHarness.Condition() {
                public boolean met() { return AppHarness.page() != null && AppHarness.page() != MapCanvas.menuWindow; }
            });
            assertTrue(t + ": " + AppHarness.pageText(), AppHarness.pageText().contains(t.substring(1)));
            AppHarness.page().hide();
        }
        AppHarness.keys(-6, '1');
        AppHarness.waitFor("address form", new AppHarness.Condition() {
            public boolean met() { return JaldalioMain.display.getCurrent() instanceof AddressSearchForm; }
        });
        // The address form replaced the canvas; the later tests need the canvas current again.
        JaldalioMain.display.setCurrent(MapCanvas.instance);
    }

    /** J3: '*' opens the quick menu; 2 toggles following, 1 starts the route's start chooser. */
    @Test
    public void j03QuickMenu() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        boolean following = Settings.following;
        AppHarness.keys('*');
        AppHarness.waitFor("quick menu", new AppHarness.Condition() {
            public boolean met() { return AppHarness.page() != null; }
        });
        String text = AppHarness.pageText();
        assertTrue(text, text.contains("Menu podręczne") && text.contains("followGPS"));
        AppHarness.keys('2');
        assertEquals(!following, Settings.following);
        Thread.sleep(1500); // following with no receiver searches for one and lists what it found
        // Closes every page the receiver search brought up, however many.
        while (AppHarness.page() != null) {
            AppHarness.page().hide();
            Thread.sleep(500);
        }
        AppHarness.keys('*', '1');
        AppHarness.waitFor("route start chooser", new AppHarness.Condition() {
            public boolean met() throws Exception { return AppHarness.page() != null && AppHarness.pageText().contains("Początek trasy"); }
        });
        AppHarness.page().hide();
    }

    /** J1: the screen turns, then grows taller: each size is laid out, the grid grows, the bottom rows are asked for. */
    @Test
    public void j04ScreenSizeChangesAreLaidOut() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        final MapCanvas c = MapCanvas.instance;
        int x = c.mapPosition.getMapX(), y = c.mapPosition.getMapY();
        ScriptRunner.runScript("mapGoto(637226,486953,20)");
        resize(320, 240);
        resize(240, 1200); // 14 tile rows
        assertEquals(1200, c.height);
        java.lang.reflect.Field shown = Overlay.class.getDeclaredField("visible"); // the menu, rebuilt, stays closed
        shown.setAccessible(true);
        assertFalse(shown.getBoolean(MapCanvas.menuWindow));
        c.repaintNow();
        AppHarness.waitFor("bottom row", new AppHarness.Condition() {
            public boolean met() {
                MapPosition p = c.mapPosition; // the row under the bottom edge, 600 px below the centre
                // Key = (row * levelColumns[20] + column) * 100 + 20. Fraction 30 gives (599 + 30)
                // / 100 = 6 rows below the centre row.
                long key = ((long) (p.getYWhole() + (599 + p.getYFraction()) / 100) * AppSettings.levelColumns[20] + p.getXWhole()) * 100 + 20;
                for (long k : c.tileKeys) {
                    if (k == key) return true;
                }
                return false;
            }
        });
        // Size and position restored for the tests after this one.
        resize(240, 320);
        ScriptRunner.runScript("mapGoto(" + x + "," + y + ",29)");
    }

    /** J20: a batch with the server unreachable before the plugin's start: error page, retry starts it again. */
    @Test
    public void j20NetworkErrorPageRetries() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        String port = System.getProperty("http.proxyPort");
        // Bound and closed at once, the port has nothing listening, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        NavigationFacade.nativeScreens = true; // as before the plugin's start event
        try {
            MapCanvas.buildStatsRequest().send();
            AppHarness.waitFor("error page", new AppHarness.Condition() {
                public boolean met() { return AppHarness.page() != null; }
            });
        } finally {
            // Restored even when the error page never comes.
            System.setProperty("http.proxyPort", port);
        }
        String text = AppHarness.pageText();
        assertTrue(text, text.contains("Błąd połączenia") && text.contains("[hide();activatePlugin(cjg)]"));
        // split gives occurrences + 1; only the difference matters.
        int asked = AppHarness.log().split("r=733795567757355 ").length;
        AppHarness.keys('1');
        AppHarness.waitFor("registration asked again", new AppHarness.Condition() {
            public boolean met() throws Exception { return AppHarness.page() != null && AppHarness.pageText().contains("Rejestracja odrzucona"); }
        });
        assertEquals(asked + 1, AppHarness.log().split("r=733795567757355 ").length);
        AppHarness.page().hide();
        // Reset so the later tests see the plugin as started.
        NavigationFacade.nativeScreens = false;
    }

    /** A failure in one pass of the map loop is reported once, not again on every pass after it. */
    @Test
    public void j30LoopFailureReportedOnce() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        java.lang.reflect.Field log = MapCanvas.class.getDeclaredField("logBuffer");
        log.setAccessible(true);
        // With limit -1 a trailing marker still counts: the length is always occurrences + 1.
        int before = log.get(null).toString().split("section3", -1).length;
        // Throws on its first show only, so exactly one failure has to be reported.
        MapCanvas.pendingOverlays.addElement(new Overlay(null, null, null, null, null, null) {
            boolean failed;
            public void showNow() {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException();
                }
            }
        });
        AppHarness.waitFor("overlay taken", bareMap);
        Thread.sleep(1000);
        assertEquals(before + 1, log.get(null).toString().split("section3", -1).length);
        MapCanvas.showToastId(0, 0);
    }

    /** J19: a request made after the downloader was stopped (as at exit) still gets its reply. */
    @Test
    public void j98RequestAfterStopIsServed() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        // Stopped as at exit, before the request is queued.
        TileDownloader.stop();
        final String[] reply = new String[1];
        TileDownloader.queueFetch(AppSettings.buildRequestUrl("log").toString(), new Action() {
            public void onDataReceived(int status, String url, int tag, byte[] data, String text) { reply[0] = text; }
        }, 0, 2);
        AppHarness.waitFor("reply", new AppHarness.Condition() {
            public boolean met() { return "0".equals(reply[0]); }
        });
    }

    /** J19 + J1: menu 0 saves position and visible tiles; the next start reads both back. */
    @Test
    public void j99ExitSavesAndNextStartRestores() throws Exception {
        AppHarness.waitFor("bare map", bareMap);
        AppHarness.keys(-3, -3);
        int x = MapCanvas.instance.mapPosition.getMapX(), y = MapCanvas.instance.mapPosition.getMapY();
        long tile = MapCanvas.instance.tileKeys[4];
        AppHarness.keys(-6, '0');
        // MIDlet's private flag, set once the app is destroyed.
        final java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        AppHarness.waitFor("exit", new AppHarness.Condition() {
            public boolean met() throws Exception { return destroyed.getBoolean(JaldalioMain.singleton); }
        });
        assertFalse(Settings.running);
        RecordCache prefs = new RecordCache(Settings.prefsStoreName);
        prefs.load();
        // Saved as "x|y|level".
        assertEquals(x + "|" + y + "|29", prefs.get(Settings.positionKey));
        assertEquals("DYNAMIC", prefs.get("JaldalioMiniMapKey")); // the settings, written at exit
        prefs.close();
        RecordCache tiles = new RecordCache("tiles");
        tiles.load();
        assertNotNull(tiles.getBytes(String.valueOf(tile)));
        tiles.close();
        // the next start: tiles from RMS into the image cache, the map where it was left
        ImageLoader.instance = new ImageLoader();
        JaldalioMain.singleton.startApp();
        assertTrue(ImageLoader.contains(new Long(tile)));
        assertEquals(x, MapCanvas.instance.mapPosition.getMapX());
        assertEquals(y, MapCanvas.instance.mapPosition.getMapY());
    }
}
