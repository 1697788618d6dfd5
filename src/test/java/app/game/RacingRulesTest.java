/*
 * Starts the racing game once, answers the sound prompt and clears demo mode, then checks the map
 * moves, the summary's choices and the save record. The tests set game fields directly and call
 * game methods from the test thread instead of playing races. Each test leaves the game on the
 * main menu.
 */
package app.game;

import static app.game.Racing.choose;
import static app.game.Racing.game;
import static app.game.Racing.press;
import static app.game.Racing.screen;
import static app.game.Racing.toMainMenu;
import static app.game.Racing.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules that the racing game's map, summary and saved progress rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingRulesTest {

    @BeforeClass
    public static void startProgram() throws InterruptedException {
        Racing.start();
        press(-6);
        toMainMenu();
        GameScreen2.demoMode = false;
    }

    @Test
    public void a_withOneUnlockedLevelEveryDirectionKeepsTheSelection() throws Exception {
        game().unlockedLevel = 0;
        // The fourth value of a map node is not used by the moves: a wrong index would take it.
        short unused = game().levelData[3];
        // 3 is not node 0's own index, so a move that read this field would leave index 0 or stop
        // the game thread, which the isAlive check below catches.
        game().levelData[3] = 3;
        choose(1010);
        until(() -> screen() == 110);
        for (int key : new int[] {-2, 56, -1, 50, -4, 54, -3, 52}) {
            press(key);
            assertEquals(0, game().currentMenu.selectedIndex);
        }
        assertTrue(GameScreen2.gameThread.isAlive());
        // Restores the node so later code sees the map as loaded.
        game().levelData[3] = unused;
        press(-7);
        toMainMenu();
    }

    /** Ends a race on level current through onLevelEnd, as the end of the outro does, and returns the summary. */
    private static MenuScreen summary(int unlocked, int current, int place) {
        game().unlockedLevel = unlocked;
        GameScreen2.currentLevel = current;
        // A fresh Level is given only the place; updateFinal sets won from it.
        Level race = new Level(game());
        race.place = (byte) place;
        race.updateFinal();
        // The race is made active only for the onLevelEnd call and cleared after it, so no race
        // stays running.
        GameScreen2.activeScreen = race;
        game().onLevelEnd(race.won);
        GameScreen2.activeScreen = null;
        return game().currentMenu;
    }

    @Test
    public void b_theSummaryRetriesALostFrontierLevelAndOffersTheNextAfterAWin() throws Exception {
        // Third place on the frontier level 1 keeps progress at 1, and the left soft key, action
        // 1202, retries level 1.
        MenuScreen lost = summary(1, 1, 3);
        assertEquals(111, lost.id);
        assertEquals(1, game().unlockedLevel);
        assertEquals(1202, lost.leftSoftKey.action);
        assertEquals(1, lost.leftSoftKey.value);

        // First place on the same level raises progress to 2 and points the left key at level 2.
        MenuScreen won = summary(1, 1, 1);
        assertEquals(2, game().unlockedLevel);
        assertEquals(2, won.leftSoftKey.value);

        int last = game().levelCount - 1;
        // A win on the last level leaves progress there and the summary has no left key; the main
        // menu is then restored.
        MenuScreen end = summary(last, last, 1);
        assertEquals(last, game().unlockedLevel);
        assertNull(end.leftSoftKey);
        game().setScreen(game().mainMenu);
    }

    @Test
    public void c_theRecordKeepsProgressSoundAndLanguageForTheNextStart() throws Exception {
        game().unlockedLevel = 2;
        // Sound value 2 is stored in the low two bits of stateFlags, as the check after loading
        // shows.
        GameScreen2.setFlag(3, 2);
        game().saveState();
        RecordStore store = RecordStore.openRecordStore("b_op", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record starts with the flag byte and a language byte of 0; 16 bytes are skipped to
        // the level byte, five int and UTF pairs follow, and nothing comes after them.
        assertEquals(2, in.readByte() & 3);
        assertEquals(0, in.readByte());
        in.skipBytes(8 + 4 + 4);
        assertEquals(2, in.readByte());
        for (int i = 0; i < 5; i++) {
            in.readInt();
            in.readUTF();
        }
        assertEquals(0, in.available());

        // A start reads the record back before anything else.
        game().unlockedLevel = 0;
        GameScreen2.setFlag(3, 0);
        GameScreen2.languageIndex = 5;
        // loadRecord gives false here and overwrites the changed progress, sound and language with
        // the stored 2, 2 and 0.
        assertEquals(false, game().loadRecord());
        assertEquals(2, game().unlockedLevel);
        assertEquals(2, GameScreen2.stateFlags & 3);
        assertEquals(0, GameScreen2.languageIndex);
    }
}
