package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

import wrapper.Host;

/** Starts the platform game as platform.jad does and drives its menus by keys. */
final class PlatformMenu {

    /** The links the program asked the phone to open. */
    static final StringBuffer links = new StringBuffer();

    private PlatformMenu() {
    }

    /**
     * The running GameCanvas. It is replaced by a new instance after restart, so callers must not
     * cache it.
     */
    static GameCanvas game() {
        return GameCanvas.instance;
    }

    static Monkey profile() {
        return game().currentProfile();
    }

    /** A field of GameCanvas or BaseCanvas, private ones too. */
    static Object get(String name) throws Exception {
        return field(name).get(game());
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game(), value);
    }

    private static Field field(String name) throws Exception {
        Field f;
        // Looks in GameCanvas first and then BaseCanvas. A name in neither throws
        // NoSuchFieldException from the second lookup.
        try {
            f = GameCanvas.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            f = BaseCanvas.class.getDeclaredField(name);
        }
        f.setAccessible(true);
        return f;
    }

    static void until(Host.Condition condition) throws InterruptedException {
        assertTrue("timed out", Host.waitFor(condition));
    }

    /** Waits until no state change is pending and the menu panel stands still. */
    static void settled() throws InterruptedException {
        until(() -> {
            try {
                // A failed read counts as not settled, so the wait runs on until it times out.
                return GameCanvas.nextState < 0 && (Integer) get("menuTransitionPhase") == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Presses a key on a settled screen and waits until a frame has taken it. */
    static void press(int key) throws InterruptedException {
        // A key pressed during a transition could be lost, so the screen must be settled first.
        settled();
        int frame = BaseCanvas.frameCount;
        Host.press(key);
        // Two frames rather than one, so the key is handled even if it lands in a frame already
        // under way.
        until(() -> BaseCanvas.frameCount >= frame + 2);
    }

    /** Waits for a state and its panel. */
    static void to(int state) throws InterruptedException {
        until(() -> GameCanvas.lastState == state);
        settled();
    }

    /** Starts the program and waits for the sound prompt (or the language prompt). */
    static void start() throws InterruptedException {
        // Every message shown by the emulator is kept in links, which the link tests search.
        Message.addListener((level, title, text, e) -> links.append(text).append('\n'));
        Host.start("platform.jad");
        // A first start asks the language (1); later starts go straight to the sound prompt (3).
        until(() -> GameCanvas.lastState == 1 || GameCanvas.lastState == 3);
    }

    /** From the sound prompt, with sound on, to the main menu. */
    static void toMainMenu() throws InterruptedException {
        to(3);
        // -6 on the sound prompt turns sound on.
        press(-6);
        to(2);
    }

    /** Moves the cursor of the current list to row and fires it. */
    static void choose(int row) throws Exception {
        // At most 20 steps. A row that can't be reached ends the loop, and the wrong row is then
        // fired.
        for (int i = 0; i < 20 && (Integer) get("menuSelection") != row; i++) {
            press((Integer) get("menuSelection") < row ? -2 : -1);
        }
        press(-5);
    }

    static int record(int r) throws Exception {
        return BaseCanvas.readInt(r);
    }

    /**
     * Quits through the main menu's exit and starts the program again in the same phone, whose
     * record store stays. A phone loads the classes afresh, so the statics the program loads its
     * records into go back to their first values first.
     */
    static void restart() throws Exception {
        // -7 on the main menu asks to quit (98); -6 confirms, and the program sets exitFlag to 1.
        press(-7);
        to(98);
        Host.press(-6);
        until(() -> GameCanvas.exitFlag == 1);
        // Kept so the wait below can tell when a new GameCanvas has been made.
        GameCanvas old = game();
        // These statics are cleared by hand, and the saves and play time are emptied, so that what
        // follows can only come from the records.
        ApeEscape.display = null;
        GameCanvas.exitFlag = 0;
        BaseCanvas.languageIndex = 0;
        BaseCanvas.fonts = null;
        set("saves", new java.util.Vector());
        set("playTime", 0);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        until(() -> game() != old && GameCanvas.lastState == 3);
    }
}
