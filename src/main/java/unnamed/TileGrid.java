package unnamed;

/**
 * A SelectOption that also holds a 2D int array in points.
 */
public final class TileGrid extends SelectOption {

    public int[][] points;

    public TileGrid(String value, String name) {
        super(value, name);
    }
}
