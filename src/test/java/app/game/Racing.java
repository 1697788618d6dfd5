package app.game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import wrapper.Host;

/** Starts the racing game as racing.jad does and drives it by keys, waiting for each effect. */
final class Racing {

    private Racing() {
    }

    static GameScreen game() {
        return (GameScreen) GameScreen2.instance;
    }

    /**
     * -1 while there is no game or no menu yet, so waits can poll before startup ends.
     */
    static int screen() {
        MenuScreen menu = game() == null ? null : game().currentMenu;
        return menu == null ? -1 : menu.id;
    }

    static MenuItem selected() {
        return game().currentMenu.selectedItem;
    }

    /** Starts the program and waits for the sound prompt that every start ends in. */
    static void start() throws InterruptedException {
        Host.start("racing.jad");
        // Screen 12 in state 2 is the sound prompt.
        until(() -> screen() == 12 && game().screenState == 2);
    }

    static void until(Host.Condition condition) throws InterruptedException {
        assertTrue("timed out", Host.waitFor(condition));
    }

    /** Presses a key and waits until the game thread has taken it. */
    static void press(int key) throws InterruptedException {
        // Waits for any earlier key first, so two presses never merge into one.
        until(() -> game().pendingKey == 0);
        Host.press(key);
        until(() -> game().pendingKey == 0);
        // Gives the taken key time to have its effect.
        Thread.sleep(100);
    }

    /** Moves the selection of the current menu down to the item with this action and fires it. */
    static void choose(int action) throws InterruptedException {
        // At most ten steps down (-2); an action that is not found fires whatever is selected.
        for (int i = 0; i < 10 && selected().action != action; i++) {
            press(-2);
        }
        press(-5);
    }

    static void toMainMenu() throws InterruptedException {
        until(() -> game().currentMenu == game().mainMenu);
    }

    /** The unlocked level byte of record 1 in b_op, after the five header fields. */
    static int savedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("b_op", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // 18 bytes of header, the same layout RacingRulesTest reads.
        in.skipBytes(1 + 1 + 8 + 4 + 4);
        return in.readByte();
    }
}
