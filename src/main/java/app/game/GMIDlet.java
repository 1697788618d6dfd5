package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.Wrapped;

/**
 * The racing game's program: WrapperMIDlet makes it from the JAD and hands it the life cycle. Its
 * statics are the shared image table and the drawing helpers; graphics is valid only during paint.
 */
public final class GMIDlet implements Wrapped {

    public static Image[] images;
    public static Graphics graphics;

    private static final Random random = new Random();

    private boolean started;

    public void startApp() {
        // The flag keeps a later startApp, as after pauseApp, from starting a second game loop.
        if (!started) {
            started = true;
            new GameScreen(this).startLoop();
        }
    }

    public void pauseApp() {
    }

    /**
     * Ends the game loop, which then stops the sound and tells the wrapper. A canvas waiting in
     * processPause for showNotify is released too.
     */
    public void destroyApp(boolean unconditional) {
        GameScreen2 canvas = GameScreen2.instance;
        if (canvas != null) {
            // -1 tells the game loop to end.
            canvas.loopStage = -1;
            // Only a time not yet set is filled in, which releases a canvas waiting in
            // processPause; a set time is kept.
            if (canvas.showTimeMillis <= 0L) {
                canvas.showTimeMillis = System.currentTimeMillis();
            }
        }
    }

    public void exitApp() {
        destroyApp(true);
    }

    public static void initImages(int count) {
        images = new Image[count];
    }

    /**
     * An image record is a short byte length (read unsigned) and then that many bytes of PNG.
     * A slot of 0 or more also keeps the image in images[slot].
     */
    public static Image readImage(DataInputStream dis, int slot) throws IOException {
        // The unsigned short limits an image record to 65535 bytes.
        byte[] data = new byte[dis.readUnsignedShort()];
        dis.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        if (slot >= 0) {
            // slot must be below the count given to initImages.
            images[slot] = image;
        }
        return image;
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Draws frame number frame of images[slot], cut into frameCount strips stacked from the top,
     * with its top left corner at x, y.
     */
    public static void drawFrame(int slot, int x, int y, int frame, int frameCount, int transform, int unused) {
        Image image = images[slot];
        if (image == null) {
            return;
        }
        // Rows left over when the height does not divide by frameCount are never drawn: height 50
        // in 3 frames gives h 16, so frame 2 starts at y 32 and the last 2 rows go unused.
        int h = image.getHeight() / frameCount;
        graphics.drawRegion(image, 0, frame * h, image.getWidth(), h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A number from 0 to n - 1. */
    public static int randomInt(int n) {
        // The shift clears the sign bit, so the remainder is never negative; n must be above 0.
        return (random.nextInt() >>> 1) % n;
    }
}
