/*
 * Runs the game once inside a wrapper MIDlet. The first startApp takes the Display, shows a new
 * GameCanvas and runs it on its own thread, and destroyApp asks that canvas to shut down.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class ApeEscape implements Wrapped {

    public static Display display = null;
    public static GameCanvas gameScreen;
    private static ApeEscape instance;

    public ApeEscape() {
    }

    @Override
    public void startApp() {
        // A repeated startApp returns here, so no second canvas or thread is created.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(WrapperMIDlet.getInstance());
        instance = this;

        gameScreen = new GameCanvas();
        display.setCurrent(gameScreen);
        new Thread(gameScreen).start();
    }

    @Override
    public void pauseApp() {
    }

    public static ApeEscape getInstance() {
        return instance;
    }

    @Override
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        gameScreen.shutdown();
    }

    // Resources are packaged under the "/a" folder of the jar.
    public static InputStream openResource(String name) throws IOException {
        // Needs instance set by startApp; both "x.png" and "/x.png" map to "/a/x.png".
        return getInstance().getClass().getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString());
    }
}
