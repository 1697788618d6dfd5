package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture. The sequences of /b/spr sit in cache; a Sprite made from one shares its
 * frames and keeps its own animation and frame position. Image data is decoded while some
 * sequence that uses it is locked, or when drawn, and flush drops the rest.
 */
public class Sprite {

    public static Sprite[] cache;
    private static byte[][] imageData;
    private static Image[] images;
    private static int[] locks;

    public int index;
    public int refCount;
    public boolean looping;
    /** Holds its frame instead of stepping on each draw. */
    public boolean persistent;
    public int animation;
    /** When 0 or more, draw shows this frame of the animation (the HUD place counter). */
    public int value = -1;

    /** Per animation, the image number of each frame. */
    byte[][] frames;
    int position;
    private int shown = -1;

    public Sprite() {
    }

    public Sprite(int sequence) {
        // cache[sequence] must be read before a sprite is made from it.
        this(cache[sequence]);
    }

    public Sprite(Sprite source) {
        index = source.index;
        // The frame tables are shared, not copied: changing them changes every sprite of the
        // sequence.
        frames = source.frames;
        looping = source.looping;
    }

    public static void setImageCount(int count) {
        imageData = new byte[count][];
        images = new Image[count];
    }

    /** The sprite images, each a short byte length (read unsigned) and that many bytes of PNG. */
    public static void readImages(DataInputStream dis) throws IOException {
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = new byte[dis.readUnsignedShort()];
            dis.readFully(imageData[i]);
        }
    }

    public static void setSpriteCount(int count) {
        cache = new Sprite[count];
        locks = new int[count];
    }

    /**
     * One sequence: a byte count of animations, then per animation a byte count of frames and one
     * byte per frame, the number of its image in /b/spr. Each frame lasts one tick (repeat an image
     * to hold it) and is drawn centred on the sprite's position. An animation with no frames draws
     * nothing.
     */
    public void read(DataInputStream dis) throws IOException {
        // Counts are unsigned bytes, so up to 255 animations of up to 255 frames.
        frames = new byte[dis.readUnsignedByte()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new byte[dis.readUnsignedByte()];
            dis.readFully(frames[i]);
        }
    }

    /** Decodes the images of a sequence. */
    public static void initSprite(int sequence) {
        byte[][] f = cache[sequence].frames;
        for (int i = 0; i < f.length; i++) {
            for (int j = 0; j < f[i].length; j++) {
                image(f[i][j]);
            }
        }
    }

    public static void lock(int sequence) {
        // Locks count: each lock needs its own release before flush can drop the images.
        locks[sequence]++;
        initSprite(sequence);
    }

    public static void release(int sequence) {
        // Out of range or unlocked sequences are ignored, so an extra release never takes a count
        // below 0.
        if (sequence >= 0 && sequence < locks.length && locks[sequence] > 0) {
            locks[sequence]--;
        }
    }

    /** Drops the decoded images that no locked sequence uses. */
    public static void flush() {
        boolean[] used = new boolean[images.length];
        for (int s = 0; s < cache.length; s++) {
            if (locks[s] > 0 && cache[s] != null) {
                byte[][] f = cache[s].frames;
                for (int i = 0; i < f.length; i++) {
                    for (int j = 0; j < f[i].length; j++) {
                        // Frame bytes are image numbers 0 to 255; the mask turns byte -56 back
                        // into 200.
                        used[f[i][j] & 0xFF] = true;
                    }
                }
            }
        }
        for (int i = 0; i < images.length; i++) {
            if (!used[i]) {
                // Only the decoded image goes; imageData stays, so image() can decode it again.
                images[i] = null;
            }
        }
    }

    private static Image image(int n) {
        n &= 0xFF;
        if (images[n] == null) {
            images[n] = Image.createImage(imageData[n], 0, imageData[n].length);
        }
        return images[n];
    }

    public void reset() {
        position = 0;
        animation = 0;
        shown = -1;
    }

    public void setFrame(int frame) {
        position = frame;
    }

    /** Draws the current frame at x, y and steps to the next one. */
    public void draw(int x, int y) {
        // A new animation starts at its first frame; reset sets shown to -1 so the next draw
        // restarts too.
        if (animation != shown) {
            shown = animation;
            position = 0;
        }
        // With value set, the frame shown is fixed, but position still steps unless persistent.
        int count = drawFrame(frames, animation, value >= 0 ? value : position, x, y);
        if (!persistent && count > 0 && ++position >= count) {
            position = looping ? 0 : count - 1;
        }
    }

    /** Draws one frame of an animation centred on x, y and returns the animation's frame count. */
    static int drawFrame(byte[][] f, int anim, int frame, int x, int y) {
        // An empty animation returns 0, so draw does not step.
        if (f == null || anim >= f.length || f[anim].length == 0) {
            return 0;
        }
        byte[] a = f[anim];
        // A frame past the end shows the last one: value 7 on a 5 frame animation shows frame 4.
        GMIDlet.graphics.drawImage(image(a[Math.min(frame, a.length - 1)]), x, y, Graphics.HCENTER | Graphics.VCENTER);
        return a.length;
    }
}
