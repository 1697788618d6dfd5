package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame sequence drawn from an image strip. One id space serves everything: an animation id is
 * the id of its starting sequence, and setSequence switches to any other id.
 *
 * /anim.bin: byte count, then per sequence id 0..count-1: byte image, byte frame width, byte frame
 * height, byte loop (1 = loops, 0 = stops on its last frame), byte n, then n bytes, the strip cell
 * of each frame. Image i is /s{i}.png, a horizontal strip of cells of the frame width, loaded when
 * first needed. Ids: 0 menu logo, 1-10 collection pictures, 18-21 the toggle (19 off, 20 off to on,
 * 21 on, 18 on to off), 11-17 unused. Sprite.loadAnimations calls load, and
 * Sprite.createAnimation(id, start) makes new Animation(id, start).
 */
public final class Animation {
    /** The sequence table, one row per id: image, width, height, loop, n, cells. */
    public static byte[][] shared;
    private static Image[] images;
    public int frame;
    private int sequence;
    private Image image;

    public Animation(int sequence, int frame) {
        this.sequence = sequence;
        this.frame = frame;
        // The strip is loaded at once, not at the first draw.
        this.image = strip(sequence);
    }

    /** Reads /anim.bin into shared. */
    public static void load() {
        try {
            DataInputStream in = new DataInputStream(ApeEscape.openResource("/anim.bin"));
            // Up to 255 sequences.
            byte[][] table = new byte[in.readUnsignedByte()][];
            int imageCount = 0;
            for (int i = 0; i < table.length; i++) {
                byte[] head = new byte[5];
                in.readFully(head);
                // Five header bytes and then n cells, so row[5 + frame] is the cell of frame.
                table[i] = new byte[5 + head[4]];
                System.arraycopy(head, 0, table[i], 0, 5);
                in.readFully(table[i], 5, head[4]);
                // The strip cache is sized by the highest image number plus one.
                imageCount = Math.max(imageCount, head[0] + 1);
            }
            in.close();
            images = new Image[imageCount];
            // On a read error shared and images stay as they were.
            shared = table;
        } catch (Exception ex) {
        }
    }

    /** Lets go of every cached strip; the next animation or draw that needs one loads it again. */
    public static void clearCache() {
        // Animations that hold a strip keep drawing it; only later lookups load it again.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /** Frees the image of sequence id; the next animation that needs it loads it again. */
    public static void unload(int id) {
        // Every sequence on the same strip loses it, while animations still holding it keep it
        // until dispose.
        images[shared[id][0]] = null;
    }

    private static Image strip(int sequence) {
        int index = shared[sequence][0];
        if (images[index] == null) {
            images[index] = BaseCanvas.loadImage("/s" + index + ".png");
        }
        return images[index];
    }

    /** Advances one frame; a sequence that does not loop stays on its last frame. */
    public void nextFrame() {
        // At the last frame only a loop byte of 1 restarts; any other value holds the frame.
        if (this.frame < shared[this.sequence][4] - 1) {
            this.frame++;
        } else if (shared[this.sequence][3] == 1) {
            this.frame = 0;
        }
    }

    /** Draws the current frame with its top-left corner at x, y. */
    public void draw(Graphics g, int x, int y) {
        if (this.image == null) {
            // A strip let go by dispose, or not loaded, is looked up again on each draw while it
            // is null.
            this.image = strip(this.sequence);
        }
        if (this.image != null) {
            byte[] row = shared[this.sequence];
            int width = row[1] & 0xFF;
            // Example: cell 3 of a 24 pixel wide frame is cut from x 72.
            g.drawRegion(this.image, row[5 + this.frame] * width, 0, width, row[2] & 0xFF, 0 /* no transform */, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Lets go of the strip, so that unload can free it; drawing again loads it back. */
    public void dispose() {
        this.image = null;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
        this.frame = 0;
        this.image = strip(sequence);
    }

    public int sequenceLength(int sequence) {
        return shared[sequence][4];
    }
}
