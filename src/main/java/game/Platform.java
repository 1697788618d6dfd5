package game;

/**
 * A platform point of the level, in world pixels. It moves back and forth along a short path, and
 * a word found on it is attached and follows it.
 */
public final class Platform {
    /** Ticks, a pixel each, of one way along the path. */
    private static final int PATH = 24;
    public int x;
    public int y;
    private int ticks;

    public Platform(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** One tick of play: a pixel along the path. */
    public void move() {
        // Ticks 0-23 move right and 24-47 move left, so the platform goes 24 pixels right and is
        // back where it began every 48 ticks.
        this.x += this.ticks++ % (2 * PATH) < PATH ? 1 : -1;
    }
}
