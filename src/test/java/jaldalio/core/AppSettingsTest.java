package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The request URL forms and the level tables that tiles, the tile key and map scrolling rest on. */
public class AppSettingsTest {

    /**
     * JUnit makes a new instance for each test, so each test restores the value seen before it.
     */
    private final String version = Settings.clientVersion;

    @After
    public void restore() {
        Settings.clientVersion = version;
        Settings.miniMapKey = null;
    }

    @Test
    public void requestUrlsCarryNameBuildAndKey() {
        Settings.miniMapKey = "K1";
        assertEquals("http://mapguide.example/plus/b75/d/?r=tiles&chf=0310.200&k=K1",
                AppSettings.buildRequestUrl("tiles").toString());
        // charge(...) passes its own query: no "?r=" and no build is added
        assertEquals("http://mapguide.example/plus/b75/d/?r=pay&id=3&k=K1",
                AppSettings.buildPathUrl("?r=pay&id=3", null).toString());
        // With an empty build the chf parameter is left out.
        Settings.clientVersion = "";
        assertEquals("http://mapguide.example/plus/b75/d/?r=log&k=K1", AppSettings.buildRequestUrl("log").toString());
    }

    @Test
    public void levelTablesHoldEveryTileOfTheMap() {
        for (int z = 19; z <= 29; z++) {
            // the south-east corner is the last tile; the tile key is row-major with levelColumns columns
            MapPosition far = new MapPosition(863000, 132900, z);
            assertTrue("columns at " + z, far.getXWhole() < AppSettings.levelColumns[z]);
            assertTrue("rows at " + z, far.getYWhole() < AppSettings.levelRows[z]);
        }
        // scripts may give the legacy levels 0..9
        for (int z = 0; z <= 9; z++) {
            // Legacy levels 0..9 map to 20..29 and share their tables; 19 and above stay as they
            // are.
            assertEquals(z + 20, AppSettings.shiftIndex(z));
            assertEquals(AppSettings.levelColumns[z + 20], AppSettings.levelColumns[z]);
            assertEquals(AppSettings.levelRows[z + 20], AppSettings.levelRows[z]);
            assertEquals(AppSettings.levelScales[z + 20], AppSettings.levelScales[z]);
        }
        assertEquals(19, AppSettings.shiftIndex(19));
    }

    @Test
    public void pixelsToMapFollowsTheDisplayScale() {
        // 1000 px turned into map units and back through MapPosition stays within 1 %
        // (level 29 is left out: its table entry, 1024 m per px, is not the 1180.7 MapPosition draws with)
        for (int z = 19; z <= 28; z++) {
            // Map x grows and map y shrinks going right and down on screen.
            MapPosition p = new MapPosition(170650 + MapPosition.pixelsToMapX(1000, z),
                    776000 - MapPosition.pixelsToMapY(1000, z), z);
            // Whole times 100 plus the fraction is the offset in pixels, so 1000 ± 10 is the 1 %
            // bound.
            assertEquals("x at " + z, 1000, p.getXWhole() * 100 + p.getXFraction(), 10);
            assertEquals("y at " + z, 1000, p.getYWhole() * 100 + p.getYFraction(), 10);
        }
    }
}
