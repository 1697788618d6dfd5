/*
 * Walks the play menu (state 100) with one profile made during setup, and each test ends where the
 * next one starts. The browsing pages move their cursor forward with -4 and back with -3, and the
 * asserted landing points show which levels are passed over. Later tests change the profile
 * directly and rely on the earlier tests having run. The last two go through PlatformMenu.restart
 * and come back up from the sound prompt.
 */
package game;

import static game.PlatformMenu.choose;
import static game.PlatformMenu.get;
import static game.PlatformMenu.press;
import static game.PlatformMenu.profile;
import static game.PlatformMenu.set;
import static game.PlatformMenu.to;
import static game.PlatformMenu.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play menu: rewards, word list, collection, level select with its locks, skipped worlds,
 * story scenes and trial gate, the demo page, and play time kept across a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformMenuPlayTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // Play with no profiles leads to name entry (state 107) and icon choice (state 108);
        // choosing row 0 in state 110 then opens the play menu.
        PlatformMenu.start();
        PlatformMenu.toMainMenu();
        choose(0);
        to(107);
        press(-5);
        press(-6);
        to(108);
        press(-5);
        to(110);
        choose(0);
        to(100);
    }

    private static int selection() throws Exception {
        return (Integer) get("menuSelection");
    }

    /** Presses left or right in a browsing page and returns where the cursor lands. */
    private static int browse(int key) throws Exception {
        // press waits for a settled screen and two frames, so the selection read next already
        // reflects the key.
        press(key);
        return selection();
    }

    @Test
    public void a_rewardsOpenUpToTheProfilesLevelSkipThree() throws Exception {
        choose(1);
        to(103);
        // In rewards (state 103) the left soft key opens reward 0 as state 117, and the right soft
        // key returns.
        press(-6);
        to(117);
        press(-7);
        to(103);
        assertEquals(1, browse(-4));
        assertEquals(2, browse(-4));
        // On reward 2 the left soft key opens nothing, and browsing on goes from 2 to 4, passing
        // over reward 3.
        press(-6);
        assertEquals(103, GameCanvas.lastState);
        assertEquals(4, browse(-4));
        assertEquals(2, browse(-3));
        press(-7);
        to(100);
    }

    @Test
    public void b_wordListBrowsesThePlayableLevels() throws Exception {
        choose(2);
        to(104);
        assertEquals(1, browse(-4));
        assertEquals(2, browse(-4));
        // The word list steps 1, 2, 6, passing over levels 3 to 5, and caches exactly the words
        // getLevelWords(6) gives.
        assertEquals(6, browse(-4));
        assertArrayEquals(game().saveStore.getLevelWords(6, null), (byte[]) get("cachedWords"));
        assertEquals(2, browse(-3));
        press(-7);
        to(100);
    }

    private static GameCanvas game() {
        return PlatformMenu.game();
    }

    @Test
    public void c_collectionUnlocksByWordsAndForms() throws Exception {
        // Every word of level 0 is marked collected and forms are raised to 3 before the
        // collection opens; this unlocks entries 0 and 5 and leaves 1 and 6 locked.
        byte[] words = game().saveStore.getLevelWords(0, null);
        for (int i = 0; i < words.length; i++) {
            profile().collectedWords[words[i]] = 1;
        }
        profile().forms = 3;
        choose(3);
        to(105);
        boolean[] unlocked = (boolean[]) get("unlocked");
        assertTrue(unlocked[0]);
        assertFalse(unlocked[1]);
        assertTrue(unlocked[5]);
        assertFalse(unlocked[6]);
        assertEquals(1, browse(-4));
        press(-7);
        to(100);
    }

    @Test
    public void d_levelSelectRefusesLockedLevelsAndStepsOverWorldsTwoToFour() throws Exception {
        choose(0);
        to(101);
        assertEquals(1, browse(-4));
        // Fire on level 1 leaves level select open, because the new profile's progress has not
        // unlocked it.
        press(-5);
        assertEquals(101, GameCanvas.lastState);
        // The cursor goes 2, 6, 7 and back 6, 2, passing over levels 3 to 5 in both directions.
        assertEquals(2, browse(-4));
        assertEquals(6, browse(-4));
        assertEquals(7, browse(-4));
        assertEquals(6, browse(-3));
        assertEquals(2, browse(-3));
        press(-7);
        to(100);
    }

    @Test
    public void e_aProfileThatHasPlayedSeesTheStoryFirst() throws Exception {
        // With flag 1 set, play shows the story scene (state 115) first; its first line begins
        // like narration text 0.
        profile().setFlag((byte) 1);
        choose(0);
        to(115);
        assertEquals(BaseCanvas.narrationTexts[0].substring(0, 10), ((String[]) get("menuItems"))[0].substring(0, 10));
        press(-5);
        to(101);
    }

    @Test
    public void f_theTrialSendsLaterLevelsToTheDemoPageWithItsLink() throws Exception {
        // Progress at world 5, stage 1 lets the cursor reach level 6, and in the trial fire on it
        // opens the demo page (state 96) instead of the level.
        profile().maxWorld = 5;
        profile().maxStage = 1;
        assertEquals(1, browse(-4));
        assertEquals(2, browse(-4));
        assertEquals(6, browse(-4));
        press(-5);
        to(96);
        press(-6);
        until(() -> PlatformMenu.links.indexOf("http://example.com/platform/buy") >= 0);
        // The right soft key leaves the demo page for the main menu; the way back into level
        // select passes the story scene again, because flag 1 is still set.
        press(-7);
        to(2);
        choose(0);
        to(100);
        choose(0);
        to(115);
        press(-5);
        to(101);
        set("playTime", 120001);
        // Level select reopens on level 6, the last choice. With play time set to 120001, even
        // level 1 now opens the demo page.
        assertEquals(6, selection());
        assertEquals(2, browse(-3));
        assertEquals(1, browse(-3));
        press(-5);
        to(96);
        press(-7);
        to(2);
    }

    @Test
    public void g_playTimeIsSavedOnLeavingALevelAndReadBackOnTheNextStart() throws Exception {
        set("playTime", 0);
        // Play time was zeroed first, so the saved value is only what this level adds.
        choose(0);
        to(100);
        choose(0);
        to(115);
        press(-5);
        to(101);
        // Level select opens on level 1, and fire starts it in state 130, sub-state 21.
        assertEquals(1, selection());
        press(-5);
        until(() -> GameCanvas.lastState == 130 && GameCanvas.subState == 21);
        // Waits for playTime to reach 600, so the time saved is not zero.
        until(() -> {
            try {
                return (Integer) get("playTime") >= 600;
            } catch (Exception e) {
                return false;
            }
        });
        // The right soft key pauses (sub-state 22), and row 4 asks to quit (sub-state 26); record
        // 6 already holds the play time at this point.
        press(-7);
        until(() -> GameCanvas.subState == 22);
        choose(4);
        until(() -> GameCanvas.subState == 26);
        int time = (Integer) get("playTime");
        assertEquals(time, PlatformMenu.record(6));
        press(-6);
        to(101);
        press(-7);
        to(100);
        press(-7);
        to(2);
        // restart zeroes the field, so a match here means the play time was read back from record
        // 6.
        PlatformMenu.restart();
        assertEquals(time, get("playTime"));
    }

    @Test
    public void h_theTutorialStartsAfterItsScene() throws Exception {
        // restart leaves the program at the sound prompt, so the main menu has to be reached again
        // first.
        PlatformMenu.toMainMenu();
        choose(0);
        to(100);
        choose(0);
        to(115);
        press(-5);
        to(101);
        // Browsing back from level 1 reaches level 0, whose own scene (state 116, narration text
        // 1) comes before play starts there.
        assertEquals(0, browse(-3));
        press(-5);
        to(116);
        assertEquals(BaseCanvas.narrationTexts[1].substring(0, 10), ((String[]) get("menuItems"))[0].substring(0, 10));
        press(-5);
        until(() -> GameCanvas.lastState == 130);
        assertEquals(0, GameCanvas.currentLevel);
    }
}
