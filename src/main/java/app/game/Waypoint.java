package app.game;

/**
 * A point the opponents steer for, in map pixels. After it, an opponent goes on to one of
 * choiceCount waypoints listed in choiceTable from firstChoice; with none it goes back to
 * waypoint 0 of the next map period.
 */
public final class Waypoint {

    /**
     * Static: every TileMap.load replaces it; firstChoice indexes it.
     */
    public static short[] choiceTable;

    public int x;
    public int y;
    public int choiceCount;
    public int firstChoice;
}
