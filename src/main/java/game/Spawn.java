package game;

/**
 * One spawn record of a level file: what to create (a Sprite type) and where (its base point). For
 * words, index is the 1-based word id; for doors, the flat level the door leads to; for hints, the
 * hint text. Variant 1 picks a word's other look.
 */
public final class Spawn {
    public int type;
    public int x;
    public int y;
    public int index;
    public int variant;

    /**
     * Level.load gives type, index and variant from single bytes and x, y from shorts. placeWords
     * sets a word's index to its id plus 1.
     */
    public Spawn(int type, int x, int y, int index, int variant) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.index = index;
        this.variant = variant;
    }
}
