/*
 * Drives the first start, the options page and the exit prompt, then restarts in the same phone to
 * check what is read back from the records. Before each start a helper thread waits for a
 * condition and then widens the language tables to two entries, so the program offers its language
 * prompt and language row. The tests run in name order, and each one ends on the main menu.
 */
package game;

import static game.PlatformMenu.game;
import static game.PlatformMenu.press;
import static game.PlatformMenu.record;
import static game.PlatformMenu.to;
import static game.PlatformMenu.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, language and sound prompts, options, quit confirm, and the settings read back on the
 * next start. Only one language ships, so this test adds a second (the same texts) as soon as the
 * texts are loaded, before the start decides on the language prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformMenuStartTest {

    /** Offers two languages once the condition holds, for the start that runs then. */
    private static void twoLanguages(wrapper.Host.Condition loaded) {
        // Spins with yield, so the tables change right after the condition first holds.
        new Thread(() -> {
            while (!loaded.holds()) {
                Thread.yield();
            }
            try {
                Field files = BaseCanvas.class.getDeclaredField("languageFiles");
                files.setAccessible(true);
                files.set(null, new String[] {"en", "en"});
                BaseCanvas.languageNames = new String[] {"English", "English 2"};
                BaseCanvas.languageCount = 2;
                // With a third option the options page has the language row that test b reaches
                // after two downward moves.
                GameCanvas.optionCount = 3;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        // firstLaunch marks the first start.
        twoLanguages(() -> BaseCanvas.firstLaunch);
        PlatformMenu.start();
    }

    @Test
    public void a_firstStartAsksTheLanguageAndKeepsItThenTheSoundPromptsNoTurnsSoundOff() throws Exception {
        // On the language prompt (state 1), down and fire choose language 1, which is written to
        // setting 1 before the sound prompt (state 3) appears.
        to(1);
        press(-2);
        press(-5);
        to(3);
        assertEquals(1, BaseCanvas.languageIndex);
        assertEquals(1, BaseCanvas.readSetting(1));
        // The right soft key answers no to sound: soundSetting 0, stored in record 2.
        press(-7);
        to(2);
        assertEquals(0, game().soundSetting);
        assertEquals(0, record(2));
    }

    @Test
    public void b_optionsToggleSoundAndVibrationCycleTheLanguageAndSaveOnBack() throws Exception {
        PlatformMenu.choose(2);
        to(4);
        // Fire turns sound on and -4 turns it off again.
        press(-5);
        assertEquals(1, game().soundSetting);
        press(-4);
        assertEquals(0, game().soundSetting);
        press(-2);
        assertTrue(game().vibrationOn);
        press(-5);
        assertFalse(game().vibrationOn);
        // On the language row -4 goes to language 0 and -3 back to 1, and record 1 is written at
        // once; record 3 still reads true for vibration until back saves it as false.
        press(-2);
        press(-4);
        assertEquals(0, BaseCanvas.languageIndex);
        assertEquals(0, record(1));
        press(-3);
        assertEquals(1, BaseCanvas.languageIndex);
        assertTrue(BaseCanvas.readBoolean(3));
        press(-7);
        to(2);
        assertFalse(BaseCanvas.readBoolean(3));
        assertEquals(0, record(2));
        assertEquals(1, record(1));
    }

    @Test
    public void c_exitAsksFirstAndNoStays() throws Exception {
        // The right soft key on the exit prompt (state 98) returns to the main menu without
        // exiting.
        press(-7);
        to(98);
        press(-7);
        to(2);
        assertEquals(0, GameCanvas.exitFlag);
    }

    @Test
    public void d_theNextStartSkipsTheLanguagePromptAndReadsTheSettingsBack() throws Exception {
        // restart clears fonts and firstLaunch is no longer set, so this start is detected by
        // state 0 with fonts loaded.
        twoLanguages(() -> GameCanvas.lastState == 0 && BaseCanvas.fonts != null);
        PlatformMenu.restart();
        assertFalse(BaseCanvas.firstLaunch);
        assertEquals(1, BaseCanvas.languageIndex);
        assertEquals(0, game().soundSetting);
        assertFalse(game().vibrationOn);
        // The sound prompt still appears on the next start, and fire on it turns sound on.
        press(-5);
        to(2);
        assertEquals(1, game().soundSetting);
    }
}
