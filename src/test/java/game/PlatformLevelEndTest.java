/*
 * Plays one new profile through the tutorial and level 1 in the order a1 to a4, each test starting
 * where the previous one stopped. The PlatformLevel helpers wait for the game's state and subState
 * numbers, such as 130 with 21 for play, 24 for a word notice and 25 for a met goal. Progress is
 * checked both in the profile in memory and in record 4 through saved().
 */
package game;

import static game.PlatformLevel.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One profile meets the tutorial's goal, loses its lives on level 1, replays it after the goal,
 * finishes it with every word and then runs out of trial time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformLevelEndTest {
    @BeforeClass
    public static void start() throws Exception {
        toLevelSelect();
    }

    /** Walks into the next word and confirms its notice. */
    static void takeWord() throws InterruptedException {
        // Walks into the first live word and waits for its notice, subState 24, which FIRE
        // confirms.
        walkInto(find(Sprite.TYPE_WORD));
        until(() -> in(130, 24));
        press(FIRE);
    }

    @Test
    public void a1TutorialGoalGoesOnToLevel1() throws Exception {
        // In the tutorial two words meet the goal with one still on the map; the saved profile
        // then opens world 1 stage 0, and FIRE returns to level select with item 1 selected.
        startShown();
        takeWord();
        until(() -> in(130, 21));
        takeWord();
        until(() -> in(130, 25));
        assertEquals("goal met with one word left", 1, GameCanvas.wordsOnMap);
        assertEquals(1, saved().maxWorld);
        assertEquals(0, saved().maxStage);
        press(FIRE);
        until(() -> in(101, -1) && settled() && GameCanvas.selectedIndex == 1);
        assertEquals(1, profile().world);
        assertEquals(0, profile().stage);
    }

    @Test
    public void a2LivesAndGameOver() throws Exception {
        startShown();
        assertEquals(1, GameCanvas.currentLevel);
        Sprite player = GameCanvas.player;
        // With one health point, walking right from this spot costs a life: lives go from 3 to 2,
        // deaths to 1, health refills and play resumes at 21.
        player.health = 1;
        player.placeAt(152, 156, 0);
        hold(RIGHT, () -> profile().lives < 3);
        assertEquals(2, profile().lives);
        assertEquals(1, profile().deaths);
        assertEquals("health refilled", profile().health, player.health);
        assertEquals(21, GameCanvas.subState);
        // With one life left the same walk ends in game over, subState 29; FIRE restarts with 3
        // lives and deaths at 2.
        profile().lives = 1;
        player.health = 1;
        player.placeAt(152, 156, 0);
        hold(RIGHT, () -> GameCanvas.subState == 29);
        assertEquals(0, profile().lives);
        press(FIRE);
        until(() -> in(130, 21));
        assertEquals(3, profile().lives);
        assertEquals(2, profile().deaths);
    }

    @Test
    public void a3GoalThenReplayThenAllWords() throws Exception {
        // Three words meet level 1's goal and save stage 1 as reached; FIRE through 23 to the
        // choice screen 35, where DOWN and FIRE replay the level with one word left.
        takeWord();
        until(() -> in(130, 21));
        takeWord();
        until(() -> in(130, 21));
        takeWord();
        until(() -> in(130, 25));
        assertEquals("level 2 opens", 1, saved().maxStage);
        press(FIRE);
        until(() -> in(130, 23));
        press(FIRE);
        until(() -> in(130, 35));
        press(DOWN);
        press(FIRE);
        until(() -> in(130, 21));
        assertEquals("replay stays in the level", 1, GameCanvas.currentLevel);
        assertEquals(1, GameCanvas.wordsOnMap);
        // The last word empties the map; this time FIRE alone at screen 35 leaves for level select
        // with item 2 selected.
        takeWord();
        until(() -> in(130, 25));
        assertEquals(0, GameCanvas.wordsOnMap);
        press(FIRE);
        until(() -> in(130, 23));
        press(FIRE);
        until(() -> in(130, 35));
        press(FIRE);
        until(() -> in(101, -1) && settled() && GameCanvas.selectedIndex == 2);
        assertEquals(1, profile().stage);
    }

    @Test
    public void a4TrialTimeRunsOutOutsideTheTutorial() throws Exception {
        // LEFT moves the selection back to level 1, so the trial limit is met outside the
        // tutorial.
        press(LEFT);
        startShown();
        set(GameCanvas.class, "playTime", 119000);
        until(() -> in(96, -1));
        assertTrue(BaseCanvas.readSetting(6) > 120000);
    }
}
