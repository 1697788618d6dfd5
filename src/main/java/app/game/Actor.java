package app.game;

/**
 * A racer: the hero or an opponent. Its position is kept in 24.8 fixed point, its state is the
 * animation played, and frame picks its look: it draws sequence imageId + frame, or imageId when
 * that sequence does not exist.
 */
public final class Actor extends Sprite {

    public int imageId;
    public int frame;
    public int fixedX;
    public int fixedY;
    public int posX;
    public int posY;
    public int state;

    public Actor(int sequence, boolean loop, int x, int y) {
        super(sequence);
        Sprite.lock(sequence);
        imageId = sequence;
        looping = loop;
        // Position is 24.8 fixed point: x 10 is stored as 2560, so one unit of fixedX is 1/256
        // pixel.
        fixedX = x << 8;
        fixedY = y << 8;
        update();
    }

    /** Takes the pixel position from the fixed point one. */
    public void update() {
        // The shift rounds toward minus infinity, so fixedX -1 gives posX -1, not 0.
        posX = fixedX >> 8;
        posY = fixedY >> 8;
    }

    public void setState(int state) {
        this.state = state;
        animation = state;
        position = 0;
    }

    public int currentFrame() {
        return position;
    }

    /**
     * One game tick: steps the animation. When the state's last frame has been shown, the level
     * hears of it through onSpriteEvent, and a looping actor starts the state again.
     */
    public void paint() {
        // With no frames, or a state past the last animation, count is 0 and every tick reports
        // the end of the state.
        int count = frames == null || state >= frames.length ? 0 : frames[state].length;
        if (++position >= count) {
            // A non-looping actor holds its last frame; the max keeps 0 when there are no frames.
            position = looping ? 0 : Math.max(count - 1, 0);
            if (Level.instance != null) {
                Level.instance.onSpriteEvent(this, state);
            }
        }
    }

    /** Draws the actor at its position moved by dx, dy. */
    public void paintAt(int dx, int dy) {
        int s = imageId + frame;
        // Falls back to cache[imageId] when imageId + frame is out of range or not loaded.
        Sprite look = s >= 0 && s < cache.length && cache[s] != null ? cache[s] : cache[imageId];
        drawFrame(look.frames, state, position, posX + dx, posY + dy);
    }
}
