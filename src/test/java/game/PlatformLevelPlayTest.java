/*
 * Plays one profile through the tutorial and into level 1, and each test continues from where the
 * previous one left the game, because the methods run in name order against one shared program.
 * The tutorial tests cover loading, walking and jumping over tiers, the hint sign, coins, a word
 * and the key. The key opens the door to level 1, and in trial mode that door leads back and
 * forth. The last test works the pause menu and quits to level select. Sprites are found by their
 * kind, and every step waits on a polled condition, so the timing follows the running game loop.
 */
package game;

import static game.PlatformLevel.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import wrapper.Host;

/**
 * One profile plays the tutorial, leaves it by its door for level 1, goes back and forth by the
 * doors inside the trial, and quits level 1 from the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformLevelPlayTest {
    /**
     * Read on each call rather than cached, so checks made after a level change see the current
     * GameCanvas.player.
     */
    static Sprite player() {
        return GameCanvas.player;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class; later tests depend on the screen and level each earlier test
        // leaves, so running one alone or out of order breaks it.
        toLevelSelect();
    }

    @Test
    public void a1LoadStepsBuildTheTutorial() throws Exception {
        // The first fire must reach state 116 before the second fire starts the level, and play is
        // checked only after lastState reaches 120.
        press(FIRE);
        until(() -> in(116, -1));
        press(FIRE);
        until(() -> GameCanvas.lastState == 120);
        playing();
        // Level 0 holds three items and three words, two of which are needed, and starts with form
        // 2.
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(3, GameCanvas.itemCount);
        assertEquals(3, GameCanvas.wordsOnMap);
        assertEquals(2, GameCanvas.wordGoal);
        assertEquals(2, game().currentForm);
        for (int kind : new int[] {Sprite.TYPE_HINT, Sprite.TYPE_WORD, Sprite.TYPE_COIN, Sprite.TYPE_KEY, Sprite.TYPE_DOOR}) {
            assertNotNull("kind " + kind, find(kind));
        }
        // Flag 1 must already be in the saved profile as soon as the tutorial loads, not only once
        // it is left.
        assertTrue("has played, saved", saved().hasFlag((byte) 1));
    }

    @Test
    public void a2WalkJumpAndDropOverTiers() throws Exception {
        // Play time is read by reflection before any movement, so the last line can check that
        // moving in the tutorial does not add to it.
        int time = (Integer) get(GameCanvas.class, null, "playTime");
        hold(DOWN, () -> player().posY >= 76);
        holdFor(RIGHT, 1500);
        assertTrue("the tier-1 block stops a walk", player().posX < 128);
        assertEquals(0, player().tier);
        // Right stays held while key 53 is pressed, so the jump carries the player onto tier 1;
        // right is released only once tier 1 is reached.
        Host.display().keyPressed(RIGHT);
        Thread.sleep(150);
        press(53);
        until(() -> player().tier == 1);
        Host.display().keyReleased(RIGHT);
        // Holding right for a second from tier 1 does not reach tier 2; the player is stopped
        // against the step at x 152 to 159.
        holdFor(RIGHT, 1000);
        assertEquals("tier 2 needs a jump", 1, player().tier);
        assertTrue(player().posX >= 152 && player().posX < 160);
        // With the profile option at 0, holding right does reach tier 2; the option goes back to 1
        // straight after.
        profile().option = 0;
        hold(RIGHT, () -> player().tier == 2);
        profile().option = 1;
        hold(LEFT, () -> player().posX < 120);
        // The wait needs tier 0 and a player that is not busy, so the next test starts from rest.
        until(() -> player().tier == 0 && !player().isBusy());
        assertEquals("no trial time in the tutorial", time, get(GameCanvas.class, null, "playTime"));
    }

    @Test
    public void a3HintSign() throws Exception {
        // Walking into the sign sets sub-state 24 at once; fire then returns to state 130,
        // sub-state 21.
        walkInto(find(Sprite.TYPE_HINT));
        assertEquals(24, GameCanvas.subState);
        press(FIRE);
        until(() -> in(130, 21));
    }

    @Test
    public void a4CoinsGiveALifeAtEachHundred() throws Exception {
        walkInto(find(Sprite.TYPE_COIN));
        assertEquals(1, profile().coins);
        assertEquals(3, profile().lives);
        // With coins at 99 the next coin is the hundredth: 99 + 1 = 100, so lives go from 3 to 4
        // and the lives popup flag is set.
        profile().coins = 99;
        walkInto(find(Sprite.TYPE_COIN));
        assertEquals(100, profile().coins);
        assertEquals(4, profile().lives);
        assertTrue("lives shown", (Boolean) get(GameCanvas.class, game(), "livesPopupShown"));
    }

    @Test
    public void a5WordNoticeAndCounter() throws Exception {
        Sprite word = find(Sprite.TYPE_WORD);
        // The word's slot in collectedWords is its spawn index minus 1.
        int id = word.spawn.index - 1;
        walkInto(word);
        until(() -> in(130, 24));
        assertEquals(1, profile().collectedWords[id]);
        // wordsLeft counts down from SaveStore.wordCount(), so one word collected leaves wordCount
        // - 1.
        assertEquals(SaveStore.wordCount() - 1, profile().wordsLeft);
        assertEquals(2, GameCanvas.wordsOnMap);
        press(FIRE);
        until(() -> in(130, 21));
        assertFalse(word.alive);
    }

    @Test
    public void a6KeyOpensTheDoorToLevel1() throws Exception {
        Sprite door = find(Sprite.TYPE_DOOR);
        // The door to a later level is closed until the key is held; state is private, so it is
        // read by reflection.
        assertEquals("a door to a later level starts closed", (int) Sprite.STATE_DOOR_CLOSED, get(Sprite.class, door, "state"));
        walkInto(find(Sprite.TYPE_KEY));
        assertTrue(player().hasKey);
        assertEquals(1, profile().keysFound[0]);
        // Going through loads level 1 as world 1, stage 0, and the player stands 12 pixels right
        // of that level's door. The visit, the key and the world are already in the saved profile.
        goThrough(door);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(1, profile().world);
        assertEquals(0, profile().stage);
        Sprite back = find(Sprite.TYPE_DOOR);
        assertEquals("restarts at the door's foot", back.posX + 12, player().posX);
        assertEquals(1, saved().visitedLevels[0]);
        assertEquals(1, saved().keysFound[0]);
        assertEquals(1, saved().world);
    }

    /** Walks into the door; it must be open or open then. Goes through it and waits for the next level. */
    static void goThrough(Sprite door) throws Exception {
        // The player is placed 10 pixels left of the door on the door's tier, then walks right
        // past door.posX + 4, and the door must be open by then.
        player().placeAt(door.posX - 10, door.posY + 12, door.tier);
        hold(RIGHT, () -> player().posX > door.posX + 4);
        assertEquals((int) Sprite.STATE_DOOR_OPEN, get(Sprite.class, door, "state"));
        // Key 35 enters the open door; the wait for lastState 120 and the call to playing() cover
        // the next level's load.
        press(35);
        until(() -> GameCanvas.lastState == 120);
        playing();
    }

    @Test
    public void a7InTheTrialTheDoorOfLevel1LeadsToALevelTheTrialStarts() throws Exception {
        assertTrue(BaseCanvas.trialMode);
        // In trial mode the door of level 1 leads back to level 0. The key is still held there, so
        // the tutorial door opens again and leads to level 1.
        goThrough(find(Sprite.TYPE_DOOR));
        assertEquals(0, GameCanvas.currentLevel);
        assertTrue(player().hasKey);
        goThrough(find(Sprite.TYPE_DOOR));
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void b1FormsCycleWith1And3() throws Exception {
        assertEquals("level 1 of world 1 grants form 3", 3, profile().forms);
        assertEquals(2, game().currentForm);
        // Key 49 steps the form back and key 51 steps it on, and both wrap, so with forms 2 and 3
        // either key alternates between them.
        press(49);
        assertEquals("back from the lowest wraps", 3, game().currentForm);
        press(51);
        assertEquals("on from the highest wraps", 2, game().currentForm);
        press(51);
        assertEquals(3, game().currentForm);
    }

    @Test
    public void b2PauseMenu() throws Exception {
        // RSK opens the pause menu at sub-state 22, and fire on its first row resumes at sub-state
        // 21.
        press(RSK);
        until(() -> in(130, 22));
        press(FIRE);
        until(() -> in(130, 21));
        press(RSK);
        until(() -> in(130, 22));
        int sound = game().soundSetting;
        boolean vibration = game().vibrationOn;
        // The second row toggles sound as 1 - sound and also writes the new value to setting 2;
        // the third row toggles vibration.
        press(DOWN);
        press(FIRE);
        assertEquals(1 - sound, game().soundSetting);
        assertEquals(1 - sound, BaseCanvas.readSetting(2));
        press(DOWN);
        press(FIRE);
        assertEquals(!vibration, game().vibrationOn);
        // The fourth row opens sub-state 19 on reward page 2, the page of form 3, which b1
        // selected; RSK returns to the pause menu.
        press(DOWN);
        press(FIRE);
        until(() -> in(130, 19));
        assertEquals("form 3's page", 2, get(GameCanvas.class, game(), "rewardPage"));
        press(RSK);
        until(() -> in(130, 22));
        // The fifth row asks to quit (sub-state 26). RSK cancels back to the pause menu with the
        // cursor still on that row, so fire asks again, and LSK confirms into state 101 and
        // releases the level map.
        press(DOWN);
        press(FIRE);
        until(() -> in(130, 26));
        press(RSK);
        until(() -> in(130, 22));
        press(FIRE);
        until(() -> in(130, 26));
        press(LSK);
        until(() -> in(101, -1));
        assertNull(GameCanvas.levelMap);
        // Level select settles with level 1 selected, the level just quit.
        until(() -> settled() && GameCanvas.selectedIndex == 1);
    }
}
