package jaldalio.core;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import unnamed.RouteNavigator;
import unnamed.StopRecord;

public class MapCanvasTest {
    /**
     * A GPS fix is projected to the map grid (EPSG:2180 metres, x = easting, y = northing) and stored
     * in the live GPS point, list 3 slot 2. Reference: Krueger series TM (central meridian 19,
     * k = 0.9993, FE 500000, FN -5300000, GRS80 n-series) computed independently of the app.
     */
    @Test
    public void gpsFixIsProjectedToPuwg1992() throws Exception {
        // The canvas itself needs a running emulator; the projection needs none of its fields.
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field f = unsafe.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        MapCanvas canvas = (MapCanvas) unsafe.getMethod("allocateInstance", Class.class).invoke(f.get(null), MapCanvas.class);
        MapCanvas.navigator = new RouteNavigator(canvas);

        double[][] fixes = { // lat, lon, expected x, expected y
                {52.2297, 21.0122, 637382.20, 486757.21}, // Warsaw centre
                {54.0, 14.5, 205209.31, 691099.57},
                {49.3, 23.9, 856069.11, 170723.56}};
        for (int i = 0; i < fixes.length; i++) {
            StopRecord gps = new StopRecord("-3", null);
            ItemRegistry.menuLists[3] = new Vector();
            ItemRegistry.menuLists[3].setSize(3);
            ItemRegistry.menuLists[3].setElementAt(gps, 2);
            try {
                canvas.onLocation(fixes[i][0], fixes[i][1], 100f, 0f, 0f, new Date(), 7);
            } catch (RuntimeException e) {
                // the repaint after the update needs the real canvas
            }
            // the app truncates to whole metres
            assertEquals(fixes[i][2], gps.x, 1.0);
            assertEquals(fixes[i][3], gps.y, 1.0);
        }
    }
}
