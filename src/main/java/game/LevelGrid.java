package game;

/**
 * The height grid of the level being played, filled by Level.build: one floor tier per 16-pixel
 * cell, -1 for a pit. Outside the map counts as a wall. A tier is 18 pixels high.
 */
public final class LevelGrid {
    public static final int CELL = 16;
    public static final int WALL = 100;
    public static Platform[] platforms = new Platform[0];
    public static int cols;
    public static int rows;
    public static byte[] tiers;

    private LevelGrid() {
    }

    /** Floor tier of the cell holding world point x, y: -1 pit, WALL outside the map. */
    public static int floorTier(int x, int y) {
        // The negative checks are needed because integer division rounds toward zero: x = -5 would
        // give column 0 and read the map's first column.
        if (tiers == null || x < 0 || y < 0 || x / CELL >= cols || y / CELL >= rows) {
            return WALL;
        }
        // Row-major, the same layout as the level file.
        return tiers[y / CELL * cols + x / CELL];
    }
}
