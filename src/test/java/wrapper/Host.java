package wrapper;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a program in MicroEmulator headless, as its JAD says, and types on its screen. */
public final class Host {

    private Host() {
    }

    /** Starts WrapperMIDlet with the JAD at this path; record stores are kept in memory. */
    public static void start(String jad) {
        // The system class loader makes the test's WrapperMIDlet class the one that runs, so
        // getInstance sees the started MIDlet.
        Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "wrapper.WrapperMIDlet",
                "--propertiesjad", jad});
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(WrapperMIDlet.getInstance()).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, as the phone delivers it to the current screen. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Waits up to ten seconds for a condition that the game thread brings about. */
    public static boolean waitFor(Condition condition) throws InterruptedException {
        // 200 polls 50 ms apart give the ten seconds.
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        // Checks once more after the last sleep.
        return condition.holds();
    }

    public interface Condition {
        boolean holds();
    }
}
