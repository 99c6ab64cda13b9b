/*
 * Holds a map position and zoom level and keeps derived display coordinates in step: every setter
 * stores its values and calls recalculate, which offsets the position from fixed origins, divides
 * by a per-level scale factor and splits the result into whole units and hundredths. Each scale
 * table has 30 entries indexed by zoom level, so levels outside 0 to 29 throw. setPositionZoom
 * also passes the level to MapCanvas.instance, while setZoom and the constructor do not. The
 * static helpers convert a pixel distance to map units using AppSettings.levelScales.
 */
package jaldalio.core;

import unnamed.Decimal;

/** 
 * This class manages the bare-bones information about a map location: the
 * location (in map coordinates) and the current display zoom level.
 */
public final class MapPosition {
    
    // State
    private int mapX;
    private int mapY;
    private int zoomLevel;
    
    // Display coordinates, split into whole and hundredth parts.
    private int xWhole;
    private int yWhole;
    private int xFraction;
    private int yFraction;
    
    /**
     * Divisors per zoom level for the x offset; levels 10 to 18 divide by 1, level 19 uses a
     * factor close to 1, and levels 20 to 29 repeat the factors of levels 0 to 9.
     */
    private static Decimal[] xScales = {
        (new Decimal(2001630)).divide(1000000),
        (new Decimal(4004800)).divide(1000000),
        (new Decimal(8009600)).divide(1000000),
        (new Decimal(16019200)).divide(1000000),
        (new Decimal(32038400)).divide(1000000),
        (new Decimal(64076800)).divide(1000000),
        (new Decimal(128153600)).divide(1000000),
        (new Decimal(256307200)).divide(1000000),
        (new Decimal(512614400)).divide(1000000),
        (new Decimal(118073190)).divide(100000),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        (new Decimal(999988)).divide(1000000),
        (new Decimal(2001630)).divide(1000000),
        (new Decimal(4004800)).divide(1000000),
        (new Decimal(8009600)).divide(1000000),
        (new Decimal(16019200)).divide(1000000),
        (new Decimal(32038400)).divide(1000000),
        (new Decimal(64076800)).divide(1000000),
        (new Decimal(128153600)).divide(1000000),
        (new Decimal(256307200)).divide(1000000),
        (new Decimal(512614400)).divide(1000000),
        (new Decimal(118073190)).divide(100000),
    };
    
    /**
     * Same layout as xScales, with slightly different factors for y.
     */
    private static Decimal[] yScales = {
        (new Decimal(2001650)).divide(1000000),
        (new Decimal(4004950)).divide(1000000),
        (new Decimal(8009900)).divide(1000000),
        (new Decimal(16019800)).divide(1000000),
        (new Decimal(32039600)).divide(1000000),
        (new Decimal(64079200)).divide(1000000),
        (new Decimal(128158400)).divide(1000000),
        (new Decimal(256316800)).divide(1000000),
        (new Decimal(512633600)).divide(1000000),
        (new Decimal(118025950)).divide(100000),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        new Decimal(1),
        (new Decimal(1000003)).divide(1000000),
        (new Decimal(2001650)).divide(1000000),
        (new Decimal(4004950)).divide(1000000),
        (new Decimal(8009900)).divide(1000000),
        (new Decimal(16019800)).divide(1000000),
        (new Decimal(32039600)).divide(1000000),
        (new Decimal(64079200)).divide(1000000),
        (new Decimal(128158400)).divide(1000000),
        (new Decimal(256316800)).divide(1000000),
        (new Decimal(512633600)).divide(1000000),
        (new Decimal(118025950)).divide(100000),
    };
    
    public MapPosition(int mapX, int mapY, int zoomLevel) {
        this.mapX = mapX;
        this.mapY = mapY;
        this.zoomLevel = zoomLevel;
        recalculate();
    }
    
    public final void setPositionZoom(int mapX, int mapY, int zoomLevel) {
        this.mapX = mapX;
        this.mapY = mapY;
        this.zoomLevel = zoomLevel;
        MapCanvas.instance.setLevel(zoomLevel);
        recalculate();
    }
    
    public final void setPosition(int mapX, int mapY) {
        this.mapX = mapX;
        this.mapY = mapY;
        recalculate();
    }
    
    /**
     * Clamps x to 170650..863000 and y to 132900..776000; the other setters store values without
     * clamping. Example: mapX 170700 moved by -100 gives 170600, which is clamped to 170650.
     */
    public final void moveBy(int xDelta, int yDelta) {
        mapX += xDelta;
        mapY += yDelta;
        
        mapX = Math.min(Math.max(mapX, 170650), 863000);
        mapY = Math.max(Math.min(mapY, 776000), 132900);
        
        recalculate();
    }
    
    public final void setZoom(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        recalculate();
    }
    
    // Recalculate the display coordinates for the current position and
    // zoom level.
    private void recalculate() {
        // x is measured from 170650 rightwards and y from 776000 downwards, so both offsets are
        // non-negative for positions inside the moveBy bounds; for a negative offset Java's
        // remainder keeps the sign and the fraction comes out negative too.
        Decimal d = (new Decimal(mapX - 170650)).divide(xScales[zoomLevel]);
        long x = d.toLong();
        
        d = (new Decimal(776000 - mapY)).divide(yScales[zoomLevel]);
        long y = d.toLong();
        
        // Splits hundredths: a quotient of 350 gives xWhole 3 and xFraction 50.
        xWhole = (int)(x / 100);
        xFraction = (int)(x % 100);
        yWhole = (int)(y / 100);
        yFraction = (int)(y % 100);
    }
    
    public final int getMapX() {
        return mapX;
    }
    
    public final int getMapY() {
        return mapY;
    }
    
    public final int getXFraction() {
        return xFraction;
    }
    
    public final int getYFraction() {
        return yFraction;
    }
    
    public final int getXWhole() {
        return xWhole;
    }
    
    public final int getYWhole() {
        return yWhole;
    }
    
    // Useful static methods for working with positioning.---------------------

    public static int pixelsToMapX(int value, int level) {
        // Integer arithmetic, scaling first and then dividing by 100 with truncation. Example: 45
        // pixels at a level scale of 250 gives 11250 / 100 = 112.
        value *= AppSettings.levelScales[level];
        value /= 100;
        return value;
    }

    /**
     * Same as pixelsToMapX.
     */
    public static int pixelsToMapY(int value, int level) {
        value *= AppSettings.levelScales[level];
        value /= 100;
        return value;
    }
}
