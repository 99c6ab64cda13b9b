package unnamed;

/**
 * A SelectOption that also holds a 2D int array in cells.
 */
public final class TileGrid extends SelectOption {

    public int[][] cells;

    public TileGrid(String value, String name) {
        super(value, name);
    }
}
