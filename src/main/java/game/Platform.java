package game;

/**
 * A platform point of the level, in world pixels. A word found on it is attached and follows it.
 */
public final class Platform {
    public int x;
    public int y;

    public Platform(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
