package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/** The findRoute part of a r=0 batch, as MapCanvas hands it to navigator.setRouteData. */
public class RouteNavigatorTest {

    /**
     * ¦ separates fields and ¤ separates records.
     */
    private static final String F = "\u00a6", R = "\u00a4";

    // header: i0 ¦ version ¦ i2 ¦ i3 ¦ polyline ¦ int list ¦ manoeuvre count (type 20 included)
    // polyline: (500000,400000) (500100,400000) (500100,400300) as zig-zag deltas
    private static final String ROUTE = "0" + F + "7" + F + "0" + F + "0" + F + "_qo]_glWgE??wQ" + F + "0" + F + "3" + R
            // x ¦ y ¦ type ¦ metres since previous ¦ street ¦ next street ¦ exit ¦ destination ¦ minutes
            + "500100" + F + "400000" + F + "5" + F + "100" + F + "Marsza\u0142kowska" + F + "Z\u0142ota" + F + F + "Centrum" + F + "1" + R
            + "500100" + F + "400100" + F + "20" + F + "0" + F + F + F + F + F + "2" + R
            + "500100" + F + "400300" + F + "-4" + F + "300" + F + "Z\u0142ota" + F + F + F + F + "3";

    private static int[] types(Vector manoeuvres) {
        int[] t = new int[manoeuvres.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = ((Maneuver) manoeuvres.elementAt(i)).getManeuver();
        }
        return t;
    }

    @Test
    public void routeReplyGivesManoeuvresPointsAndLength() {
        RouteNavigator nav = new RouteNavigator();
        nav.setRouteData(ROUTE);

        assertEquals(7, nav.getVersion());
        // getRoutePoints holds the x values in [0] and the y values in [1].
        assertArrayEquals(new int[] { 500000, 500100, 500100 }, nav.getRoutePoints()[0]);
        assertArrayEquals(new int[] { 400000, 400000, 400300 }, nav.getRoutePoints()[1]);
        // type 20 is dropped; a start (-1) and an end (-5) are added at the first and last point
        Vector m = nav.getManeuvers();
        assertArrayEquals(new int[] { -1, 5, -4, -5 }, types(m));
        Maneuver start = (Maneuver) m.elementAt(0), turn = (Maneuver) m.elementAt(1), end = (Maneuver) m.elementAt(3);
        assertEquals(500000, start.x);
        assertEquals(400000, start.y);
        assertEquals("Marsza\u0142kowska", start.getStreetName());
        assertEquals("skr\u0119\u0107 w prawo", turn.getText());
        assertEquals("Centrum", turn.getDestinationName());
        assertEquals(1, turn.getPointIndex()); // the route point the manoeuvre sits on
        assertEquals(3, end.getMinutesFromStart()); // route time in minutes, shown as the total
        assertEquals(400, nav.getRouteLength()); // 0 + 100 + 300 + 0, as the route list sums it

        nav.setRouteData(ROUTE); // a second route replaces the first
        assertArrayEquals(new int[] { -1, 5, -4, -5 }, types(nav.getManeuvers()));
    }

    @Test
    public void wrongManoeuvreCountOrErrorReplyLoadsNoRoute() {
        RouteNavigator nav = new RouteNavigator();
        // With a count of 4 against 3 records, the records are still read, but no start or end is
        // added.
        nav.setRouteData(ROUTE.replaceFirst(F + "3" + R, F + "4" + R));
        assertArrayEquals(new int[] { 5, -4 }, types(nav.getManeuvers())); // rejected: no start/end added

        nav = new RouteNavigator();
        // An error reply leaves no manoeuvres and null route points.
        nav.setRouteData("![Error: no route found");
        assertEquals(0, nav.getManeuvers().size());
        assertNull(nav.getRoutePoints());
    }

    /** Headings (degrees from the x axis) and distances that the matching takes from route legs. */
    @Test
    public void horizontalAndVerticalLegs() {
        assertEquals(0, Geometry.angleBetween(0, 0, 100, 0));
        assertEquals(90, Geometry.angleBetween(0, 0, 0, 100));
        // Point (30,50) lies 30 from the vertical line x = 0, and the comparison is exact.
        assertEquals(30.0, Geometry.distanceToLine(30, 50, 0, 0, 0, 100), 0.0);
    }

    /** Without full logging a turn writes the start and the last point of the straight run, then the fix. */
    @Test
    public void turnWritesTheBufferedTrackPoints() {
        RouteNavigator nav = new RouteNavigator();
        // The third log field is the fix time in seconds: Date(4000) gives 4.
        nav.updatePosition(1000, 1000, 0, new Date(0), 0);
        nav.updatePosition(1100, 1000, 0, new Date(2000), 0);
        nav.updatePosition(1200, 1000, 0, new Date(4000), 0); // on the line: replaces the second point
        nav.updatePosition(1200, 1300, 0, new Date(6000), 0); // 300 off the line
        // sampleLog is read by reflection, so renaming the field breaks this test.
        String log = GpsReceiverTest.get(nav, "sampleLog").toString();
        assertTrue(log, log.matches("1000 1000 0 \\d+,1200 1000 4 \\d+,1200 1300 6 \\d+"));
    }
}
