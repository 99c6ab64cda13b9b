package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Maneuver;
import unnamed.StopRecord;

/**
 * The route jobs behind the registration check (J7 plan a route, J8 the route window, its
 * description, keys 4/6, reverse and remove, J10 the GPS position moving along a planned route),
 * in the running app with the server stand-in's street graph answering findRoute and revGeo.
 */
public class RouteJobsTest {

    /** Two points on the stand-in's streets in Warszawa (EPSG:2180 metres). */
    static final String A = "636500,486300", B = "637500,488500";

    @BeforeClass
    public static void startBehindTheCheck() throws Exception {
        // The app starts past the registration check. Pages are closed only after the charge
        // status request is logged, so the pages opened at start are already up when they are
        // closed.
        AppHarness.startBehindRegistration();
        AppHarness.waitFor("charge status", new AppHarness.Condition() {
            public boolean met() { return AppHarness.log().contains("r=chargeStatus"); }
        });
        closePages();
    }

    @Before
    public void bareMap() throws Exception {
        // Every test begins on the bare map, because waitPage reads whatever page is current.
        closePages();
    }

    @Test
    public void planRouteFromFavouriteToFoundAddress() throws Exception {
        ScriptRunner.runScript("addToFavourites(f1,Dom," + A + ")");
        closePages();
        // Each step of the script waits for its own page, so the test answers them in this order:
        // favourites, then address search, then results.
        ScriptRunner.runScript("choosePointFromFavourites();setPointAsRouteStart();searchAddress();setPointAsRouteEnd();findRoute()");
        assertTrue(waitPage("Moje miejsca").contains("Dom"));
        AppHarness.keys(-2, -5); // below "+ Dodaj nowe": the favourite; the address search form comes next
        AppHarness.waitFor("address form", new AppHarness.Condition() {
            public boolean met() { return JaldalioMain.display.getCurrent() instanceof AddressSearchForm; }
        });
        AddressSearchForm form = (AddressSearchForm) JaldalioMain.display.getCurrent();
        ((TextField) field(form, "cityField")).setString("Warszawa");
        ((TextField) field(form, "streetField")).setString("Marszałkowska");
        // field(null, ...) reads a static field, and field() only ever looks on AddressSearchForm.
        form.commandAction((Command) field(null, "searchCommand"), form);
        assertTrue(waitPage("Wyniki").contains("mapAddObject"));
        AppHarness.keys(-5); // the first result is the end
        String summary = waitPage("Moja trasa");
        // The points begin with A, the favourite chosen as start, and the trailing comma is
        // followed by the found end.
        assertTrue(AppHarness.log().contains("c0~r=findRoute, c0~dir=-1, c0~type=4, c0~points=" + A + ","));
        assertTrue(summary, summary.contains("km") && summary.contains("Warszawa"));
        assertTrue(((StopRecord) ItemRegistry.menuLists[5].elementAt(0)).text.indexOf("Ustalanie") < 0); // revGeo name
        assertRouteLine();
        assertEquals(-1, ((Maneuver) MapCanvas.navigator.getManeuvers().elementAt(0)).getManeuver());
        AppHarness.keys(-5);
    }

    @Test
    public void mapSelectorPointIsTheRouteStart() throws Exception {
        ScriptRunner.runScript("showRouteStartChooser();setPointAsRouteEnd(" + B + ");findRoute()");
        waitPage("Początek trasy");
        AppHarness.keys('1'); // "Wskaż na mapie": the crosshair chooser over the map
        AppHarness.waitFor("chooser", new AppHarness.Condition() {
            public boolean met() { return AppHarness.page() instanceof unnamed.ChoiceScreen; }
        });
        AppHarness.keys(-3, -2); // pan the map under the crosshair
        Thread.sleep(300);
        // The position is read after the pan has settled, and it is the point that OK hands over
        // as the route start.
        int x = MapCanvas.instance.mapPosition.getMapX(), y = MapCanvas.instance.mapPosition.getMapY();
        AppHarness.keys(-6); // OK
        waitPage("Moja trasa");
        assertTrue(AppHarness.log().contains("c0~points=" + x + "," + y + "," + B));
        assertRouteLine();
    }

    @Test
    public void gsmPositionIsTheRouteStart() throws Exception {
        ScriptRunner.runScript("showRouteStartChooser();setPointAsRouteEnd(" + B + ");findRoute()");
        waitPage("Początek trasy");
        AppHarness.keys('3'); // "Pozycja GSM": the route starts where the network locates the phone
        waitPage("Moja trasa");
        StopRecord gsm = (StopRecord) ItemRegistry.menuLists[3].elementAt(1);
        // A positive x shows the network lookup (whereAmI) placed the GSM point before the route
        // was asked for.
        assertTrue(gsm.x > 0 && AppHarness.log().contains("r=whereAmI"));
        assertTrue(AppHarness.log().contains("c0~points=" + gsm.x + "," + gsm.y + "," + B));
    }

    @Test
    public void routeWindowDescriptionKeysReverseAndRemove() throws Exception {
        planAtoB();
        AppHarness.keys(-5, '6'); // close the summary, then the next manoeuvre
        // Pressing '6' moves the marker from the start to manoeuvre 1, the second one, and it
        // carries that manoeuvre's text.
        StopRecord marker = (StopRecord) ItemRegistry.menuLists[4].elementAt(0);
        Maneuver second = (Maneuver) MapCanvas.navigator.getManeuvers().elementAt(1);
        assertEquals(second.x, marker.x);
        assertEquals(second.getText(), marker.text);
        AppHarness.keys('4'); // back to the start: the summary again
        waitPage("Moja trasa");
        AppHarness.keys(-5, '*', '1'); // quick menu: "Opis trasy"
        String description = waitPage("Trasa - ");
        // The description is counted by its " w trasie" pieces: 5 occurrences split into 6 parts,
        // which gives 5 rows.
        int rows = description.split(" w trasie").length - 1; // one row a manoeuvre
        // One manoeuvre may have no row, but a real route has more than two rows.
        assertTrue(description, rows >= MapCanvas.navigator.getManeuvers().size() - 1 && rows > 2);
        AppHarness.keys(-7, -6, '3'); // main menu "Trasa": the route window (template 19)
        assertTrue(waitPage("Od:").contains("[hide();reverseRoute()]"));
        // Key '2' on the route window is the reverse link; a new manoeuvre list then shows that
        // the reversed route arrived.
        waitRouteLoaded(null, '2');
        assertTrue(AppHarness.log().contains("c0~points=" + B + "," + A));
        AppHarness.keys(-6, '3');
        waitPage("Od:");
        AppHarness.keys('4'); // "Usuń trasę"
        AppHarness.waitFor("route removed", new AppHarness.Condition() {
            public boolean met() { return Settings.currentLayer == null; }
        });
        AppHarness.keys(-7, -1, -5); // zoom out, pan, zoom in: the line is rebuilt from what is left
        Thread.sleep(500);
        // Either no route layer or a layer without points counts as no line.
        assertNull(ItemRegistry.routeLayers[0] == null ? null : ItemRegistry.routeLayers[0].points);
        assertEquals(0, ItemRegistry.menuLists[4].size());
        // Stepping with no route left must not bring back any manoeuvres.
        AppHarness.keys('6', '4'); // nothing left to step through
        assertEquals(0, MapCanvas.navigator.getManeuvers().size());
    }

    @Test
    public void gpsPositionMovesAlongThePlannedRoute() throws Exception {
        planAtoB();
        AppHarness.keys(-5);
        assertTrue(Settings.following); // turned on with the route
        StopRecord gps = (StopRecord) ItemRegistry.menuLists[3].elementAt(2);
        long t = System.currentTimeMillis();
        int lastX = 0, lastY = 0;
        // Worked points: for i = 0..4 the longitude steps 0.0005 east; for i = 5, 6 it stays at
        // 21.002 and the latitude rises to 52.2295, then 52.2300.
        for (int i = 0; i < 7; i++) { // east, then a turn north, 2 s apart, as GpsReceiver calls it
            MapCanvas.instance.onLocation(52.2290 + (i < 5 ? 0 : (i - 4) * 0.0005), 21.0000 + Math.min(i, 4) * 0.0005, 100f, 30f, 90f, new Date(t + i * 2000L), 7);
            // Each fix must move the marker east, then north. lastX starts at 0, so the first fix
            // must also give a positive x.
            assertTrue(i < 5 ? gps.x > lastX : gps.y > lastY);
            lastX = gps.x;
            lastY = gps.y;
        }
        AppHarness.waitFor("map follows", new AppHarness.Condition() {
            public boolean met() {
                StopRecord g = (StopRecord) ItemRegistry.menuLists[3].elementAt(2);
                // Following keeps the map centre within 2000 map units (metres in EPSG:2180) of
                // the GPS marker.
                return Math.abs(MapCanvas.instance.mapPosition.getMapX() - g.x) < 2000;
            }
        });
        assertRouteLine();
        String log = MapCanvas.navigator.takeRecordedLog(true); // the track the saveLog upload sends
        assertTrue(log, log != null && log.startsWith("&ts="));
    }

    static void planAtoB() throws Exception {
        waitRouteLoaded("setPointAsRouteStart(" + A + ");setPointAsRouteEnd(" + B + ");findRoute()");
        waitPage("Moja trasa"); // the start was just set: the summary shows
    }

    /** Runs the script (or presses the keys) that asks for a route and waits until the new one is loaded. */
    static void waitRouteLoaded(String script, int... keys) throws Exception {
        // The comparison is by reference: only a new manoeuvre Vector counts as a new route, plus
        // more than two manoeuvres and a route marker.
        final java.util.Vector<?> before = MapCanvas.navigator.getManeuvers();
        if (script != null) ScriptRunner.runScript(script);
        AppHarness.keys(keys);
        AppHarness.waitFor("route", new AppHarness.Condition() {
            public boolean met() { return MapCanvas.navigator.getManeuvers() != before && MapCanvas.navigator.getManeuvers().size() > 2
                    && ItemRegistry.menuLists[4].size() > 0; }
        });
    }

    static void assertRouteLine() throws Exception {
        AppHarness.waitFor("route line", new AppHarness.Condition() {
            public boolean met() { return ItemRegistry.routeLayers[0] != null && ItemRegistry.routeLayers[0].points != null; }
        });
        assertNotNull(MapCanvas.navigator.getRoutePoints());
    }

    static String waitPage(final String text) throws Exception {
        // The one-slot array lets the condition hand back the text of the page that matched.
        final String[] seen = new String[1];
        AppHarness.waitFor("page with " + text, new AppHarness.Condition() {
            public boolean met() throws Exception {
                return (seen[0] = AppHarness.pageText()).contains(text);
            }
        });
        return seen[0];
    }

    static void closePages() throws Exception {
        // This returns only after 10 checks in a row, about 1 s, with no page. Any page that
        // appears is hidden and resets the count.
        for (int quiet = 0; quiet < 10; ) {
            if (AppHarness.page() == null) {
                quiet++;
                Thread.sleep(100);
            } else {
                MapCanvas.hideOverlay();
                quiet = 0;
            }
        }
    }

    static Object field(Object o, String name) throws Exception {
        // Fields are always looked up on AddressSearchForm. Pass null as the object for a static
        // field.
        Field f = AddressSearchForm.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
